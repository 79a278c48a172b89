// Stand-in for Minecraft's OptionInstance class (not the real product): only what the mod calls.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return this.value;
    }
}
