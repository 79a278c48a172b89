// Stand-in for Blaze3D's Tesselator class (not the real product): only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    /** Host/test state: every builder begun, in order. */
    public final List<BufferBuilder> begun = new ArrayList<>();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        BufferBuilder builder = new BufferBuilder(mode, format);
        this.begun.add(builder);
        return builder;
    }
}
