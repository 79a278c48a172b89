/*
 * Posts Simple Clouds' render distance event through a bus holding DhCloudDistance. It then checks
 * the distance the handler leaves and the CloudFieldTarget it records, at two percentages and with
 * DH rendering off.
 */
package dev.peltanix.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltanix.TestClient;
import dev.peltanix.core.CloudFieldTarget;
import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.api.client.event.ModifyCloudRenderDistanceEvent;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import org.junit.jupiter.api.Test;

class DhCloudDistanceTest {

    /**
     * Builds the event with the stock distance, lets the registered handler change it, and returns
     * what the handler left.
     */
    private static float post(IEventBus bus, float stock) {
        ModifyCloudRenderDistanceEvent event = new ModifyCloudRenderDistanceEvent(stock);
        bus.post(event);
        return event.getRenderDistance();
    }

    @Test
    void percentOfDistantHorizonsDistanceNeverAboveTheStockOne() {
        TestClient.defaults();
        TestDh.configs(256);
        IEventBus bus = BusBuilder.builder().build();
        bus.register(new DhCloudDistance());
        PeltaNixConfig.setDhCloudDistancePercent(50);
        // 256 chunks x 16 = 4096 blocks, and 50% of that is 2048, which is below the stock 3000
        // and so replaces it.
        assertEquals(2048.0F, post(bus, 3000.0F));
        assertEquals(2048.0F, CloudFieldTarget.blocks());
        PeltaNixConfig.setDhCloudDistancePercent(150);
        // 150% gives 6144, which is above 3000, so the stock value stays while the target still
        // records 6144.
        assertEquals(3000.0F, post(bus, 3000.0F));
        assertEquals(6144.0F, CloudFieldTarget.blocks());
        TestDh.rendering = false;
        assertEquals(3000.0F, post(bus, 3000.0F));
        // With DH rendering off, the stock distance passes through and the target drops to 0.
        assertEquals(0.0F, CloudFieldTarget.blocks());
    }
}
