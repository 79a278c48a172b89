package dev.peltanix.dh.mixin;

import dev.nonamecrackers2.simpleclouds.client.compat.SimpleCloudsCompatHelper;
import dev.nonamecrackers2.simpleclouds.client.mesh.RendererInitializeResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets Distant Horizons and Iris run together: Simple Clouds' compatibility check always
 * reports an empty result, so it raises no errors.
 */
@Mixin(value = SimpleCloudsCompatHelper.class, remap = false)
public abstract class SimpleCloudsCompatHelperDhMixin {
	/**
	 * Cancelled at HEAD, so the original body never runs: none of its checks are made, not just
	 * the Iris one.
	 */
	@Inject(method = "findCompatErrors", at = @At("HEAD"), cancellable = true, require = 0)
	private static void bsc$allowIrisWithDh(CallbackInfoReturnable<RendererInitializeResult> cir) {
		// A result built with nothing added means no errors are reported.
		cir.setReturnValue(RendererInitializeResult.builder().build());
	}
}
