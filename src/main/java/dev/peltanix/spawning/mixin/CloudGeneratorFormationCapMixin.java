package dev.peltanix.spawning.mixin;

import dev.peltanix.spawning.CloudSpawnReach;
import dev.nonamecrackers2.simpleclouds.common.cloud.spawning.CloudGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The formations-per-spawn-area cap: the constant scales with the cloud distance through
 * {@link CloudSpawnReach#formationCap}.
 */
@Mixin(value = CloudGenerator.class, remap = false)
public abstract class CloudGeneratorFormationCapMixin {

    /**
     * Targets the constant 8 in {@code addCloud}. Optional: a miss leaves the stock cap in place.
     */
    @ModifyConstant(method = "addCloud", constant = @Constant(intValue = 8), require = 0)
    private int bsc$formationsPerSpawnArea(int stock) {
        // Without an ordinal, every literal 8 in addCloud is routed here. The result never drops
        // below 8 and never exceeds 256 unless the stock value does.
        return CloudSpawnReach.formationCap(stock);
    }
}
