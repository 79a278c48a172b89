// Stand-in for Simple Clouds' SimpleCloudsConstants (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.cloud;

public class SimpleCloudsConstants {
    /** Spawn radius in blocks; the mod assigns it. */
    public static int SPAWN_RADIUS = 10000;

    private SimpleCloudsConstants() {
    }
}
