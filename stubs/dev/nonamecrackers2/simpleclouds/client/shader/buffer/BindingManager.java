// Stand-in for Simple Clouds' BindingManager (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.shader.buffer;

import java.util.ArrayList;
import java.util.List;

/** Plain bookkeeping of shader-storage binding points in use; no GL. */
public class BindingManager {
    /** Binding points in use (read by the mod through reflection). */
    private static final List<Integer> ALL_SHADER_STORAGE_BINDINGS = new ArrayList<>();

    private BindingManager() {
    }

    /** The lowest binding point not in use. */
    public static int getAvailableShaderStorageBinding() {
        int binding = 0;
        while (ALL_SHADER_STORAGE_BINDINGS.contains(binding)) {
            binding++;
        }
        return binding;
    }

    public static void useShaderStorageBinding(int binding) {
        if (!ALL_SHADER_STORAGE_BINDINGS.contains(binding)) {
            ALL_SHADER_STORAGE_BINDINGS.add(binding);
        }
    }

    public static void freeShaderStorageBinding(int binding) {
        ALL_SHADER_STORAGE_BINDINGS.remove(Integer.valueOf(binding));
    }
}
