// Stand-in for Embeddium's Option (not the real product): an option as plain data.
package me.jellysquid.mods.sodium.client.gui.options;

import me.jellysquid.mods.sodium.client.gui.options.control.Control;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface Option<T> {
    ResourceLocation getId();

    Component getName();

    Component getTooltip();

    OptionImpact getImpact();

    Control<T> getControl();

    OptionStorage<?> getStorage();

    T getValue();

    void setValue(T value);
}
