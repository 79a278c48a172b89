package dev.peltanix.performance.mixin;

import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;
import dev.nonamecrackers2.simpleclouds.mixin.MixinFrustumAccessor;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets chunks outside the camera frustum still be queued for mesh generation when they may cast
 * a shadow into it.
 *
 * A chunk that fails Simple Clouds' frustum test is tested once more with its box widened
 * sideways by its height above the bottom of the world and extended down to that bottom. This
 * only happens while distant shadows or storm fog is on.
 *
 * The {@code bsc.noShadowReach} system property turns the extra test off, restoring Simple
 * Clouds' own test.
 */
@Mixin(value = CloudMeshGenerator.class, remap = false)
public abstract class ShadowReachChunkGenMixin {

	/**
	 * Read once at class load, so the property must be set before startup.
	 */
	@Unique
	private static final boolean BSC_OFF = Boolean.getBoolean("bsc.noShadowReach");

	@Redirect(method = "queueChunkMeshGenTaskOrClear",
			at = @At(value = "INVOKE",
					target = "Ldev/nonamecrackers2/simpleclouds/mixin/MixinFrustumAccessor;simpleclouds$cubeInFrustum(DDDDDD)Z"),
			require = 0)
	private boolean bsc$inViewOrCastsIntoIt(MixinFrustumAccessor frustum,
			double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		// The stock test runs first. The wider test can only add chunks, never remove them.
		if (frustum.simpleclouds$cubeInFrustum(minX, minY, minZ, maxX, maxY, maxZ))
			return true;
		if (BSC_OFF)
			return false;

		// bottom of the world relative to the clouds, in cells
		double ground = bsc$groundCells();
		// The drop is the box top's height above the ground in cells. It also sets the sideways
		// widening, so a higher box reaches further.
		double drop = maxY - ground;
		// Also rejects the NaN from bsc$groundCells, because NaN > 0 is false. A box whose top is
		// at or below the ground gets no extra test.
		if (!(drop > 0))
			return false;

		// widen the box sideways by its drop and extend it down to the ground
		return frustum.simpleclouds$cubeInFrustum(minX - drop, Math.min(minY, ground), minZ - drop,
				maxX + drop, maxY, maxZ + drop);
	}

	/**
	 * The world's minimum build height relative to the cloud height, in cells. NaN when there is no
	 * level, the config isn't loaded, or both distant shadows and storm fog are off.
	 */
	@Unique
	private static double bsc$groundCells() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || !SimpleCloudsConfig.CLIENT_SPEC.isLoaded())
			return Double.NaN;

		boolean shadows = SimpleCloudsConfig.CLIENT.distantShadows.get();
		boolean stormFog = SimpleCloudsConfig.CLIENT.renderStormFog.get();
		if (!shadows && !stormFog)
			return Double.NaN;

		int cloudHeight = CloudManager.get(mc.level).getCloudHeight();
		// Example: min build height -64 and cloud height 128, with 8 blocks per cell, gives -24
		// cells.
		return (double) (mc.level.getMinBuildHeight() - cloudHeight) / CloudScale.cellBlocks();
	}
}
