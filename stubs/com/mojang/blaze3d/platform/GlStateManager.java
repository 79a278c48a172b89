// Stand-in for Blaze3D's GlStateManager class (not the real product): only what the mod calls; GL calls are no-ops here.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

import javax.annotation.Nullable;

public class GlStateManager {
    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, @Nullable IntBuffer pixels) {
    }

    public static void _texParameter(int target, int parameterName, int parameter) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _bindTexture(int texture) {
    }

    public static void _viewport(int x, int y, int width, int height) {
    }

    public enum SourceFactor {
        SRC_ALPHA,
        ZERO
    }

    public enum DestFactor {
        ONE,
        ONE_MINUS_SRC_ALPHA
    }
}
