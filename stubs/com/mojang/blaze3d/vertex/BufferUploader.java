// Stand-in for Blaze3D's BufferUploader class (not the real product): only what the mod calls; draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void reset() {
    }

    public static void drawWithShader(MeshData meshData) {
        meshData.close();
    }
}
