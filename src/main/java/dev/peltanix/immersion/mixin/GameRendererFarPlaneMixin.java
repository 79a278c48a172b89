/*
 * Raises the game's far plane distance to 1.35 times the cloud renderer's fog end whenever that
 * product is larger, so the projection reaches past where the clouds fade out; it never lowers the
 * returned value.
 */
package dev.peltanix.immersion.mixin;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GameRenderer.class, priority = 1100)

public abstract class GameRendererFarPlaneMixin {

    /**
     * For example, a fog end of 800 needs 1080, which replaces a returned 512 but not a returned
     * 1200.
     */
    private static final float MARGIN = 1.35f;

    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true, require = 0)
    private void bsc$farPlaneCoversClouds(CallbackInfoReturnable<Float> cir) {

        SimpleCloudsRenderer renderer =
                SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        if (renderer == null) {
            return;
        }
        CloudMeshGenerator generator = renderer.getMeshGenerator();
        // Nothing changes until the renderer has a mesh generator.
        if (generator == null) {
            return;
        }
        float needed = renderer.getFogEnd() * MARGIN;
        // A NaN or infinite product is ignored.
        if (Float.isFinite(needed) && needed > cir.getReturnValueF()) {
            cir.setReturnValue(needed);
        }
    }
}
