// Stand-in for Blaze3D's TextureUtil class (not the real product): only what the mod calls; hands out ids, no GL.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    private static int nextId = 1;

    public static int generateTextureId() {
        return nextId++;
    }
}
