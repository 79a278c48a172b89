/*
 * Checks the uniforms CloudPassUniforms writes to a cloud shader for the opaque and transparent
 * passes. The first test reads four appearance uniforms before and after their options are turned
 * on. The second checks how the edge-flatten weight changes with InteriorFillState.envelopment and
 * the in-cloud switch.
 */
package dev.peltanix.immersion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class CloudPassUniformsTest {

    /**
     * Each test builds its own shader, so uniform values do not carry over from one test to the
     * other.
     */
    private static SingleSSBOShaderInstance shader() throws Exception {
        return new SingleSSBOShaderInstance(null, ResourceLocation.fromNamespaceAndPath("simpleclouds", "clouds"),
                DefaultVertexFormat.PARTICLE, "data");
    }

    @Test
    void appearanceGradesFollowTheirOptionsAndAreNoneWithTheOptionsOff() throws Exception {
        Minecraft mc = TestClient.start();
        // Night, a full moon overhead, over a cloud field of 8000 blocks.
        mc.level.skyDarken = 0.2F;
        mc.level.timeOfDay = 0.5F;
        TestClient.cloudField(1000);
        SingleSSBOShaderInstance shader = shader();
        CloudPassUniforms.feedOpaque(shader, 0.0F, 300.0F);
        // With every option at its default, all four read 0.
        for (String grade : new String[] {"MicNightGrade", "MicMoonGlow", "MicSceneGrade", "MicEdgeFade"}) {
            assertEquals(0.0F, shader.safeGetUniform(grade).values[0], grade);
        }

        PeltaNixConfig.setCloudNightBoost(true);
        PeltaNixConfig.setCloudNightBoostPercent(150);
        PeltaNixConfig.setCloudMoonGlowPercent(50);
        PeltaNixConfig.setInCloudShaderMatch(true);
        PeltaNixConfig.setInCloudFarEdgeFade(true);
        PeltaNixConfig.setInCloudFarEdgeFadePercent(25);
        CloudPassUniforms.feedOpaque(shader, 0.0F, 300.0F);
        // 150% becomes a night grade of 1.5, and 50% becomes a moon glow of 0.5.
        assertEquals(1.5F, shader.safeGetUniform("MicNightGrade").values[0], 1.0E-6F);
        assertEquals(0.5F, shader.safeGetUniform("MicMoonGlow").values[0], 1.0E-6F);
        assertEquals(1.0F, shader.safeGetUniform("MicSceneGrade").values[0]);
        // A 25% fade over the 8000-block field starts at 8000 x 0.75 = 6000 and ends at 8000.
        assertEquals(6000.0F, shader.safeGetUniform("MicEdgeFade").values[0]);
        assertEquals(8000.0F, shader.safeGetUniform("MicEdgeFade").values[1]);
    }

    @Test
    void edgeFlattenFadesOutAsTheCameraIsEnveloped() throws Exception {
        TestClient.start();
        SingleSSBOShaderInstance shader = shader();
        PeltaNixConfig.setFixTransparentCloudEdges(true);
        // envelopment is a static field, set directly here, and it keeps its value for later tests
        // unless reset.
        InteriorFillState.envelopment = 0.925F;
        CloudPassUniforms.feedTransparent(shader, 0.0F, 300.0F);
        // With immersion off, the weight at an envelopment of 0.925 is 0.8.
        assertEquals(0.8F, shader.safeGetUniform("MicWeightFlatten").values[0], 1.0E-6F);
        PeltaNixConfig.setInCloudEnabled(true);
        CloudPassUniforms.feedTransparent(shader, 0.0F, 300.0F);
        // Turning immersion on halves it to 0.4 at the same envelopment.
        assertEquals(0.4F, shader.safeGetUniform("MicWeightFlatten").values[0], 1.0E-5F);
        InteriorFillState.envelopment = 1.0F;
        CloudPassUniforms.feedTransparent(shader, 0.0F, 300.0F);
        // At full envelopment, the weight reaches 0.
        assertEquals(0.0F, shader.safeGetUniform("MicWeightFlatten").values[0], 1.0E-6F);
    }
}
