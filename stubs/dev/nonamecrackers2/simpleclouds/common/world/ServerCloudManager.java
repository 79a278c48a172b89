// Stand-in for Simple Clouds' ServerCloudManager (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

/** Sync requests are kept in a list a host reads; nothing is sent. */
public class ServerCloudManager extends CloudManager<ServerLevel> {
    public final List<SyncType> queuedSyncs = new ArrayList<>();

    public ServerCloudManager(ServerLevel level) {
        super(level);
    }

    public void queueSync(SyncType type) {
        this.queuedSyncs.add(type);
    }

    /** Plain stand-in: spawns nothing; holds the 8-block cell literal the mod's hook scales. */
    public void spawnLightning(float cellX, float cellZ) {
        float cell = 8.0F;
    }
}
