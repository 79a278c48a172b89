// Stand-in for Blaze3D's NativeImage class (not the real product): only what the mod calls; holds no pixels.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.nio.file.Path;

public final class NativeImage implements AutoCloseable {
    public NativeImage(int width, int height, boolean useCalloc) {
    }

    public void setPixelRGBA(int x, int y, int abgr) {
    }

    /** Writes nothing. */
    public void writeToFile(Path path) throws IOException {
    }

    @Override
    public void close() {
    }
}
