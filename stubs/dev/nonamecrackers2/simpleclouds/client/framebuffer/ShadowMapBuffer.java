// Stand-in for Simple Clouds' ShadowMapBuffer (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.framebuffer;

/** Sizes only; no GL framebuffer is made (the id stays 0). */
public class ShadowMapBuffer {
    private final int viewWidth;
    private final int texWidth;

    public ShadowMapBuffer(int viewWidth, int viewHeight, int texWidth, int texHeight, float near, float far, boolean color, boolean depth) {
        this.viewWidth = viewWidth;
        this.texWidth = texWidth;
    }

    public int getFramebufferId() {
        return 0;
    }

    public int getViewWidth() {
        return this.viewWidth;
    }

    public int getTexWidth() {
        return this.texWidth;
    }
}
