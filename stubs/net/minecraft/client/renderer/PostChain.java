// Stand-in for Minecraft's PostChain class (not the real product): only what the mod calls; reads no JSON, processes nothing.
package net.minecraft.client.renderer;

import java.io.IOException;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final String name;
    private int screenWidth;
    private int screenHeight;

    public PostChain(TextureManager textureManager, ResourceProvider resourceProvider, RenderTarget screenTarget, ResourceLocation location) throws IOException {
        this.screenTarget = screenTarget;
        this.name = location.toString();
        this.screenWidth = screenTarget.width;
        this.screenHeight = screenTarget.height;
    }

    public String getName() {
        return this.name;
    }

    public void resize(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    public void process(float partialTick) {
    }

    @Override
    public void close() {
    }
}
