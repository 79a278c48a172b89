// Stand-in for FML's ModFileInfo (not the real product).
package net.neoforged.fml.loading.moddiscovery;

public class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) {
        this.modId = modId;
    }

    public String modId() {
        return modId;
    }
}
