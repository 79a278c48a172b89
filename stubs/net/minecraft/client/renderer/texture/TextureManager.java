// Stand-in for Minecraft's TextureManager class (not the real product): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        this.byPath.put(path, texture);
    }

    /** An unknown path gets a fresh, empty texture registered under it. */
    public AbstractTexture getTexture(ResourceLocation path) {
        return this.byPath.computeIfAbsent(path, p -> new AbstractTexture() {
        });
    }
}
