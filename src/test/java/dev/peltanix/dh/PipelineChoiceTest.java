/*
 * Checks which cloud render pipeline the deferred-clouds handler and the DH handler pick from a
 * DetermineCloudRenderPipelineEvent. The inputs are the soft terrain fade, the deferred-clouds
 * option and whether an Iris shader pack is in use. Iris is marked loaded and DH's graphics config
 * reports rendering off once for the whole class, while client defaults are reset before each
 * test. Every choice starts from the default pipeline, so a result of DEFAULT means the handler
 * left the event as it was.
 */
package dev.peltanix.dh;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.immersion.BscDeferredPipeline;
import dev.peltanix.immersion.BscDeferredPipelineEvents;
import dev.nonamecrackers2.simpleclouds.client.event.impl.DetermineCloudRenderPipelineEvent;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PipelineChoiceTest {

    @BeforeAll
    static void irisInstalledAndDistantHorizonsSwitchedOff() {
        ModList.setLoaded("simpleclouds", "iris");
        IDhApiGraphicsConfig graphics = new IDhApiGraphicsConfig() {
            public com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue<Integer> chunkRenderDistance() {
                return () -> 128;
            }

            public com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue<Boolean> renderingEnabled() {
                return () -> false;
            }

            public com.seibel.distanthorizons.api.interfaces.config.client.IDhApiFogConfig fog() {
                return null;
            }
        };
        DhApi.Delayed.configs = () -> graphics;
    }

    @BeforeEach
    void defaults() {
        TestClient.defaults();
    }

    /**
     * Dispatches on the handler's type, since the two handler classes share no type in this code.
     */
    private static CloudsRenderPipeline choose(Object handler) {
        DetermineCloudRenderPipelineEvent event = new DetermineCloudRenderPipelineEvent(CloudsRenderPipeline.DEFAULT);
        if (handler instanceof DhPipelineEvents dh) dh.onDeterminePipeline(event);
        else ((BscDeferredPipelineEvents) handler).onDeterminePipeline(event);
        return event.getPipeline();
    }

    @Test
    void deferredCloudsNeedTheSoftFadeTheOptionAndNoShaderPack() {
        IrisApi.getInstance().setShaderPackInUse(false);
        PeltaNixConfig.setDeferredClouds(true);
        // The deferred option alone is not enough: without a soft terrain fade the default
        // pipeline stays.
        assertSame(CloudsRenderPipeline.DEFAULT, choose(new BscDeferredPipelineEvents()));
        PeltaNixConfig.setSoftTerrainFadeBlocks(8);
        assertSame(BscDeferredPipeline.INSTANCE, choose(new BscDeferredPipelineEvents()));
        IrisApi.getInstance().setShaderPackInUse(true);
        // A shader pack in use sends this handler back to the default pipeline, even with both
        // settings on.
        assertSame(CloudsRenderPipeline.DEFAULT, choose(new BscDeferredPipelineEvents()));
    }

    @Test
    void idleDistantHorizonsGetsTheCloudsOwnPipelineAndAShaderPackTheIrisOne() {
        IrisApi.getInstance().setShaderPackInUse(false);
        PeltaNixConfig.setSoftTerrainFadeBlocks(0);
        // Without a soft fade, the DH handler keeps the default.
        assertSame(CloudsRenderPipeline.DEFAULT, choose(new DhPipelineEvents()));
        PeltaNixConfig.setSoftTerrainFadeBlocks(8);
        PeltaNixConfig.setDeferredClouds(true);
        // With the fade and deferred clouds on, the idle-DH handler picks the same deferred
        // pipeline.
        assertSame(BscDeferredPipeline.INSTANCE, choose(new DhPipelineEvents()));
        IrisApi.getInstance().setShaderPackInUse(true);
        // Under a shader pack, the DH handler picks its Iris pipeline instead.
        assertSame(BscIrisDhPipeline.INSTANCE, choose(new DhPipelineEvents()));
    }
}
