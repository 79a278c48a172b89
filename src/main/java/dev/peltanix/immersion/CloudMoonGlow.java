package dev.peltanix.immersion;

import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * "Moonlight Through Clouds": forward scattering of moonlight at the cloud edges in front of the moon. The glow
 * follows the moon's phase (lit fraction to the power 2.14, so a full moon is about 4.4 times a quarter and a new
 * moon gives none), its height above the horizon and the rain; {@code MicMoonDir} is the direction to the moon and
 * {@code MicMoonG} the scattering asymmetry ("Moon Glow Tightness").
 */
public final class CloudMoonGlow {

    private CloudMoonGlow() {
    }

    public static void feed(SingleSSBOShaderInstance shader, ClientLevel level, float partialTick) {
        float percent = PeltaNixConfig.cloudMoonGlowPercent();
        if (percent <= 0 || level == null) {
            shader.safeGetUniform("MicMoonGlow").set(0.0F);
            return;
        }
        float angle = level.getTimeOfDay(partialTick) * Mth.TWO_PI;
        // The moon stands opposite the sun, which is overhead at time 0.
        float x = Mth.sin(angle);
        float y = -Mth.cos(angle);
        shader.safeGetUniform("MicMoonGlow").set(glow(level.getMoonPhase(), y, level.getRainLevel(partialTick)) * percent / 100.0F);
        shader.safeGetUniform("MicMoonDir").set(x, y, 0.0F);
        shader.safeGetUniform("MicMoonG").set(PeltaNixConfig.cloudMoonGlowSharpnessPercent() / 100.0F);
    }

    /** The glow for a moon phase (0 = full, 4 = new), the moon's height (sine of its elevation) and the rain level. */
    static float glow(int phase, float height, float rain) {
        float lit = (1.0F + Mth.cos(phase * Mth.PI / 4.0F)) * 0.5F;
        return (float) Math.pow(lit, 2.14) * Mth.clamp(height, 0.0F, 1.0F) * (1.0F - Mth.clamp(rain, 0.0F, 1.0F));
    }
}
