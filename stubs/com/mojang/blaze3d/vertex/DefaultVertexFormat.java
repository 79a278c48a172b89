// Stand-in for Blaze3D's DefaultVertexFormat class (not the real product): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat PARTICLE = new VertexFormat();
}
