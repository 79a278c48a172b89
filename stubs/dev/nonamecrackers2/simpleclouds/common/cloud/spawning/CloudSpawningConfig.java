// Stand-in for Simple Clouds' CloudSpawningConfig (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.cloud.spawning;

import net.minecraft.util.valueproviders.IntProvider;

/** The getters the mod's mixin scales; the stand-in holds no values (none is ever made here). */
public class CloudSpawningConfig {
    public int getMaxRegions() {
        return 0;
    }

    public int getMaxInitialRegions() {
        return 0;
    }

    public IntProvider getSpawnInterval() {
        return null;
    }
}
