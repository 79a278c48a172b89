// Stand-in for Blaze3D's VertexFormat class (not the real product): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public VertexFormat() {
    }

    public enum Mode {
        QUADS
    }
}
