// Stand-in for Minecraft's FluidState class (not the real product): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true, 0.0F);

    private final boolean empty;
    private final float height;

    public FluidState(boolean empty, float height) {
        this.empty = empty;
        this.height = height;
    }

    public boolean isEmpty() {
        return this.empty;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return this.height;
    }
}
