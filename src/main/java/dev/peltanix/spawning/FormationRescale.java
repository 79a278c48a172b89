package dev.peltanix.spawning;

import dev.peltanix.scale.mixin.CloudRegionRescaleAccessor;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;
import dev.nonamecrackers2.simpleclouds.common.world.ServerCloudManager;
import dev.nonamecrackers2.simpleclouds.common.world.SyncType;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Rescales the formations of loaded {@link CloudManager}s. */
public final class FormationRescale {
    private FormationRescale() {
    }

    /** Applies {@link #rescale} to every loaded server level. */
    public static void rescaleServer(MinecraftServer server, float ratio) {
        for (ServerLevel level : server.getAllLevels()) {
            @SuppressWarnings("unchecked")
            CloudManager<ServerLevel> manager = CloudManager.get(level);
            // Scaling happens before queueSync, so clients receive the moved and resized
            // formations.
            rescale(manager, ratio);
            if (manager instanceof ServerCloudManager sm) {
                // Push the rescaled formations to clients.
                sm.queueSync(SyncType.CLOUD_FORMATIONS);
            }
        }
    }

    /**
     * Moves and scales every existing cloud region by {@code ratio}, with its
     * initial radius scaled in step. A non-positive ratio or a ratio of 1 does nothing.
     */
    public static void rescale(CloudManager<? extends Level> manager, float ratio) {
        // A ratio of 1 would change nothing. A non-positive ratio would collapse or mirror every
        // position.
        if (ratio <= 0.0F || ratio == 1.0F) {
            return;
        }
        for (CloudRegion region : manager.getCloudGenerator().getClouds()) {
            // Positions scale about the origin: a region at x 4000 with ratio 0.5 moves to 2000,
            // keeping the layout proportional to the radius.
            region.moveTo(region.getPosX() * ratio, region.getPosZ() * ratio);
            CloudRegionRescaleAccessor sizes = (CloudRegionRescaleAccessor) region;
            sizes.bsc$setInitialRadius(region.getInitialRadius() * ratio);
            region.setRadius(region.getRadius() * ratio);
            // radiusO is set equal to the new radius, leaving no old-to-new difference between the
            // two.
            sizes.bsc$setRadiusO(region.getRadius());
        }
    }
}
