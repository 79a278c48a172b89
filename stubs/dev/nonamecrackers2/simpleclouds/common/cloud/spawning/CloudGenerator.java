// Stand-in for Simple Clouds' CloudGenerator (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.cloud.spawning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.SimpleCloudsConstants;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;

/**
 * Holds the formations as a plain list a host may fill. The bodies are plain stand-ins; their
 * literals (8-block cell, 500-block spacing, 1600-block margin, 8 formations) are where the mod's
 * @ModifyConstant hooks apply.
 */
public class CloudGenerator {
    private final List<CloudRegion> clouds = new ArrayList<>();

    public List<CloudRegion> getClouds() {
        return this.clouds;
    }

    /** A formation of the given type at a block position, the index-th one spaced along both axes. */
    public CloudRegion createRegion(CloudType type, float blockX, float blockZ, float radius, int index) {
        float spacing = 500.0F * index;
        float posX = (blockX + spacing) / 8.0F;
        float posZ = (blockZ + spacing) / 8.0F;
        return new CloudRegion(type.id(), posX, posZ, radius, 1.0F);
    }

    /** Adds the formation unless 8 or more others already overlap it. */
    public boolean addCloud(CloudRegion region) {
        int overlapping = 0;
        for (CloudRegion other : this.clouds) {
            if (other.intersects(region)) {
                overlapping++;
            }
        }
        if (overlapping >= 8) {
            return false;
        }
        this.clouds.add(region);
        return true;
    }

    /** Advances every formation and drops those past the spawn radius plus a margin (blocks). */
    public void tick(float originX, float originZ) {
        float limit = SimpleCloudsConstants.SPAWN_RADIUS + 1600.0F;
        Iterator<CloudRegion> it = this.clouds.iterator();
        while (it.hasNext()) {
            CloudRegion region = it.next();
            region.tick();
            float dx = region.getWorldX() - originX;
            float dz = region.getWorldZ() - originZ;
            if (dx * dx + dz * dz > limit * limit) {
                it.remove();
            }
        }
    }
}
