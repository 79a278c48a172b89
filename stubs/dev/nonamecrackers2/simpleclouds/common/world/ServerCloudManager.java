// Stand-in for Simple Clouds' ServerCloudManager (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/** Sync requests are kept in a list a host reads; nothing is sent. */
public class ServerCloudManager extends CloudManager<ServerLevel> {
    public final List<SyncType> queuedSyncs = new ArrayList<>();
    public float lastLightningX;
    public float lastLightningZ;

    public ServerCloudManager(ServerLevel level) {
        super(level);
    }

    public void queueSync(SyncType type) {
        this.queuedSyncs.add(type);
    }

    /** Plain stand-in: keeps the block position of a strike at a cell position (8-block cells). */
    public void spawnLightning(float cellX, float cellZ) {
        this.lastLightningX = cellX * 8.0F;
        this.lastLightningZ = cellZ * 8.0F;
    }
}
