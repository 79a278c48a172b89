// Stand-in for Simple Clouds' DhSupportPipeline (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.dh.pipeline;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * The Distant Horizons pipeline. Draws nothing (no GL). Its stages read the storm-fog setting
 * (the call the mod's redirect gates); afterDistantHorizonsRender runs the renderer's storm
 * post-processing when it reads true, the other stages only keep what they read.
 */
public class DhSupportPipeline implements CloudsRenderPipeline {
    /** What the last afterSky read for the storm-fog setting. */
    public boolean stormFogAtSky;
    /** What the last afterLevel read for the storm-fog setting. */
    public boolean stormFogAtLevel;

    public DhSupportPipeline() {
    }

    @Override
    public void afterSky(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        this.stormFogAtSky = SimpleCloudsConfig.CLIENT.renderStormFog.get();
    }

    @Override
    public void afterLevel(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        this.stormFogAtLevel = SimpleCloudsConfig.CLIENT.renderStormFog.get();
    }

    public void afterDistantHorizonsRender(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat,
            float partialTick, double camX, double camY, double camZ, Frustum frustum) {
        if (SimpleCloudsConfig.CLIENT.renderStormFog.get()) {
            float[] color = renderer.getCloudColor(partialTick);
            renderer.doStormPostProcessing(camMat, partialTick, projMat, camX, camY, camZ, color[0], color[1], color[2]);
        }
    }
}
