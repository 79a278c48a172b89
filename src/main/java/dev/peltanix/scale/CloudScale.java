package dev.peltanix.scale;

import dev.peltanix.core.PeltaNixConfig;

/**
 * One source for the cloud scale: Simple Clouds' 8-block cloud cell, multiplied by the
 * configured scale.
 *
 * <p>Scale 1 is Simple Clouds stock: every accessor here then multiplies by exactly 1.
 */
public final class CloudScale {

    private CloudScale() {}

    /** Simple Clouds' own cloud cell size in blocks, before scaling. */
    public static final float BASE_CELL_BLOCKS = 8.0F;

    /** The active cloud scale. */
    public static float get() {
        return PeltaNixConfig.cloudScale();
    }

    /**
     * Blocks per cloud cell at the active scale. Reads the scale on every call rather than
     * caching a product.
     */
    public static float cellBlocks() {
        // Example: scale 2 gives 16 blocks per cell and scale 0.5 gives 4. The scale is read fresh
        // on each call.
        return BASE_CELL_BLOCKS * get();
    }

    /**
     * A hardcoded block-size literal from Simple Clouds, stretched by the active scale. At scale 1
     * this returns {@code blocks} unchanged.
     */
    public static float scaleCellLiteral(final float blocks) {
        // At scale 1 this is an identity; at scale 3 a 32-block literal becomes 96.
        return blocks * get();
    }
}
