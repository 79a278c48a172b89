package dev.peltanix.performance.mixin;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudGetter;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Caches the cloud-type lookups {@code determineChunkGenSettings} performs.
 *
 * <p>The {@code getCloudTypeAtPosition} call is redirected to a cache keyed by the exact {@code (x, z)}
 * float arguments, so each position is looked up at most once between flushes. The stored value is
 * {@code getCloudTypeAtPosition}'s own result pair, so the redirected result is identical to the lookup
 * it replaces.
 *
 * <p>The cache is flushed at the head of every {@code prepareMeshGen}. {@code require = 0} on both hooks
 * makes each best-effort: a missed injection leaves the stock one-lookup-per-call behaviour.
 */
@Mixin(value = MultiRegionCloudMeshGenerator.class, remap = false)
public abstract class ChunkGenSettingsCornerCacheMixin {

    /**
     * This unsynchronized map grows with each distinct position until the next flush. It assumes
     * prepareMeshGen and determineChunkGenSettings never run at once on one generator.
     */
    @Unique
    private final Long2ObjectOpenHashMap<Pair<CloudType, Float>> bsc$cornerCache = new Long2ObjectOpenHashMap<>();

    @Inject(method = "prepareMeshGen", at = @At("HEAD"), require = 0)
    private void bsc$clearCornerCache(CallbackInfoReturnable<Integer> cir) {
        this.bsc$cornerCache.clear();
    }

    @Redirect(method = "determineChunkGenSettings", at = @At(value = "INVOKE", target = "Ldev/nonamecrackers2/simpleclouds/common/cloud/region/CloudGetter;getCloudTypeAtPosition(FF)Lorg/apache/commons/lang3/tuple/Pair;"), require = 0)
    private Pair<CloudType, Float> bsc$cachedCloudTypeAt(CloudGetter getter, float x, float z) {
        // The x bits go in the high half and z in the low half. The mask stops a negative z from
        // sign-extending over x: x = 1.0f, z = -1.0f gives 0x3F800000BF800000. Keys use raw bits,
        // so 0.0f and -0.0f are cached apart.
        long key = ((long) Float.floatToIntBits(x) << 32) | ((long) Float.floatToIntBits(z) & 0xFFFFFFFFL);
        Pair<CloudType, Float> result = this.bsc$cornerCache.get(key);
        // Null means the key is absent, so a null lookup result is never cached and is fetched
        // again each time.
        if (result == null) {
            result = getter.getCloudTypeAtPosition(x, z);
            this.bsc$cornerCache.put(key, result);
        }
        return result;
    }
}
