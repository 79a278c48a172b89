// Stand-in for Embeddium's Option (not the real product): an option as plain data.
package org.embeddedt.embeddium.api.options.structure;

import net.minecraft.network.chat.Component;
import org.embeddedt.embeddium.api.options.OptionIdentifier;
import org.embeddedt.embeddium.api.options.control.Control;

public interface Option<T> {
    OptionIdentifier<T> getId();

    Component getName();

    Control<T> getControl();

    T getValue();

    void setValue(T value);
}
