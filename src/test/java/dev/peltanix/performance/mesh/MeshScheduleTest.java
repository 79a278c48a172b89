/*
 * Drives MeshSchedule through timed cycles over hand-built chunks and checks which chunks it
 * regenerates and for which reason. Each test builds chunks with chunk(), opens a cycle with
 * cycle() at a chosen time, camera x and wiggle, then calls regenerate per chunk index. Afterwards
 * it reads the per-reason counters byForce, byNear, byMove, byMorph, byTime and byEdge. Cloud
 * formations come from formations(), a getter over a list the test can add regions to between
 * cycles.
 */
package dev.peltanix.performance.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.PreparedChunk;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudGetter;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;
import dev.nonamecrackers2.simpleclouds.common.cloud.weather.WeatherType;
import dev.nonamecrackers2.simpleclouds.common.noise.NoiseSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class MeshScheduleTest {

    /**
     * One cloud type id, shared by every region and by the getter's single type.
     */
    private static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath("simpleclouds", "test");

    /** A 32-cell chunk at (x, z) with the given opaque element count. */
    static MeshChunk chunk(int x, int z, int elements) {
        // The box spans 32 cells in x and z from (x, z) and 32 in height; every other constructor
        // argument is the same for every chunk in these tests.
        MeshChunk chunk = new MeshChunk(new PreparedChunk(0, 1, 0, 0, -1, new AABB(x, 0, z, x + 32, 32, z + 32)), 0, 0, 0, 0, 0, 0, false);
        // The opaque element count is how a test marks a chunk as empty (0) or holding geometry
        // (1).
        chunk.getOpaqueBuffers().setTotalElementCount(elements);
        return chunk;
    }

    /** A cycle at the given second, camera at (camX, 0, 0), 1080 px over 1.2 rad. */
    static void cycle(MeshSchedule schedule, double seconds, double camX, float wiggle, CloudGetter getter) {
        // Seconds are shifted by one second of nanoseconds, so second 0 is 1e9 ns and second 0.1
        // is 1.1e9 ns.
        schedule.beginCycle((long) (1e9 + seconds * 1e9), camX, 0, 0, 0F, 0F, wiggle, 0F, 0F, getter, 1F, false, 1.2F, 1080);
    }

    static CloudGetter formations(List<CloudRegion> regions) {
        // Every id resolves to this one rain type, and getCloudTypeAtPosition returns null for any
        // position.
        CloudType type = new CloudType(TYPE_ID, WeatherType.RAIN, 0F, 0F, new NoiseSettings(0F, 16F));
        return new CloudGetter() {
            // Returns the live list, so a region added later is seen by the next cycle.
            public List<CloudRegion> getClouds() { return regions; }
            public CloudType getCloudTypeForId(ResourceLocation id) { return type; }
            public Pair<CloudType, Float> getCloudTypeAtPosition(float x, float z) { return null; }
        };
    }

    @Test
    void chunksRegenerateForcedNearMovedOrMorphed() {
        // Three filled chunks at x 0, 640 and 2560 on the camera's line, and an empty one at (640,
        // 640).
        List<MeshChunk> chunks = List.of(chunk(0, 0, 1), chunk(640, 0, 1), chunk(2560, 0, 1), chunk(640, 640, 0));
        MeshSchedule schedule = new MeshSchedule(chunks);
        // The first cycle forces every chunk, so all four regenerate and all four count as forced.
        cycle(schedule, 0, 0, 0F, null);
        for (int i = 0; i < 4; i++) assertTrue(schedule.regenerate(i, chunks.get(i), false, 64F));
        assertEquals(4, schedule.byForce);

        // A tenth of a second later with the camera still: the chunk at the camera regenerates
        // within the near distance of 64, while the one 640 cells away does not.
        cycle(schedule, 0.1, 0, 0F, null);
        assertTrue(schedule.regenerate(0, chunks.get(0), false, 64F));
        assertFalse(schedule.regenerate(1, chunks.get(1), false, 64F));
        assertEquals(1, schedule.byNear);

        // 20 cells moved: past the slack at 640 cells, not at 2560; an empty untouched chunk stays.
        cycle(schedule, 0.2, 20, 0F, null);
        assertTrue(schedule.regenerate(1, chunks.get(1), false, 64F));
        assertFalse(schedule.regenerate(2, chunks.get(2), false, 64F));
        assertFalse(schedule.regenerate(3, chunks.get(3), false, 64F));
        // Of the three chunks tried after the move, only chunk 1 regenerates, counted as a move.
        assertEquals(1, schedule.byMove);

        // Same camera, but the wiggle goes from 0 to 0.2, so chunk 1 regenerates as morphed.
        cycle(schedule, 0.3, 20, 0.2F, null);
        assertTrue(schedule.regenerate(1, chunks.get(1), false, 64F));
        assertEquals(1, schedule.byMorph);
        // Passing true as the third argument regenerates even the empty chunk 3 that stayed put in
        // the move cycle.
        assertTrue(schedule.regenerate(3, chunks.get(3), true, 64F), "a pending overflow");
    }

    @Test
    void theAgeCapIsStaggeredAcrossChunks() {
        // Sixty-four references to one chunk 640 cells away, so only the chunk index differs
        // between calls.
        List<MeshChunk> chunks = Collections.nCopies(64, chunk(640, 0, 1));
        MeshSchedule schedule = new MeshSchedule(chunks);
        cycle(schedule, 0, 0, 0F, null);
        // A near distance of 0 keeps the near rule out; this first cycle forces every index.
        for (int i = 0; i < 64; i++) schedule.regenerate(i, chunks.get(i), false, 0F);
        // Five seconds later with no camera move, regeneration can only come from the age cap; the
        // test expects some but not all indices to hit it.
        cycle(schedule, 5, 0, 0F, null);
        int aged = 0;
        for (int i = 0; i < 64; i++) if (schedule.regenerate(i, chunks.get(i), false, 0F)) aged++;
        assertTrue(aged > 0 && aged < 64, aged + " of 64");
        assertEquals(aged, schedule.byTime);
    }

    @Test
    void aMovingFormationEdgeAndANewFormationRegenerateAnEmptyChunk() {
        CloudRegion region = new CloudRegion(TYPE_ID, 600F, 16F, 50F, 1F);
        region.moveTo(601F, 16F); // 20 cells per second
        List<CloudRegion> regions = new ArrayList<>(List.of(region));
        CloudGetter getter = formations(regions);
        // An empty chunk from x 640 to 672, beside the region placed at x 600.
        MeshChunk edge = chunk(640, 0, 0);
        MeshSchedule schedule = new MeshSchedule(List.of(edge));
        cycle(schedule, 0, 0, 0F, getter);
        assertTrue(schedule.regenerate(0, edge, false, 0F));
        // After 0.01 s the edge has moved too little to regenerate the chunk; after 0.1 s it has,
        // counted under byEdge.
        cycle(schedule, 0.01, 0, 0F, getter);
        assertFalse(schedule.regenerate(0, edge, false, 0F));
        cycle(schedule, 0.1, 0, 0F, getter);
        assertTrue(schedule.regenerate(0, edge, false, 0F));
        assertEquals(1, schedule.byEdge);

        // A formation added to the list, far from the chunk, makes the next cycle force the chunk
        // again.
        regions.add(new CloudRegion(TYPE_ID, 5000F, 5000F, 50F, 1F));
        cycle(schedule, 0.11, 0, 0F, getter);
        assertTrue(schedule.regenerate(0, edge, false, 0F));
        assertEquals(1, schedule.byForce);
    }

    @Test
    void anEmptyChunkInTheEdgeBandOfALargeFormationIsNotRejectedAsOutOfReach() {
        // 900 cells from the centre of a 1000-cell formation: in its edge band, but past its reach
        // once the distance is stretched by the identity transform's Frobenius norm (1.41).
        MeshChunk rim = chunk(900, 0, 0);
        MeshSchedule schedule = new MeshSchedule(List.of(rim));
        CloudGetter getter = formations(List.of(new CloudRegion(TYPE_ID, 0F, 0F, 1000F, 1F)));
        cycle(schedule, 0, 0, 0F, getter);
        assertTrue(schedule.regenerate(0, rim, false, 0F));
        // Ten seconds on, the rim chunk still regenerates rather than being dropped as out of
        // reach.
        cycle(schedule, 10, 0, 0F, getter);
        assertTrue(schedule.regenerate(0, rim, false, 0F));
    }
}
