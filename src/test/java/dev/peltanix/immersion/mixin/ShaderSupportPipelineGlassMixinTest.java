/*
 * Checks that the glass mixin's depth-copy step hands the renderer the scene target captured
 * before the glass. It sets CloudGlass's private static state through reflection, then invokes the
 * mixin's private method on an anonymous instance. The nested Renderer records the source target
 * rather than copying any depth.
 */
package dev.peltanix.immersion.mixin;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import dev.peltanix.immersion.CloudGlass;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class ShaderSupportPipelineGlassMixinTest {

    /** The renderer as the mod's invoker mixin leaves it, noting where its depth copy reads from. */
    static final class Renderer extends SimpleCloudsRenderer implements SimpleCloudsRendererDepthCopyInvoker {
        /**
         * Set by the override; it stays null if no copy is requested.
         */
        RenderTarget copiedFrom;

        Renderer() {
            super(null);
        }

        @Override
        public void bsc$copyDepthSafe(RenderTarget to, RenderTarget from) {
            this.copiedFrom = from;
        }
    }

    /**
     * Writes a static CloudGlass field by name; a renamed field throws NoSuchFieldException.
     */
    private static void set(String field, Object value) throws ReflectiveOperationException {
        Field f = CloudGlass.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    void thePipelinesDepthCopyReadsTheSceneCapturedBeforeTheGlass() throws Exception {
        // This frame's capture was taken at AFTER_BLOCK_ENTITIES and its filter built.
        RenderTarget capture = new TextureTarget(64, 64, true, false);
        set("opaque", capture);
        set("captured", true);
        set("filterReady", true);
        Renderer renderer = new Renderer();
        // Looked up by name and parameter type, and made accessible before the call.
        Method copy = ShaderSupportPipelineGlassMixin.class.getDeclaredMethod("bsc$copyDepthFromCapture", SimpleCloudsRenderer.class);
        copy.setAccessible(true);
        // An empty anonymous subclass supplies an instance to invoke the method on.
        copy.invoke(new ShaderSupportPipelineGlassMixin() { }, renderer);
        assertSame(capture, renderer.copiedFrom);
    }
}
