/*
 * Checks SmoothingParams.levelsAt, whose level count is capped by the configured levels and
 * limited by the cube count across and by the size on screen.
 */
package dev.peltanix.immersion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;

import org.junit.jupiter.api.Test;

class SmoothingParamsTest {

    @Test
    void levelsAreTheLeastOfSizeScreenSizeAndTheCap() {
        // 480 px high at 70 degrees: about 343 px per radian.
        TestClient.start();
        assertEquals(0, SmoothingParams.levelsAt(4, 10), "smoothing off by default");
        PeltaNixConfig.setSmoothCloudLevels(2);
        assertEquals(2, SmoothingParams.levelsAt(4, 10));
        assertEquals(1, SmoothingParams.levelsAt(2, 10), "two cubes across allow one level");
        assertEquals(1, SmoothingParams.levelsAt(4, 100), "about 14 px on screen allow one level");
        // 4 / 1000 x 343 is about 1.4 px, too small for any level.
        assertEquals(0, SmoothingParams.levelsAt(4, 1000));
        PeltaNixConfig.setSmoothCloudCubePercent(50);
        // At a cube size of 50%, one cube at distance 1 still allows one level.
        assertEquals(1, SmoothingParams.levelsAt(1, 1));
    }
}
