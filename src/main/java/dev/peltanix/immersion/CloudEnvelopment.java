package dev.peltanix.immersion;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.apache.commons.lang3.tuple.Pair;

/**
 * How deep inside a cloud a world position is, from Simple Clouds' cloud regions: the region's presence at the
 * column, times the vertical position within the cloud type's layer with a soft edge above and below it.
 */
public final class CloudEnvelopment {

    private CloudEnvelopment() {
    }

    /** The unsmoothed envelopment at a world position, 0 (clear air) to 1 (deep inside a cloud). */
    public static float instantaneousAt(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return 0.0F;
        CloudManager<ClientLevel> clouds = CloudManager.get(mc.level);
        Pair<CloudType, Float> at = clouds.getCloudTypeAtWorldPos((float) x, (float) z);
        CloudType type = at == null ? null : at.getLeft();
        if (type == null) return 0.0F;
        // The region's fade: 0 at its core, 1 outside it.
        float presence = 1.0F - Mth.clamp(at.getRight(), 0.0F, 1.0F);
        float cell = CloudScale.cellBlocks();
        float bottom = clouds.getCloudHeight() + type.noiseConfig().getStartHeight() * cell;
        float top = clouds.getCloudHeight() + type.noiseConfig().getEndHeight() * cell;
        if (!(top > bottom)) return 0.0F;
        // Blocks outside the layer; the padding fades the effect out over that many blocks above and below it.
        float outside = (float) Math.max(Math.max(bottom - y, y - top), 0.0);
        float padding = PeltaNixConfig.inCloudVerticalPaddingBlocks();
        float vertical = padding > 0 ? Mth.clamp(1.0F - outside / padding, 0.0F, 1.0F) : outside > 0 ? 0.0F : 1.0F;
        return presence * vertical;
    }
}
