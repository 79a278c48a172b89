// Stand-in for Blaze3D's Uniform class (not the real product): only what the mod calls; uploads nothing.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform {
    public void upload() {
    }
}
