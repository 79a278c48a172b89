package dev.peltanix.immersion;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.dh.CloudDhDepth;
import dev.peltanix.dh.CloudNearPass;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * The uniform feed for the cloud passes. Both entry points feed the shared uniforms; only the
 * transparent one sets {@code MicWeightFlatten} and {@code MicWeightScale}.
 */
public final class CloudPassUniforms
{
    private CloudPassUniforms() {}

    /**
     * Feeds the opaque cloud pass.
     */
    public static void feedOpaque(SingleSSBOShaderInstance shader, float partialTick, float fogEnd)
    {
        feedShared(shader, partialTick, fogEnd);
        // false selects the opaque variant of the near-pass uniforms.
        CloudNearPass.feed(shader, false);
    }

    /**
     * Uniforms both passes share: scene grade, fog, night grade, moon glow, soft fade, glass and
     * Distant Horizons depth.
     */
    private static void feedShared(SingleSSBOShaderInstance shader, float partialTick, float fogEnd)
    {
        Minecraft mc = Minecraft.getInstance();
        CloudSceneGrade.feed(shader, partialTick, fogEnd);
        CloudShaderFog.feed(shader, fogEnd);
        CloudNightGrade.feed(shader, mc.level, partialTick);
        CloudMoonGlow.feed(shader, mc.level, partialTick);
        CloudSoftFade.feed(shader);
        CloudGlass.feed(shader);
        CloudDhDepth.feed(shader);
    }

    /**
     * Feeds the transparent cloud pass: the shared uniforms plus the weight flatten and scale.
     */
    public static void feedTransparent(SingleSSBOShaderInstance shader, float partialTick, float fogEnd)
    {
        feedShared(shader, partialTick, fogEnd);
        CloudNearPass.feed(shader, true);
        /* With in-cloud rendering on, the flatten fades out as the camera becomes enveloped. */
        float flatten = PeltaNixConfig.transparentEdgeWeightFlatten();
        if (PeltaNixConfig.inCloudEnabled())
        {
            // Example: envelopment 0.85 or less keeps the full flatten, 0.925 halves it, and 1.0
            // or more removes it.
            flatten *= 1.0F - Mth.clamp((InteriorFillState.envelopment - 0.85F) / 0.15F, 0.0F, 1.0F);
        }
        shader.safeGetUniform("MicWeightFlatten").set(flatten);
        // The weight scale is the fog end distance passed in.
        shader.safeGetUniform("MicWeightScale").set(fogEnd);
    }
}
