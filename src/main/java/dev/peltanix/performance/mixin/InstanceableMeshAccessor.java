package dev.peltanix.performance.mixin;

import dev.nonamecrackers2.simpleclouds.client.mesh.instancing.InstanceableMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a mesh's vertex array object and index count. */
@Mixin(value = InstanceableMesh.class, remap = false)
public interface InstanceableMeshAccessor {

	/**
	 * Field names must match InstanceableMesh exactly, since remap = false leaves them unmapped.
	 */
	@Accessor("arrayObjectId")
	int bsc$vao();

	@Accessor("totalIndices")
	int bsc$totalIndices();
}
