// Stand-in for Blaze3D's FogShape enum (not the real product): only what the mod calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE
}
