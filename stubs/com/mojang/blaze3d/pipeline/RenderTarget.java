// Stand-in for Blaze3D's RenderTarget framebuffer class (not the real product): only what the mod calls.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;

    public int width;
    public int height;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        this.destroyBuffers();
        this.createBuffers(width, height, clearError);
    }

    public void destroyBuffers() {
        this.frameBufferId = -1;
        this.colorTextureId = -1;
        this.depthBufferId = -1;
    }

    public void copyDepthFrom(RenderTarget other) {
    }

    /** No GL work: records the size and hands out fresh ids. */
    public void createBuffers(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.frameBufferId = nextId++;
        this.colorTextureId = nextId++;
        if (this.useDepth) {
            this.depthBufferId = nextId++;
        }
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
    }

    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void blitToScreen(int width, int height, boolean disableBlend) {
    }

    public int getColorTextureId() {
        return this.colorTextureId;
    }

    public int getDepthTextureId() {
        return this.depthBufferId;
    }

    /** No stencil buffer is made here. */
    public boolean isStencilEnabled() {
        return false;
    }
}
