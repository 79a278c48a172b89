package dev.peltanix.rain.mixin;

import dev.peltanix.rain.DownpourRenderer;
import dev.nonamecrackers2.simpleclouds.client.dh.pipeline.DhSupportPipeline;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DhSupportPipeline.class, remap = false)
public abstract class DhSupportPipelineRainMixin {

    /**
     * Draws the rain queued for stage 1 once Simple Clouds' Distant Horizons pipeline finishes its
     * level pass, over the clouds and LODs it drew. require = 0 tolerates a missing method.
     */
    @Inject(method = "afterLevel", at = @At("TAIL"), require = 0)
    private void bsc$rainAfterLevel(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick, double camX, double camY, double camZ, Frustum frustum, CallbackInfo ci) {
        DownpourRenderer.get().renderDeferred(DownpourRenderer.LATE_AFTER_LEVEL, camMat, projMat, partialTick, camX, camY, camZ);
    }
}
