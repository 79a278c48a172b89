// Stand-in for Blaze3D's AbstractUniform class (not the real product): only what the mod calls; every setter does nothing.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void set(float x) {
    }

    public void set(float x, float y) {
    }

    public void set(float x, float y, float z) {
    }

    public void set(int x) {
    }

    public void set(int x, int y) {
    }

    public void set(float[] values) {
    }

    public void set(Matrix4f matrix) {
    }
}
