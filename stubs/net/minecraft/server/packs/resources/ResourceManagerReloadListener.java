// Stand-in for Minecraft's ResourceManagerReloadListener interface (not the real product): only what the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
