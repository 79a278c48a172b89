package dev.peltanix.performance.mixin;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Raises the region caps SimpleClouds hardcodes: the region-buffer size in {@code initExtra} (320 bytes)
 * and the number of regions uploaded in {@code uploadCloudRegionData} (10).
 *
 * Both hooks are {@code require = 0}: if a constant's location shifts, the injection is skipped and the
 * stock caps stay in place.
 */
@Mixin(value = MultiRegionCloudMeshGenerator.class, remap = false)
public abstract class CloudFormationCapMixin {

    /**
     * Without an ordinal, every 320 literal in initExtra is replaced, not just the buffer size.
     */
    @ModifyConstant(method = "initExtra", constant = @Constant(intValue = 320), require = 0)
    private int bsc$regionBufferBytes(int stock) {
        // This keeps the stock 32 bytes per region (320 / 10 = 32, 8192 / 256 = 32), so change it
        // with the upload cap.
        return 8192;
    }

    @ModifyConstant(method = "uploadCloudRegionData", constant = @Constant(intValue = 10), require = 0)
    private int bsc$maxUploadedRegions(int stock) {
        return 256;
    }
}
