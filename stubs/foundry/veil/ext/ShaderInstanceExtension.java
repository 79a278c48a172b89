// Stand-in for Veil's ShaderInstanceExtension (not the real product): only the method the mod calls.
package foundry.veil.ext;

public interface ShaderInstanceExtension {
    void veil$recompile(boolean flag, String source, int activeBuffers);
}
