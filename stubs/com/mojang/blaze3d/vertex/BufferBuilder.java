// Stand-in for Blaze3D's BufferBuilder class (not the real product): only what the mod calls; counts vertices, stores nothing.
package com.mojang.blaze3d.vertex;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private int vertices;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
    }

    @Override
    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        this.vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        return this;
    }

    /** Null when no vertex was added. */
    @Nullable
    public MeshData build() {
        return this.vertices == 0 ? null : new MeshData();
    }
}
