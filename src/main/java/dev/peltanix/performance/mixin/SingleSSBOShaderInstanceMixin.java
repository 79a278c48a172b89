package dev.peltanix.performance.mixin;

import com.mojang.blaze3d.vertex.VertexFormat;

import dev.peltanix.performance.mesh.BscMeshDraw;
import dev.peltanix.performance.mesh.BscSsboShader;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL43;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the shader-storage block of a {@code SingleSSBOShaderInstance} bound when its program is relinked,
 * and releases this mod's per-shader draw state when the shader is closed.
 *
 * <p>{@link #bsc$rebindIfRelinked()} re-applies the block binding when the program id has changed since
 * the constructor bound it.
 */
@Mixin(value = SingleSSBOShaderInstance.class, remap = false)
public abstract class SingleSSBOShaderInstanceMixin implements BscSsboShader {

    /** Shader-storage block name passed to the constructor. */
    @Unique
    private String bsc$ssboName;

    /** Program id the block was last bound against; -1 until the constructor returns. */
    @Unique
    private int bsc$boundProgram = -1;

    @Shadow
    public abstract int getShaderStorageBinding();

    /**
     * Record the program and the block name the block was bound against.
     */
    @Inject(
        method = "<init>",
        at = @At("RETURN"),
        require = 0
    )
    private void bsc$rememberBlock(
        final ResourceProvider provider,
        final ResourceLocation name,
        final VertexFormat format,
        final String ssboName,
        final CallbackInfo ci
    ) {
        this.bsc$ssboName = ssboName;
        // This is the id the constructor's own binding was made against. Any later id means the
        // program was relinked.
        this.bsc$boundProgram = ((ShaderInstance)(Object) this).getId();
    }

    @Override
    public void bsc$rebindIfRelinked() {
        final int program = ((ShaderInstance)(Object) this).getId();
        // -1 means the constructor has not returned yet. An unchanged id means the binding set
        // there still applies.
        if (program == this.bsc$boundProgram || this.bsc$boundProgram == -1 || this.bsc$ssboName == null) return;
        this.bsc$boundProgram = program; // updated before the GL calls, so a failure there is not retried every frame
        final int binding = this.getShaderStorageBinding();
        // A result of -1 is GL_INVALID_INDEX read as a signed int: the program has no active block
        // of that name, so no binding is made.
        final int blockIndex = GL43.glGetProgramResourceIndex(program, GL43.GL_SHADER_STORAGE_BLOCK, this.bsc$ssboName);
        if (blockIndex != -1 && binding >= 0) {
            GL43.glShaderStorageBlockBinding(program, blockIndex, binding);
        }
    }

    /**
     * Release the draw state {@link BscMeshDraw} keeps for this shader.
     */
    @Inject(
        method = "close",
        at = @At("HEAD"),
        require = 0
    )
    private void bsc$freeChunkParamsBinding(final CallbackInfo ci) {
        // The hook runs at HEAD, before the shader's own close.
        BscMeshDraw.onShaderClosed((ShaderInstance) (Object) this);
    }

}
