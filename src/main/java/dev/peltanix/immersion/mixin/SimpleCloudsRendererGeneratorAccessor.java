package dev.peltanix.immersion.mixin;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Replaces the renderer's mesh generator; a reload builds a new one when there is none.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public interface SimpleCloudsRendererGeneratorAccessor
{
	@Accessor("meshGenerator")
	void bsc$setMeshGenerator(CloudMeshGenerator generator);
}
