package dev.peltanix.immersion;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.dh.DhCompat;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

/**
 * Altitude fog relief: how far the camera has climbed above the clouds, as a factor, and the
 * terrain fog's start distance.
 */
public final class AltitudeFog {

    // Checked once: the Dh holder below is only touched when Distant Horizons is loaded.
    private static final boolean DH_LOADED = ModList.get().isLoaded("distanthorizons");

    private AltitudeFog() {
    }

    /**
     * 0 below the clouds, without a level or when altitude fog relief is off, ramping to 1 from
     * {@code altitudeFogStart} to {@code altitudeFogFull} blocks above cloud height, smoothstepped
     * so the fade has no kink.
     */
    public static float factor() {
        if (!PeltaNixConfig.altitudeFogRelief()) return 0.0F;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.gameRenderer == null) return 0.0F;
        double camY = mc.gameRenderer.getMainCamera().getPosition().y;
        float above = (float) (camY - CloudManager.get(mc.level).getCloudHeight());
        float start = PeltaNixConfig.altitudeFogStartBlocks();
        // Keeps the divisor at 1 or more, so it is never zero or negative. Example: start 20 and
        // full 10 give full 21.
        float full = Math.max(start + 1f, PeltaNixConfig.altitudeFogFullBlocks());
        // Example: start 20, full 60 and the camera 40 blocks above the clouds give t = 0.5.
        float t = Mth.clamp((above - start) / (full - start), 0f, 1f);
        // Smoothstep: t = 0.5 stays 0.5, while t = 0.25 gives 0.15625. Both ends have zero slope.
        return t * t * (3f - 2f * t);
    }

    /**
     * The terrain fog's start distance in blocks: Distant Horizons' while it draws, the render
     * system's shader fog otherwise, negative when neither gives a reading.
     */
    public static float terrainFogStartBlocks() {
        // Checked first so that the Dh holder, and through it DhCompat, is never loaded without
        // Distant Horizons.
        float dh = DH_LOADED ? Dh.fogStartBlocks() : -1.0F;
        // Any non-negative reading from Distant Horizons wins over the shader fog.
        if (!(dh < 0.0F)) return dh;
        float start = RenderSystem.getShaderFogStart();
        float end = RenderSystem.getShaderFogEnd();
        // Non-finite, inverted or negative values are no reading.
        return Float.isFinite(start) && Float.isFinite(end) && end > start && start >= 0.0F
                ? start : dh;
    }

    /**
     * Kept in its own class so that {@link DhCompat} is only loaded when Distant Horizons is.
     */
    private static final class Dh {
        static float fogStartBlocks() {
            // Either check failing gives -1, which hands the choice to the shader fog.
            return DhCompat.renderedRecently()
                    && DhCompat.renderingEnabled()
                    ? DhCompat.fogStartBlocks() : -1.0F;
        }
    }
}
