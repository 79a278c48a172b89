package dev.peltanix.immersion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class CloudPassUniformsTest {

    @Test
    void edgeFlattenFadesOutAsTheCameraIsEnveloped() throws Exception {
        TestClient.start();
        SingleSSBOShaderInstance shader = new SingleSSBOShaderInstance(null,
                ResourceLocation.fromNamespaceAndPath("simpleclouds", "clouds"), DefaultVertexFormat.PARTICLE, "data");
        PeltaNixConfig.setFixTransparentCloudEdges(true);
        InteriorFillState.envelopment = 0.925F;
        CloudPassUniforms.feedTransparent(shader, 0.0F, 300.0F);
        assertEquals(0.8F, shader.safeGetUniform("MicWeightFlatten").values[0], 1.0E-6F);
        PeltaNixConfig.setInCloudEnabled(true);
        CloudPassUniforms.feedTransparent(shader, 0.0F, 300.0F);
        assertEquals(0.4F, shader.safeGetUniform("MicWeightFlatten").values[0], 1.0E-5F);
        InteriorFillState.envelopment = 1.0F;
        CloudPassUniforms.feedTransparent(shader, 0.0F, 300.0F);
        assertEquals(0.0F, shader.safeGetUniform("MicWeightFlatten").values[0], 1.0E-6F);
    }
}
