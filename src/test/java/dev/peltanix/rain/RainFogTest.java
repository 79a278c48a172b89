/*
 * Checks that rain fog strength equals the weather's haze times 0.8 after 700 ticks of storm rain
 * with Simple Clouds and Iris listed as loaded, and drops to 0 once Iris reports a shader pack in
 * use.
 */
package dev.peltanix.rain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

class RainFogTest {

    @Test
    void hazeScaledByTheSliderAndNoneUnderAShaderPack() {
        ModList.setLoaded("simpleclouds", "iris");
        RainWeatherTest.rainFor700Ticks();
        float haze = RainWeather.get().haze();
        assertTrue(haze > 0.1F);
        assertEquals(haze * 0.8F, RainFog.rainFogStrength(), 1.0E-6F);
        IrisApi.getInstance().setShaderPackInUse(true);
        assertEquals(0.0F, RainFog.rainFogStrength());
    }
}
