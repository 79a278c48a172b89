// Stand-in for Minecraft's RandomSource interface (not the real product): only what the mod calls.
package net.minecraft.util;

public interface RandomSource {
}
