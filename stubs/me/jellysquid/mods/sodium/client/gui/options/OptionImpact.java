// Stand-in for Embeddium's OptionImpact (not the real product).
package me.jellysquid.mods.sodium.client.gui.options;

public enum OptionImpact {
    LOW,
    MEDIUM,
    HIGH,
    VARIES
}
