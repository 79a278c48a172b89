// Stand-in for Embeddium's Control (not the real product): the widget kind of an option.
package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;

public interface Control<T> {
    Option<T> getOption();
}
