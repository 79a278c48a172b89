/*
 * Constructs the mod entry point on a fresh bus and checks the wiring it leaves: both config specs
 * on the container and handlers on the global NeoForge game bus. The server test posts a server
 * tick and reads the spawn radius Simple Clouds ends up with. The client test drives client ticks
 * over a raining level, then swaps in a new level. Config and weather are static and shared across
 * tests, so the first test resets what it changed and the second starts from TestClient.
 */
package dev.peltanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.rain.RainFog;
import dev.peltanix.rain.RainHaze;
import dev.peltanix.rain.RainWeather;
import dev.peltanix.spawning.CloudSpawnReach;
import dev.nonamecrackers2.simpleclouds.common.cloud.SimpleCloudsConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

class PeltaNixTest {

    @Test
    void constructingTheEntryRegistersConfigsAndTheGameBusHandlers() {
        // Simple Clouds is marked loaded before construction, so the entry sees it present.
        ModList.setLoaded("simpleclouds");
        ModContainer container = new ModContainer(PeltaNix.MOD_ID);
        new PeltaNix(BusBuilder.builder().build(), container, Dist.DEDICATED_SERVER);
        assertTrue(container.getConfigs().containsKey(PeltaNixConfig.CLIENT_SPEC));
        assertTrue(container.getConfigs().containsKey(PeltaNixConfig.SERVER_SPEC));

        // World values read their defaults until the server spec is loaded, as PeltaNixConfigTest
        // shows, so the percent set next would not take effect without this.
        PeltaNixConfig.SERVER_SPEC.setLoaded(true);
        PeltaNixConfig.setCloudSpawnRadiusPercent(150);
        CloudSpawnReach.setClientCloudDistance(4000);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
        // 150 percent of the 4000-block client distance is 6000, which the server tick writes into
        // Simple Clouds' spawn radius.
        assertEquals(6000, SimpleCloudsConstants.SPAWN_RADIUS);
        // Set back to zero so later tests in the same JVM do not inherit the percent or the client
        // distance.
        PeltaNixConfig.setCloudSpawnRadiusPercent(0);
        CloudSpawnReach.setClientCloudDistance(0);
    }

    @Test
    void clientTicksDriveTheRainAndANewLevelStartsDry() {
        Minecraft mc = TestClient.start();
        ModList.setLoaded("simpleclouds");
        new PeltaNix(BusBuilder.builder().build(), new ModContainer(PeltaNix.MOD_ID), Dist.CLIENT);
        PeltaNixConfig.setDownpourRain(true);
        mc.level.rainLevel = 1.0F;
        // A hundred ticks let the rain level climb from zero toward the level's 1.0, past the 0.1
        // checked.
        for (int i = 0; i < 100; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        assertTrue(RainWeather.get().rainLevel() > 0.1F);
        // Rain without severity wets the ground but raises no haze: the wet ground is still drawn.
        assertTrue(RainWeather.get().wetness() > 0.0F && RainFog.rainFogStrength() == 0.0F);
        assertTrue(RainHaze.hazeNeeded());

        // A new level object makes a single tick drop rain and wetness straight to zero rather
        // than fading them.
        mc.level = new ClientLevel();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(0.0F, RainWeather.get().rainLevel());
        assertEquals(0.0F, RainWeather.get().wetness());
    }
}
