// Stand-in for Simple Clouds' ClientCloudManager (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.world;

import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientCloudManager extends CloudManager<ClientLevel> {
    public ClientCloudManager(ClientLevel level) {
        super(level);
    }

    /** Plain stand-in: spawns nothing; holds the 8-block cell literal the mod's hook scales. */
    public void spawnLightning(float cellX, float cellZ) {
        float cell = 8.0F;
    }
}
