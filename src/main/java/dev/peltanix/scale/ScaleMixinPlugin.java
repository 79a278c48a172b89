package dev.peltanix.scale;

import dev.peltanix.core.RequiredModsMixinPlugin;

/**
 * Cloud-scale injections into Simple Clouds, which hardcodes the 8-block cloud cell and other
 * block distances in its spawner, cloud managers, regions and renderer.
 *
 * <p>Gated on Simple Clouds being loaded.
 */
public final class ScaleMixinPlugin extends RequiredModsMixinPlugin {

    public ScaleMixinPlugin() {
        // The second argument is the Simple Clouds mod id that must be loaded for these injections
        // to apply.
        super("Cloud scale", "simpleclouds");
    }
}
