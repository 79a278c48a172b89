/*
 * Stretches the 8-block cell constant in the client's spawnLightning by the configured cloud
 * scale; require = 0 lets loading go on even if that constant is not found.
 */
package dev.peltanix.scale.mixin;

import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.client.world.ClientCloudManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = ClientCloudManager.class, remap = false)
public abstract class ClientCloudManagerScaleMixin {

    /**
     * The 8-block cell literal used when spawning lightning, stretched by the cloud scale.
     */
    @ModifyConstant(method = "spawnLightning", constant = @Constant(floatValue = 8.0F),
            require = 0)
    private float bsc$scaleCell(float eight) {
        // At scale 2, the 8 becomes 16.
        return CloudScale.scaleCellLiteral(eight);
    }
}
