package dev.peltanix.immersion;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.minecraft.util.Mth;

/**
 * The clouds' own fog range: over the cloud field's extent instead of the terrain's ("Cloud Fog Uses Cloud
 * Distance"), its start pushed out at altitude ({@link AltitudeFog}), and the wash held back by the far cloud fog
 * resistance. Each of the three only ever removes fog.
 */
public final class CloudFogRange {

    private CloudFogRange() {
    }

    /**
     * The cloud fog {start, end} in blocks for a terrain fog ending at {@code fogEnd}; null when none of the options
     * applies, so the fog stays Simple Clouds' own.
     */
    public static float[] resolve(float fogEnd) {
        boolean own = PeltaNixConfig.cloudFogOwnRange();
        float relief = AltitudeFog.factor();
        float resist = PeltaNixConfig.farCloudFogResistPercent() / 100.0F;
        if (!own && relief <= 0.0F && resist <= 0.0F) return null;
        float field = fieldBlocks();
        float extent = own && field >= 0.0F ? field : fogEnd;
        float start = extent * (PeltaNixConfig.cloudFogStartPercent() / 100.0F);
        float end = extent * (PeltaNixConfig.cloudFogEndPercent() / 100.0F);
        if (relief > 0.0F) {
            // At full height the fog starts where the terrain's does, never nearer than the altitude start percent.
            float terrain = AltitudeFog.terrainFogStartBlocks();
            float earliest = extent * (PeltaNixConfig.altitudeFogStartPercent() / 100.0F);
            float high = Math.max(start, Math.max(terrain, earliest));
            start = Mth.lerp(relief, start, Math.min(high, end * 0.99F));
        }
        if (resist > 0.0F) {
            // The fog at each distance is scaled by (1 - resist): the same ramp over a longer span.
            end = resist >= 1.0F ? Float.MAX_VALUE : start + (end - start) / (1.0F - resist);
        }
        return end > start ? new float[] {start, end} : null;
    }

    /** The cloud field's reach in blocks; -1 while there is no mesh generator. */
    static float fieldBlocks() {
        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        CloudMeshGenerator generator = renderer == null ? null : renderer.getMeshGenerator();
        return generator == null ? -1.0F : generator.getCloudAreaMaxRadius() * CloudScale.cellBlocks();
    }
}
