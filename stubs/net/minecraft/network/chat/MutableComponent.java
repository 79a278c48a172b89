// Stand-in for Minecraft's MutableComponent class (not the real product): only what the mod calls; plain text only.
package net.minecraft.network.chat;

public final class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return this.text;
    }

    @Override
    public String toString() {
        return "literal{" + this.text + "}";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && this.text.equals(component.text);
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }
}
