// Stand-in for Blaze3D's BufferBuilder class (not the real product): only what the mod calls; keeps each vertex's position and uv, draws nothing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    private int vertices;
    /** Host/test state: every vertex added, as x, y, z, u, v. */
    public final List<float[]> added = new ArrayList<>();

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
    }

    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        this.vertices++;
        this.added.add(new float[] {x, y, z, 0.0F, 0.0F});
        return this;
    }

    @Override
    public VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (!this.added.isEmpty()) {
            this.added.get(this.added.size() - 1)[3] = u;
            this.added.get(this.added.size() - 1)[4] = v;
        }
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
