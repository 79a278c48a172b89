/*
 * Checks which distance CloudDistanceTracker feeds to CloudSpawnReach when a render distance event
 * is posted on a private bus. Until Simple Clouds' renderer has a mesh generator, the event's own
 * distance is used. After that, a radius derived from the generator's field and the cloud scale is
 * used, with a floor.
 */
package dev.peltanix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.spawning.CloudSpawnReach;
import dev.nonamecrackers2.simpleclouds.api.client.event.ModifyCloudRenderDistanceEvent;
import dev.nonamecrackers2.simpleclouds.client.mesh.LevelOfDetailOptions;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import org.junit.jupiter.api.Test;

class CloudDistanceTrackerTest {

    @Test
    void feedsSpawnReachTheMeshFieldElseTheEventDistance() {
        Minecraft mc = TestClient.start();
        // At 100 percent, CloudSpawnReach.radius() equals whatever distance the tracker feeds it.
        PeltaNixConfig.setCloudSpawnRadiusPercent(100);
        IEventBus bus = BusBuilder.builder().build();
        bus.register(new CloudDistanceTracker(false));
        bus.post(new ModifyCloudRenderDistanceEvent(5000));
        assertEquals(5000, CloudSpawnReach.radius());
        // Until the renderer has a mesh generator, the event's distance.
        SimpleCloudsRenderer renderer = new SimpleCloudsRenderer(mc);
        SimpleCloudsRenderer.setInstance(renderer);
        bus.post(new ModifyCloudRenderDistanceEvent(6000));
        assertEquals(6000, CloudSpawnReach.radius());

        MultiRegionCloudMeshGenerator generator = new MultiRegionCloudMeshGenerator(CloudManager.get(mc.level), null, 0,
                false, true, LevelOfDetailOptions.HIGH.getConfig(), true, false, () -> 5);
        renderer.setMeshGenerator(generator);
        generator.setCloudAreaMaxRadius(1000);
        PeltaNixConfig.setCloudScale(2);
        bus.post(new ModifyCloudRenderDistanceEvent(6000));
        // A field of 1000 cells at cloud scale 2 comes out as 16000 blocks, 16 per cell. The
        // event's 6000 no longer matters once a generator exists.
        assertEquals(16000, CloudSpawnReach.radius());
        // Never below the stock field of 2867 blocks.
        generator.setCloudAreaMaxRadius(100);
        bus.post(new ModifyCloudRenderDistanceEvent(6000));
        // At the same rate, 100 cells would give only 1600 blocks, so the floor applies.
        assertEquals(2867, CloudSpawnReach.radius());
    }
}
