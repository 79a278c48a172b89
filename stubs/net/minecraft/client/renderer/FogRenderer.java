// Stand-in for Minecraft's FogRenderer class (not the real product): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class FogRenderer {
    /** Sets up no fog here; mixins inject into it. */
    public static void setupFog(Camera camera, FogRenderer.FogMode fogMode, float farPlaneDistance, boolean shouldCreateFog, float partialTick) {
    }

    public enum FogMode {
        FOG_TERRAIN
    }
}
