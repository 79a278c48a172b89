// Stand-in for FML's ModConfig (not the real product): only the config types.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        CLIENT, SERVER
    }
}
