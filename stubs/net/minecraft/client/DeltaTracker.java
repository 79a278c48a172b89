// Stand-in for Minecraft's DeltaTracker interface (not the real product): only what the mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
