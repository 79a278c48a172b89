// Stand-in for FML's ModFileInfo (not the real product).
package net.neoforged.fml.loading.moddiscovery;

public class ModFileInfo {
}
