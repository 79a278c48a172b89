/*
 * Exposes the components of the mesh generator's chunk-generation task record under bsc$-prefixed
 * names, letting other mixins read a task's chunk, index, Y bounds and coordinates.
 */
package dev.peltanix.performance.mixin;

import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Read-only access to the record components of {@code CloudMeshGenerator.ChunkGenTask}.
 */
@Mixin(targets = "dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator$ChunkGenTask", remap = false)
public interface ChunkGenTaskAccessor {

    @Invoker("chunk")
    MeshChunk bsc$chunk();

    @Invoker("index")
    int bsc$index();

    @Invoker("startY")
    int bsc$startY();

    @Invoker("endY")
    int bsc$endY();

    @Invoker("x")
    float bsc$x();

    @Invoker("y")
    float bsc$y();

    @Invoker("z")
    float bsc$z();
}
