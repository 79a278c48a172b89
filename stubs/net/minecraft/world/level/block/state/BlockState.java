// Stand-in for Minecraft's BlockState class (not the real product): only what the mod calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final VoxelShape collisionShape;

    /** A state with no collision, like air. */
    public BlockState() {
        this(new VoxelShape());
    }

    public BlockState(VoxelShape collisionShape) {
        this.collisionShape = collisionShape;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return this.collisionShape;
    }
}
