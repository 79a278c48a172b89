/*
 * Drives CloudNearPass.feed through a replayed Distant Horizons opaque render and checks the
 * two-value MicDepthWindow uniform it writes to a cloud shader. The test builds a client and a
 * Simple Clouds renderer with a multi-region mesh generator, registers that renderer as the global
 * instance, and hooks DhCompat before TestDh replays a render, so a projection has been captured
 * by the time feed runs. It covers three cases: the stock pipeline, the DH support pipeline, and a
 * single cloud region far from the camera.
 */
package dev.peltanix.dh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;

import dev.peltanix.TestClient;
import dev.nonamecrackers2.simpleclouds.client.dh.pipeline.DhSupportPipeline;
import dev.nonamecrackers2.simpleclouds.client.mesh.LevelOfDetailOptions;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class CloudNearPassTest {

    @Test
    void distantHorizonsPassStartsPastTheCloudsItsNearPlaneWouldCut() throws Exception {
        ModList.setLoaded("simpleclouds", "distanthorizons");
        Minecraft mc = TestClient.start();
        SimpleCloudsRenderer renderer = new SimpleCloudsRenderer(mc);
        var manager = CloudManager.get(mc.level);
        renderer.setMeshGenerator(new MultiRegionCloudMeshGenerator(manager, null, 0, false, true,
                LevelOfDetailOptions.HIGH.getConfig(), true, false, () -> 5));
        // Registered as the shared instance, so the later pipeline change on this same renderer
        // reaches the code under test.
        SimpleCloudsRenderer.setInstance(renderer);
        SingleSSBOShaderInstance shader = new SingleSSBOShaderInstance(null,
                ResourceLocation.fromNamespaceAndPath("simpleclouds", "clouds"), DefaultVertexFormat.PARTICLE, "data");
        // init must run before TestDh.render, because render only reaches handlers that are
        // already registered.
        DhCompat.init();
        // A 90-degree vertical field of view at a square aspect, with a near plane of 10 and a far
        // plane of 5000.
        Matrix4f projection = new Matrix4f().perspective((float) Math.PI / 2, 1.0F, 10.0F, 5000.0F);
        TestDh.render(EDhApiRenderPass.OPAQUE, projection);
        // Under the default pipeline and with false, both components of the window stay 0.
        CloudNearPass.feed(shader, false);
        assertArrayEquals(new float[] {0.0F, 0.0F}, shader.safeGetUniform("MicDepthWindow").values);
        // With DH's pipeline the split reaches the near plane's corner: 10 x sqrt(3) x 1.03.
        renderer.setRenderPipeline(new DhSupportPipeline());
        CloudNearPass.feed(shader, true);
        // At 90 degrees and aspect 1, tan(45) is 1, so the near plane's corner sits at x = y = z =
        // 10, a distance of 10 x 1.7321 = 17.32; times 1.03 gives 17.84, checked within 0.01. The
        // second component stays 0.
        assertArrayEquals(new float[] {17.84F, 0.0F}, shader.safeGetUniform("MicDepthWindow").values, 0.01F);
        // A formation far from the camera leaves nothing for a near pass.
        CloudType type = TestClient.cloud(0.0F, 0.0F, 4.0F, 0.0F);
        manager.getCloudTypes().put(type.id(), type);
        manager.getClouds().add(new CloudRegion(type.id(), 10000.0F, 0.0F, 10.0F, 1.0F));
        // The region is registered with its type before DH renders again, so this render and feed
        // see it.
        TestDh.render(EDhApiRenderPass.OPAQUE, projection);
        CloudNearPass.feed(shader, false);
        assertArrayEquals(new float[] {0.0F, 0.0F}, shader.safeGetUniform("MicDepthWindow").values);
    }
}
