package dev.peltanix.immersion;

import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

/**
 * "Soft Cloud Far Edge": clouds fade into the fog colour over the last share of the cloud render distance
 * ({@code MicEdgeFade} = {start, end} in blocks), so they melt into the horizon; (0, 0) while the option is off.
 */
public final class CloudSoftFade {

    private CloudSoftFade() {
    }

    public static void feed(SingleSSBOShaderInstance shader) {
        float end = CloudFogRange.fieldBlocks();
        if (!PeltaNixConfig.inCloudFarEdgeFade() || end <= 0.0F) {
            shader.safeGetUniform("MicEdgeFade").set(0.0F, 0.0F);
            return;
        }
        // For example 25% of a 10240-block field starts the fade at 7680.
        shader.safeGetUniform("MicEdgeFade").set(end * (1.0F - PeltaNixConfig.inCloudFarEdgeFadePercent() / 100.0F), end);
    }
}
