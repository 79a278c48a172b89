// Stand-in for Simple Clouds' ShaderSupportPipeline (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.renderer.pipeline;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * Draws nothing itself (no GL): it hands the cloud passes on to the renderer. Each stage reads the storm-fog setting (the call the mod's redirect
 * gates), and afterLevel runs the renderer's storm post-processing when it is on.
 */
public class ShaderSupportPipeline implements CloudsRenderPipeline {
    /** What the last afterSky read for the storm-fog setting. */
    public boolean stormFogAtSky;

    public ShaderSupportPipeline() {
    }

    @Override
    public void afterSky(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        this.stormFogAtSky = SimpleCloudsConfig.CLIENT.renderStormFog.get();
    }

    @Override
    public void afterLevel(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        renderer.copyDepthFromMainToClouds();
        DefaultPipeline.renderClouds(renderer, camMat, projMat, partialTick, camX, camY, camZ, frustum);
        if (SimpleCloudsConfig.CLIENT.renderStormFog.get()) {
            float[] color = renderer.getCloudColor(partialTick);
            renderer.doStormPostProcessing(camMat, partialTick, projMat, camX, camY, camZ, color[0], color[1], color[2]);
        }
    }
}
