package dev.peltanix.scale.mixin;

import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudGetter;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = CloudManager.class, remap = false)
public abstract class CloudManagerScaleMixin implements CloudGetter {

    /**
     * Shadowed so the precipitation lookup can use the manager's own cloud height instead of the
     * stock literal.
     */
    @Shadow
    public abstract int getCloudHeight();

    /**
     * The cloud type at a world position in blocks: the position is divided by the live cell
     * size to get cell coordinates before the lookup.
     */
    public Pair<CloudType, Float> getCloudTypeAtWorldPos(float x, float z) {
        // The cell size is read once so x and z are divided by the same value. Example: at scale
        // 2, world x 160 becomes cell 10. This assumes a non-zero scale; zero would make the cell
        // coordinates infinite or NaN.
        float cell = CloudScale.cellBlocks();
        return getCloudTypeAtPosition(x / cell, z / cell);
    }

    /**
     * The 8-block cell literal in the precipitation lookup, stretched by the cloud scale.
     */
    @ModifyConstant(method = "getPrecipitationAt", constant = @Constant(floatValue = 8.0F),
            require = 0)
    private float bsc$scaleCell(float eight) {
        return CloudScale.scaleCellLiteral(eight);
    }

    /**
     * Replaces the stock 128-block cloud height with the manager's actual cloud height.
     */
    @ModifyConstant(method = "getPrecipitationAt", constant = @Constant(floatValue = 128.0F),
            require = 0)
    private float bsc$useRealCloudHeight(float stockHeight) {
        // The int height is widened to float. It does not depend on the cloud scale.
        return getCloudHeight();
    }

    /**
     * The rain level's 8-block start and 32-block fade band are block distances, so both stretch
     * with the clouds and stay as they are at scale 1.
     */
    @ModifyConstant(method = "getRainLevel", constant = @Constant(floatValue = 8.0F),
            require = 0)
    private float bsc$scaleRainStormStart(float eight) {
        return CloudScale.scaleCellLiteral(eight);
    }

    /**
     * Example: at scale 2 rain starts at 16 blocks and fades over 64.
     */
    @ModifyConstant(method = "getRainLevel", constant = @Constant(floatValue = 32.0F),
            require = 0)
    private float bsc$scaleRainFadeBand(float band) {
        return CloudScale.scaleCellLiteral(band);
    }
}
