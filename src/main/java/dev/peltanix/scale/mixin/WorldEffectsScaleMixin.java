package dev.peltanix.scale.mixin;

import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.client.renderer.WorldEffects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = WorldEffects.class, remap = false)
public abstract class WorldEffectsScaleMixin {

    /**
     * The 8-block start and the 32-block fade band of the post effects are block distances, so
     * both stretch with the cloud scale.
     */
    @ModifyConstant(method = "renderPost", constant = @Constant(floatValue = 8.0F), require = 0)
    private float bsc$scaleStormStart(float eight) {
        return CloudScale.scaleCellLiteral(eight);
    }

    /**
     * Example: at scale 2 the effects start at 16 blocks and fade over 64.
     */
    @ModifyConstant(method = "renderPost", constant = @Constant(floatValue = 32.0F), require = 0)
    private float bsc$scaleFadeBand(float band) {
        return CloudScale.scaleCellLiteral(band);
    }
}
