// Stand-in for Blaze3D's AbstractUniform class (not the real product): only what the mod calls; keeps the last values set.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    /** The values last set, as floats (no GL here). */
    public float[] values = new float[0];

    public void set(float x) {
        this.values = new float[] {x};
    }

    public void set(float x, float y) {
        this.values = new float[] {x, y};
    }

    public void set(float x, float y, float z) {
        this.values = new float[] {x, y, z};
    }

    public void set(int x) {
        this.values = new float[] {x};
    }

    public void set(int x, int y) {
        this.values = new float[] {x, y};
    }

    public void set(float[] values) {
        this.values = values.clone();
    }

    public void set(Matrix4f matrix) {
        this.values = matrix.get(new float[16]);
    }
}
