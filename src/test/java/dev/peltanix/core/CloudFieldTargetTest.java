/*
 * Checks CloudFieldTarget's required radius. It is zero unless the extend option is on and the
 * target is a usable number. With the option on, 4096 blocks at cloud scale 2 gives 256 cells, 16
 * blocks per cell.
 */
package dev.peltanix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltanix.TestClient;

import org.junit.jupiter.api.Test;

class CloudFieldTargetTest {

    @Test
    void radiusInCellsOnlyWithTheOptionAndAUsableTarget() {
        TestClient.defaults();
        CloudFieldTarget.set(4096.0F);
        assertEquals(0.0F, CloudFieldTarget.requiredRadiusCells());
        PeltaNixConfig.setExtendCloudFieldToDh(true);
        PeltaNixConfig.setCloudScale(2);
        assertEquals(256.0F, CloudFieldTarget.requiredRadiusCells());
        CloudFieldTarget.set(Float.NaN);
        assertEquals(0.0F, CloudFieldTarget.requiredRadiusCells());
    }
}
