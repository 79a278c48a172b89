// Stand-in for Simple Clouds' CloudGetter (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.cloud.region;

import java.util.List;

import javax.annotation.Nullable;

import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;

import net.minecraft.resources.ResourceLocation;

import org.apache.commons.lang3.tuple.Pair;

public interface CloudGetter {
    List<CloudRegion> getClouds();

    @Nullable
    CloudType getCloudTypeForId(ResourceLocation id);

    /** The cloud type at a position in cells, with its fade (0 = inside, 1 = outside). */
    Pair<CloudType, Float> getCloudTypeAtPosition(float x, float z);

    /**
     * The cloud type at a position in blocks. The mod's CloudManagerScaleMixin supplies this at
     * run time; without it the stand-in looks the position up unconverted.
     */
    default Pair<CloudType, Float> getCloudTypeAtWorldPos(float x, float z) {
        return this.getCloudTypeAtPosition(x, z);
    }
}
