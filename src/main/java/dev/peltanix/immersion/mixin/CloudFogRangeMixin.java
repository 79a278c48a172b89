package dev.peltanix.immersion.mixin;

import dev.peltanix.immersion.CloudFogRange;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every cloud shader the clouds' own fog range ({@link CloudFogRange}) once Simple Clouds has set up its
 * fog; with none of its options on, Simple Clouds' fog stays.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class CloudFogRangeMixin {
    @Inject(method = "prepareShader", at = @At("TAIL"), require = 0)
    private static void bsc$cloudFogRange(ShaderInstance shader, Matrix4f modelView, Matrix4f projection, float fogStart,
            float fogEnd, CallbackInfo ci) {
        float[] range = CloudFogRange.resolve(fogEnd);
        if (range != null) {
            shader.safeGetUniform("FogStart").set(range[0]);
            shader.safeGetUniform("FogEnd").set(range[1]);
        }
    }
}
