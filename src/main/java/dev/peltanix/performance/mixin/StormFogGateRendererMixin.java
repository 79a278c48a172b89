package dev.peltanix.performance.mixin;

import dev.peltanix.performance.BscStormGate;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.ShadowMapBuffer;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Updates the storm-fog gate each frame and skips the first shadow-map render in
 * {@code renderShadowMaps} when no storm fog is needed. No-op if a target is renamed (require=0).
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class StormFogGateRendererMixin {

	/**
	 * Feeds the camera position and the renderer's fog end to the storm-fog gate before the level
	 * renders.
	 */
	@Inject(method = "renderBeforeLevel", at = @At("HEAD"), require = 0)
	private void bsc$updateStormGate(Matrix4f projMat, Matrix4f camMat, float partialTick,
			double camX, double camY, double camZ, CallbackInfo ci) {
		// Runs at the start of renderBeforeLevel, so gate reads during that frame see this frame's
		// camera. Only the X and Z coordinates are passed, and camY is unused.
		BscStormGate.update(camX, camZ, ((SimpleCloudsRenderer) (Object) this).getFogEnd());
	}

	/**
	 * Renders the storm-fog shadow map only while storm fog is needed, passing no frustum.
	 */
	@Redirect(method = "renderShadowMaps",
			at = @At(value = "INVOKE",
					target = "Ldev/nonamecrackers2/simpleclouds/client/renderer/SimpleCloudsRenderer;renderShadowMap(Ldev/nonamecrackers2/simpleclouds/client/framebuffer/ShadowMapBuffer;Lorg/joml/Matrix4f;Ldev/nonamecrackers2/simpleclouds/client/shader/SingleSSBOShaderInstance;Lnet/minecraft/client/renderer/culling/Frustum;)V",
					ordinal = 0),
			require = 0)
	private void bsc$skipStormShadowMap(SimpleCloudsRenderer renderer, ShadowMapBuffer shadowMap,
			Matrix4f mat, SingleSSBOShaderInstance shader, Frustum frustum) {
		// ordinal = 0 replaces only the first renderShadowMap call in renderShadowMaps, and later
		// calls run unchanged. The original frustum is replaced by null. When no storm fog is
		// needed, that map is not rendered this frame.
		if (BscStormGate.stormFogNeeded())
			((StormFogGateRendererInvoker) renderer).bsc$renderShadowMap(shadowMap, mat, shader, null);
	}
}
