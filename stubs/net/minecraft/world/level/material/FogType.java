// Stand-in for Minecraft's FogType enum (not the real product): only what the mod calls.
package net.minecraft.world.level.material;

public enum FogType {
    NONE
}
