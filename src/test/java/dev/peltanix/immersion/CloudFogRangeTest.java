/*
 * Checks CloudFogRange.resolve, which returns a fog start and end for the clouds, or null to leave
 * the fog as it is. Each test starts with a cloud field of 8000 blocks and fog percentages of 10
 * and 100.
 */
package dev.peltanix.immersion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloudFogRangeTest {

    @BeforeEach
    void fieldOf8000Blocks() {
        TestClient.start();
        TestClient.cloudField(1000);
        PeltaNixConfig.setCloudFogStartPercent(10);
        PeltaNixConfig.setCloudFogEndPercent(100);
    }

    @Test
    void noOptionLeavesTheFogAlone() {
        // With no range option on, resolve returns null.
        assertNull(CloudFogRange.resolve(300.0F));
    }

    @Test
    void ownRangeSpansTheCloudField() {
        PeltaNixConfig.setCloudFogOwnRange(true);
        // 10% and 100% of the 8000-block field give 800 and 8000.
        assertArrayEquals(new float[] {800.0F, 8000.0F}, CloudFogRange.resolve(300.0F));
    }

    @Test
    void atFullAltitudeTheFogStartsWithTheTerrainFogButNoNearerThanItsPercent() {
        PeltaNixConfig.setCloudFogOwnRange(true);
        PeltaNixConfig.setAltitudeFogRelief(true);
        PeltaNixConfig.setAltitudeFogStartBlocks(0);
        PeltaNixConfig.setAltitudeFogFullBlocks(1000);
        PeltaNixConfig.setAltitudeFogStartPercent(50);
        // 2000 blocks above the cloud height of 128 is past the full-altitude height of 1000.
        TestClient.camera(0, 128 + 2000, 0);
        RenderSystem.setShaderFogStart(6000.0F);
        RenderSystem.setShaderFogEnd(7000.0F);
        // The terrain fog start of 6000 is farther than 50% of 8000, so the fog starts there.
        assertArrayEquals(new float[] {6000.0F, 8000.0F}, CloudFogRange.resolve(300.0F));
        RenderSystem.setShaderFogStart(100.0F);
        // A terrain fog start of 100 is nearer than 4000, which is 50% of the field, so the fog
        // starts at 4000.
        assertArrayEquals(new float[] {4000.0F, 8000.0F}, CloudFogRange.resolve(300.0F));
    }

    @Test
    void fogResistanceStretchesTheRamp() {
        PeltaNixConfig.setFarCloudFogResistPercent(50);
        // The own range is off, so the ramp comes from 300: the start is 10% = 30, the 270 left to
        // reach 300 doubles to 540 at 50% resistance, and the end is 570.
        assertArrayEquals(new float[] {30.0F, 570.0F}, CloudFogRange.resolve(300.0F));
    }
}
