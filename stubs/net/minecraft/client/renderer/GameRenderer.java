// Stand-in for Minecraft's GameRenderer class (not the real product): only what the mod calls.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;

public class GameRenderer {
    /** Host/test state. */
    public Camera mainCamera = new Camera();
    public LightTexture lightTexture = new LightTexture();
    public float renderDistance = 192.0F;

    public Camera getMainCamera() {
        return this.mainCamera;
    }

    public LightTexture lightTexture() {
        return this.lightTexture;
    }

    public float getDepthFar() {
        return this.renderDistance * 4.0F;
    }

    /** No particle shader is loaded here. */
    @Nullable
    public static ShaderInstance getParticleShader() {
        return null;
    }
}
