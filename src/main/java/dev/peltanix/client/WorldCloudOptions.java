package dev.peltanix.client;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.spawning.FormationRescale;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;
import dev.nonamecrackers2.simpleclouds.common.world.ServerCloudManager;
import dev.nonamecrackers2.simpleclouds.common.world.SyncType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

/**
 * Per-world cloud options set from the client.
 *
 * <p>Scale, spawn radius and density are only written while an integrated server is running (singleplayer);
 * changing the scale rescales the existing formations through {@link FormationRescale}. The cloud height is saved
 * to the client config and, in singleplayer, applied live to every server level and the client level.
 */
public final class WorldCloudOptions {

	private WorldCloudOptions() {
	}

	private static boolean singleplayer() {
		return Minecraft.getInstance().hasSingleplayerServer();
	}

	/** The current cloud scale setting. */
	public static int cloudScale() {
		return PeltaNixConfig.cloudScaleSetting();
	}

	/** Store the scale (singleplayer only) and, if the effective setting changed, rescale the existing formations
	 *  on the integrated server and in the client level by the old/new ratio. */
	public static void setCloudScale(int percent) {
		// Outside singleplayer nothing is stored and no formations change.
		if (!singleplayer()) return;
		// compare the setting as actually stored, since the config may adjust the requested value
		int before = PeltaNixConfig.cloudScaleSetting();
		PeltaNixConfig.setCloudScale(percent);
		int after = PeltaNixConfig.cloudScaleSetting();
		if (after == before) return;
		// Ratio of the old setting to the new one. For example, going from 100 to 200 gives 0.5.
		// It is only reached when the two differ.
		float factor = (float) before / after;
		Minecraft mc = Minecraft.getInstance();
		// the server-side rescale runs on the server thread
		IntegratedServer server = mc.getSingleplayerServer();
		if (server != null) {
			// Queued rather than run here, so it may finish after the client-level rescale below.
			server.execute(() -> FormationRescale.rescaleServer(server, factor));
		}
		// rescale the client level's formations right away as well
		if (mc.level != null) {
			FormationRescale.rescale(CloudManager.get(mc.level), factor);
		}
	}

	/** The current level's cloud height; without a level, the client config value, or 128 if that isn't loaded. */
	public static int cloudHeight() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level != null) return CloudManager.get(mc.level).getCloudHeight();
		return SimpleCloudsConfig.CLIENT_SPEC.isLoaded() ? SimpleCloudsConfig.CLIENT.cloudHeight.get() : 128;
	}

	/** Store the height (clamped to 0-2048) in the client config and, in singleplayer, apply it to every level of
	 *  the running server and to the client level. */
	public static void setCloudHeight(int y) {
		// Clamped once, so the config and every level get the same value. For example, 5000
		// becomes 2048 and -3 becomes 0.
		int height = Mth.clamp(y, 0, 2048);
		// When the client config isn't loaded, nothing is saved, but the levels below are still
		// updated.
		if (SimpleCloudsConfig.CLIENT_SPEC.isLoaded()) {
			SimpleCloudsConfig.CLIENT.cloudHeight.set(height);
			SimpleCloudsConfig.CLIENT_SPEC.save();
		}
		Minecraft mc = Minecraft.getInstance();
		IntegratedServer server = mc.getSingleplayerServer();
		// Without an integrated server only the config changes, and the client level is not
		// touched.
		if (server != null) {
			// applied on the server thread, then synced to clients
			server.execute(() -> {
				for (ServerLevel level : server.getAllLevels()) {
					CloudManager<ServerLevel> manager = CloudManager.get(level);
					manager.setCloudHeight(height);
					// Only server managers can queue a sync; other managers just take the new
					// height.
					if (manager instanceof ServerCloudManager sm) {
						sm.queueSync(SyncType.BASE_PROPERTIES);
					}
				}
			});
			// update the client level immediately instead of waiting for the sync
			if (mc.level != null) CloudManager.get(mc.level).setCloudHeight(height);
		}
	}

	/** The cloud spawn radius percent. */
	public static int spawnRadiusPercent() {
		return PeltaNixConfig.cloudSpawnRadiusPercent();
	}

	/** Store the cloud spawn radius percent; singleplayer only. */
	public static void setSpawnRadiusPercent(int percent) {
		if (singleplayer()) PeltaNixConfig.setCloudSpawnRadiusPercent(percent);
	}

	/** The cloud density percent. */
	public static int densityPercent() {
		return PeltaNixConfig.cloudDensityPercent();
	}

	/** Store the cloud density percent; singleplayer only. */
	public static void setDensityPercent(int percent) {
		if (singleplayer()) PeltaNixConfig.setCloudDensityPercent(percent);
	}
}
