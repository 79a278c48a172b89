// Stand-in for Embeddium's OptionGroup (not the real product): an id and its options.
package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;
import net.minecraft.resources.ResourceLocation;

public class OptionGroup {
    private final ResourceLocation id;
    private final ImmutableList<Option<?>> options;

    private OptionGroup(ResourceLocation id, ImmutableList<Option<?>> options) {
        this.id = id;
        this.options = options;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public ResourceLocation getId() {
        return id;
    }

    public ImmutableList<Option<?>> getOptions() {
        return options;
    }

    public static class Builder {
        private ResourceLocation id;
        private final ImmutableList.Builder<Option<?>> options = ImmutableList.builder();

        public Builder setId(ResourceLocation id) {
            this.id = id;
            return this;
        }

        public Builder add(Option<?> option) {
            options.add(option);
            return this;
        }

        public OptionGroup build() {
            return new OptionGroup(id, options.build());
        }
    }
}
