package dev.peltanix.immersion;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.DefaultPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * Simple Clouds' default pipeline with the clouds moved from the sky stage to after the solid terrain
 * ({@link BscDeferredPipelineEvents}), so the soft terrain fade has the terrain's depth without a shader pack. The
 * rest of the default pipeline (storm fog after the level) stays as it is.
 */
public final class BscDeferredPipeline extends DefaultPipeline {

    public static final BscDeferredPipeline INSTANCE = new BscDeferredPipeline();

    private BscDeferredPipeline() {
    }

    /** The pipeline the renderer draws with now; null without a renderer. */
    public static CloudsRenderPipeline current(SimpleCloudsRenderer renderer) {
        return renderer == null ? null : renderer.getRenderPipeline();
    }

    /** No clouds at the sky stage: they are drawn once the solid terrain is in place. */
    @Override
    public void afterSky(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
            double camX, double camY, double camZ, Frustum frustum) {
    }

    /**
     * Draws the clouds over the solid terrain: the cloud target starts from the scene's depth, and the clouds' depth
     * goes back into the main target, so translucent blocks behind a cloud are hidden by it.
     */
    public void renderAfterSolids(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f modelView, Matrix4f projection,
            float partialTick, double camX, double camY, double camZ, Frustum frustum) {
        RenderTarget clouds = renderer.getCloudTarget();
        RenderTarget main = mc.getMainRenderTarget();
        if (clouds == null || main == null) return;
        clouds.clear(Minecraft.ON_OSX);
        CloudGlass.copyDepthToClouds(renderer);
        this.drawAndComposite(mc, renderer, modelView, projection, partialTick, camX, camY, camZ, frustum);
        CloudDepthFormat.copyToMain(clouds, main);
        main.bindWrite(false);
    }

    /**
     * Draws the opaque and transparent passes into whatever targets the renderer holds now and composites them onto
     * the main target. Clears the transparency target before the transparent pass, as Simple Clouds does each frame;
     * clears no cloud target and copies no depth into it: the caller has prepared it.
     */
    public void drawAndComposite(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f modelView, Matrix4f projection,
            float partialTick, double camX, double camY, double camZ, Frustum frustum) {
        CloudMeshGenerator generator = renderer.getMeshGenerator();
        PoseStack stack = new PoseStack();
        stack.mulPose(modelView);
        renderer.translateClouds(stack, camX, camY, camZ);
        float[] color = renderer.getCloudColor(partialTick);
        renderer.getCloudTarget().bindWrite(false);
        SimpleCloudsRenderer.renderCloudsOpaque(generator, stack, projection, renderer.getFogStart(), renderer.getFogEnd(),
                partialTick, color[0], color[1], color[2], frustum, true);
        renderer.getCloudTransparencyTarget().clear(Minecraft.ON_OSX);
        if (generator.transparencyEnabled()) {
            renderer.copyDepthFromCloudsToTransparency();
            renderer.getCloudTransparencyTarget().bindWrite(false);
            SimpleCloudsRenderer.renderCloudsTransparency(generator, stack, projection, renderer.getFogStart(),
                    renderer.getFogEnd(), partialTick, color[0], color[1], color[2], frustum, true);
        }
        renderer.doFinalCompositePass(modelView, partialTick, projection);
    }

    @Override
    public String toString() {
        return "BscDeferredPipeline";
    }
}
