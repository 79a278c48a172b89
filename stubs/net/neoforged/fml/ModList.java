// Stand-in for FML's ModList (not the real product): the installed mods are set by the host.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    private static ModList instance = new ModList(Set.of());

    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = Set.copyOf(loaded);
    }

    public static ModList get() {
        return instance;
    }

    /** Host side: which mod ids are installed. */
    public static void setLoaded(String... modIds) {
        instance = new ModList(Set.of(modIds));
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
