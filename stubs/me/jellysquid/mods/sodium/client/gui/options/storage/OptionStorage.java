// Stand-in for Embeddium's OptionStorage (not the real product): the data object options bind against.
package me.jellysquid.mods.sodium.client.gui.options.storage;

public interface OptionStorage<T> {
    T getData();

    void save();
}
