package dev.peltanix.immersion.mixin;

import dev.peltanix.immersion.CloudFieldShaping;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Simple Clouds builds its cloud field from the LOD preset a mesh generator is made with; the preset passes
 * through {@link CloudFieldShaping#shape} first ("Cap Cloud LOD", "Extend Cloud Field to Match").
 */
@Mixin(value = CloudMeshGenerator.class, remap = false)
public abstract class CloudFieldShapingMixin {
    @ModifyVariable(method = "<init>", at = @At("HEAD"), argsOnly = true, require = 0)
    private static LevelOfDetailConfig bsc$shapeField(LevelOfDetailConfig preset) {
        return CloudFieldShaping.shape(preset);
    }
}
