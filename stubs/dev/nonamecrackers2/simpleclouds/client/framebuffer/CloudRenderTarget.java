// Stand-in for Simple Clouds' CloudRenderTarget (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.framebuffer;

import java.nio.IntBuffer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

/**
 * The cloud colour and depth target. The stand-in's createBuffers only makes the depth texture's
 * allocation call through GlStateManager (the point the mod's depth-format mixin redirects); no
 * GL, no size is recorded.
 */
public class CloudRenderTarget extends RenderTarget {
    private final boolean highPrecisionDepth;

    public CloudRenderTarget(int width, int height, boolean clearError, boolean highPrecisionDepth) {
        super(true);
        this.highPrecisionDepth = highPrecisionDepth;
    }

    @Override
    public void createBuffers(int width, int height, boolean clearError) {
        // 3553 GL_TEXTURE_2D; depth: 36012 GL_DEPTH_COMPONENT32F or 6402 GL_DEPTH_COMPONENT, 5126 GL_FLOAT
        GlStateManager._texImage2D(3553, 0, this.highPrecisionDepth ? 36012 : 6402, width, height, 0, 6402, 5126, (IntBuffer) null);
    }
}
