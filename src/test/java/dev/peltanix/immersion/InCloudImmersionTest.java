/*
 * Checks in-cloud immersion against one cloud set up before each test. It samples
 * CloudEnvelopment's instantaneous value inside the cloud, in its padded vertical edge and outside
 * it. It also checks the per-frame state that InCloudImmersionPatch.update writes into
 * InteriorFillState, and the mesh uniforms and fog far plane that follow from it.
 */
package dev.peltanix.immersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InCloudImmersionTest {

    @BeforeEach
    void cloudFromBlock144To176() {
        TestClient.start();
        // Cells 2 to 6 above the cloud height of 128, at 8 blocks a cell.
        TestClient.cloud(0.5F, 2.0F, 6.0F, 0.0F);
        // 16 blocks of padding beyond the cloud's top at 176 form the soft band the next test
        // samples.
        PeltaNixConfig.setInCloudVerticalPaddingBlocks(16);
    }

    @Test
    void envelopmentIsFullInsideSoftAtTheVerticalEdgeAndZeroOutside() {
        // 160 lies between 144 and 176, inside the cloud.
        assertEquals(1.0F, CloudEnvelopment.instantaneousAt(0, 160, 0));
        // 184 is 8 blocks into the 16-block band above 176, halfway, which gives 0.5.
        assertEquals(0.5F, CloudEnvelopment.instantaneousAt(0, 184, 0), 1e-6F);
        // 200 is past 176 + 16 = 192, so the point is outside.
        assertEquals(0.0F, CloudEnvelopment.instantaneousAt(0, 200, 0));
        TestClient.cloud(0.5F, 2.0F, 6.0F, 0.25F);
        // A fourth argument of 0.25 lowers the full value inside the cloud to 0.75.
        assertEquals(0.75F, CloudEnvelopment.instantaneousAt(0, 160, 0), 1e-6F);
    }

    @Test
    void frameStateFollowsTheCameraAndTheFillNeedsBothSwitches() {
        TestClient.camera(0, 160, 0);
        PeltaNixConfig.setInCloudEnabled(true);
        PeltaNixConfig.setInCloudInteriorFillEnabled(false);
        PeltaNixConfig.setInCloudViewDistanceBlocks(32);
        // Immersion is on but the fill is off, so strength stays 0; 32 view blocks / 8 = 4 cells.
        InCloudImmersionPatch.update(10.0F);
        assertEquals(1.0F, InteriorFillState.envelopment, 1e-4F);
        assertEquals(0.0F, InteriorFillState.strength);
        assertEquals(4.0F, InteriorFillState.viewDistCells);

        PeltaNixConfig.setInCloudInteriorFillEnabled(true);
        InCloudImmersionPatch.update(0.0F);
        // With both switches on, the fill strength uniform reaches 1.
        assertEquals(1.0F, InCloudImmersionPatch.meshUniforms().get("MicFillStrength"), 1e-4F);

        // Leaving the cloud is smoothed, not instant.
        TestClient.camera(0, 300, 0);
        // After the camera leaves, update(0.1F) moves envelopment only part of the way down.
        InCloudImmersionPatch.update(0.1F);
        assertTrue(InteriorFillState.envelopment > 0.5F && InteriorFillState.envelopment < 1.0F);
    }

    @Test
    void solidFacesReachTheViewDistanceOrAreOffOrStayStock() {
        InteriorFillState.viewDistCells = 20.0F;
        PeltaNixConfig.setInCloudEnabled(true);
        PeltaNixConfig.setInCloudSolidFaces(true);
        // With solid faces on, the uniform takes the viewDistCells value of 20.
        assertEquals(20.0F, InCloudImmersionPatch.meshUniforms().get("MicSolidNearCells"));
        PeltaNixConfig.setInCloudSolidFaces(false);
        // With solid faces off, the uniform is 0.
        assertEquals(0.0F, InCloudImmersionPatch.meshUniforms().get("MicSolidNearCells"));
        PeltaNixConfig.setInCloudEnabled(false);
        // With immersion off, the stock value of 16 stays.
        assertEquals(16.0F, InCloudImmersionPatch.meshUniforms().get("MicSolidNearCells"));
    }

    @Test
    void inCloudFogPullsTheFarPlaneToTheViewDistanceOnlyWhileOn() {
        PeltaNixConfig.setInCloudViewDistanceBlocks(40);
        InteriorFillState.envelopment = 1.0F;
        // NaN means the far plane is not overridden.
        assertTrue(Float.isNaN(InCloudImmersionPatch.fogFarPlane(200.0F)), "immersion off");
        PeltaNixConfig.setInCloudEnabled(true);
        // With immersion on, the far plane is pulled in from 200 to the 40-block view distance.
        assertEquals(40.0F, InCloudImmersionPatch.fogFarPlane(200.0F));
        PeltaNixConfig.setInCloudFogEnabled(false);
        // With the fog switch off, the result is NaN again.
        assertTrue(Float.isNaN(InCloudImmersionPatch.fogFarPlane(200.0F)));
    }
}
