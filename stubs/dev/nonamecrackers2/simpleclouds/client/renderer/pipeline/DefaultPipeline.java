// Stand-in for Simple Clouds' DefaultPipeline (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.renderer.pipeline;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * Draws nothing itself (no GL): it hands the cloud passes on to the renderer. Each stage reads the storm-fog setting (the call the mod's redirect
 * gates), and afterLevel runs the renderer's storm post-processing when it is on.
 */
public class DefaultPipeline implements CloudsRenderPipeline {
    /** What the last afterSky read for the storm-fog setting. */
    public boolean stormFogAtSky;

    public DefaultPipeline() {
    }

    @Override
    public void afterSky(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        renderer.copyDepthFromMainToClouds();
        DefaultPipeline.renderClouds(renderer, camMat, projMat, partialTick, camX, camY, camZ, frustum);
        this.stormFogAtSky = SimpleCloudsConfig.CLIENT.renderStormFog.get();
    }

    /** Simple Clouds' cloud steps after the depth copy: both draws, the transparency depth copy, the composite. */
    static void renderClouds(SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick, double camX,
            double camY, double camZ, Frustum frustum) {
        PoseStack stack = new PoseStack();
        stack.mulPose(camMat);
        renderer.translateClouds(stack, camX, camY, camZ);
        float[] color = renderer.getCloudColor(partialTick);
        SimpleCloudsRenderer.renderCloudsOpaque(renderer.getMeshGenerator(), stack, projMat, renderer.getFogStart(),
                renderer.getFogEnd(), partialTick, color[0], color[1], color[2], frustum, true);
        renderer.copyDepthFromCloudsToTransparency();
        SimpleCloudsRenderer.renderCloudsTransparency(renderer.getMeshGenerator(), stack, projMat, renderer.getFogStart(),
                renderer.getFogEnd(), partialTick, color[0], color[1], color[2], frustum, true);
        renderer.doFinalCompositePass(camMat, partialTick, projMat);
    }

    @Override
    public void afterLevel(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
        if (SimpleCloudsConfig.CLIENT.renderStormFog.get()) {
            float[] color = renderer.getCloudColor(partialTick);
            renderer.doStormPostProcessing(camMat, partialTick, projMat, camX, camY, camZ, color[0], color[1], color[2]);
        }
    }
}
