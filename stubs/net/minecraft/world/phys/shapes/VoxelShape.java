// Stand-in for Minecraft's VoxelShape class (not the real product): only what the mod calls; one box, its top settable per point, or empty.
package net.minecraft.world.phys.shapes;

import java.util.function.DoubleBinaryOperator;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    @Nullable
    private final AABB box;
    /** Host/test state: the box's top at a point (x, z) inside the block, for a shape like a stair; null keeps the box's. */
    @Nullable
    public DoubleBinaryOperator topAt;

    /** The empty shape. */
    public VoxelShape() {
        this(null);
    }

    public VoxelShape(@Nullable AABB box) {
        this.box = box;
    }

    /**
     * The box's upper bound on the axis, which is Y here (the other two coordinates are ignored but by {@link #topAt});
     * -infinity when empty. As in Minecraft, the primary coordinate is the axis after this one (z for Y) and the
     * secondary the one before.
     */
    public double max(Direction.Axis axis, double primaryPosition, double secondaryPosition) {
        if (this.box == null) {
            return Double.NEGATIVE_INFINITY;
        }
        return this.topAt != null ? this.topAt.applyAsDouble(secondaryPosition, primaryPosition) : this.box.maxY;
    }
}
