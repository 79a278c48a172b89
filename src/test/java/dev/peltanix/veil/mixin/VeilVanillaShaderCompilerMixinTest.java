/*
 * Runs the Veil mixin's compile hook by reflection. For a shader that is both a
 * SingleSSBOShaderInstance and a ShaderInstanceExtension, the hook must cancel the compile and
 * hand its buffer count to veil$recompile, while a plain ShaderInstance is not cancelled.
 */
package dev.peltanix.veil.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.peltanix.TestClient;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import foundry.veil.ext.ShaderInstanceExtension;

import java.io.IOException;
import java.lang.reflect.Method;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GLCapabilities;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class VeilVanillaShaderCompilerMixinTest {

    /** A cloud shader as Veil's mixin leaves every shader, noting the recompile it is asked for. */
    static final class CloudShader extends SingleSSBOShaderInstance implements ShaderInstanceExtension {
        /**
         * Stays -1 unless veil$recompile runs, so reading 3 shows the hook passed its own argument
         * through.
         */
        int recompiledWith = -1;

        CloudShader() throws IOException {
            super(null, ResourceLocation.fromNamespaceAndPath("simpleclouds", "clouds"), DefaultVertexFormat.PARTICLE, "data");
        }

        @Override
        public void veil$recompile(boolean flag, String source, int activeBuffers) {
            this.recompiledWith = activeBuffers;
        }
    }

    /**
     * Finds the injector by name and exact parameter types, so a renamed or re-typed hook makes
     * getDeclaredMethod throw NoSuchMethodException.
     */
    private static boolean compile(ShaderInstance shader) throws Exception {
        Method hook = VeilVanillaShaderCompilerMixin.class.getDeclaredMethod("bsc$leaveCloudProgramsAlone", ShaderInstance.class,
                int.class, GLCapabilities.class, CallbackInfo.class);
        hook.setAccessible(true);
        // Created cancellable, so the hook may cancel it and isCancelled reports the outcome.
        CallbackInfo ci = new CallbackInfo("compileShader", true);
        // An empty anonymous subclass supplies the instance; 3 is the buffer count the test later
        // expects back.
        hook.invoke(new VeilVanillaShaderCompilerMixin() { }, shader, 3, null, ci);
        return ci.isCancelled();
    }

    @Test
    void veilsCompileSkipsTheCloudShadersAndRecompilesThemThroughVeilOnly() throws Exception {
        TestClient.start();
        CloudShader cloud = new CloudShader();
        assertTrue(compile(cloud));
        assertEquals(3, cloud.recompiledWith);
        assertFalse(compile(new ShaderInstance(null, "terrain", DefaultVertexFormat.PARTICLE)));
    }
}
