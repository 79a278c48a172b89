// Stand-in for Minecraft's VoxelShape class (not the real product): only what the mod calls; one box or empty.
package net.minecraft.world.phys.shapes;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    @Nullable
    private final AABB box;

    /** The empty shape. */
    public VoxelShape() {
        this(null);
    }

    public VoxelShape(@Nullable AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return this.box == null;
    }

    /** The box's upper bound on the axis (the other two coordinates are ignored); -infinity when empty. */
    public double max(Direction.Axis axis, double primaryPosition, double secondaryPosition) {
        if (this.box == null) {
            return Double.NEGATIVE_INFINITY;
        }
        return switch (axis) {
            case X -> this.box.maxX;
            case Y -> this.box.maxY;
            case Z -> this.box.maxZ;
        };
    }
}
