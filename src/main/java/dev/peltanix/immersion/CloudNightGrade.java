package dev.peltanix.immersion;

import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * "Better Night Clouds": the strength of the night grade (re-opened shading, lifted exposure, a cool moonlit cast),
 * fading in as the sky darkens after dusk; 0 by day, without a level or while the option is off.
 */
public final class CloudNightGrade {

    private CloudNightGrade() {
    }

    public static void feed(SingleSSBOShaderInstance shader, ClientLevel level, float partialTick) {
        shader.safeGetUniform("MicNightGrade").set(strength(level, partialTick));
    }

    static float strength(ClientLevel level, float partialTick) {
        if (!PeltaNixConfig.cloudNightBoost() || level == null) return 0.0F;
        // The sky darkening runs from 1 by day to 0.2 at night.
        float night = Mth.clamp((1.0F - level.getSkyDarken(partialTick)) / 0.8F, 0.0F, 1.0F);
        return night * PeltaNixConfig.cloudNightBoostPercent() / 100.0F;
    }
}
