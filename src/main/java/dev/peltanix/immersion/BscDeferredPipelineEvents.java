package dev.peltanix.immersion;

import com.mojang.logging.LogUtils;

import dev.peltanix.bench.BscBench;
import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.core.IrisBridge;
import dev.nonamecrackers2.simpleclouds.client.event.impl.DetermineCloudRenderPipelineEvent;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.slf4j.Logger;

/**
 * Swaps in {@link BscDeferredPipeline} when soft terrain intersection and deferred clouds are on,
 * no shader pack is running and Distant Horizons is not loaded, and draws the clouds after the
 * solid terrain and block entities.
 */
public final class BscDeferredPipelineEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read once at class load and never changed afterwards.
     */
    private static final boolean DH_LOADED = ModList.get().isLoaded("distanthorizons");

    private boolean logged;

    /** Whether this pipeline replaces the clouds' own: only without Distant Horizons. */
    public static boolean wanted() {
        // Always false with Distant Horizons loaded.
        return !DH_LOADED && wantedWithoutDistantHorizons();
    }

    /** {@link #wanted()} without the Distant Horizons check; the Distant Horizons pipeline
     *  choice uses the same rules. */
    public static boolean wantedWithoutDistantHorizons() {
        // A soft terrain fade of 0 blocks turns this off.
        return PeltaNixConfig.softTerrainFadeBlocks() > 0
                && PeltaNixConfig.deferredClouds()
                && !IrisBridge.shadersRunning();
    }

    // LOW: runs after the handlers of normal priority.
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onDeterminePipeline(DetermineCloudRenderPipelineEvent event) {
        // LOW runs before DhPipelineEvents' LOWEST handler, so that one prevails when both
        // override.
        if (!wanted()) return;
        // This is only the choice; the clouds are drawn in onStage below.
        event.overridePipeline(BscDeferredPipeline.INSTANCE);
        if (!this.logged) {
            this.logged = true;
            LOGGER.info("[Better Simple Clouds] clouds render after the terrain (soft terrain intersection, no shader pack).");
        }
    }

    /**
     * Draws the clouds whenever the renderer's pipeline is this one.
     */
    @SubscribeEvent
    public void onStage(RenderLevelStageEvent event) {
        // After the solid terrain and the block entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        // Only an existing renderer is used; none is created here.
        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        // Compared by identity: if a later handler chose another pipeline, nothing is drawn here.
        if (renderer == null || BscDeferredPipeline.current(renderer) != BscDeferredPipeline.INSTANCE) return;

        Minecraft mc = Minecraft.getInstance();
        if (!SimpleCloudsRenderer.canRenderInDimension(mc.level)) return;

        Vec3 cam = event.getCamera().getPosition();
        // The bench section wraps only the cloud draw.
        if (BscBench.ENABLED) {
            BscBench.beginSection("deferred_clouds");
        }
        // Culls with the renderer's own frustum rather than one built from the event's matrices.
        BscDeferredPipeline.INSTANCE.renderAfterSolids(
                mc, renderer,
                event.getModelViewMatrix(),
                event.getProjectionMatrix(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false),
                cam.x, cam.y, cam.z,
                renderer.getCullFrustum()
        );
        if (BscBench.ENABLED) {
            BscBench.endSection("deferred_clouds");
        }
    }
}
