package dev.peltanix.core;

import dev.peltanix.scale.CloudScale;

/**
 * Holds how far out, in blocks, the cloud field should be extended to match Distant Horizons. 0 means no extension
 * is requested.
 */
public final class CloudFieldTarget {

	private static volatile float targetBlocks;

	/**
	 * Disables the field extension entirely. Read once at class load; JVM arg {@code -Dbsc.noFieldExtension=true}.
	 */
	private static final boolean NO_EXTENSION = Boolean.getBoolean("bsc.noFieldExtension");

	private CloudFieldTarget() {
	}

	public static void set(float blocks) {
		// NaN, infinities, zero and negative values all become 0, which means no extension.
		targetBlocks = Float.isFinite(blocks) && blocks > 0 ? blocks : 0.0f;
	}

	public static void clear() {
		targetBlocks = 0.0f;
	}

	public static float blocks() {
		return targetBlocks;
	}

	/**
	 * The extension target converted to cloud cells; 0 when extension is disabled, no target is set, or the config
	 * option to extend the cloud field to DH is off.
	 */
	public static float requiredRadiusCells() {
		// Reads the volatile field once so that the check and the division use the same value.
		float blocks = targetBlocks;
		if (NO_EXTENSION || blocks <= 0.0f || !PeltaNixConfig.extendCloudFieldToDh()) return 0.0f;
		return blocks / CloudScale.cellBlocks();
	}
}
