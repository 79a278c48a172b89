/*
 * When DownpourRenderer is enabled, takes over WorldEffects rain. renderRain is cancelled at its
 * head and DownpourRenderer either draws at once or defers to the active late stage, which a later
 * hook such as the shader pipeline mixin then draws. When it is enabled, the integer constant 2 in
 * tick is also swapped for -1.
 */
package dev.peltanix.rain.mixin;

import dev.peltanix.rain.DownpourRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.WorldEffects;

import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WorldEffects.class, remap = false)
public abstract class WorldEffectsRainMixin {

    /**
     * When disabled it returns without cancelling, so the library's own rain renders unchanged.
     */
    @Inject(method = "renderRain", at = @At("HEAD"), cancellable = true)
    private void bsc$renderDownpour(LightTexture lightTexture, float partialTick, double cameraX, double cameraY, double cameraZ, CallbackInfo ci) {
        if (!DownpourRenderer.enabled()) {
            return;
        }

        int stage = DownpourRenderer.lateStage();
        if (stage != DownpourRenderer.LATE_NONE) {
            DownpourRenderer.get().defer(stage);
        } else {
            DownpourRenderer.get().render(lightTexture, partialTick, cameraX, cameraY, cameraZ);
        }
        ci.cancel();
    }

    /**
     * Applies to matching constants 2 in WorldEffects.tick. require = 0 tolerates finding none,
     * and the original value passes through when DownpourRenderer is off.
     */
    @ModifyConstant(method = "tick", constant = @Constant(intValue = 2), require = 0)
    private int bsc$noRibbons(int modulo) {

        return DownpourRenderer.enabled() ? -1 : modulo;
    }
}
