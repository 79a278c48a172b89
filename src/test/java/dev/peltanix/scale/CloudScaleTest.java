package dev.peltanix.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;

import org.junit.jupiter.api.Test;

class CloudScaleTest {

    @Test
    void cellAndLiteralsStretchWithTheScaleSetting() {
        TestClient.defaults();
        PeltaNixConfig.setCloudScale(3);
        assertEquals(24.0F, CloudScale.cellBlocks());
        assertEquals(96.0F, CloudScale.scaleCellLiteral(32.0F));
    }
}
