// Stand-in for Embeddium's OptionGroup (not the real product): its options; the id it is given is not kept.
package org.embeddedt.embeddium.api.options.structure;

import com.google.common.collect.ImmutableList;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps added options in order as an immutable list; build() here checks nothing, even an empty
 * group.
 */
public class OptionGroup {
    private final ImmutableList<Option<?>> options;

    private OptionGroup(ImmutableList<Option<?>> options) {
        this.options = options;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public ImmutableList<Option<?>> getOptions() {
        return options;
    }

    public static class Builder {
        private final ImmutableList.Builder<Option<?>> options = ImmutableList.builder();

        public Builder setId(ResourceLocation id) {
            return this;
        }

        public Builder add(Option<?> option) {
            options.add(option);
            return this;
        }

        public OptionGroup build() {
            return new OptionGroup(options.build());
        }
    }
}
