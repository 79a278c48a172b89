// Stand-in for Blaze3D's MeshData class (not the real product): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    @Override
    public void close() {
    }
}
