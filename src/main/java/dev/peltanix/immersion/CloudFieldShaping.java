package dev.peltanix.immersion;

import com.mojang.logging.LogUtils;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.core.CloudFieldTarget;
import dev.peltanix.immersion.mixin.SimpleCloudsRendererGeneratorAccessor;
import dev.peltanix.performance.mesh.MeshPathGate;
import dev.peltanix.scale.CloudScale;
import dev.peltanix.shader.MeshShaderPolicy;
import dev.nonamecrackers2.simpleclouds.client.mesh.LevelOfDetailOptions;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetail;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.PreparedChunk;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

/**
 * Reshapes the LOD preset Simple Clouds renders with: caps the number of levels and, when this mod
 * builds the mesh, appends coarser extension levels so the field reaches the target radius.
 */
public final class CloudFieldShaping
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Cells along one chunk side. */
    public static final int CHUNK_CELLS = 32;

    /** Most rings the extension levels may add in total. */
    public static final int MAX_EXTRA_RINGS = 64;

    /** Chunk budget for the whole extended field. */
    public static final int MAX_TOTAL_CHUNKS = 6000;

    /** Smallest chunk scale an extension level starts at. */
    private static final int MIN_EXTENSION_SCALE = 2;

    /** Scale at which extension levels stop doubling. */
    public static final int MAX_EXTENSION_SCALE = 64;

    /** Rings a level at {@link #MAX_EXTENSION_SCALE} may take. */
    private static final int MAX_LAST_LEVEL_RINGS = 14;

    private static final LevelOfDetail[] NO_LEVELS = new LevelOfDetail[0];

    private static long lastLogged = Long.MIN_VALUE;
    /** Radius in cells of the field before extension, keyed by the extended config built from it. */
    private static final Map<LevelOfDetailConfig, Integer> CORE_RADIUS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private CloudFieldShaping() {}

    /**
     * Whether this mod builds the cloud mesh; only then is the field stretched to the target.
     */
    static boolean ownMeshPath()
    {
        return MeshPathGate.wanted();
    }

    private static int capLevel()
    {
        /* No cap while another mod's mesh shader is in charge. */
        return MeshShaderPolicy.handsOff() ? 0 : PeltaNixConfig.cloudMaxLodLevel();
    }

    /** Signature of the last shaped preset. */
    public static long appliedSignature()
    {
        return appliedSignature;
    }

    private static volatile long appliedSignature = Long.MIN_VALUE;

    /**
     * Returns the preset to render with. The input is never mutated.
     */
    public static LevelOfDetailConfig shape(LevelOfDetailConfig original)
    {
        // A null preset passes straight through, so callers get null back rather than an
        // exception.
        if (original == null) return null;

        int capLevel = capLevel();
        LevelOfDetailConfig capped = cap(original, capLevel);

        LevelOfDetail[] extra = extensionLevels(capped, ownMeshPath());
        LevelOfDetailConfig result = extra.length > 0 ? extend(capped, extra) : capped;
        if (extra.length > 0)
        {
            // Records the pre-extension radius under the extended config so extension chunks can
            // later be told apart from core ones; only extended configs get an entry, so others
            // report 0.
            CORE_RADIUS.put(result, radiusCells(capped));
        }

        // The signature is published on every call, but the log line below is written only when it
        // differs from the last one logged.
        long signature = signatureOf(capLevel, extra);
        appliedSignature = signature;
        if (signature != lastLogged)
        {
            lastLogged = signature;
            /* Note when the field would have been extended but the mesh path here cannot carry it. */
            boolean heldBack = extra.length == 0 && !ownMeshPath() && extensionLevels(capped, true).length > 0;
            LOGGER.info("[Better Simple Clouds] cloud field: LOD cap {}, {} extension level(s){} -> {} chunks, radius {} cells "
                    + "(target {} blocks){}.",
                capLevel <= 0 ? "off" : "level " + capLevel,
                extra.length,
                describe(extra),
                result.getPreparedChunks().size(),
                radiusCells(result),
                Math.round(CloudFieldTarget.blocks()),
                heldBack ? "; not stretched to the target: Simple Clouds' own mesh path builds the "
                    + "clouds here (the sync-free mesh path is off or unavailable on this GPU, or the "
                    + "mesh shader is another mod's) and has no room for the extra chunks" : "");
        }
        return result;
    }

    /**
     * Rebuilds Simple Clouds' cloud field when the shaping its preset would get now differs from the one it was
     * built with (a changed LOD cap, field target or mesh path), by running its initialisation again with a new
     * generator.
     */
    public static void rebuildIfChanged()
    {
        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        if (renderer == null || renderer.getMeshGenerator() == null || !SimpleCloudsConfig.CLIENT_SPEC.isLoaded()) return;
        LevelOfDetailOptions preset = SimpleCloudsConfig.CLIENT.levelOfDetail.get();
        if (preset == null || signature(preset.getConfig()) == appliedSignature) return;
        // Published first, so a rebuild that does not reach shape is not retried every tick.
        appliedSignature = signature(preset.getConfig());
        // Simple Clouds keeps its generator across a reload unless its own settings changed: the current one is
        // dropped, so the reload builds a new one and shape runs on it.
        renderer.getMeshGenerator().close();
        ((SimpleCloudsRendererGeneratorAccessor) renderer).bsc$setMeshGenerator(null);
        renderer.onResourceManagerReload(Minecraft.getInstance().getResourceManager());
    }

    /**
     * The far-cloud detail uniforms of the patched mesh shader, from their options (units and "0 = off" as the
     * shader declares them); {@code renderDistanceCells} is the cloud render distance for the small-cloud cull.
     */
    public static Map<String, Float> meshUniforms(float renderDistanceCells)
    {
        Map<String, Float> uniforms = new LinkedHashMap<>();
        uniforms.put("MicMaxClusterCells", (float) PeltaNixConfig.cloudMinClusterNeighbors());
        uniforms.put("MicBigLodStrength", PeltaNixConfig.bigCloudLodPercent() / 100.0F);
        uniforms.put("MicSmallLodStrength", PeltaNixConfig.smallCloudLodPercent() / 100.0F);
        uniforms.put("MicSmallFeatureCells", (float) PeltaNixConfig.smallCloudFeatureCells());
        // The nearer of the two cutoffs that are set; 0 when neither is.
        float byPercent = renderDistanceCells * PeltaNixConfig.farSmallCloudCullPercent() / 100.0F;
        float byBlocks = PeltaNixConfig.farSmallCloudCullBlocks() / CloudScale.cellBlocks();
        uniforms.put("MicSmallCullDist", byPercent > 0.0F && byBlocks > 0.0F ? Math.min(byPercent, byBlocks)
            : Math.max(byPercent, byBlocks));
        uniforms.put("MicLodFilter", PeltaNixConfig.lodNoiseFilter() ? 1.0F : 0.0F);
        return uniforms;
    }

    /** The mesh shader uniforms that only the refine pass acts on: smoothing and small-cloud detail. */
    public static Map<String, Float> refineUniforms()
    {
        Map<String, Float> uniforms = new LinkedHashMap<>();
        uniforms.put("MicSmoothLevels", (float) PeltaNixConfig.smoothCloudLevels());
        uniforms.put("MicSmoothCubeCells", PeltaNixConfig.smoothCloudCubePercent() / 100.0F);
        uniforms.put("MicSmoothMinPixels", (float) PeltaNixConfig.smoothCloudMinPixels());
        uniforms.put("MicPixelsPerRadian", SmoothingParams.pixelsPerRadian());
        uniforms.put("MicDetailLevels", (float) PeltaNixConfig.smallCloudDetailLevels());
        uniforms.put("MicDetailTargetCells", (float) PeltaNixConfig.smallCloudDetailTargetCells());
        return uniforms;
    }

    private static String describe(LevelOfDetail[] levels)
    {
        // No extension levels adds nothing to the log line.
        if (levels.length == 0) return "";
        StringBuilder sb = new StringBuilder(" (");
        for (int i = 0; i < levels.length; i++)
        {
            if (i > 0) sb.append(", ");
            sb.append("scale ").append(levels[i].chunkScale()).append(" x ").append(levels[i].spread());
        }
        return sb.append(')').toString();
    }

    /**
     * Signature of the shaping the preset would get, computed without building it. Encodes the cap
     * and the scale and spread of each extension level.
     */
    public static long signature(LevelOfDetailConfig preset)
    {
        if (preset == null) return 0L;
        int cap = capLevel();
        // Must follow the same cap-then-extend steps as shape so both yield the same signature for
        // the same settings. A null preset gives 0, which differs from the initial Long.MIN_VALUE
        // of appliedSignature.
        return signatureOf(cap, extensionLevels(cap(preset, cap), ownMeshPath()));
    }

    private static long signatureOf(int cap, LevelOfDetail[] levels)
    {
        long s = cap;
        for (LevelOfDetail level : levels)
        {
            // Spread is at most 14, below 64, so scale and spread stay apart within one term.
            // Example: cap 3 with one level of scale 4, spread 2 gives 3 * 1000003 + 4 * 64 + 2 =
            // 3000267. Overflow only wraps, and the value is only compared for equality.
            s = s * 1000003L + level.chunkScale() * 64L + level.spread();
        }
        return s;
    }

    /** Radius in cells of the field before extension, or 0 if the config was not extended. */
    public static int coreRadiusCells(LevelOfDetailConfig config)
    {
        Integer radius = config == null ? null : CORE_RADIUS.get(config);
        return radius == null ? 0 : radius;
    }

    /**
     * Whether the chunk lies outside the core field, judged by its nearest block distance from the
     * origin along either axis.
     */
    public static boolean isExtensionChunk(PreparedChunk chunk, int coreRadiusCells)
    {
        if (coreRadiusCells <= 0 || chunk == null) return false;
        AABB b = chunk.bounds();
        // Distance from the origin to the nearest face along X, or 0 when the box spans the
        // origin. Example: minX -96, maxX -64 gives 64.
        double nearestX = Math.max(Math.max(b.minX, -b.maxX), 0.0);
        double nearestZ = Math.max(Math.max(b.minZ, -b.maxZ), 0.0);
        /* Half a cell of tolerance at the core edge. */
        return Math.max(nearestX, nearestZ) >= coreRadiusCells - 0.5;
    }

    /** Number of extension chunks in a config. */
    public static int extensionChunks(LevelOfDetailConfig config)
    {
        int core = coreRadiusCells(config);
        if (core <= 0) return 0;
        int n = 0;
        for (PreparedChunk chunk : config.getPreparedChunks())
        {
            if (isExtensionChunk(chunk, core)) n++;
        }
        return n;
    }

    /** Radius of a preset in cells: half the effective chunk span times {@link #CHUNK_CELLS}. */
    public static int radiusCells(LevelOfDetailConfig config)
    {
        // Integer halving drops an odd span's middle chunk. Example: span 10 gives 5 * 32 = 160
        // cells, and span 9 gives 128.
        return (config.getEffectiveChunkSpan() / 2) * CHUNK_CELLS;
    }

    /**
     * Ratio of the configured preset's radius to the radius actually rendered, at most 1.
     */
    public static float transparencyScale(int actualRadiusCells)
    {
        if (actualRadiusCells <= 0) return 1.0F;
        try
        {
            /* Only read the preset once the client config is loaded. */
            LevelOfDetailOptions preset = SimpleCloudsConfig.CLIENT_SPEC.isLoaded()
                ? SimpleCloudsConfig.CLIENT.levelOfDetail.get() : null;
            if (preset == null) return 1.0F;
            // Example: a configured radius of 320 rendered at 640 gives 0.5. A rendered radius
            // smaller than the configured one clamps to 1.
            return Math.min(1.0F, radiusCells(preset.getConfig()) / (float) actualRadiusCells);
        }
        catch (RuntimeException e)
        {
            return 1.0F;
        }
    }

    /**
     * Drops the levels past {@code maxLevel} and widens the last kept level by enough rings to cover
     * at least the removed coverage.
     */
    private static LevelOfDetailConfig cap(LevelOfDetailConfig original, int maxLevel)
    {
        LevelOfDetail[] lods = original.getLods();
        // A cap below 1 means no cap, and a cap at or past the level count drops nothing. Either
        // way the original is returned unchanged.
        if (maxLevel < 1 || lods == null || maxLevel >= lods.length) return original;

        int capScale = lods[maxLevel - 1].chunkScale();
        /* A non-positive scale cannot take over the removed coverage: keep the full preset. */
        if (capScale <= 0) return original;

        int removedCoverage = 0;
        for (int i = maxLevel; i < lods.length; i++)
        {
            removedCoverage += lods[i].chunkScale() * lods[i].spread();
        }
        // Ceiling division, so the widened level covers at least what was removed. Example:
        // removed levels of 4 x 3 and 8 x 2 cover 28, which at cap scale 3 needs 10 more rings.
        int extraSpread = (removedCoverage + capScale - 1) / capScale;

        LevelOfDetail[] capped = new LevelOfDetail[maxLevel];
        for (int i = 0; i < maxLevel - 1; i++)
        {
            // Levels are copied into new objects so the input preset is left untouched.
            capped[i] = new LevelOfDetail(lods[i].chunkScale(), lods[i].spread());
        }
        capped[maxLevel - 1] = new LevelOfDetail(capScale, lods[maxLevel - 1].spread() + extraSpread);

        return new LevelOfDetailConfig(original.getPrimaryChunkSpan(), capped);
    }

    /**
     * Coarser levels to append until the field reaches the required radius, within the ring and
     * chunk budgets. Each level doubles the scale of the one before, up to
     * {@link #MAX_EXTENSION_SCALE}.
     */
    private static LevelOfDetail[] extensionLevels(LevelOfDetailConfig config, boolean carry)
    {
        if (!carry) return NO_LEVELS;
        float required = CloudFieldTarget.requiredRadiusCells();
        if (required <= 0.0F) return NO_LEVELS;
        LevelOfDetail[] lods = config.getLods();
        int radius = radiusCells(config);
        if (radius >= required) return NO_LEVELS;

        // Example: a last level of scale 8 starts extension at 16. With no levels, or a last scale
        // of 0 or 1, it starts at 2.
        int scale = lods == null || lods.length == 0
            ? MIN_EXTENSION_SCALE
            : Math.max(MIN_EXTENSION_SCALE, lods[lods.length - 1].chunkScale() * 2);
        int chunks = config.getPreparedChunks().size();
        int rings = 0;
        List<LevelOfDetail> levels = new ArrayList<>();
        // Bounded by the ring budget, and by the breaks below once the chunk budget runs out or
        // the largest scale is reached.
        while (radius < required && rings < MAX_EXTRA_RINGS)
        {
            int ringCells = scale * CHUNK_CELLS;
            /* Rings of this scale still needed to reach the target. */
            int needed = (int) Math.ceil((required - radius) / ringCells);
            // At most 2 rings per level below the largest scale and up to 14 at it, always at
            // least 1.
            int wanted = Math.max(1, Math.min(needed,
                scale >= MAX_EXTENSION_SCALE ? MAX_LAST_LEVEL_RINGS : 2));

            /* Ring k past index r adds 8 * (r + k) - 4 chunks; grant whole rings while the
             * budget holds. */
            int r = (radius / CHUNK_CELLS) / scale;
            int granted = 0;
            for (int k = 1; k <= wanted; k++)
            {
                // Example: r = 5 and k = 1 adds 8 * 6 - 4 = 44 chunks, the difference between
                // squares of side 12 and 10.
                chunks += 8 * (r + k) - 4;
                if (chunks > MAX_TOTAL_CHUNKS) break;
                granted = k;
            }
            // Not even one ring fits the chunk budget: stop without adding a level.
            if (granted == 0) break;

            levels.add(new LevelOfDetail(scale, granted));
            radius += granted * ringCells;
            rings += granted;
            if (granted < wanted) break;  // out of budget
            /* Stop doubling past the largest scale. */
            if (scale >= MAX_EXTENSION_SCALE) break;
            scale *= 2;
        }
        return levels.toArray(NO_LEVELS);
    }

    private static LevelOfDetailConfig extend(LevelOfDetailConfig config, LevelOfDetail[] extra)
    {
        // A null level list is treated as empty.
        LevelOfDetail[] lods = config.getLods() == null ? NO_LEVELS : config.getLods();
        LevelOfDetail[] grown = new LevelOfDetail[lods.length + extra.length];
        for (int i = 0; i < lods.length; i++)
        {
            grown[i] = new LevelOfDetail(lods[i].chunkScale(), lods[i].spread());
        }
        for (int i = 0; i < extra.length; i++)
        {
            grown[lods.length + i] = new LevelOfDetail(extra[i].chunkScale(), extra[i].spread());
        }
        return new LevelOfDetailConfig(config.getPrimaryChunkSpan(), grown);
    }
}
