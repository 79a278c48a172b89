// Stand-in for Simple Clouds' ClientCloudManager (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.world;

import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientCloudManager extends CloudManager<ClientLevel> {
    public float lastLightningX;
    public float lastLightningZ;

    public ClientCloudManager(ClientLevel level) {
        super(level);
    }

    /** Plain stand-in: keeps the block position of a strike at a cell position (8-block cells). */
    public void spawnLightning(float cellX, float cellZ) {
        this.lastLightningX = cellX * 8.0F;
        this.lastLightningZ = cellZ * 8.0F;
    }
}
