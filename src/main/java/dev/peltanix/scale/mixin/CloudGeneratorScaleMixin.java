package dev.peltanix.scale.mixin;

import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.common.cloud.spawning.CloudGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = CloudGenerator.class, remap = false)
public abstract class CloudGeneratorScaleMixin {

    /**
     * The 8-block cell used to place a new region on each axis, stretched by the cloud scale.
     */
    @ModifyConstant(method = "createRegion", constant = @Constant(floatValue = 8.0F, ordinal = 0),
            require = 0)
    private float bsc$scaleSpawnX(float eight) {
        return CloudScale.scaleCellLiteral(eight);
    }

    /**
     * Ordinal 0 picks the first 8.0F literal in createRegion and ordinal 1 the second. If the
     * literals are reordered, these two handlers swap targets without any error.
     */
    @ModifyConstant(method = "createRegion", constant = @Constant(floatValue = 8.0F, ordinal = 1),
            require = 0)
    private float bsc$scaleSpawnZ(float eight) {
        return CloudScale.scaleCellLiteral(eight);
    }

    /**
     * The 500-block spacing between regions, a block distance, so it stretches with the clouds.
     */
    @ModifyConstant(method = "createRegion", constant = @Constant(floatValue = 500.0F),
            require = 0)
    private float bsc$scaleSpacing(float blocks) {
        // Example: at scale 2 regions are spaced 1000 blocks apart.
        return blocks * CloudScale.get();
    }

    /**
     * The 1600-block visibility margin, a block distance, so it widens with the clouds and stays
     * 1600 at scale 1.
     */
    @ModifyConstant(method = "tick", constant = @Constant(floatValue = 1600.0F),
            require = 0)
    private float bsc$scaleVisibilityMargin(float blocks) {
        // At scale 0.5 the margin shrinks to 800 blocks.
        return blocks * CloudScale.get();
    }
}
