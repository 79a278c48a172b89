// Stand-in for Blaze3D's RenderTarget framebuffer class (not the real product): only what the mod calls.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextId = 1;

    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private boolean stencilEnabled;
    private final float[] clearChannels = new float[] {1.0F, 1.0F, 1.0F, 0.0F};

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
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        this.frameBufferId = nextId++;
        this.colorTextureId = nextId++;
        if (this.useDepth) {
            this.depthBufferId = nextId++;
        }
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        this.clearChannels[0] = red;
        this.clearChannels[1] = green;
        this.clearChannels[2] = blue;
        this.clearChannels[3] = alpha;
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

    public void enableStencil() {
        this.stencilEnabled = true;
    }

    public boolean isStencilEnabled() {
        return this.stencilEnabled;
    }
}
