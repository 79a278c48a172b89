/*
 * Checks how MeshSlotTable lays out per-chunk slots in one element budget: the initial split by
 * weight or by equal shares, growth that appends at the end of used space and then repacks at most
 * once per interval, and headroom that shrinks as observed demand rises.
 */
package dev.peltanix.performance.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MeshSlotTableTest {

    @Test
    void initialSlotsSplitTheBudgetByWeightOrFallBackToEqualShares() {
        // Weights 1, 1 and 2 over 100000 elements: chunk 2 gets about twice chunk 0 and starts
        // right after chunks 0 and 1, at 2 × 17472 = 34944.
        MeshSlotTable weighted = new MeshSlotTable(3, 100_000, new int[] {1, 1, 2}, 2.0);
        assertEquals(17472, weighted.capacity(0));
        assertEquals(34976, weighted.capacity(2));
        assertEquals(34944, weighted.offset(2));
        // A fixed size past the total drops every fixed size for equal shares.
        MeshSlotTable flat = new MeshSlotTable(4, 3200, null, new int[] {5000, 0, 0, 0}, 1000, 2.0);
        assertEquals(544, flat.capacity(0));
        assertEquals(3 * 544, flat.offset(3));
    }

    @Test
    void growAppendsWhileThereIsRoomThenRepacksOncePerInterval() {
        MeshSlotTable table = new MeshSlotTable(4, 10_000);
        int end = table.usedElements();
        // 2000 fits in the unused space, so chunk 1 moves to the old end of used elements and grow
        // returns false for no repack; its capacity comes out at 2016.
        assertFalse(table.grow(1, 2000, i -> 0, i -> true));
        assertEquals(end, table.offset(1));
        assertEquals(2016, table.capacity(1));

        int[] before = {table.offset(0), table.offset(1), table.offset(2), table.offset(3)};
        // 6000 no longer fits, so the table repacks: each slot's old offset becomes its
        // previousOffset and the slots are laid back to back from 0.
        assertTrue(table.grow(2, 6000, i -> 100, i -> true));
        assertEquals(6016, table.capacity(2));
        int cursor = 0;
        for (int i = 0; i < 4; i++) {
            assertEquals(before[i], table.previousOffset(i));
            assertEquals(cursor, table.offset(i));
            cursor += table.capacity(i);
        }
        assertTrue(cursor <= table.totalElements());
        assertEquals(1, table.compactions());

        // A second repack right after the first is throttled: nothing moves, the chunk stays small.
        assertFalse(table.grow(3, 6000, i -> 100, i -> true));
        assertTrue(table.capacity(3) < 6000);
        assertEquals(1, table.compactions());
    }

    @Test
    void headroomShrinksAsDemandRises() {
        MeshSlotTable table = new MeshSlotTable(2, 100_000);
        // With no demand observed, 1000 elements get a 2144 slot; after 80000 of 100000 are
        // observed, the same request gets 1280 and the table is no longer roomy.
        assertEquals(2144, table.capacityFor(1000));
        assertTrue(table.roomy());
        table.observe(0, 80_000);
        assertEquals(1280, table.capacityFor(1000));
        assertFalse(table.roomy());
    }
}
