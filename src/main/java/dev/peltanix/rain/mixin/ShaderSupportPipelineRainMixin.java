/*
 * At the end of ShaderSupportPipeline.afterLevel, has DownpourRenderer draw rain queued for
 * LATE_SHADER_PASS with this pipeline's camera and projection matrices. This is the draw that
 * pairs with WorldEffectsRainMixin deferring the rain. With require = 0 the hook is simply skipped
 * if afterLevel cannot be found, and then deferred rain for this pass is not drawn here.
 */
package dev.peltanix.rain.mixin;

import dev.peltanix.rain.DownpourRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.ShaderSupportPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ShaderSupportPipeline.class, remap = false)
public abstract class ShaderSupportPipelineRainMixin {

    @Inject(method = "afterLevel", at = @At("TAIL"), require = 0)
    private void bsc$rainAfterStormFog(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick, double camX, double camY, double camZ, Frustum frustum, CallbackInfo ci) {
        DownpourRenderer.get().renderDeferred(DownpourRenderer.LATE_SHADER_PASS, camMat, projMat, partialTick, camX, camY, camZ);
    }
}
