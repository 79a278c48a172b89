/*
 * Hooks the start of the cloud renderer's _copyDepthSafe and passes both of its offscreen targets,
 * the cloud target and the weighted-blending transparency target, to CloudDepthFormat.keepUp
 * before any depth is copied between targets.
 */
package dev.peltanix.immersion.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.peltanix.immersion.CloudDepthFormat;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.WeightedBlendingTarget;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class CloudDepthFormatSyncMixin {
    @Shadow
    private RenderTarget cloudTarget;

    @Shadow
    private WeightedBlendingTarget cloudTransparencyTarget;

    /**
     * This runs at HEAD on every copy, whatever the to and from arguments are, so both targets are
     * handled before the copy reads either of them.
     */
    @Inject(method = "_copyDepthSafe", at = @At("HEAD"))
    private void bsc$followMainDepthFormat(RenderTarget to, RenderTarget from, CallbackInfo ci) {
        CloudDepthFormat.keepUp(cloudTarget);
        // The transparency target must follow too, not just the cloud target.
        CloudDepthFormat.keepUp(cloudTransparencyTarget);
    }
}
