// Stand-in for Minecraft's TextureManager class (not the real product): only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    /** Every path gets an empty texture. */
    public AbstractTexture getTexture(ResourceLocation path) {
        return new AbstractTexture() {
        };
    }
}
