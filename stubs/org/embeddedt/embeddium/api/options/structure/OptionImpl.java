// Stand-in for Embeddium's OptionImpl (not the real product): keeps the id, name, control and binding its builder is
// given (tooltip and impact are not kept); values go through the binding.
package org.embeddedt.embeddium.api.options.structure;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.embeddedt.embeddium.api.options.OptionIdentifier;
import org.embeddedt.embeddium.api.options.control.Control;

/**
 * Each getValue and setValue goes straight through the binding to the storage's data, with no
 * pending value kept, unlike Embeddium, where setValue holds the change until changes are applied.
 */
public class OptionImpl<S, T> implements Option<T> {
    private final OptionStorage<S> storage;
    private final OptionIdentifier<T> id;
    private final Component name;
    private final BiConsumer<S, T> setter;
    private final Function<S, T> getter;
    private final Control<T> control;

    private OptionImpl(Builder<S, T> builder) {
        this.storage = builder.storage;
        this.id = builder.id;
        this.name = builder.name;
        this.setter = Objects.requireNonNull(builder.setter, "binding");
        this.getter = Objects.requireNonNull(builder.getter, "binding");
        // A control that was never set leaves null here; Embeddium's builder rejects it at build.
        this.control = builder.control == null ? null : builder.control.apply(this);
    }

    public static <S, T> Builder<S, T> createBuilder(Class<T> type, OptionStorage<S> storage) {
        return new Builder<>(storage, type);
    }

    @Override
    public OptionIdentifier<T> getId() {
        return id;
    }

    @Override
    public Component getName() {
        return name;
    }

    @Override
    public Control<T> getControl() {
        return control;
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
        private final Class<T> type;
        private OptionIdentifier<T> id;
        private Component name;
        private BiConsumer<S, T> setter;
        private Function<S, T> getter;
        private Function<OptionImpl<S, T>, Control<T>> control;

        private Builder(OptionStorage<S> storage, Class<T> type) {
            this.storage = storage;
            this.type = type;
        }

        public Builder<S, T> setId(ResourceLocation id) {
            this.id = OptionIdentifier.create(id.getNamespace(), id.getPath(), type);
            return this;
        }

        public Builder<S, T> setName(Component name) {
            this.name = name;
            return this;
        }

        public Builder<S, T> setTooltip(Component tooltip) {
            return this;
        }

        public Builder<S, T> setImpact(OptionImpact impact) {
            return this;
        }

        public Builder<S, T> setControl(Function<OptionImpl<S, T>, Control<T>> control) {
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
