package dev.peltanix.scale.mixin;

import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Writable views of a region's initial radius and previous radius fields.
 */
@Mixin(value = CloudRegion.class, remap = false)
public interface CloudRegionRescaleAccessor {

    @Mutable
    @Accessor("initialRadius")
    void bsc$setInitialRadius(float initialRadius);

    @Accessor("radiusO")
    void bsc$setRadiusO(float radiusO);
}
