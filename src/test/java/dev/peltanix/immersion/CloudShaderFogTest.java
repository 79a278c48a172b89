/*
 * Checks CloudShaderFog.range under an Iris shader pack. It returns null until shader fog on
 * clouds is on, then a pulled-in range, and null again for an infinite distance or a start past
 * the end.
 */
package dev.peltanix.immersion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

class CloudShaderFogTest {

    @Test
    void rangeUnderAShaderPackPulledInByTheReach() {
        ModList.setLoaded("simpleclouds", "iris");
        TestClient.start();
        IrisApi.getInstance().setShaderPackInUse(true);
        PeltaNixConfig.setCloudFogStartPercent(20);
        assertNull(CloudShaderFog.range(1000.0F));
        PeltaNixConfig.setShaderFogOnClouds(true);
        // Start 200 pulled in by half of itself, end at 100%.
        assertArrayEquals(new float[] {100.0F, 1000.0F}, CloudShaderFog.range(1000.0F));
        // An infinite distance gives no range.
        assertNull(CloudShaderFog.range(Float.POSITIVE_INFINITY));
        PeltaNixConfig.setCloudFogStartPercent(95);
        PeltaNixConfig.setCloudFogEndPercent(10);
        // A start at 95% lies past an end at 10%, so there is no range.
        assertNull(CloudShaderFog.range(1000.0F));
    }
}
