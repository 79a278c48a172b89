// Stand-in for Minecraft's Options class (not the real product): only what the mod calls.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() {
        return this.fov;
    }
}
