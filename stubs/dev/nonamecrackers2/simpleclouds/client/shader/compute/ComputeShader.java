// Stand-in for Simple Clouds' ComputeShader (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.shader.compute;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;

import dev.nonamecrackers2.simpleclouds.client.shader.buffer.BindingManager;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.ShaderStorageBufferObject;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.apache.commons.io.IOUtils;

/**
 * No GL program is made: the id stays 0, so isValid() is false, uniforms and dispatches do
 * nothing. Storage buffers are plain objects created on first lookup.
 */
public class ComputeShader {
    private final Map<String, ShaderStorageBufferObject> buffers = new HashMap<>();
    private int id;

    protected ComputeShader() {
    }

    public static ComputeShader loadShader(ResourceLocation loc, ResourceProvider provider, int localX, int localY, int localZ,
            ImmutableMap<String, String> parameters) throws IOException {
        return new ComputeShader();
    }

    /** Reads the source; compiles nothing (no GL) and returns shader id 0. */
    public static int compileShader(String loc, String id, InputStream loadedShader, String packId, GlslPreprocessor preprocessor)
            throws IOException {
        IOUtils.toString(loadedShader, StandardCharsets.UTF_8);
        return 0;
    }

    public int getId() {
        return this.id;
    }

    public boolean isValid() {
        return this.id > 0;
    }

    public ShaderStorageBufferObject getShaderStorageBuffer(String name) {
        return this.buffers.computeIfAbsent(name, n -> {
            int binding = BindingManager.getAvailableShaderStorageBinding();
            BindingManager.useShaderStorageBinding(binding);
            return new ShaderStorageBufferObject(0, binding);
        });
    }

    /** Reserves a binding point for the named block and returns it. */
    public int findAndUseSSBOBinding(String name) {
        int binding = BindingManager.getAvailableShaderStorageBinding();
        BindingManager.useShaderStorageBinding(binding);
        return binding;
    }

    /** No program, so no uniform location: the setter is not called. */
    public void forUniform(String name, UniformSetter setter) {
    }

    public void dispatch(int groupsX, int groupsY, int groupsZ, boolean wait) {
    }

    public void close() {
        this.id = 0;
    }

    @FunctionalInterface
    public interface UniformSetter {
        void set(int programId, int location);
    }
}
