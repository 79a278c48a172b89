/*
 * Tests DownpourRenderer against the stub client from TestClient: which late render stage it picks
 * for each Simple Clouds render pipeline and setting, where rain splashes land on a curved
 * collision top, and that snow texture coordinates stay inside the texture. Each render test ticks
 * one rain cloud's downpour over a level with a set rain level, biome and ground block. It then
 * reads back the vertices that the stub Tesselator recorded in its list of begun buffers.
 */
package dev.peltanix.rain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import dev.peltanix.TestClient;
import dev.nonamecrackers2.simpleclouds.client.dh.pipeline.DhSupportPipeline;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.ShaderSupportPipeline;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.junit.jupiter.api.Test;

class DownpourRendererTest {

    @Test
    void lateStageFollowsTheCloudPipeline() {
        SimpleCloudsRenderer renderer = new SimpleCloudsRenderer(TestClient.start());
        // With no renderer instance set there is no late stage.
        assertEquals(DownpourRenderer.LATE_NONE, DownpourRenderer.lateStage());
        SimpleCloudsRenderer.setInstance(renderer);
        // An instance with its default pipeline still gives LATE_NONE.
        assertEquals(DownpourRenderer.LATE_NONE, DownpourRenderer.lateStage());
        renderer.setRenderPipeline(new DhSupportPipeline());
        // The DH support pipeline draws after the level, and the shader support pipeline in the
        // shader pass.
        assertEquals(DownpourRenderer.LATE_AFTER_LEVEL, DownpourRenderer.lateStage());
        renderer.setRenderPipeline(new ShaderSupportPipeline());
        assertEquals(DownpourRenderer.LATE_SHADER_PASS, DownpourRenderer.lateStage());
        // With storm fog off, even the shader support pipeline gets no late stage.
        SimpleCloudsConfig.CLIENT.renderStormFog.set(false);
        assertEquals(DownpourRenderer.LATE_NONE, DownpourRenderer.lateStage());
    }

    /** Ticks a rain cloud's downpour over ground of the given blocks at 64, camera at (0.5, 66, 0.5), then renders it once. */
    static void render(Biome.Precipitation precipitation, BlockState ground, int ticks) {
        Minecraft mc = TestClient.start();
        TestClient.camera(0.5, 66.0, 0.5);
        TestClient.cloud(0.0F, 0.0F, 4.0F, 0.0F);
        // Rain level, biome precipitation and ground block are set directly on the stub level.
        mc.level.rainLevel = 1.0F;
        mc.level.biome = Holder.direct(new Biome(precipitation));
        mc.level.defaultBlockState = ground;
        for (int i = 0; i < ticks; i++) {
            DownpourRenderer.get().tick();
        }
        // Cleared so that only the buffers from this one render call are left to inspect.
        Tesselator.getInstance().begun.clear();
        // Rendered once at partial tick 0 from the camera position set above.
        DownpourRenderer.get().render(mc.gameRenderer.lightTexture(), 0.0F, 0.5, 66.0, 0.5);
    }

    @Test
    void splashesSitOnTheCollisionShapeRightUnderTheDrop() {
        // A top that rises and falls along x only.
        VoxelShape shape = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
        // The top height runs from 0.1 to 0.9 with a one-block period in x, for example 0.9 at x =
        // 0 and 0.1 at x = 0.5.
        shape.topAt = (x, z) -> 0.5 + 0.4 * Math.cos(2.0 * Math.PI * x);
        render(Biome.Precipitation.RAIN, new BlockState(shape), 40);
        List<BufferBuilder> begun = Tesselator.getInstance().begun;
        // Splashes are drawn last, 8 vertices each: an upright card whose lower corners are centred on it, then a ring.
        List<float[]> splashes = begun.get(begun.size() - 1).added;
        assertEquals(0.5F, splashes.get(1)[3]);
        for (int k = 0; k < splashes.size(); k += 8) {
            // The splash's world x is the midpoint of vertices 2 and 3, the card's lower corners,
            // plus the camera's 0.5, since vertices are camera-relative.
            double x = 0.5 + (splashes.get(k + 2)[0] + splashes.get(k + 3)[0]) / 2.0;
            // Expected world y is the ground block at 63 plus the top height, e.g. 63 + 0.5 + 0.4
            // = 63.9 at x = 0; the vertex y is added to the camera's 66.
            assertEquals(63.5 + 0.4 * Math.cos(2.0 * Math.PI * x), 66.0 + splashes.get(k + 2)[1], 1.0E-3);
        }
    }

    @Test
    void snowFlakesAreCroppedInsideTheTexture() {
        render(Biome.Precipitation.SNOW, new BlockState(), 5);
        List<BufferBuilder> begun = Tesselator.getInstance().begun;
        assertFalse(begun.isEmpty());
        for (BufferBuilder builder : begun) {
            for (float[] vertex : builder.added) {
                // Index 4 of each vertex is the v coordinate, as the message shows; it must not
                // pass 1.
                assertTrue(vertex[4] <= 1.0F, "v " + vertex[4]);
            }
        }
    }
}
