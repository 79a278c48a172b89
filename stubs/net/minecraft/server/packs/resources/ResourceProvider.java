// Stand-in for Minecraft's ResourceProvider interface (not the real product): only what the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceProvider {
}
