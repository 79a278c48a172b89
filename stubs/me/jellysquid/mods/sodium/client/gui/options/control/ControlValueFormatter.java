// Stand-in for Embeddium's ControlValueFormatter (not the real product): the label of a slider value.
package me.jellysquid.mods.sodium.client.gui.options.control;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface ControlValueFormatter {
    Component format(int value);
}
