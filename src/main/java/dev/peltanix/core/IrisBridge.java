package dev.peltanix.core;

import net.irisshaders.iris.api.v0.IrisApi;
import net.neoforged.fml.ModList;

/**
 * Iris detection through its public API; the Iris class is never touched unless the mod is present, so the default run
 * loads nothing extra.
 */
public final class IrisBridge {

	private static final boolean IRIS_LOADED = ModList.get().isLoaded("iris");

	private IrisBridge() {
	}

	public static boolean irisLoaded() {
		return IRIS_LOADED;
	}

	/** True while a shader pack is actually rendering. */
	public static boolean shadersRunning() {
		// IRIS_LOADED is tested first, so short-circuiting keeps the nested class, and with it
		// IrisApi, from loading without Iris.
		return IRIS_LOADED && Iris.shadersRunning();
	}

	/** Sole reference to the Iris class — the JVM resolves it only when this runs (never true unless Iris is loaded). */
	private static final class Iris {
		static boolean shadersRunning() {
			return IrisApi.getInstance().isShaderPackInUse();
		}
	}
}
