// Stand-in for Simple Clouds' WorldEffects (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.renderer;

import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;

import net.minecraft.client.renderer.LightTexture;

/**
 * Weather effects around the camera. Drawing does nothing here (no GL); the cloud type and fade
 * at the camera are plain fields a host sets. The literals in tick() and renderPost() are where
 * the mod's @ModifyConstant hooks apply; renderPost keeps the values it ended up with.
 */
public class WorldEffects {
    public CloudType cloudTypeAtCamera;
    public float fadeRegionAtCamera;
    public int tickCount;
    public int evenTicks;
    public float postStormStart;
    public float postFadeBand;

    public WorldEffects() {
    }

    public void tick() {
        this.tickCount++;
        if (this.tickCount % 2 == 0) {
            this.evenTicks++;
        }
    }

    public void renderRain(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {
    }

    public void renderPost(float partialTick, double camX, double camY, double camZ) {
        this.postStormStart = 8.0F;
        this.postFadeBand = 32.0F;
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
