/*
 * Notifies CloudDepthFormat each time the game's main render target finishes rebuilding its
 * buffers, handing that target over.
 */
package dev.peltanix.immersion.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.peltanix.immersion.CloudDepthFormat;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderTarget.class)
public abstract class MainTargetDepthFormatMixin {
    @Inject(method = "createBuffers", at = @At("TAIL"))
    private void bsc$mainTargetRemade(int width, int height, boolean clearError, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // createBuffers runs for every render target, but only the main one reports; the null
        // check covers a client instance that is not yet set.
        if (mc != null && (Object) this == mc.getMainRenderTarget()) {
            CloudDepthFormat.mainRemade((RenderTarget) (Object) this);
        }
    }
}
