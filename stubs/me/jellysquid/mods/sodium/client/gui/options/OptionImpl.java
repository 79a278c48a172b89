// Stand-in for Embeddium's OptionImpl (not the real product): keeps what its builder is given; values go through the binding.
package me.jellysquid.mods.sodium.client.gui.options;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import me.jellysquid.mods.sodium.client.gui.options.control.Control;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class OptionImpl<S, T> implements Option<T> {
    private final OptionStorage<S> storage;
    private final ResourceLocation id;
    private final Component name;
    private final Component tooltip;
    private final OptionImpact impact;
    private final BiConsumer<S, T> setter;
    private final Function<S, T> getter;
    private final Control<T> control;

    private OptionImpl(Builder<S, T> builder) {
        this.storage = builder.storage;
        this.id = builder.id;
        this.name = builder.name;
        this.tooltip = builder.tooltip;
        this.impact = builder.impact;
        this.setter = Objects.requireNonNull(builder.setter, "binding");
        this.getter = Objects.requireNonNull(builder.getter, "binding");
        this.control = builder.control == null ? null : builder.control.apply(this);
    }

    public static <S, T> Builder<S, T> createBuilder(Class<T> type, OptionStorage<S> storage) {
        return new Builder<>(storage);
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public Component getName() {
        return name;
    }

    @Override
    public Component getTooltip() {
        return tooltip;
    }

    @Override
    public OptionImpact getImpact() {
        return impact;
    }

    @Override
    public Control<T> getControl() {
        return control;
    }

    @Override
    public OptionStorage<S> getStorage() {
        return storage;
    }

    @Override
    public T getValue() {
        return getter.apply(storage.getData());
    }

    @Override
    public void setValue(T value) {
        setter.accept(storage.getData(), value);
    }

    public static class Builder<S, T> {
        private final OptionStorage<S> storage;
        private ResourceLocation id;
        private Component name;
        private Component tooltip;
        private OptionImpact impact;
        private BiConsumer<S, T> setter;
        private Function<S, T> getter;
        private Function<OptionImpl<S, T>, ? extends Control<T>> control;

        private Builder(OptionStorage<S> storage) {
            this.storage = storage;
        }

        public Builder<S, T> setId(ResourceLocation id) {
            this.id = id;
            return this;
        }

        public Builder<S, T> setName(Component name) {
            this.name = name;
            return this;
        }

        public Builder<S, T> setTooltip(Component tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder<S, T> setImpact(OptionImpact impact) {
            this.impact = impact;
            return this;
        }

        public Builder<S, T> setControl(Function<OptionImpl<S, T>, ? extends Control<T>> control) {
            this.control = control;
            return this;
        }

        public Builder<S, T> setBinding(BiConsumer<S, T> setter, Function<S, T> getter) {
            this.setter = setter;
            this.getter = getter;
            return this;
        }

        public OptionImpl<S, T> build() {
            return new OptionImpl<>(this);
        }
    }
}
