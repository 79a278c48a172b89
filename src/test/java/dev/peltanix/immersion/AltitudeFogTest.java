package dev.peltanix.immersion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;

import org.junit.jupiter.api.Test;

class AltitudeFogTest {

    @Test
    void smoothRampAboveTheCloudsWhileTheReliefIsOn() {
        TestClient.start();
        TestClient.camera(0, 128 + 1000, 0);
        assertEquals(0.0F, AltitudeFog.factor());
        PeltaNixConfig.setAltitudeFogRelief(true);
        // 500..3000 blocks above the clouds: 1000 is t = 0.2, smoothstepped to 0.104.
        assertEquals(0.104F, AltitudeFog.factor(), 1.0E-5F);
        // A full height below the start ramps over one block.
        PeltaNixConfig.setAltitudeFogStartBlocks(2000);
        PeltaNixConfig.setAltitudeFogFullBlocks(100);
        TestClient.camera(0, 128 + 2000.5, 0);
        assertEquals(0.5F, AltitudeFog.factor(), 1.0E-5F);
    }
}
