package dev.peltanix.veil.mixin;

import com.mojang.logging.LogUtils;

import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import foundry.veil.ext.ShaderInstanceExtension;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GLCapabilities;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps Veil's vanilla-shader compiler away from Simple Clouds's cloud shaders: a recompiled cloud program
 * loses its storage-buffer bindings. For {@link SingleSSBOShaderInstance}s the compile is cancelled and the
 * shader is instead recompiled through Veil's own extension on the main thread; every other shader
 * compiles as usual. The target class is looked up by name and the hook is optional.
 */
@Pseudo
@Mixin(targets = "foundry.veil.impl.client.render.dynamicbuffer.VanillaShaderCompiler", remap = false)
public abstract class VeilVanillaShaderCompilerMixin {

    @Unique
    private static volatile boolean bsc$logged;

    /**
     * Injecting at HEAD lets the cancel happen before Veil touches the program. With require = 0,
     * a missing method leaves Veil's compiler untouched.
     */
    @Inject(method = "compileShader", at = @At("HEAD"), cancellable = true, require = 0)
    private void bsc$leaveCloudProgramsAlone(
            ShaderInstance shader, int activeBuffers, GLCapabilities capabilities, CallbackInfo ci) {
        // Narrow on purpose: only the cloud shaders.
        if (!(shader instanceof SingleSSBOShaderInstance)) {
            return;
        }
        // Logged once, so it shows that this path is reached in this setup.
        ci.cancel();
        // The flag is static, so one line covers every cloud shader for the session.
        if (!bsc$logged) {
            bsc$logged = true;
            LogUtils.getLogger().info(
                    "[Better Simple Clouds] Veil: the cloud shaders ({} and the rest) keep their own programs (a recompiled one loses its storage-buffer bindings).",
                    shader.getName());
        }
        // Deferred to the main thread.
        // The cast relies on Veil adding ShaderInstanceExtension to ShaderInstance. activeBuffers
        // comes from the cancelled call, so the recompile sees the same buffer set.
        Minecraft.getInstance().execute(() -> ((ShaderInstanceExtension) shader).veil$recompile(true, null, activeBuffers));
    }
}
