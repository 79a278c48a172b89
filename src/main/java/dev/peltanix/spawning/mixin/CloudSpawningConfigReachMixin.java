/*
 * Rewrites three getter results of the Simple Clouds spawning config just before they return: both
 * region-count limits pass through CloudSpawnReach.scaledCount, and the spawn interval provider is
 * wrapped in a ScaledInterval. Because of require = 0, a getter that is absent is skipped rather
 * than failing the mixin.
 */
package dev.peltanix.spawning.mixin;

import dev.peltanix.spawning.CloudSpawnReach;
import dev.nonamecrackers2.simpleclouds.common.cloud.spawning.CloudSpawningConfig;

import net.minecraft.util.valueproviders.IntProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales Simple Clouds' spawning config getters by the active spawn reach, so
 * formation count holds density across the sky.
 */
@Mixin(value = CloudSpawningConfig.class, remap = false)
public abstract class CloudSpawningConfigReachMixin {
    @Inject(method = "getMaxRegions", at = @At("RETURN"), cancellable = true, require = 0)
    private void bsc$scaleMaxRegions(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(CloudSpawnReach.scaledCount(cir.getReturnValueI()));
    }

    @Inject(method = "getMaxInitialRegions", at = @At("RETURN"), cancellable = true, require = 0)
    private void bsc$scaleInitialRegions(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(CloudSpawnReach.scaledCount(cir.getReturnValueI()));
    }

    @Inject(method = "getSpawnInterval", at = @At("RETURN"), cancellable = true, require = 0)
    private void bsc$scaleSpawnInterval(CallbackInfoReturnable<IntProvider> cir) {
        // Skipping a value that is already a ScaledInterval keeps the interval from being wrapped
        // again. A null result, or a scale of exactly 1.0, returns the stock value unchanged.
        IntProvider stock = cir.getReturnValue();
        // A sky that already matches stock density needs no re-derived rate.
        if (stock != null && !(stock instanceof CloudSpawnReach.ScaledInterval) && CloudSpawnReach.scale() != 1.0) {
            cir.setReturnValue(new CloudSpawnReach.ScaledInterval(stock));
        }
    }
}
