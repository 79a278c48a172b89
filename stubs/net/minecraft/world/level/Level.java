// Stand-in for Minecraft's Level class (not the real product): only what the mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * Answers queries from host-set public fields, unlike Minecraft's chunk-backed level: one biome
 * everywhere, time and rain that ignore the partial tick, and per-column heights that ignore the
 * heightmap type.
 */
public abstract class Level implements BlockGetter {
    /** Host/test state, read back by the getters below. */
    public float rainLevel;
    public long gameTime;
    public int minBuildHeight = -64;
    public Holder<Biome> biome = Holder.direct(new Biome(Biome.Precipitation.RAIN));
    public BlockState defaultBlockState = new BlockState();
    public FluidState defaultFluidState = FluidState.EMPTY;
    public int defaultHeight = 64;
    public final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    public final Map<BlockPos, FluidState> fluidStates = new HashMap<>();
    /** Column height keyed by {@link #columnKey(int, int)}. */
    public final Map<Long, Integer> heights = new HashMap<>();

    public int moonPhase;
    public float timeOfDay;

    public int getMoonPhase() {
        return this.moonPhase;
    }

    public float getTimeOfDay(float partialTick) {
        return this.timeOfDay;
    }

    public float getRainLevel(float partialTick) {
        return this.rainLevel;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public int getMinBuildHeight() {
        return this.minBuildHeight;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return this.biome;
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.blockStates.getOrDefault(pos, this.defaultBlockState);
    }

    public FluidState getFluidState(BlockPos pos) {
        return this.fluidStates.getOrDefault(pos, this.defaultFluidState);
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return this.heights.getOrDefault(columnKey(x, z), this.defaultHeight);
    }

    public static long columnKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
