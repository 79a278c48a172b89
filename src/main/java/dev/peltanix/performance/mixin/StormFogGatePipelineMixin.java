package dev.peltanix.performance.mixin;

import dev.peltanix.performance.BscStormGate;
import dev.nonamecrackers2.simpleclouds.client.dh.pipeline.DhSupportPipeline;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.DefaultPipeline;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.ShaderSupportPipeline;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Makes the pipeline stages read the storm-fog setting as off on frames where
 * {@link BscStormGate#stormFogNeeded()} says no storm fog is needed, and always in the
 * Distant Horizons pipeline. Other config reads pass through unchanged.
 */
@Mixin(value = {
		DefaultPipeline.class,
		ShaderSupportPipeline.class,
		DhSupportPipeline.class
}, remap = false)
public abstract class StormFogGatePipelineMixin {

	// require=0 tolerates a stage that no longer reads any config value
	@Redirect(method = { "afterSky", "afterLevel", "afterDistantHorizonsRender" },
			at = @At(value = "INVOKE",
					target = "Lnet/neoforged/neoforge/common/ModConfigSpec$ConfigValue;get()Ljava/lang/Object;"),
			require = 0)
	private Object bsc$gateStormFog(ModConfigSpec.ConfigValue<?> value) {
		// The comparison is by identity. Only the storm-fog config value is gated, and every other
		// ConfigValue read in these stages passes through.
		if (value == SimpleCloudsConfig.CLIENT.renderStormFog) {
			// Returned as a boxed Boolean, matching what get() yields for a boolean option.
			if (!BscStormGate.stormFogNeeded())
				return Boolean.FALSE;
			// the Distant Horizons pipeline never renders storm fog
			if ("DhSupportPipeline".equals(getClass().getSimpleName()))
				return Boolean.FALSE;
		}
		// When storm fog is needed outside Distant Horizons, the user's own setting still decides.
		return value.get();
	}
}
