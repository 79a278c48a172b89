package dev.peltanix.scale.mixin;

import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.common.world.ServerCloudManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = ServerCloudManager.class, remap = false)
public abstract class ServerCloudManagerScaleMixin {

    /**
     * Mirror of the client: the 8-block cell literal used when spawning lightning, stretched by
     * the cloud scale.
     */
    @ModifyConstant(method = "spawnLightning", constant = @Constant(floatValue = 8.0F),
            require = 0)
    private float bsc$scaleCell(float eight) {
        // Kept identical to the client-side handler so both sides use the same cell size.
        return CloudScale.scaleCellLiteral(eight);
    }
}
