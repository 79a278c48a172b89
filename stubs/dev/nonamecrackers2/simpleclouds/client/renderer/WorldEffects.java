// Stand-in for Simple Clouds' WorldEffects (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.renderer;

import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;

import net.minecraft.client.renderer.LightTexture;

/**
 * Weather effects around the camera. Drawing does nothing here (no GL); the cloud type and fade
 * at the camera are plain fields a host sets. tick() and renderPost() only hold the literals the
 * mod's @ModifyConstant hooks apply to.
 */
public class WorldEffects {
    public CloudType cloudTypeAtCamera;
    public float fadeRegionAtCamera;

    public WorldEffects() {
    }

    /** Holds the every-second-tick modulo 2; counts nothing. */
    public void tick() {
        int modulo = 2;
    }

    public void renderRain(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {
    }

    /** Holds the 8-block start and the 32-block fade band of the post effects; draws nothing. */
    public void renderPost(float partialTick, double camX, double camY, double camZ) {
        float stormStart = 8.0F;
        float fadeBand = 32.0F;
    }

    public void renderLightning(float partialTick, double camX, double camY, double camZ) {
    }

    public CloudType getCloudTypeAtCamera() {
        return this.cloudTypeAtCamera;
    }

    public float getFadeRegionAtCamera() {
        return this.fadeRegionAtCamera;
    }
}
