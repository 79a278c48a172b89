// Stand-in for Simple Clouds' FrameBufferUtils (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.framebuffer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class FrameBufferUtils {
    private FrameBufferUtils() {
    }

    /** No GL here: the blit does nothing. */
    public static void blitTargetPreservingAlpha(RenderTarget target, int width, int height) {
    }
}
