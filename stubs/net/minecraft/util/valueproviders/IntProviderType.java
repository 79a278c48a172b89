// Stand-in for Minecraft's IntProviderType interface (not the real product): only what the mod calls.
package net.minecraft.util.valueproviders;

public interface IntProviderType<P extends IntProvider> {
}
