// Stand-in for Minecraft's BlockGetter interface (not the real product): only what the mod calls.
package net.minecraft.world.level;

public interface BlockGetter {
}
