package dev.peltanix.dh;

import dev.peltanix.core.RequiredModsMixinPlugin;

/**
 * Applies the Distant Horizons mixins only while Simple Clouds and
 * Distant Horizons are both installed.
 */
public final class DhMixinPlugin extends RequiredModsMixinPlugin {
    
    public DhMixinPlugin() {
        // A label, then the mod ids that must all be present for the mixins to apply.
        super("Simple Clouds x Distant Horizons", "simpleclouds", "distanthorizons");
    }
}
