// Stand-in for Simple Clouds' CloudGenerator (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.cloud.spawning;

import java.util.ArrayList;
import java.util.List;

import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;

/**
 * Holds the formations as a plain list a host may fill. The other bodies are plain stand-ins that
 * only hold the literals the mod's @ModifyConstant hooks apply to (8-block cell, 500-block spacing,
 * 1600-block margin, 8 formations).
 */
public class CloudGenerator {
    private final List<CloudRegion> clouds = new ArrayList<>();

    public List<CloudRegion> getClouds() {
        return this.clouds;
    }

    /** Makes no formation; holds the 8-block cell of each axis (x, then z) and the 500-block spacing. */
    public CloudRegion createRegion(CloudType type, float blockX, float blockZ, float radius, int index) {
        float cellX = 8.0F;
        float cellZ = 8.0F;
        float spacing = 500.0F;
        return null;
    }

    /** Adds nothing; holds the cap of 8 overlapping formations. */
    public boolean addCloud(CloudRegion region) {
        int maxOverlapping = 8;
        return false;
    }

    /** Advances and drops nothing; holds the 1600-block margin past the spawn radius. */
    public void tick(float originX, float originZ) {
        float margin = 1600.0F;
    }
}
