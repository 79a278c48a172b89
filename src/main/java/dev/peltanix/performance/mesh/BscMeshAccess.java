package dev.peltanix.performance.mesh;

import javax.annotation.Nullable;

/**
 * Gives access to the mesh pipeline and schedule attached to a cloud mesh
 * generator.
 */
public interface BscMeshAccess {
    /**
     * Either accessor may return null when nothing is attached to the generator.
     */
    @Nullable BscMeshPipeline bsc$pipeline();

    @Nullable MeshSchedule bsc$schedule();
}
