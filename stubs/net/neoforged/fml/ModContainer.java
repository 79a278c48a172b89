// Stand-in for FML's ModContainer (not the real product): keeps the configs a mod registers.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final Map<IConfigSpec, ModConfig.Type> configs = new LinkedHashMap<>();

    public ModContainer(String modId) {
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.put(spec, type);
    }

    /** Host side: the configs registered, with their types. */
    public Map<IConfigSpec, ModConfig.Type> getConfigs() {
        return configs;
    }
}
