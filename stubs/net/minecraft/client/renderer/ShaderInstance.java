// Stand-in for Minecraft's ShaderInstance class (not the real product): only what the mod calls; no GL program behind it.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * Holds just a name and an id counted from 1; unlike Minecraft, it loads no shader, and
 * setSampler, apply, clear and close do nothing.
 */
public class ShaderInstance implements AutoCloseable {
    private static int nextProgramId = 1;

    private final String name;
    private final int programId;
    private final Map<String, AbstractUniform> uniforms = new HashMap<>();
    public final Uniform COLOR_MODULATOR = new Uniform();

    public ShaderInstance(ResourceProvider resourceProvider, String name, VertexFormat vertexFormat) throws IOException {
        this.name = name;
        this.programId = nextProgramId++;
    }

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat) throws IOException {
        this(resourceProvider, shaderLocation.toString(), vertexFormat);
    }

    public int getId() {
        return this.programId;
    }

    public String getName() {
        return this.name;
    }

    public void setSampler(String name, Object textureId) {
    }

    public AbstractUniform safeGetUniform(String name) {
        return this.uniforms.computeIfAbsent(name, n -> new AbstractUniform());
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
