package dev.peltanix.scale.mixin;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.performance.BscStormGate;
import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class SimpleCloudsRendererScaleMixin {

    /**
     * The 8-block cell literal in the renderer's cloud translation and pre-level pass, stretched
     * by the cloud scale.
     */
    @ModifyConstant(method = {"translateClouds", "renderBeforeLevel"},
            constant = @Constant(floatValue = 8.0F), require = 0)
    private float bsc$scaleCell(float eight) {
        return CloudScale.scaleCellLiteral(eight);
    }

    /**
     * The 256-block step the shadow-map matrix is aligned to, stretched by the cloud scale; at
     * scale 1 it is still 256.
     */
    @ModifyConstant(method = "createShadowMapMatrix", constant = @Constant(floatValue = 256.0F),
            require = 0)
    private float bsc$scaleChunkBlocks(float chunkBlocks) {
        // Example: at scale 2 the matrix snaps to 512-block steps.
        return CloudScale.scaleCellLiteral(chunkBlocks);
    }

    /**
     * Sizes the first shadow map buffer created on resource reload (the storm-fog one): its
     * block span stretches with the cloud scale, capped to what the fog can reach and never
     * below 4096, and its texel size comes from the config.
     */
    @ModifyArgs(method = "onResourceManagerReload",
            at = @At(value = "INVOKE",
                    target = "Ldev/nonamecrackers2/simpleclouds/client/framebuffer/"
                            + "ShadowMapBuffer;<init>(IIIIFFZZ)V", ordinal = 0), require = 0)
    private void bsc$sizeStormFogShadowMap(Args args) {
        // Arguments 0 and 1 take the block span and arguments 2 and 3 the texel size.
        int span = (int) args.get(0);
        // A non-positive span leaves every argument untouched, including the texel size.
        if (span <= 0) return;
        // Example: a 4096 span at scale 3 gives 12288 before capping.
        int scaled = Math.round(span * CloudScale.get());
        // These are the fallbacks used while Simple Clouds' client config is not loaded.
        double tan = 0.2;
        int cloudBase = 128;
        if (SimpleCloudsConfig.CLIENT_SPEC.isLoaded()) {
            // A 90-degree fog angle gives a slope of 0. Smaller angles grow it without bound,
            // hence the clamp below.
            tan = Math.tan(Math.toRadians(90.0 - SimpleCloudsConfig.CLIENT.stormFogAngle.get()));
            cloudBase = SimpleCloudsConfig.CLIENT.cloudHeight.get();
        }
        // Bounded so a near-vertical or invalid fog angle cannot blow up the buffer size.
        tan = Math.max(0.0, Math.min(8.0, Double.isFinite(tan) ? tan : 0.2));
        // Top of the cloud layer, then the span the slanted fog needs, rounded up to 256 blocks.
        double castingTop = Math.max(0, cloudBase) + 32.0 * CloudScale.cellBlocks();
        // Worked example at scale 1, base 128, slope 0.2: castingTop is 384 and needed is about
        // 18042, so cap is 18176.
        double needed = 2.0 * (BscStormGate.MARCH_REACH + castingTop * tan + 1024.0);
        int cap = (int) Math.ceil(needed / 256.0) * 256;
        // The cap is never below 17920, so the 4096 floor only lifts small scaled spans.
        int capped = Math.max(4096, Math.min(scaled, cap));
        args.set(0, capped);
        args.set(1, capped);
        // The texel size comes only from config and ignores the cloud scale.
        int texels = PeltaNixConfig.stormFogShadowMapSize();
        args.set(2, texels);
        args.set(3, texels);
    }
}
