package dev.peltanix.performance.mixin;

import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the mesh generators' idle {@code onOffGen} work while
 * {@link PeltaNixConfig#cloudSkipIdleMeshReadback()} is on. No-op if the target
 * is renamed (require=0).
 */
@Mixin(value = {
		CloudMeshGenerator.class,
		MultiRegionCloudMeshGenerator.class
}, remap = false)
public abstract class IdleMeshReadbackMixin {

	// Injected at HEAD so cancelling skips the whole method; require = 0 lets the mixin apply even
	// when a generator has no onOffGen.
	@Inject(method = "onOffGen", at = @At("HEAD"), cancellable = true, require = 0)
	private void bsc$skipIdleReadback(CallbackInfo ci) {
		// The config is read on every call, so a change to the setting applies from the next call.
		if (PeltaNixConfig.cloudSkipIdleMeshReadback())
			ci.cancel();
	}
}
