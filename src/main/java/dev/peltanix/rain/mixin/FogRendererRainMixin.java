/*
 * Runs RainFog.apply with the camera and fog mode after FogRenderer.setupFog finishes, so rain
 * adjustments act on the fog vanilla has set; require = 0 lets loading go on if the injection
 * point is missing.
 */
package dev.peltanix.rain.mixin;

import dev.peltanix.rain.RainFog;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FogRenderer.class, priority = 1500)
public abstract class FogRendererRainMixin {

    @Inject(method = "setupFog", at = @At("TAIL"), require = 0)
    private static void bsc$shortenFogInRain(Camera camera, FogRenderer.FogMode mode, float farPlaneDistance, boolean shouldCreateFog, float partialTick, CallbackInfo ci) {
        RainFog.apply(camera, mode);
    }
}
