package dev.peltanix.immersion;

import dev.peltanix.core.PeltaNixConfig;

import net.minecraft.client.Minecraft;

/** Parameters for the cloud smoothing levels: screen scale and per-cloud level count. */
public final class SmoothingParams {
    /** Override from the system property {@code bsc.pixelsPerRadian}; 0 or invalid means computed from FOV and window. */
    private static final float PIXELS_PER_RADIAN_OVERRIDE = floatProperty("bsc.pixelsPerRadian");

    private SmoothingParams() {
    }

    private static float floatProperty(String key) {
        try {
            // An absent property parses as "0", which selects the computed value.
            return Float.parseFloat(System.getProperty(key, "0"));
        } catch (NumberFormatException e) {
            return 0.0F;
        }
    }

    /**
     * Screen pixels per radian at the centre of view: half the window height
     * over the tangent of half the vertical FOV (clamped to 1..170 degrees).
     */
    public static float pixelsPerRadian() {
        if (PIXELS_PER_RADIAN_OVERRIDE > 0.0F) return PIXELS_PER_RADIAN_OVERRIDE;
        Minecraft mc = Minecraft.getInstance();
        double fovDegrees = Math.max(1.0, Math.min(170.0, (double) mc.options.fov().get()));
        // For example, a 1080-pixel-high window at 70 degrees gives 540 / tan(35°), about 771
        // pixels per radian. The 170-degree clamp keeps the tangent finite.
        return (float) (mc.getWindow().getHeight() * 0.5 / Math.tan(Math.toRadians(fovDegrees) * 0.5));
    }

    /**
     * Smoothing levels for a cloud of the given size at the given distance:
     * the smaller of the levels its size allows relative to the configured
     * cube size and the levels its on-screen size allows relative to the
     * configured minimum pixels, capped at the configured level count.
     *
     * @param sizeCells     the cloud's size in render cells
     * @param distanceCells the distance to the cloud, in cells
     * @return the level count, 0 when smoothing is off or unconfigured
     */
    public static int levelsAt(double sizeCells, double distanceCells) {
        int cap = PeltaNixConfig.smoothCloudLevels();
        double cube = PeltaNixConfig.smoothCloudCubePercent() / 100.0;
        double minPixels = PeltaNixConfig.smoothCloudMinPixels();
        double pixelsPerRadian = pixelsPerRadian();
        if (cap <= 0 || cube <= 0.0 || minPixels <= 0.0 || pixelsPerRadian <= 0.0) return 0;
        // The small offset keeps an exact power of two from rounding up through float error. A
        // size of exactly 4 cubes gives 2 levels, not 3.
        double world = Math.ceil(log2(Math.max(sizeCells / cube, 1.0)) - 1e-3);
        // Approximate on-screen size in pixels; the distance is floored at a quarter cell.
        double px = sizeCells * pixelsPerRadian / Math.max(distanceCells, 0.25);
        // Levels needing more pixels than the screen gives are floored away. A cloud below
        // minPixels gets 0.
        double screen = Math.floor(log2(Math.max(px / minPixels, 1.0)));
        return (int) Math.max(0.0, Math.min(Math.min(world, screen), cap));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}
