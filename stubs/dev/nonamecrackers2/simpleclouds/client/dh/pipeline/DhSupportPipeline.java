// Stand-in for Simple Clouds' DhSupportPipeline (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.dh.pipeline;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * The Distant Horizons pipeline. Draws nothing (no GL). Each stage reads the storm-fog setting,
 * the call the mod's redirect gates.
 */
public class DhSupportPipeline implements CloudsRenderPipeline {
    public DhSupportPipeline() {
    }

    public void afterSky(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        SimpleCloudsConfig.CLIENT.renderStormFog.get();
    }

    public void afterLevel(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        SimpleCloudsConfig.CLIENT.renderStormFog.get();
    }

    public void afterDistantHorizonsRender(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat,
            float partialTick, double camX, double camY, double camZ, Frustum frustum) {
        SimpleCloudsConfig.CLIENT.renderStormFog.get();
    }
}
