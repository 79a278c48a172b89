// Stand-in for Embeddium's OptionPage (not the real product): a name and its groups; the id it is given is not kept.
package org.embeddedt.embeddium.api.options.structure;

import com.google.common.collect.ImmutableList;
import net.minecraft.network.chat.Component;
import org.embeddedt.embeddium.api.options.OptionIdentifier;

public class OptionPage {
    private final Component name;
    private final ImmutableList<OptionGroup> groups;

    public OptionPage(OptionIdentifier<Void> id, Component name, ImmutableList<OptionGroup> groups) {
        this.name = name;
        this.groups = groups;
    }

    public Component getName() {
        return name;
    }

    /** Every option of every group, in order. */
    public ImmutableList<Option<?>> getOptions() {
        ImmutableList.Builder<Option<?>> all = ImmutableList.builder();
        for (OptionGroup group : groups) {
            all.addAll(group.getOptions());
        }
        return all.build();
    }
}
