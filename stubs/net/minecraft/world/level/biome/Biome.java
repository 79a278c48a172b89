// Stand-in for Minecraft's Biome class (not the real product): only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    private final Precipitation precipitation;

    public Biome(Precipitation precipitation) {
        this.precipitation = precipitation;
    }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        return this.precipitation;
    }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
