/*
 * Chooses the depth texture format for the cloud mod's two framebuffer classes each time they
 * build their buffers, and rewrites the depth attachment's texture allocation to match. At the
 * start of createBuffers, a target with highPrecisionDepth keeps HIGH_PRECISION and any other
 * target takes CloudDepthFormat.ofMain(). The redirected _texImage2D calls then allocate with that
 * spec, and CloudDepthFormat can read the spec back through the Follower method.
 */
package dev.peltanix.immersion.mixin;

import com.mojang.blaze3d.platform.GlStateManager;

import dev.peltanix.immersion.CloudDepthFormat;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.CloudRenderTarget;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.WeightedBlendingTarget;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = {CloudRenderTarget.class, WeightedBlendingTarget.class}, remap = false)

public abstract class CloudTargetDepthFormatMixin implements CloudDepthFormat.Follower {
    @Shadow(remap = false)
    @Final
    private boolean highPrecisionDepth;

    // This stays null until the first createBuffers run, so bsc$depthSpec returns null before
    // then; it is reassigned on every rebuild.
    @Unique
    private CloudDepthFormat.Spec bsc$depth;

    @Override
    public CloudDepthFormat.Spec bsc$depthSpec() {
        return bsc$depth;
    }

    // Running at HEAD sets the choice before the texture allocations in the same call, which read
    // it through the redirect below.
    @Inject(method = "createBuffers", at = @At("HEAD"))
    private void bsc$pickDepthFormat(int width, int height, boolean clearErrors, CallbackInfo ci) {
        bsc$depth = highPrecisionDepth ? CloudDepthFormat.HIGH_PRECISION : CloudDepthFormat.ofMain();
    }

    @Redirect(method = "createBuffers", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/GlStateManager;_texImage2D(IIIIIIIILjava/nio/IntBuffer;)V"))
    private void bsc$allocateDepth(int target, int level, int internalFormat, int width, int height, int border, int format, int type, IntBuffer pixels) {
        CloudDepthFormat.Spec depth = bsc$depth;
        // Only the depth attachment takes the main target's format
        if (internalFormat == GL11.GL_DEPTH_COMPONENT && depth != null && depth != CloudDepthFormat.HIGH_PRECISION) {
            GlStateManager._texImage2D(target, level, depth.internalFormat(), width, height, border,
                    depth.format(), depth.type(), pixels);
        } else {
            // Colour attachments, high-precision targets and allocations made before any spec
            // exists pass through with their own arguments.
            GlStateManager._texImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
        }
    }


}
