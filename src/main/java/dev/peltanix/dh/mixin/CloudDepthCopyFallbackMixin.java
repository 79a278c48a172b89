package dev.peltanix.dh.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.peltanix.dh.CloudDepthCopy;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After Simple Clouds' own depth copy, falls back to {@link CloudDepthCopy} whenever the renderer
 * has flagged its depth copy as failed, so depth still gets across differing formats.
 *
 * <p>{@code require = 0}: the injection is skipped if the method is not there.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class CloudDepthCopyFallbackMixin {
	/**
	 * Reads the renderer's own field; the name must match it exactly.
	 */
	@Shadow
	private boolean failedToCopyDepthBuffer;

	/**
	 * At RETURN, so the flag read is the one the method has just left. With require = 0, nothing
	 * is applied if the method is renamed.
	 */
	@Inject(method = "_copyDepthSafe", at = @At("RETURN"), require = 0)
	private void bsc$copyDepthAcrossFormats(RenderTarget to, RenderTarget from, CallbackInfo cb) {
		// If the flag is not set, Simple Clouds' own copy stands.
		if (this.failedToCopyDepthBuffer) {
			CloudDepthCopy.copy(to, from);
		}
	}
}
