// Stand-in for Minecraft's EffectInstance class (not the real product): only what the mod calls; no GL program behind it.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.function.IntSupplier;

import com.mojang.blaze3d.shaders.AbstractUniform;

import net.minecraft.server.packs.resources.ResourceProvider;

public class EffectInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();


    public EffectInstance(ResourceProvider resourceProvider, String name) throws IOException {
    }

    public void setSampler(String name, IntSupplier textureId) {
    }

    public AbstractUniform safeGetUniform(String name) {
        return DUMMY_UNIFORM;
    }

    @Override
    public void close() {
    }
}
