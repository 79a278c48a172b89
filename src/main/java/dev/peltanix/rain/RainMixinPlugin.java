package dev.peltanix.rain;

import dev.peltanix.core.RequiredModsMixinPlugin;

/**
 * Gates the rain mixins on the required mods ({@code simpleclouds}) being installed.
 */
public final class RainMixinPlugin extends RequiredModsMixinPlugin {
    /**
     * Passes the display label and the single required mod id.
     */
    public RainMixinPlugin() {
        super("Downpour rain", "simpleclouds");
    }
}
