/*
 * Exercises CloudFieldShaping, which rewrites Simple Clouds' level-of-detail presets and derives
 * mesh uniforms from PeltaNix options. The tests cover capping the number of LOD levels and
 * extending the field toward the CloudFieldTarget distance within a prepared-chunk budget. They
 * also cover scaling transparency by the rendered radius and rebuilding the renderer's mesh
 * generator once when the shape changes. The last test covers the small-cloud cutoff and the LOD
 * uniforms. The nested Renderer lets rebuildIfChanged swap generators on a test renderer.
 */
package dev.peltanix.immersion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;
import dev.peltanix.core.CloudFieldTarget;
import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.immersion.mixin.SimpleCloudsRendererGeneratorAccessor;
import dev.nonamecrackers2.simpleclouds.client.mesh.LevelOfDetailOptions;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetail;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.PreparedChunk;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import java.util.Collections;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class CloudFieldShapingTest {


    @Test
    void theCapDropsLevelsAndWidensTheLastKeptOne() {
        TestClient.defaults();
        PeltaNixConfig.setCloudMaxLodLevel(2);
        LevelOfDetailConfig preset = new LevelOfDetailConfig(6, new LevelOfDetail(2, 2), new LevelOfDetail(4, 3), new LevelOfDetail(8, 2));
        // A cap of 2 keeps the first two levels; the dropped level spans 8 x 2 = 16, which is 4
        // rings at scale 4, so the kept 4 x 3 becomes 4 x 7.
        LevelOfDetailConfig shaped = CloudFieldShaping.shape(preset);
        // 8 x 2 removed: 4 more rings at scale 4.
        assertArrayEquals(new LevelOfDetail[] {new LevelOfDetail(2, 2), new LevelOfDetail(4, 7)}, shaped.getLods());
        // shape leaves its input untouched: the preset's second level is still 4 x 3.
        assertEquals(new LevelOfDetail(4, 3), preset.getLods()[1]);
        PeltaNixConfig.setCloudMaxLodLevel(0);
        // A cap of 0 applies no cap, and the very same preset object comes back.
        assertSame(preset, CloudFieldShaping.shape(preset));
    }

    @Test
    void extensionReachesTheTargetWithinTheChunkBudgetOnlyOnTheOwnMeshPath() {
        TestClient.defaults();
        PeltaNixConfig.setExtendCloudFieldToDh(true);
        CloudFieldTarget.set(2560); // 320 cells
        LevelOfDetailConfig preset = new LevelOfDetailConfig(12, new LevelOfDetail(2, 2)); // 192 cells
        LevelOfDetailConfig shaped = CloudFieldShaping.shape(preset);
        // The 320 - 192 = 128 missing cells are covered by one added level at scale 4 with a
        // single ring.
        assertArrayEquals(new LevelOfDetail[] {new LevelOfDetail(2, 2), new LevelOfDetail(4, 1)}, shaped.getLods());
        // The core radius is still the preset's 192 cells; the added ring lies beyond it.
        assertEquals(192, CloudFieldShaping.coreRadiusCells(shaped));
        // The recorded signature is that of the input preset, not of the shaped result.
        assertEquals(CloudFieldShaping.signature(preset), CloudFieldShaping.appliedSignature());
        // A chunk whose box runs from x = 192, the core radius, out to 320 counts as an extension
        // chunk.
        assertTrue(CloudFieldShaping.isExtensionChunk(new PreparedChunk(1, 4, 0, 0, -1, new AABB(192, 0, 0, 320, 32, 128)), 192));

        LevelOfDetailConfig full = new LevelOfDetailConfig(12, new LevelOfDetail(2, 2));
        // Filling the prepared-chunk list with 5990 entries leaves no room in the budget for even
        // one more ring.
        full.getPreparedChunks().addAll(Collections.nCopies(5990, null));
        assertSame(full, CloudFieldShaping.shape(full), "no ring fits the chunk budget");
        // With the sync-free mesh path off, no extension happens and the preset comes back as it
        // is.
        PeltaNixConfig.setSyncFreeMeshPath(false);
        assertSame(preset, CloudFieldShaping.shape(preset));
    }

    @Test
    void transparencyScalesByTheConfiguredOverTheRenderedRadius() {
        SimpleCloudsConfig.CLIENT_SPEC.setLoaded(false);
        // transparencyScale falls back to 1 while Simple Clouds' client config is unloaded.
        assertEquals(1.0F, CloudFieldShaping.transparencyScale(192), "Simple Clouds' config not loaded yet");
        SimpleCloudsConfig.CLIENT_SPEC.setLoaded(true);
        // The MEDIUM preset spans 6 chunks: 96 cells.
        assertEquals(0.5F, CloudFieldShaping.transparencyScale(192));
        // 96 / 192 = 0.5; at a radius of 64, which is below 96, the scale is held at 1 and does
        // not go above it.
        assertEquals(1.0F, CloudFieldShaping.transparencyScale(64));
    }

    /** The renderer as the mod's accessor mixin leaves it. */
    static final class Renderer extends SimpleCloudsRenderer implements SimpleCloudsRendererGeneratorAccessor {
        Renderer(Minecraft mc) {
            super(mc);
        }

        @Override
        public void bsc$setMeshGenerator(CloudMeshGenerator generator) {
            this.setMeshGenerator(generator);
        }
    }

    @Test
    void aChangedCapRebuildsTheFieldOnceOnTheNextTickWithANewShapedGenerator() {
        Minecraft mc = TestClient.start();
        SimpleCloudsConfig.CLIENT_SPEC.setLoaded(true);
        LevelOfDetailOptions preset = SimpleCloudsConfig.CLIENT.levelOfDetail.get();
        // The config is set on the live option object, so every generator the factory builds
        // shapes this same preset.
        preset.setConfig(new LevelOfDetailConfig(6, new LevelOfDetail(2, 2), new LevelOfDetail(4, 3), new LevelOfDetail(8, 2)));
        Renderer renderer = new Renderer(mc);
        // Each generator's preset passes through shape as it is made (CloudFieldShapingMixin).
        renderer.setMeshGeneratorFactory(() -> new MultiRegionCloudMeshGenerator(CloudManager.get(mc.level), null, 0, false, true,
                CloudFieldShaping.shape(preset.getConfig()), true, false, () -> 5));
        renderer.onResourceManagerReload(mc.getResourceManager());
        SimpleCloudsRenderer.setInstance(renderer);
        CloudMeshGenerator first = renderer.getMeshGenerator();
        // Nothing has changed since the generator was made, so no rebuild happens and the same
        // object stays.
        CloudFieldShaping.rebuildIfChanged();
        assertSame(first, renderer.getMeshGenerator());

        PeltaNixConfig.setCloudMaxLodLevel(2);
        // The new cap changes the shape, so one call swaps in a new generator whose config carries
        // the capped levels.
        CloudFieldShaping.rebuildIfChanged();
        CloudMeshGenerator rebuilt = renderer.getMeshGenerator();
        assertArrayEquals(new LevelOfDetail[] {new LevelOfDetail(2, 2), new LevelOfDetail(4, 7)}, rebuilt.getLodConfig().getLods());
        // A second call with no further change keeps the rebuilt generator.
        CloudFieldShaping.rebuildIfChanged();
        assertSame(rebuilt, renderer.getMeshGenerator());
    }

    @Test
    void meshUniformsFollowTheirOptionsAndTheNearerSmallCloudCutoff() {
        TestClient.start();
        // With the cull options at their defaults, the cutoff uniform is 0.
        assertEquals(0.0F, CloudFieldShaping.meshUniforms(1000.0F).get("MicSmallCullDist"));
        PeltaNixConfig.setFarSmallCloudCullPercent(50);
        // 50% of the 1000 passed in gives 500.
        assertEquals(500.0F, CloudFieldShaping.meshUniforms(1000.0F).get("MicSmallCullDist"));
        PeltaNixConfig.setFarSmallCloudCullBlocks(2048);
        // A limit of 2048 yields 256, which is below 500, so the nearer cutoff is used.
        assertEquals(256.0F, CloudFieldShaping.meshUniforms(1000.0F).get("MicSmallCullDist"));
        PeltaNixConfig.setBigCloudLodPercent(40);
        PeltaNixConfig.setLodNoiseFilter(true);
        // 40% becomes a strength of 0.4, and the noise filter switch becomes 1.0.
        assertEquals(0.4F, CloudFieldShaping.meshUniforms(1000.0F).get("MicBigLodStrength"));
        assertEquals(1.0F, CloudFieldShaping.meshUniforms(1000.0F).get("MicLodFilter"));
    }
}
