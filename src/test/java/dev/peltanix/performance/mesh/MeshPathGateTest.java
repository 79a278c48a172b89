/*
 * Checks that MeshPathGate.wanted follows the sync-free mesh path setting from the test client's
 * defaults, and that markFailed keeps it off even after the setting is switched back on.
 */
package dev.peltanix.performance.mesh;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;

import org.junit.jupiter.api.Test;

class MeshPathGateTest {

    @Test
    void wantedWhileOnAndUntilThePipelineFails() {
        TestClient.defaults();
        assertTrue(MeshPathGate.wanted());
        PeltaNixConfig.setSyncFreeMeshPath(false);
        assertFalse(MeshPathGate.wanted());
        PeltaNixConfig.setSyncFreeMeshPath(true);
        MeshPathGate.markFailed();
        assertFalse(MeshPathGate.wanted());
    }
}
