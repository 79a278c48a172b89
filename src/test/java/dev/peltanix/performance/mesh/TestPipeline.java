package dev.peltanix.performance.mesh;

import dev.nonamecrackers2.simpleclouds.client.mesh.LevelOfDetailOptions;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.PreparedChunk;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.AABB;

/**
 * Mesh pipelines for tests. {@link BscMeshPipeline}'s constructor creates GL buffers and shaders, which need an OpenGL
 * context this machine lacks, so the pipeline is allocated without it and given its chunk tables directly: every
 * per-chunk array, the chunk list and grid, and slot tables of 1024 elements per chunk in a budget of 2^20. Only the
 * methods that touch no GL object can run on it.
 */
public final class TestPipeline {

    private TestPipeline() {
    }

    /** A mesh generator as the pipeline mixin makes it, carrying the pipeline set here (null = none). */
    public static class Generator extends MultiRegionCloudMeshGenerator implements BscMeshAccess {
        public BscMeshPipeline pipeline;

        public Generator() {
            super(null, null, 0, false, true, LevelOfDetailOptions.HIGH.getConfig(), true, false, () -> 5);
        }

        @Override
        public BscMeshPipeline bsc$pipeline() {
            return this.pipeline;
        }

        @Override
        public MeshSchedule bsc$schedule() {
            return null;
        }
    }

    /** A full-detail 32-cell chunk at grid cell (x, 0). */
    public static MeshChunk chunk(int x) {
        return new MeshChunk(new PreparedChunk(0, 1, x, 0, -1, new AABB(x * 32, 0, 0, x * 32 + 32, 32, 32)), 0, 0, 0, 0, 0, 0, false);
    }

    public static BscMeshPipeline of(List<MeshChunk> chunks) throws ReflectiveOperationException {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        BscMeshPipeline pipeline = (BscMeshPipeline) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, BscMeshPipeline.class);
        int n = chunks.size();
        Method gridKey = BscMeshPipeline.class.getDeclaredMethod("gridKey", int.class, int.class, int.class);
        gridKey.setAccessible(true);
        Map<Long, Integer> grid = new HashMap<>();
        for (int i = 0; i < n; i++) {
            PreparedChunk info = chunks.get(i).getChunkInfo();
            grid.putIfAbsent((Long) gridKey.invoke(null, info.lodScale(), info.x(), info.z()), i);
        }
        Map<String, Object> values = Map.of("chunks", chunks, "chunkCount", n, "gridIndex", grid, "beforeRelocate", (Runnable) () -> {},
                "opaqueSlots", new MeshSlotTable(n, 1 << 20, null, null, n * 1024, 2.0),
                "transparentSlots", new MeshSlotTable(n, 1 << 20, null, null, n * 1024, 2.0));
        for (Field field : BscMeshPipeline.class.getDeclaredFields()) {
            Object value = values.containsKey(field.getName()) ? values.get(field.getName())
                    : field.getType().isArray() ? Array.newInstance(field.getType().getComponentType(), n) : null;
            if (value != null && !Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(pipeline, value);
            }
        }
        return pipeline;
    }
}
