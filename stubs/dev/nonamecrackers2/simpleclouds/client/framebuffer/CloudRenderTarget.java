// Stand-in for Simple Clouds' CloudRenderTarget (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.framebuffer;

import java.nio.IntBuffer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

/**
 * The cloud colour and depth target. The stand-in's createBuffers records the size through
 * RenderTarget's and makes its texture-allocation calls through GlStateManager (the point the
 * mod's depth-format mixin redirects); it makes no GL calls of its own.
 */
public class CloudRenderTarget extends RenderTarget {
    private final boolean highPrecisionDepth;

    public CloudRenderTarget(int width, int height, boolean clearError, boolean highPrecisionDepth) {
        super(true);
        this.highPrecisionDepth = highPrecisionDepth;
        this.createBuffers(width, height, clearError);
    }

    @Override
    public void createBuffers(int width, int height, boolean clearError) {
        super.createBuffers(width, height, clearError);
        // 3553 GL_TEXTURE_2D; depth: 36012 GL_DEPTH_COMPONENT32F or 6402 GL_DEPTH_COMPONENT, 5126 GL_FLOAT
        GlStateManager._texImage2D(3553, 0, this.highPrecisionDepth ? 36012 : 6402, width, height, 0, 6402, 5126, (IntBuffer) null);
        // colour: 32856 GL_RGBA8, 6408 GL_RGBA, 5121 GL_UNSIGNED_BYTE
        GlStateManager._texImage2D(3553, 0, 32856, width, height, 0, 6408, 5121, (IntBuffer) null);
    }
}
