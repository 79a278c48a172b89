// Stand-in for Simple Clouds' CloudSpawningConfig (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.cloud.spawning;

import net.minecraft.util.valueproviders.IntProvider;

/** Plain values a host sets; the mod's mixin scales what the getters return. */
public class CloudSpawningConfig {
    private final int maxRegions;
    private final int maxInitialRegions;
    private final IntProvider spawnInterval;

    public CloudSpawningConfig(int maxRegions, int maxInitialRegions, IntProvider spawnInterval) {
        this.maxRegions = maxRegions;
        this.maxInitialRegions = maxInitialRegions;
        this.spawnInterval = spawnInterval;
    }

    public int getMaxRegions() {
        return this.maxRegions;
    }

    public int getMaxInitialRegions() {
        return this.maxInitialRegions;
    }

    public IntProvider getSpawnInterval() {
        return this.spawnInterval;
    }
}
