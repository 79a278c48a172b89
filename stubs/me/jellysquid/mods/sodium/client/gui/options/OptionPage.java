// Stand-in for Embeddium's OptionPage (not the real product): an id, a name and its groups.
package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;
import net.minecraft.network.chat.Component;
import org.embeddedt.embeddium.client.gui.options.OptionIdentifier;

public class OptionPage {
    private final OptionIdentifier<Void> id;
    private final Component name;
    private final ImmutableList<OptionGroup> groups;

    public OptionPage(OptionIdentifier<Void> id, Component name, ImmutableList<OptionGroup> groups) {
        this.id = id;
        this.name = name;
        this.groups = groups;
    }

    public OptionIdentifier<Void> getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public ImmutableList<OptionGroup> getGroups() {
        return groups;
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
