// Stand-in for Blaze3D's FogShape enum (not the real product): only what the mod calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE(0),
    CYLINDER(1);

    private final int index;

    FogShape(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
