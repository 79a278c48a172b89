// Stand-in for Simple Clouds' ShaderSupportPipeline (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.renderer.pipeline;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * Draws nothing (no GL). Each stage reads the storm-fog setting (the call the mod's redirect
 * gates), and afterLevel makes the renderer's depth copy into the cloud target (the call the mod's
 * glass hook redirects).
 */
public class ShaderSupportPipeline implements CloudsRenderPipeline {
    public ShaderSupportPipeline() {
    }

    public void afterSky(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        SimpleCloudsConfig.CLIENT.renderStormFog.get();
    }

    public void afterLevel(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        renderer.copyDepthFromMainToClouds();
        SimpleCloudsConfig.CLIENT.renderStormFog.get();
    }
}
