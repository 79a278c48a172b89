package dev.peltanix.scale.mixin;

import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * All six converters have to scale alike. If they don't, one region's world position and radius
 * disagree.
 */
@Mixin(value = CloudRegion.class, remap = false)
public abstract class CloudRegionScaleMixin {

    /**
     * The 8-block cloud cell wherever a region converts between cells and blocks, stretched by
     * the cloud scale.
     */
    @ModifyConstant(method = {"getWorldX", "getWorldZ", "getWorldRadius", "getInitialWorldRadius",
            "setWorldRadius", "moveToWorldPos"}, constant = @Constant(floatValue = 8.0F),
            require = 0)
    private float bsc$scaleCell(float eight) {
        return CloudScale.scaleCellLiteral(eight);
    }

    /**
     * The 1600-block intersection margin, a block distance, so it stretches with the clouds.
     */
    @ModifyConstant(method = "intersects", constant = @Constant(floatValue = 1600.0F),
            require = 0)
    private float bsc$scaleMargin(float blocks) {
        // Example: at scale 2 the intersection margin is 3200 blocks.
        return blocks * CloudScale.get();
    }
}
