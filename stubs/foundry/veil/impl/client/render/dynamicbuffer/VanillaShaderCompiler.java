// Stand-in for Veil's VanillaShaderCompiler (not the real product): only the method a mixin of the mod targets.
package foundry.veil.impl.client.render.dynamicbuffer;

import net.minecraft.client.renderer.ShaderInstance;
import org.lwjgl.opengl.GLCapabilities;

public class VanillaShaderCompiler {
    /** Mixin target: compileShader(Lnet/minecraft/client/renderer/ShaderInstance;ILorg/lwjgl/opengl/GLCapabilities;)V. */
    public void compileShader(ShaderInstance shader, int activeBuffers, GLCapabilities capabilities) {
    }
}
