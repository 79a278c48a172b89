/*
 * Checks that with simpleclouds and projectatmosphere reported loaded, the mesh shader policy
 * keeps hands off: the mod's own mesh path is not wanted, and cloud field shaping hands back the
 * LOD preset untouched, even though a max LOD level of 1 is configured.
 */
package dev.peltanix.shader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.immersion.CloudFieldShaping;
import dev.peltanix.performance.mesh.MeshPathGate;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetail;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;

import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;

class MeshShaderPolicyTest {

    @Test
    void projectAtmosphereTakesTheMeshShaderAndWhatRestsOnIt() {
        ModList.setLoaded("simpleclouds", "projectatmosphere");
        TestClient.defaults();
        PeltaNixConfig.setCloudMaxLodLevel(1);
        assertTrue(MeshShaderPolicy.handsOff());
        assertFalse(MeshPathGate.wanted());
        LevelOfDetailConfig preset = new LevelOfDetailConfig(6, new LevelOfDetail(2, 2), new LevelOfDetail(4, 2));
        // assertSame tests identity, so even an equal copy of the preset would fail.
        assertSame(preset, CloudFieldShaping.shape(preset), "no LOD cap beside a foreign mesh shader");
    }
}
