package dev.peltanix.immersion.mixin;

import dev.peltanix.immersion.CloudFieldShaping;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Simple Clouds builds its cloud field from the LOD preset a mesh generator is made with; the preset passes
 * through {@link CloudFieldShaping#shape} first ("Cap Cloud LOD", "Extend Cloud Field to Match"), before the
 * generator lays out its chunks.
 */
@Mixin(value = CloudMeshGenerator.class, remap = false)
public abstract class CloudFieldShapingMixin {
    @Shadow
    @Final
    @Mutable
    protected LevelOfDetailConfig lodConfig;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void bsc$shapeField(CallbackInfo ci) {
        this.lodConfig = CloudFieldShaping.shape(this.lodConfig);
    }
}
