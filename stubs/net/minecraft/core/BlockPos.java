// Stand-in for Minecraft's BlockPos class (not the real product): only what the mod calls.
package net.minecraft.core;

/**
 * Compares and hashes like Minecraft's BlockPos, but exposes only getY.
 */
public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getY() {
        return this.y;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockPos pos && this.x == pos.x && this.y == pos.y && this.z == pos.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
    }
}
