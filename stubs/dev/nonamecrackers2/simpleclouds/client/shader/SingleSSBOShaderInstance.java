// Stand-in for Simple Clouds' SingleSSBOShaderInstance (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.shader;

import java.io.IOException;

import com.mojang.blaze3d.vertex.VertexFormat;

import dev.nonamecrackers2.simpleclouds.client.shader.buffer.BindingManager;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A shader with one storage block; the stand-in only reserves a binding point for it (no GL). */
public class SingleSSBOShaderInstance extends ShaderInstance {
    private final int shaderStorageBinding;

    public SingleSSBOShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format, String ssboName) throws IOException {
        super(provider, name, format);
        this.shaderStorageBinding = BindingManager.getAvailableShaderStorageBinding();
        BindingManager.useShaderStorageBinding(this.shaderStorageBinding);
    }

    public int getShaderStorageBinding() {
        return this.shaderStorageBinding;
    }

    @Override
    public void close() {
        BindingManager.freeShaderStorageBinding(this.shaderStorageBinding);
        super.close();
    }
}
