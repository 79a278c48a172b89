// Stand-in for Minecraft's PostPass class (not the real product): only what the mod calls; processes nothing.
package net.minecraft.client.renderer;

import java.io.IOException;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.server.packs.resources.ResourceProvider;

import org.joml.Matrix4f;

public class PostPass implements AutoCloseable {
    private final EffectInstance effect;

    public PostPass(ResourceProvider resourceProvider, String name, RenderTarget inTarget, RenderTarget outTarget, boolean useLinearFilter) throws IOException {
        this.effect = new EffectInstance(resourceProvider, name);
    }

    public void setOrthoMatrix(Matrix4f shaderOrthoMatrix) {
    }

    /**
     * Draws nothing here, whereas Minecraft's pass runs its effect from the input target into the
     * output target.
     */
    public void process(float partialTick) {
    }

    public EffectInstance getEffect() {
        return this.effect;
    }

    @Override
    public void close() {
        this.effect.close();
    }
}
