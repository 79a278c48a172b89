/*
 * Tests CloudSpawnReach in two ways: a client pre-tick writes a spawn radius into the cloud mod's
 * SPAWN_RADIUS, and static helpers scale a formation count, a cap and a spawn interval from the
 * cloud scale and density settings. Each test resets the client with TestClient.defaults before it
 * sets config values.
 */
package dev.peltanix.spawning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.common.cloud.SimpleCloudsConstants;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

class CloudSpawnReachTest {

    /**
     * Sets every server spec value whose path ends in cloudSpawnRadiusBlocks; the cast to
     * ConfigValue<Object> lets an int go into a wildcard-typed value.
     */
    @SuppressWarnings("unchecked")
    private static void spawnRadiusBlocks(int blocks) {
        for (ModConfigSpec.ConfigValue<?> value : PeltaNixConfig.SERVER_SPEC.getValues()) {
            if (value.getPath().endsWith("cloudSpawnRadiusBlocks")) {
                ((ModConfigSpec.ConfigValue<Object>) value).set(blocks);
            }
        }
    }

    @Test
    void clientTickWritesTheRadiusFromBlocksWithoutAUsableDistanceElseStock() {
        TestClient.defaults();
        // A bus that holds only a CloudSpawnReach, so posting a pre-tick event runs just its
        // handler.
        IEventBus bus = BusBuilder.builder().build();
        bus.register(new CloudSpawnReach());
        // The percent is set, yet 5000 blocks come through unchanged, so it does not scale the
        // block value here.
        PeltaNixConfig.setCloudSpawnRadiusPercent(25);
        // An unusable distance falls back to the configured blocks, then to the stock radius.
        CloudSpawnReach.setClientCloudDistance(Float.POSITIVE_INFINITY);
        spawnRadiusBlocks(5000);
        bus.post(new ClientTickEvent.Pre());
        assertEquals(5000, SimpleCloudsConstants.SPAWN_RADIUS);
        spawnRadiusBlocks(0);
        bus.post(new ClientTickEvent.Pre());
        assertEquals(CloudSpawnReach.STOCK_RADIUS, SimpleCloudsConstants.SPAWN_RADIUS);
    }

    @Test
    void countsCapAndIntervalFollowTheAreaOverTheCloudSize() {
        TestClient.defaults();
        CloudSpawnReach.setClientCloudDistance(0);
        spawnRadiusBlocks(20_000);
        PeltaNixConfig.setCloudScale(2);
        PeltaNixConfig.setCloudDensityPercent(400);
        // Scale 2 and density 400 percent turn a base count of 8 into 32, four times as many, and
        // a 200-tick interval into 50, a quarter.
        assertEquals(32, CloudSpawnReach.scaledCount(8));
        assertEquals(32, CloudSpawnReach.formationCap(8));
        assertEquals(50, CloudSpawnReach.scaledInterval(200));
        // At most 256 formations and an interval of 20 ticks.
        PeltaNixConfig.setCloudDensityPercent(1600);
        PeltaNixConfig.setCloudScale(1);
        assertEquals(CloudSpawnReach.MAX_FORMATIONS, CloudSpawnReach.scaledCount(8));
        assertEquals(20, CloudSpawnReach.scaledInterval(200));
        // A sparse field keeps at least one formation and never lowers the cap.
        spawnRadiusBlocks(0);
        PeltaNixConfig.setCloudScale(8);
        PeltaNixConfig.setCloudDensityPercent(10);
        assertEquals(1, CloudSpawnReach.scaledCount(8));
        assertEquals(8, CloudSpawnReach.formationCap(8));
    }
}
