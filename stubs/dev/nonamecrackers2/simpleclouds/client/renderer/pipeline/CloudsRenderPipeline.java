// Stand-in for Simple Clouds' CloudsRenderPipeline (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.renderer.pipeline;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/** The stages the renderer hands to its pipeline; they do nothing unless a pipeline overrides them. */
public interface CloudsRenderPipeline {
    CloudsRenderPipeline DEFAULT = new DefaultPipeline();

    default void afterSky(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
    }

    default void afterLevel(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
    }
}
