/*
 * Checks that MeshDrawRendererMixin's opaque, transparent and shadow hooks take cloud drawing over
 * only when the generator's bsc$pipeline is set. A generator subclass counts calls to
 * forRenderableMeshChunks to see whether the shadow hook ran the generator's own chunk loop. The
 * draw hooks are called reflectively with a cancellable callback, whose cancelled flag tells
 * whether the hook took the draw.
 */
package dev.peltanix.performance.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.peltanix.performance.mesh.TestPipeline;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class MeshDrawRendererMixinTest {

    /** A generator with a pipeline or none, counting the shadow chunk loops it runs. */
    private static final class Generator extends TestPipeline.Generator {
        /**
         * Counts calls; nothing is drawn.
         */
        int chunkLoops;

        @Override
        public void forRenderableMeshChunks(Frustum frustum, Function<MeshChunk, MeshChunk.BufferSet> bufferSetFunction,
                BiConsumer<MeshChunk, MeshChunk.BufferSet> function) {
            this.chunkLoops++;
        }
    }

    /** Runs the opaque or transparent draw hook and tells whether it took the draw over. */
    private static boolean draw(String handler, Generator generator) throws Exception {
        // The parameter list has to match the hook's signature exactly for getDeclaredMethod to
        // find it.
        Method hook = MeshDrawRendererMixin.class.getDeclaredMethod(handler, CloudMeshGenerator.class, PoseStack.class, Matrix4f.class,
                float.class, float.class, float.class, float.class, float.class, float.class,
                Frustum.class, boolean.class, CallbackInfo.class);
        hook.setAccessible(true);
        CallbackInfo ci = new CallbackInfo(handler, true);
        // The hook is static, so invoke gets null as receiver; the frustum is null as well.
        hook.invoke(null, generator, new PoseStack(), new Matrix4f(), 0F, 100F, 0F, 1F, 1F, 1F, null, true, ci);
        return ci.isCancelled();
    }

    private static void shadow(Generator generator) throws Exception {
        Method hook = null;
        // Found by name alone, whatever its parameters; if several methods shared the name, the
        // last one seen would be used.
        for (Method method : MeshDrawRendererMixin.class.getDeclaredMethods()) {
            if (method.getName().equals("bsc$drawShadow")) {
                hook = method;
            }
        }
        hook.setAccessible(true);
        // An instance method, run on an empty anonymous subclass, with every argument after the
        // generator null.
        hook.invoke(new MeshDrawRendererMixin() { }, generator, null, null, null, null, null, null, null);
    }

    @Test
    void cloudDrawsGoThroughTheMeshPathOnlyWhileTheGeneratorCarriesAPipeline() throws Exception {
        Generator generator = new Generator();
        // Without a pipeline neither draw hook cancels, and the shadow hook runs the generator's
        // own chunk loop once.
        assertFalse(draw("bsc$drawOpaque", generator));
        assertFalse(draw("bsc$drawTransparent", generator));
        shadow(generator);
        assertEquals(1, generator.chunkLoops);

        // An empty pipeline from TestPipeline, built without GL, is enough to switch all three
        // hooks over, so the loop count stays at 1.
        generator.pipeline = TestPipeline.of(List.of());
        assertTrue(draw("bsc$drawOpaque", generator));
        assertTrue(draw("bsc$drawTransparent", generator));
        shadow(generator);
        assertEquals(1, generator.chunkLoops, "the shadow chunk loop is the mesh path's");
    }
}
