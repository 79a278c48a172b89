// Stand-in for Embeddium's ControlValueFormatter (not the real product): the label of a slider value.
package org.embeddedt.embeddium.api.options.control;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface ControlValueFormatter {
    Component format(int value);
}
