package dev.peltanix.performance.mixin;

import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders the shadow maps only once every {@code cloudShadowInterval()} frames; the other frames
 * keep the previously rendered maps.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class ShadowMapIntervalMixin {

	@Shadow
	private Matrix4f stormFogShadowMapMatrix;

	/**
	 * Each renderer instance keeps its own counter. It advances only on frames where throttling
	 * applies.
	 */
	@Unique
	private int bsc$shadowFrame;

	@Inject(method = "renderShadowMaps", at = @At("HEAD"), cancellable = true)
	private void bsc$throttleShadowMaps(double camX, double camY, double camZ, float partialTick,
			CallbackInfo ci) {
		int interval = PeltaNixConfig.cloudShadowInterval();
		// interval 1 = every frame; and while the storm-fog shadow matrix is still missing always render
		if (interval <= 1 || stormFogShadowMapMatrix == null)
			return;
		// With interval 3, counts 0, 3 and 6 render and the rest cancel. The counter starts at 0,
		// so the first throttled frame renders.
		if (bsc$shadowFrame++ % interval != 0)
			ci.cancel();
	}
}
