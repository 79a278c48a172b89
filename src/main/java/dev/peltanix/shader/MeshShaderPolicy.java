package dev.peltanix.shader;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Decides whether BSC leaves the cloud mesh shader alone because another mod owns it.
 *
 * <p>Project Atmosphere replaces Simple Clouds' mesh shader; when it is loaded the shader is left
 * as it is, unless a system property asks to patch it anyway.
 */
public final class MeshShaderPolicy {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** System property: patch the mesh shader even when another mod owns it. */
    private static final boolean PATCH_FOREIGN =
            Boolean.getBoolean("bsc.patchForeignMeshShader");

    /** System property: treat the mesh shader as foreign even without Project Atmosphere. */
    private static final boolean PRETEND_FOREIGN =
            Boolean.getBoolean("bsc.foreignMeshShader");

    /**
     * Null until the mod list has been read. Because it is volatile, a cached answer is seen by
     * all threads, and a race only repeats the same lookup.
     */
    private static volatile Boolean foreignOwner;
    private static boolean announced;

    private MeshShaderPolicy() {}

    /**
     * Whether the mesh shader belongs to another mod, i.e. Project Atmosphere is loaded. Cached
     * once the mod list is available; before that it answers false.
     */
    public static boolean foreignOwner() {
        Boolean known = foreignOwner;
        if (known != null) return known;
        // PRETEND_FOREIGN wins over PATCH_FOREIGN and is cached at once.
        if (PRETEND_FOREIGN) return foreignOwner = true;
        ModList mods = ModList.get();
        // This false is not cached, so a later call retries once the mod list exists.
        if (mods == null) return false;
        // PATCH_FOREIGN forces false even with Project Atmosphere loaded. The answer is then fixed
        // for the rest of the run.
        return foreignOwner = mods.isLoaded("projectatmosphere") && !PATCH_FOREIGN;
    }

    /**
     * Whether BSC keeps its hands off the mesh shader: it is foreign, or the patcher has
     * rejected a source.
     */
    public static boolean handsOff() {
        // Rejections are not cached, so this can turn true after a failed patch even when the
        // owner check is false.
        return foreignOwner() || CubeMeshShaderPatcher.rejections() > 0;
    }

    /**
     * Logs, once, that the foreign mesh shader is left untouched and which features are off
     * beside it.
     */
    public static void announceForeignOwner(final String shaderName) {
        // Only the first call logs. The shaderName passed to later calls is ignored.
        if (announced) return;
        announced = true;
        LOGGER.info("[Better Simple Clouds] the cloud mesh shader {} is another mod's (Project"
                + " Atmosphere replaces Simple Clouds' own): it is left exactly as it is, and so"
                + " is Simple Clouds' mesh mode. Off beside it: the in-cloud fill, cloud"
                + " smoothing, small-cloud detail, the far-cloud options and the sync-free mesh"
                + " path. Everything else works.", shaderName);
    }
}
