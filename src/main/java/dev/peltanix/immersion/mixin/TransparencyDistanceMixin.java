package dev.peltanix.immersion.mixin;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Scales the transparency render distance percentage by a factor derived from the cloud area's
 * maximum radius before the mesh generator applies it.
 */
@Mixin(value = CloudMeshGenerator.class, remap = false)
public abstract class TransparencyDistanceMixin
{
	@Shadow
	public abstract int getCloudAreaMaxRadius();

	@ModifyVariable(method = "setTransparencyRenderDistance", at = @At("HEAD"), argsOnly = true, require = 0)
	private float bsc$keepFringeAtPresetReach(float percentage)
	{
		// Replaces the incoming percentage before the method body uses it. The factor comes from
		// the current maximum cloud area radius on every call.
		return percentage * dev.peltanix.immersion.CloudFieldShaping.transparencyScale(this.getCloudAreaMaxRadius());
	}
}
