// Stand-in for Blaze3D's ProgramManager class (not the real product): only what the mod calls; no GL.
package com.mojang.blaze3d.shaders;

public class ProgramManager {
    public static void glUseProgram(int program) {
    }
}
