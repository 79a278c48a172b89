/*
 * Checks that BscStormGate.update marks storm fog as needed while a storm region is within reach
 * and not once it is far, unless skipping storm fog in clear weather is turned off.
 */
package dev.peltanix.performance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import org.junit.jupiter.api.Test;

class BscStormGateTest {

    @Test
    void stormTintRunsOnlyForAStormWithinTheFogOrWithTheOptionOff() {
        CloudManager<?> manager = CloudManager.get(TestClient.start().level);
        CloudType storm = TestClient.cloud(1.0F, 0.0F, 4.0F, 0.0F);
        manager.getCloudTypes().put(storm.id(), storm);
        // 80 blocks of radius, 200 of margin: 500 blocks out is 220 past the edge, within 300 + 256.
        CloudRegion region = new CloudRegion(storm.id(), 500 / 8.0F, 0.0F, 10.0F, 1.0F);
        manager.getClouds().add(region);
        // The camera is at 0, 0 with a reach of 300.
        BscStormGate.update(0, 0, 300.0F);
        assertTrue(BscStormGate.stormFogNeeded());
        region.moveToWorldPos(5000.0F, 0.0F);
        BscStormGate.update(0, 0, 300.0F);
        // 5000 blocks out is far beyond 300 + 256 past the edge, so no storm fog is needed.
        assertFalse(BscStormGate.stormFogNeeded());
        PeltaNixConfig.setSkipStormFogWhenClear(false);
        BscStormGate.update(0, 0, 300.0F);
        // With the skip option off, storm fog is reported as needed even for the distant storm.
        assertTrue(BscStormGate.stormFogNeeded());
    }
}
