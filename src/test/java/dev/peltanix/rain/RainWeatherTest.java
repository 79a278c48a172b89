/*
 * Tests RainWeather's severity, ground wetness, storm ceiling and rain strength by ticking it
 * against the stub client level and its cloud manager. The cloud at the camera is set on Simple
 * Clouds' world effects manager. tick() passes the same arguments on every tick, and RainFogTest
 * reuses rainFor700Ticks.
 */
package dev.peltanix.rain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.Test;

class RainWeatherTest {

    static void tick(int ticks) {
        ClientLevel level = Minecraft.getInstance().level;
        for (int i = 0; i < ticks; i++) {
            // Every tick passes the same camera and time arguments, so the weather moves only with
            // the cloud at the camera.
            RainWeather.get().tick(level, CloudManager.get(level), 0.0F, 64.0F, 0.0F, 0.0F);
        }
    }

    /** Under a storming rain cloud for 700 ticks: severity nears the cloud's, the ground wets. */
    static SimpleCloudsRenderer rainFor700Ticks() {
        SimpleCloudsRenderer renderer = new SimpleCloudsRenderer(TestClient.start());
        SimpleCloudsRenderer.setInstance(renderer);
        renderer.getWorldEffectsManager().cloudTypeAtCamera = TestClient.cloud(1.0F, 0.0F, 4.0F, 0.0F);
        // RainWeather.get() returns one shared instance, so it is reset first and no state carries
        // over from earlier tests.
        RainWeather.get().reset();
        tick(700);
        return renderer;
    }

    @Test
    void rainRaisesSeverityAndWetsTheGroundWhichDriesSlowlyAfterwards() {
        SimpleCloudsRenderer renderer = rainFor700Ticks();
        RainWeather weather = RainWeather.get();
        // Storminess 1 aims at 0.8, swinging by at most 0.12.
        assertTrue(weather.severity() > 0.65F && weather.severity() < 0.93F);
        assertTrue(weather.wetness() > 0.5F && weather.wetness() < 1.0F);
        float severity = weather.severity();
        // Clearing the cloud at the camera ends the rain for the ticks that follow.
        renderer.getWorldEffectsManager().cloudTypeAtCamera = null;
        tick(1000);
        // Without rain the severity holds; drying from full takes 3600 ticks.
        assertEquals(severity, weather.severity());
        assertTrue(weather.wetness() > 0.2F);
        // 1000 + 3000 ticks passes the 3600 it takes to dry from full, so the wetness reaches
        // exactly 0.
        tick(3000);
        assertEquals(0.0F, weather.wetness());
    }

    @Test
    void theStormHeightAndTheRainFadeStretchWithTheCloudScale() {
        SimpleCloudsRenderer renderer = new SimpleCloudsRenderer(TestClient.start());
        SimpleCloudsRenderer.setInstance(renderer);
        PeltaNixConfig.setCloudScale(2);
        // Storms start 2 cells above the clouds at 128: 32 blocks at scale 2; the rain fades over the 64 blocks above.
        renderer.getWorldEffectsManager().cloudTypeAtCamera = TestClient.cloud(0.5F, 2.0F, 4.0F, 0.0F);
        tick(1);
        assertEquals(160.0F, RainWeather.get().ceiling());
        ClientLevel level = Minecraft.getInstance().level;
        // At the ceiling the rain is at full strength; 32 blocks higher, halfway through the
        // 64-block fade, it is at half.
        assertEquals(1.0F, RainWeather.rainStrengthAt(CloudManager.get(level), 0.0F, 160.0F, 0.0F));
        assertEquals(0.5F, RainWeather.rainStrengthAt(CloudManager.get(level), 0.0F, 192.0F, 0.0F));
    }
}
