package dev.peltanix.veil;

import dev.peltanix.core.RequiredModsMixinPlugin;

/**
 * Mixin plugin for the Simple Clouds x Veil compatibility mixins, which need both Simple Clouds and Veil.
 */
public final class VeilMixinPlugin extends RequiredModsMixinPlugin {

    public VeilMixinPlugin() {
        // These mixins apply only when both mod ids are loaded.
        super("Simple Clouds x Veil", "simpleclouds", "veil");
    }
}
