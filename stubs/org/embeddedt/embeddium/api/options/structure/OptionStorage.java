// Stand-in for Embeddium's OptionStorage (not the real product): the data object options bind against.
package org.embeddedt.embeddium.api.options.structure;

public interface OptionStorage<T> {
    T getData();

    void save();
}
