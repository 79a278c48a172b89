package dev.peltanix.dh;

import com.mojang.logging.LogUtils;

import dev.peltanix.core.IrisBridge;
import dev.peltanix.immersion.BscDeferredPipeline;
import dev.peltanix.immersion.BscDeferredPipelineEvents;
import dev.nonamecrackers2.simpleclouds.client.event.impl.DetermineCloudRenderPipelineEvent;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Pipeline choice for the Distant Horizons cases: with a shader pack running, the clouds use
 * {@link BscIrisDhPipeline}, which renders after the shader pack. Without one, the choice is
 * only made while Distant Horizons draws nothing.
 */
public final class DhPipelineEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each flag makes its message log only once per handler instance.
     */
    private boolean logged;
    private boolean loggedIdle;

    // LOWEST: runs last, so this choice prevails over the ones made before it.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeterminePipeline(DetermineCloudRenderPipelineEvent event) {
        // The shader pack check comes first: with a pack running, Distant Horizons being idle
        // makes no difference.
        if (!IrisBridge.shadersRunning()) {
            // No shader pack: while Distant Horizons draws, the choice is left to others; while
            // it is idle, the clouds get the pipeline they would have without it.
            if (!DhCompat.idle()) return;
            // The same rules BscDeferredPipelineEvents uses, minus its Distant Horizons check.
            event.overridePipeline(BscDeferredPipelineEvents.wantedWithoutDistantHorizons()
                    ? BscDeferredPipeline.INSTANCE
                    : CloudsRenderPipeline.DEFAULT);
            if (!loggedIdle) {
                loggedIdle = true;
                LOGGER.info("[Better Simple Clouds] Distant Horizons is installed but drawing "
                        + "nothing: the clouds are drawn as they are without it, until it draws "
                        + "again.");
            }
            return;
        }
        // Reached only with a shader pack running.
        event.overridePipeline(BscIrisDhPipeline.INSTANCE);
        if (!this.logged) {
            this.logged = true;
            LOGGER.info("[Better Simple Clouds] Iris + Distant Horizons: clouds render after the "
                    + "shader pack, depth-tested against DH's LODs.");
        }
    }
}
