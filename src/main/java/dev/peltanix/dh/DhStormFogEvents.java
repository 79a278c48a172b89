package dev.peltanix.dh;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.peltanix.immersion.BscDeferredPipeline;
import dev.peltanix.performance.BscStormGate;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.FrameBufferUtils;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Storm fog for Simple Clouds' Distant Horizons pipeline, drawn in {@code AFTER_LEVEL}: fog,
 * blur, then blended over the main framebuffer, so it covers loaded chunks and LODs alike.
 */
public final class DhStormFogEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    private boolean logged;

    @SubscribeEvent
    public void onStage(RenderLevelStageEvent event) {
        // Only this stage is used: the fog lands on top of everything the level drew, LODs
        // included.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        // Only an existing renderer is used; none is created here.
        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        // Only while the Distant Horizons pipeline draws the clouds.
        if (renderer == null || !isDhPipeline(renderer)) return;

        Minecraft mc = Minecraft.getInstance();
        if (!SimpleCloudsRenderer.canRenderInDimension(mc.level)) return;
        // Drawing nothing while Distant Horizons draws nothing.
        if (!DhCompat.renderedRecently()) return;

        if (!SimpleCloudsConfig.CLIENT.renderStormFog.get() || !BscStormGate.stormFogNeeded()) return;
        // Both targets are used below; if either is missing, the whole pass is skipped.
        if (renderer.getStormFogTarget() == null || renderer.getBlurTarget() == null) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        float[] cloudCol = renderer.getCloudColor(partialTick);

        Matrix4f camMat = event.getModelViewMatrix();
        Matrix4f projMat = event.getProjectionMatrix();
        int width = mc.getWindow().getWidth();
        int height = mc.getWindow().getHeight();

        mc.getProfiler().push("bsc_storm_fog");
        // Set for the duration of this pass only.
        BscStormGate.deferredPass = true;
        try {
            renderer.doStormPostProcessing(
                    camMat, partialTick, projMat,
                    cam.x, cam.y, cam.z,
                    cloudCol[0], cloudCol[1], cloudCol[2]
            );

            // Fog into the blur target, blur it, then blend it over the main framebuffer.
            RenderTarget blur = renderer.getBlurTarget();
            // Cleared first so the blur target holds only this frame's fog.
            blur.clear(Minecraft.ON_OSX);
            blur.bindWrite(true);

            FrameBufferUtils.blitTargetPreservingAlpha(renderer.getStormFogTarget(), width, height);
            renderer.doBlurPostProcessing(partialTick);
            // false leaves the viewport as it is.
            mc.getMainRenderTarget().bindWrite(false);
            RenderSystem.enableBlend();
            // Colour is blended by the fog's alpha; the alpha factors ZERO and ONE keep the main
            // framebuffer's alpha unchanged.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ZERO,
                    GlStateManager.DestFactor.ONE);
            // false keeps the blend state set just above.
            renderer.getBlurTarget().blitToScreen(width, height, false);
            // Blend state is put back to its defaults, so later passes do not inherit it.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        } finally {
            BscStormGate.deferredPass = false;
            mc.getProfiler().pop();
        }

        // Logged only after a pass has run through, and only once.
        if (!this.logged) {
            this.logged = true;
            LOGGER.info("[Better Simple Clouds] Distant Horizons: storm fog drawn after the level, over loaded chunks and LODs alike.");
        }
    }

    /** Whether the renderer's current pipeline is Simple Clouds' Distant Horizons one, matched
     *  by class name. */
    public static boolean isDhPipeline(SimpleCloudsRenderer renderer) {
        CloudsRenderPipeline pipeline = BscDeferredPipeline.current(renderer);
        // Matched by simple name only, so a class with that name in any package counts.
        return pipeline != null && "DhSupportPipeline".equals(pipeline.getClass().getSimpleName());
    }
}
