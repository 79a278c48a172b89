// Stand-in for Simple Clouds' SimpleCloudsDhCompatHandler (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.dh;

public class SimpleCloudsDhCompatHandler {
    /** Distant Horizons' framebuffer id as a host sets it; negative = unavailable. */
    public static int dhFramebufferId = -1;

    private SimpleCloudsDhCompatHandler() {
    }

    public static int _getDhFramebufferId() {
        if (dhFramebufferId < 0) {
            throw new IllegalStateException("Distant Horizons' framebuffer is not available");
        }
        return dhFramebufferId;
    }
}
