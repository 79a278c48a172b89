/*
 * Mixin accessor that lets other code read the cloudGetter field of MultiRegionCloudMeshGenerator
 * by casting a generator to this interface.
 */
package dev.peltanix.performance.mixin;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a multi-region generator's cloud getter. */
@Mixin(value = MultiRegionCloudMeshGenerator.class, remap = false)
public interface MultiRegionGeneratorAccessor {

	/**
	 * With remapping off, this name must match the target field exactly.
	 */
	@Accessor("cloudGetter")
	CloudGetter bsc$cloudGetter();
}
