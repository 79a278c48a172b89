package dev.peltanix.performance.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class BscMeshPipelineTest {

    @Test
    void aGridStepInheritsThePeaksFromBeforeTheStepAndARegrowAppliesTheGrowthItAsks() throws ReflectiveOperationException {
        BscMeshPipeline pipeline = TestPipeline.of(List.of(TestPipeline.chunk(0), TestPipeline.chunk(1), TestPipeline.chunk(2)));
        pipeline.opaqueSlots().observe(0, 1000);
        pipeline.setView(0, 0, 0, 0F, 0F);
        // One cell step: each chunk takes the peak of its neighbour at x - 1, as it was before the step.
        pipeline.setView(0, 0, 0, -32F, 0F);
        assertEquals(1000, pipeline.opaqueSlots().peak(1));
        assertEquals(0, pipeline.opaqueSlots().peak(2));
        // 1000 faces fill more than two thirds of the 1024-face slot: growth is pending until a regrow applies it.
        assertTrue(pipeline.growthPending(1));
        assertTrue(pipeline.prepareRegrow(1));
        assertTrue(pipeline.opaqueSlots().capacity(1) >= 2000);
        assertFalse(pipeline.growthPending(1));
    }
}
