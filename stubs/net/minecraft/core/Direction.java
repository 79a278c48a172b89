// Stand-in for Minecraft's Direction enum (not the real product): only what the mod calls.
package net.minecraft.core;

public enum Direction {
    ;

    public enum Axis {
        Y
    }
}
