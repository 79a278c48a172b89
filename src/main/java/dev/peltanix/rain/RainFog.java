package dev.peltanix.rain;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.core.IrisBridge;
import dev.peltanix.immersion.InCloudImmersionPatch;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;

/**
 * Rain-driven distance fog: pulls the terrain fog's far plane in while it rains, never pushing
 * it further out than the fog already set up for the frame.
 */
public final class RainFog {
    private RainFog() {}

    /** 0..1: how strongly the weather dims the distance, as a fraction of the full haze. */
    public static float rainFogStrength() {
        // No rain fog while rain weather is off, the slider is at zero or less, or Iris shaders
        // are running; callers then see 0.
        if (!RainWeather.enabled() || PeltaNixConfig.rainFogPercent() <= 0
                || IrisBridge.shadersRunning()) {
            return 0.0F;
        }
        // For example, haze 0.5 at an 80% slider gives 0.4. The clamp holds the result in 0..1
        // even if haze or the slider go past their range.
        return Mth.clamp(RainWeather.get().haze() * PeltaNixConfig.rainFogPercent() / 100.0F,
                0.0F, 1.0F);
    }

    public static void apply(Camera camera, FogRenderer.FogMode fogMode) {
        // Only the terrain fog is shortened. Sky fog and fog inside fluids keep their own planes.
        if (fogMode != FogRenderer.FogMode.FOG_TERRAIN) return;
        if (camera == null || camera.getFluidInCamera() != FogType.NONE) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || SimpleCloudsRenderer.getOptionalInstance().isEmpty()) return;

        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // This also rejects a NaN far plane.
        if (!(fogEnd > 0.0F)) return;

        float rainFar = InCloudImmersionPatch.fogFarPlane(fogEnd);
        // The fog is only ever pulled in. A far plane that is equal, larger or NaN leaves the
        // frame's fog untouched.
        if (!(rainFar < fogEnd)) return;

        // The start moves to at most 20% of the new far plane and never later than it already was.
        // For example, rainFar 100 and start 50 give 20.
        RenderSystem.setShaderFogStart(Math.max(0.0F, Math.min(fogStart, rainFar * 0.2F)));
        RenderSystem.setShaderFogEnd(rainFar);
        RenderSystem.setShaderFogShape(FogShape.SPHERE);
    }
}
