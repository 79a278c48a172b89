// Stand-in for Blaze3D's TextureTarget framebuffer class (not the real product): only what the mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        this.resize(width, height, clearError);
    }
}
