// Stand-in for Minecraft's LightTexture class (not the real product): only what the mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
