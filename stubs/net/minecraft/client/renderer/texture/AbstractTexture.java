// Stand-in for Minecraft's AbstractTexture class (not the real product): only what the mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
