// Stand-in for FML's LoadingModList (not the real product): the mod files found before mods construct.
package net.neoforged.fml.loading;

import java.util.Map;
import java.util.HashMap;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    private final Map<String, ModFileInfo> files = new HashMap<>();

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** Host side: the mod files discovered, by mod id. */
    public void setModIds(String... modIds) {
        files.clear();
        for (String id : modIds) {
            files.put(id, new ModFileInfo());
        }
    }

    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
