package dev.peltanix.performance;

import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Decides whether any darkening storm region is close enough to the camera
 * to affect the visible fog, so the storm tint can be skipped when none is.
 */
public final class BscStormGate {
    /** Upper bound on the distance probed for storm regions. */
    public static final float MARCH_REACH = 7920.1997F;
    /** Extra slack added to the probed reach. */
    private static final float MARGIN = 256f;
    /**
     * Starts true so fog passes run the storm tint until the first update has sampled the regions.
     */
    private static boolean stormsNearby = true;

    /** Set while a deferred-rendering pass is in flight. */
    public static volatile boolean deferredPass;

    private BscStormGate() {}

    /** True when fog passes must run the storm tint (default before first update). */
    public static boolean stormFogNeeded() {
        return stormsNearby;
    }

    /**
     * Sample the storm condition for the given camera and visible fog end.
     */
    public static void update(double camX, double camZ, float fogEnd) {
        // With the skip option off the tint always runs, so the region scan is not needed.
        if (!PeltaNixConfig.skipStormFogWhenClear()) {
            stormsNearby = true;
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            stormsNearby = false;
            return;
        }
        CloudManager<ClientLevel> manager = CloudManager.get(level);
        // Under vanilla weather the regions can't rule storms out, so the tint is kept.
        if (manager.shouldUseVanillaWeather()) {
            stormsNearby = true;
            return;
        }
        // Falls back to 2867 when fogEnd is zero, negative, NaN or infinite, caps at MARCH_REACH,
        // then adds MARGIN. E.g. fogEnd 300 gives 556; fogEnd 0 gives 3123.
        float reach = Math.min(fogEnd > 0 && Float.isFinite(fogEnd) ? fogEnd : 2867.0F, MARCH_REACH) + MARGIN;
        for (CloudRegion region : manager.getClouds()) {
            CloudType type = manager.getCloudTypeForId(region.getCloudTypeId());
            if (type == null || !type.weatherType().causesDarkening()) continue;
            // Clamped so the division below can't be by zero. A stretch below 1 widens the extent,
            // e.g. radius 1000 at stretch 0.5 gives 2200; a stretch of 1 or more leaves radius +
            // 200.
            float stretch = Math.max(0.01f, region.getStretch());
            float extent = region.getWorldRadius() * Math.max(1f, 1f / stretch) + 200f;
            double dx = region.getWorldX() - camX;
            double dz = region.getWorldZ() - camZ;
            // A camera inside a region's extent gives a negative gap, so it always counts as
            // nearby.
            if (Mth.sqrt((float) (dx * dx + dz * dz)) - extent <= reach) {
                stormsNearby = true;
                return;
            }
        }
        stormsNearby = false;
    }
}
