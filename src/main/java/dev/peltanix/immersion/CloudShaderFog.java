package dev.peltanix.immersion;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.logging.LogUtils;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.core.IrisBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.slf4j.Logger;

/**
 * The fog hand-off to a running shader pack.
 *
 * <p>Instead of blending far clouds to the game's fog colour, the cloud shader
 * fades their far edge out over its own range, blending through the scene the
 * pack drew ({@code MicSceneColor}).
 *
 * <p>The mode fed to the shader comes from the system property
 * {@code bsc.shaderFogDebug} (default 1, never below 1).
 */
public final class CloudShaderFog {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean logged;
    /** Shader fog mode, from {@code bsc.shaderFogDebug}; at least 1. */
    private static final float MODE = Math.max(1, Integer.getInteger("bsc.shaderFogDebug", 1));

    private CloudShaderFog() {}

    /** Whether the shader fog applies: config on and a shader pack running. */
    public static boolean active() {
        return PeltaNixConfig.shaderFogOnClouds() && IrisBridge.shadersRunning();
    }

    /**
     * The fade range {start, end} in blocks, or {@code null} when not
     * {@link #active}, {@code fogEnd} is not a positive finite value, or the
     * range would be empty.
     *
     * <p>Uses the range from {@link CloudFogRange} when it resolves one, the
     * configured start and end percentages of {@code fogEnd} otherwise; the
     * start is then pulled in by the configured reach.
     */
    public static float[] range(float fogEnd) {
        if (!active() || !Float.isFinite(fogEnd) || fogEnd <= 0.0F) return null;
        float[] own = CloudFogRange.resolve(fogEnd);
        float base = fogEnd * (PeltaNixConfig.cloudFogStartPercent() / 100.0F);
        // A resolved range replaces both ends. The reach below is still taken from the
        // percentage-based start.
        float start = own != null ? own[0] : base;
        float end = own != null ? own[1] : fogEnd * (PeltaNixConfig.cloudFogEndPercent() / 100.0F);
        float reach = PeltaNixConfig.shaderFogReachPercent() / 100.0F;
        // Start the fade earlier by the reach, a share of the base start, never below zero.
        start = Math.max(0.0F, start - base * reach);
        // A reach or percentages that leave the end at or before the start turn the fog off
        // instead of feeding an inverted range.
        return end > start ? new float[] {start, end} : null;
    }

    /**
     * Feeds the cloud shader: when a range applies, binds the main target's
     * colour as {@code MicSceneColor}, sets the range and the mode; otherwise
     * sets {@code MicShaderFog} to 0.
     */
    public static void feed(ShaderInstance shader, float fogEnd) {
        AbstractUniform on = shader.safeGetUniform("MicShaderFog");
        float[] range = range(fogEnd);
        if (range == null) {
            on.set(0.0F);
            return;
        }
        // The scene colour is bound only while a range applies. With the fog off, the shader is
        // expected not to sample it.
        shader.setSampler("MicSceneColor", Minecraft.getInstance().getMainRenderTarget().getColorTextureId());
        shader.safeGetUniform("MicShaderFogStart").set(range[0]);
        shader.safeGetUniform("MicShaderFogEnd").set(range[1]);
        on.set(MODE);
        // This logs once per run, with the first range. Later range changes are not logged.
        if (!logged) {
            logged = true;
            LOGGER.info("[Better Simple Clouds] shader pack fog on clouds: far clouds fade out over {}..{} blocks,"
                    + " into the sky and haze the pack drew, instead of blending to the game's fog colour.",
                Math.round(range[0]), Math.round(range[1]));
        }
    }
}
