/*
 * Builds the mod's settings pages for Embeddium's video options screen and registers a listener
 * that adds them each time that screen is constructed. register() hooks the construction event,
 * and each event calls pages(), which runs ten page builders in a fixed order. Each builder passes
 * its options through page(), bool() and slider(), which wrap a getter and setter from
 * PeltaNixConfig or WorldCloudOptions into an Embeddium option backed by a storage object with no
 * data. The page list from the latest successful build is kept in a volatile field for
 * lastBuilt(), and a failed build resets it to an empty list.
 */
package dev.peltanix.client;

import com.google.common.collect.ImmutableList;
import com.mojang.logging.LogUtils;

import dev.peltanix.core.PeltaNixConfig;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.embeddium.api.OptionGUIConstructionEvent;
import org.embeddedt.embeddium.api.options.OptionIdentifier;
import org.embeddedt.embeddium.api.options.control.SliderControl;
import org.embeddedt.embeddium.api.options.control.TickBoxControl;
import org.embeddedt.embeddium.api.options.structure.Option;
import org.embeddedt.embeddium.api.options.structure.OptionGroup;
import org.embeddedt.embeddium.api.options.structure.OptionImpact;
import org.embeddedt.embeddium.api.options.structure.OptionImpl;
import org.embeddedt.embeddium.api.options.structure.OptionPage;
import org.embeddedt.embeddium.api.options.structure.OptionStorage;
import org.slf4j.Logger;

/**
 * Adds the mod's video options as pages to Embeddium's options screen. Every option binds
 * straight to a setter/getter pair; the storage holds no state of its own.
 */
public final class EmbeddiumConfigIntegration {
    /**
     * Used only by the failure branch in register(), so a broken page build leaves a logged stack
     * trace rather than a silent gap in the screen.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Mod id, used as the namespace of every option id below. */
    private static final String MOD_ID = "peltanix";
    // Stateless storage: the bindings read and write the config directly.
    private static final OptionStorage<Void> STORAGE = new OptionStorage<>() {
        // Returning null is harmless here because no binding reads the storage argument: the
        // lambdas built in bool() and slider() ignore it and call their own getter or setter.
        @Override public Void getData() { return null; }
        // Does nothing, so applying changes on the screen triggers no save step from this class;
        // any persisting of a value has to come from the bound setters or from elsewhere.
        @Override public void save() { }
    };

    /**
     * Written from the construction listener and read through lastBuilt(), possibly on another
     * thread; volatile makes a reader see the latest assigned list reference. Both values it ever
     * holds come from List.of, so the list itself can't be modified.
     */
    private static volatile List<OptionPage> lastBuilt = List.of();

    /**
     * Never instantiated; every member is static and the class is used only through register() and
     * the package-level accessors.
     */
    private EmbeddiumConfigIntegration() {
    }

    /**
     * Call once during client setup: each call adds another listener, and with two listeners every
     * construction event would receive each page twice. The listener does nothing until the
     * options GUI is built, so no page objects exist before then.
     */
    public static void register() {
        // Rebuild the pages each time Embeddium constructs its options GUI.
        OptionGUIConstructionEvent.BUS.addListener(event -> {
            // Catching Throwable rather than Exception also traps Errors raised while the option
            // objects are being built, so a failure is logged here instead of escaping into the
            // screen's construction.
            try {
                // All ten pages are built before any is handed to the event, so a throw inside a
                // page builder, for example from an invalid id path, adds no page at all.
                List<OptionPage> pages = pages();
                // Pages go to the event in the order pages() lists them. If addPage itself throws
                // partway, the pages added before it stay in the event while lastBuilt is still
                // reset to empty by the catch block.
                for (OptionPage page : pages) {
                    // Hands over the page object itself. A new list is built for every event, so
                    // no page instance is shared between two constructions of the screen.
                    event.addPage(page);
                }
                // Set only after the loop has added every page, so a non-empty value is always a
                // list the event received in full.
                lastBuilt = pages;
            } catch (Throwable buildError) {
                // Cleared so that after a failure lastBuilt() doesn't keep reporting a list from
                // an earlier successful build.
                lastBuilt = List.of();
                // The throwable is passed as the last argument so the logger records its stack
                // trace. The listener then returns normally.
                LOGGER.error("[Better Simple Clouds] could not build the Embeddium options pages; "
                        + "the video options remain editable in peltanix-client.toml", buildError);
            }
        });

        // ENABLED is read when register() runs, so its value at that moment decides whether the
        // check is registered at all.
        if (EmbeddiumOptionsSelfCheck.ENABLED) {
            // Runs after the page listener has been added, once per register() call.
            EmbeddiumOptionsSelfCheck.register();
        }
    }

    /** The pages from the most recent successful build; empty if the last build failed. */
    static List<OptionPage> lastBuilt() {
        // Returns whatever the listener last stored: the same page objects the event received, or
        // the empty list from startup or after a failure.
        return lastBuilt;
    }

    /**
     * Every page we add.
     */
    static List<OptionPage> pages() {
        // Each call builds fresh Option and OptionPage objects, so every getter is bound anew. The
        // ten builders run in this order, and a throw in any of them aborts the whole list.
        return List.of(
                performancePage(),
                cloudDetailPage(),
                renderDistancePage(),
                worldPage(),
                rainPage(),
                stormFogPage(),
                cloudFogPage(),
                transparencyPage(),
                immersionPage(),
                appearancePage());
    }

    /**
     * Six options, four tick boxes and two sliders, all bound to PeltaNixConfig and each a switch
     * or rate limit for recurring GPU work.
     */
    private static OptionPage performancePage() {
        // Mesh rate runs 0 to 60 in steps of 5, 13 positions; its formatter gives 0 a special
        // label and shows 20 as "20 / s". Shadow interval runs 1 to 6, 6 positions; 1 reads "every
        // frame" and 4 reads "every 4 frames". The impact level is only passed to the builder;
        // nothing here acts on it.
        return page("performance", "Performance",
                bool("cloud_skip_idle_readback", "Skip Idle GPU Readbacks",
                        "Big FPS gain, no visual change - leave ON. On every frame that ISN'T a cloud "
                        + "mesh rebuild, Simple Clouds maps and unmaps 3-5 GPU buffers with an empty "
                        + "reader, purely as a workaround for frame spikes in fullscreen V-Sync. Each "
                        + "map stalls the render thread waiting on the GPU for nothing. Turn OFF only "
                        + "if you actually see pacing spikes in exclusive-fullscreen V-Sync.",
                        OptionImpact.HIGH, PeltaNixConfig::setCloudSkipIdleMeshReadback,
                        PeltaNixConfig::cloudSkipIdleMeshReadback),
                bool("cloud_sync_free_mesh", "Sync-Free Mesh Path",
                        "The big FPS win - leave ON. Simple Clouds normally stalls the render thread "
                        + "every mesh cycle to read back face counts, copies every chunk's faces into "
                        + "its own buffer and draws each chunk separately. This keeps the counts on the "
                        + "GPU, draws every chunk in one multi-draw and reads the counts back "
                        + "asynchronously. Chunks that outgrow their slot get a bigger one "
                        + "automatically, so big storm clouds no longer glitch. Off = Simple Clouds' "
                        + "stock mesh path.",
                        OptionImpact.HIGH, PeltaNixConfig::setSyncFreeMeshPath,
                        PeltaNixConfig::syncFreeMeshPath),
                bool("cloud_stagger_far_rings", "Stagger Far Ring Updates",
                        "Rebuild the far, coarse cloud rings every 2nd/4th/8th mesh cycle instead of "
                        + "every cycle (clouds drift slowly, so they look identical in between; each "
                        + "chunk keeps its last mesh until its turn). Roughly halves the GPU cost of "
                        + "cloud mesh generation with no visible change. Sync-free mesh path only.",
                        OptionImpact.HIGH, PeltaNixConfig::setStaggerFarRings,
                        PeltaNixConfig::staggerFarRings),
                slider("cloud_mesh_rate", "Cloud Mesh Updates / Second",
                        "Cap how often the cloud field is rebuilt, in time rather than frames. Simple "
                        + "Clouds rebuilds every few frames, so at 120 fps it rebuilds 30 times a second "
                        + "- far more than clouds move, and each rebuild is the most expensive thing "
                        + "clouds do on the GPU. Never below Simple Clouds' own interval, never slower "
                        + "than every 16th frame. 20 looks like every frame; 10 still smooth. "
                        + "0 = Simple Clouds' interval. Sync-free mesh path only.",
                        0, 60, 5, OptionImpact.HIGH,
                        v -> Component.literal(v == 0 ? "Simple Clouds" : v + " / s"),
                        PeltaNixConfig::setMeshUpdateRateHz, PeltaNixConfig::meshUpdateRateHz),
                slider("cloud_shadow_interval", "Cloud Shadow Map Interval",
                        "Re-render the cloud shadow maps (storm fog + terrain cloud shadows: two extra "
                        + "draws of every cloud chunk) every N frames instead of every frame. The maps "
                        + "are low-resolution and blurred, so a frame or two of age is invisible. 2 "
                        + "halves their cost; 3-4 for weak GPUs.",
                        1, 6, 1, OptionImpact.MEDIUM,
                        v -> Component.literal(v == 1 ? "every frame" : "every " + v + " frames"),
                        PeltaNixConfig::setCloudShadowInterval, PeltaNixConfig::cloudShadowInterval),
                bool("cloud_skip_storm_fog_clear", "Skip Storm Fog When Clear",
                        "Simple Clouds ray-marches its distant rain (200 steps per pixel), blurs it over "
                        + "the whole screen and renders an extra shadow map of every cloud chunk on "
                        + "EVERY frame, storm or not. Skip all of it while no stormy cloud region is "
                        + "within fog range of the camera. No visual change; it all comes back the "
                        + "moment a storm is near.",
                        OptionImpact.HIGH, PeltaNixConfig::setSkipStormFogWhenClear,
                        PeltaNixConfig::skipStormFogWhenClear));
    }

    /**
     * The largest page, with thirteen options: twelve sliders and one tick box
     * (cloud_lod_noise_filter). Every binding targets PeltaNixConfig, and the small-cloud sliders
     * write independent settings.
     */
    private static OptionPage cloudDetailPage() {
        // Smooth cube size steps 25 to 100 by 25, 4 positions. Its formatter tests with <=, so a
        // stored value off the grid, such as 60, falls into the next band and reads "Three-quarter
        // cell". Small-cloud cull blocks runs 0 to 65536 by 512, 129 positions; 0 reads "Off" and
        // 2048 reads "2048 blocks". Cluster removal shows 1 as "Single cubes" and 4 as "Up to 4
        // cubes". Max LOD shows 3 as "LOD 3".
        return page("cloud_detail", "Cloud Detail",
                slider("cloud_smooth_levels", "Cloud Smoothing",
                        "Takes the rough staircase off clouds: cloud cells are meshed as smaller cubes "
                        + "that follow the real cloud shape, toward the 'Smooth Cube Size' but never "
                        + "smaller than 'Smallest Cube On Screen'. By default that size is a full cell: "
                        + "clouds near you keep their chunky cubes and only the coarse far rings are "
                        + "smoothed, as far as the pixel floor allows. This is the most levels any cell "
                        + "gets. Needs Sync-Free Mesh Path.",
                        0, 2, 1, OptionImpact.MEDIUM,
                        value -> Component.literal(value == 0 ? "Off" : value == 1 ? "Up to 2x finer"
                                                                                     : "Up to 4x finer"),
                        PeltaNixConfig::setSmoothCloudLevels, PeltaNixConfig::smoothCloudLevels),
                slider("cloud_smooth_cube", "Smooth Cube Size",
                        "The cube size smoothing aims for, as a share of a cloud cell, so it follows the "
                        + "cloud size setting. Full (the default) only smooths the coarse far rings and "
                        + "leaves near clouds as they are; half also softens near clouds; quarter is "
                        + "finer still and costs more near clouds.",
                        25, 100, 25, OptionImpact.MEDIUM,
                        value -> Component.literal(value <= 25 ? "Quarter cell"
                                          : value <= 50 ? "Half cell"
                                          : value <= 75 ? "Three-quarter cell" : "Full cell"),
                        PeltaNixConfig::setSmoothCloudCubePercent,
                        PeltaNixConfig::smoothCloudCubePercent),
                slider("cloud_smooth_min_pixels", "Smallest Cube On Screen",
                        "Smoothing never makes a cube smaller than this on screen. Lower smooths clouds "
                        + "further out and costs more; higher is cheaper.",
                        2, 16, 1, OptionImpact.MEDIUM,
                        value -> Component.literal(value + " px"),
                        PeltaNixConfig::setSmoothCloudMinPixels,
                        PeltaNixConfig::smoothCloudMinPixels),
                bool("cloud_lod_noise_filter", "Smooth Far Clouds",
                        "Fade out noise layers that are finer than the mesh cell at the coarse far LOD "
                        + "rings, and sample coarse cells at their centre. Far clouds keep their big "
                        + "shapes and lose the rough speckle they get from noise they cannot represent; "
                        + "it is also cheaper. Near full-detail clouds are unchanged.",
                        OptionImpact.LOW, PeltaNixConfig::setLodNoiseFilter,
                        PeltaNixConfig::lodNoiseFilter),
                slider("cloud_small_detail", "Small Cloud Detail",
                        "The fix for distant small clouds that render as one or two giant cubes. At the "
                        + "far LOD rings a mesh cell is 16-64 blocks and a small cumulus is only a few "
                        + "cells across, so it collapses into a single cube. This meshes the cells of "
                        + "SMALL cloud types as 2x2x2 (1 level) or 4x4x4 (2 levels) sub-cells, each "
                        + "sampling the cloud noise at its own position - real detail, not smoothing - "
                        + "until the cloud spans the target below or the sub-cell is full detail. Big "
                        + "clouds are left alone, so the cost stays with the clouds that need it. "
                        + "1 level is a good default; 2 for strong GPUs. Applies on the next mesh "
                        + "cycle.",
                        0, 2, 1, OptionImpact.HIGH,
                        value -> Component.literal(value == 0 ? "Off" : value == 1 ? "1 level (2x)"
                                                                                      : "2 levels (4x)"),
                        PeltaNixConfig::setSmallCloudDetailLevels,
                        PeltaNixConfig::smallCloudDetailLevels),
                slider("cloud_small_detail_target", "Small Cloud Detail Target",
                        "How many cubes across a small cloud's shape should span before no further "
                        + "detail level is spent on it. Higher refines more small clouds further out "
                        + "(more cost); lower only where they are truly a cube or two. 12 reads as a "
                        + "shaped blob rather than a block.",
                        4, 32, 2, OptionImpact.MEDIUM,
                        value -> Component.literal(value + " cubes"),
                        PeltaNixConfig::setSmallCloudDetailTargetCells,
                        PeltaNixConfig::smallCloudDetailTargetCells),
                slider("cloud_small_size", "Small Cloud Size",
                        "What counts as a SMALL cloud for the detail and cull options: a cloud type "
                        + "whose dominant horizontal noise feature (its biggest noise layer scale) is "
                        + "below this many cells. Simple Clouds' small cumulus is ~30 and cumulus ~50; "
                        + "stratus and storm clouds are 100-500. 64 catches the small puffy types and "
                        + "leaves every big sheet and storm alone.",
                        8, 512, 8, OptionImpact.LOW,
                        value -> Component.literal(value + " cells"),
                        PeltaNixConfig::setSmallCloudFeatureCells,
                        PeltaNixConfig::smallCloudFeatureCells),
                slider("cloud_small_cull_percent", "Cull Far Small Clouds (%)",
                        "Stop rendering SMALL clouds beyond this percent of the cloud render distance. "
                        + "Very far small clouds add nothing but speckle and mesh cost, so past this "
                        + "they are not meshed at all, thinning out over the last tenth so there is no "
                        + "visible line. Big clouds stay. 0% = off. If the chunk cutoff is also set, "
                        + "the nearer applies.",
                        0, 100, 5, OptionImpact.MEDIUM,
                        value -> value == 0 ? Component.literal("Off") : percent(value),
                        PeltaNixConfig::setFarSmallCloudCullPercent,
                        PeltaNixConfig::farSmallCloudCullPercent),
                slider("cloud_small_cull_blocks", "Cull Far Small Clouds (max blocks)",
                        "Stop rendering SMALL clouds beyond this many blocks from the camera, as an "
                        + "absolute cutoff instead of a percentage. 0 = off. If both cutoffs are set, "
                        + "the nearer applies.",
                        0, 65536, 512, OptionImpact.MEDIUM,
                        value -> value == 0 ? Component.literal("Off") : blocks(value),
                        PeltaNixConfig::setFarSmallCloudCullBlocks,
                        PeltaNixConfig::farSmallCloudCullBlocks),
                slider("cloud_max_lod", "Cap Cloud LOD (finer far)",
                        "Clouds never render coarser than this LOD level - coarser rings are rebuilt "
                        + "from more, finer cubes so far clouds keep their shape instead of becoming "
                        + "single cubes. Does NOT cull; adds geometry the lower you set it. "
                        + "0 = off (stock, cheapest); 2-3 = a good middle ground; 1 = finest (costly). "
                        + "Takes effect on Apply - rebuilds the cloud mesh (brief hitch).", 0, 6, 1,
                        OptionImpact.HIGH,
                        value -> value == 0 ? Component.literal("Off") : Component.literal("LOD " + value),
                        PeltaNixConfig::setCloudMaxLodLevel,
                        PeltaNixConfig::cloudMaxLodLevel),
                slider("cloud_lod_big", "LOD Soften: Big Clouds",
                        "How aggressively LOD thins BIG clouds (huge connected/storm masses) with "
                        + "distance. 0% = leave them alone (usual). Higher = even big clouds thin far "
                        + "away. Never removes a cloud's core.",
                        0, 100, 5, OptionImpact.MEDIUM, EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setBigCloudLodPercent,
                        PeltaNixConfig::bigCloudLodPercent),
                slider("cloud_lod_small", "LOD Soften: Small Clouds",
                        "How aggressively LOD thins SMALL clouds (anything not a huge connected mass) "
                        + "with distance. Raise to declutter the far sky while big clouds stay. Never "
                        + "removes a cloud's core.",
                        0, 100, 5, OptionImpact.MEDIUM, EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setSmallCloudLodPercent,
                        PeltaNixConfig::smallCloudLodPercent),
                slider("cloud_min_cluster", "Remove Single Far Cubes",
                        "Remove small isolated floating cloud clusters from far (LOD-coarsened) "
                        + "clouds. A cube is dropped only if its WHOLE connected cluster is this many "
                        + "cubes or fewer, so stray single cubes and tiny blobs drifting off in LOD "
                        + "chunks vanish whole, while big formations (and their thin edges/tendrils) are "
                        + "left fully intact - it can never erode a real cloud or leave holes. "
                        + "0 = off; 1 = remove only single cubes; 2-6 = also remove blobs up to that "
                        + "many cubes. Full-detail clouds near the camera are never affected. Cost "
                        + "grows with the value.", 0, 6, 1, OptionImpact.MEDIUM,
                        value -> value == 0 ? Component.literal("Off")
                                : Component.literal(value == 1 ? "Single cubes" : "Up to " + value + " cubes"),
                        PeltaNixConfig::setCloudMinClusterNeighbors,
                        PeltaNixConfig::cloudMinClusterNeighbors));
    }

    /**
     * Two options bound to PeltaNixConfig: a distance slider and a tick box whose setting changes
     * how far the cloud field is built out.
     */
    private static OptionPage renderDistancePage() {
        // The distance slider runs 25 to 400 by 5, 76 positions, and formats through percent(), so
        // 125 reads "125%". Its minimum is 25, so the slider can't express zero distance.
        return page("render_distance", "Render Distance",
                slider("cloud_dh_distance", "Cloud Distance vs. Distant Horizons",
                        "With Distant Horizons: how far clouds render, as a percent of DH's LOD render "
                        + "distance. Simple Clouds alone caps the clouds AT the DH distance (100%), so "
                        + "the cloud field ends exactly where the terrain does; above 100% the clouds "
                        + "reach past the last LODs (120-150% looks natural), below it they end sooner. "
                        + "The cloud fog follows. Does nothing without Distant Horizons.",
                        25, 400, 5, OptionImpact.HIGH, EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setDhCloudDistancePercent,
                        PeltaNixConfig::dhCloudDistancePercent),
                bool("cloud_dh_extend_field", "Extend Cloud Field to Match",
                        "Grow the cloud field with extra coarse LOD rings when Simple Clouds' "
                        + "level-of-detail preset does not span the distance above (its HIGH preset "
                        + "covers 10240 blocks at cloud scale 1; 1024 DH chunks is 16384), so the "
                        + "clouds really reach the horizon instead of stopping short. Off = clouds end "
                        + "at the preset's edge. More rings = more mesh work; a high cloud scale rarely "
                        + "needs this. Rebuilds the cloud mesh when it changes (brief hitch).",
                        OptionImpact.MEDIUM, PeltaNixConfig::setExtendCloudFieldToDh,
                        PeltaNixConfig::extendCloudFieldToDh));
    }

    /**
     * Unlike the other pages, these four options read and write through WorldCloudOptions, not
     * PeltaNixConfig. Scale 1..8 reads "2x" at 2. Height 0..2048 by 16 gives 129
     * positions, and 1024 reads "Y 1024". Spawn radius 0 reads "Simple Clouds (10000)", while 150
     * reads "150% of cloud distance". Density 10..1600 by 10 gives 160 positions and never reaches
     * 0.
     */
    private static OptionPage worldPage() {
        // Scale runs 1 to 8 by 1, 8 positions, with 3 reading "3x". Spawn radius runs 0 to 400 by
        // 10, 41 positions, with 0 given its own label. The setters and getters are int method
        // references, so they fit the same IntConsumer and IntSupplier parameters as the
        // PeltaNixConfig bindings on the other pages.
        return page("world", "World (size, height, spawning)",
                slider("world_cloud_scale", "Cloud Scale (bigger clouds)",
                        "How many times bigger than Simple Clouds' own size the clouds are: 2 makes "
                        + "every cloud twice as wide and tall and the field reach twice as far, with "
                        + "the same shapes. Made for Distant Horizons, where stock clouds read as "
                        + "small and low; pair it with the cloud height below. A WORLD option (the "
                        + "server decides where it rains): editable here in singleplayer, set by the "
                        + "server otherwise.", 1, 8, 1, OptionImpact.HIGH,
                        value -> Component.literal(value + "x"),
                        WorldCloudOptions::setCloudScale, WorldCloudOptions::cloudScale),
                slider("world_cloud_height", "Cloud Height",
                        "The Y level of the cloud base (Simple Clouds' cloud height). Real cumulus "
                        + "bases sit around 1000-2000 blocks up; with Distant Horizons a few hundred "
                        + "to a couple of thousand looks right. In singleplayer this sets the world's "
                        + "height (same as /simpleclouds clouds height set); on a server it only sets "
                        + "the client-side fallback the server overrides.", 0, 2048, 16,
                        OptionImpact.LOW,
                        value -> Component.literal("Y " + value),
                        WorldCloudOptions::setCloudHeight, WorldCloudOptions::cloudHeight),
                slider("world_cloud_spawn_radius", "Cloud Spawn Radius",
                        "How far from each player cloud formations spawn and keep existing, as a share "
                        + "of the cloud render distance (with Distant Horizons, the distance the "
                        + "clouds are matched to): 100% puts clouds right out to the edge of what is "
                        + "drawn. Simple Clouds itself uses a fixed 10000 blocks. The formation count "
                        + "follows the area and the cloud size, so the sky keeps its coverage. "
                        + "Off = Simple Clouds' 10000. WORLD option "
                        + "(singleplayer-editable). Takes effect on Apply; new formations spawn over "
                        + "the next minutes.", 0, 400, 10, OptionImpact.MEDIUM,
                        value -> value == 0 ? Component.literal("Simple Clouds (10000)")
                                : Component.literal(value + "% of cloud distance"),
                        WorldCloudOptions::setSpawnRadiusPercent, WorldCloudOptions::spawnRadiusPercent),
                slider("world_cloud_density", "Cloud Density",
                        "How much of the sky the cloud formations cover, relative to Simple Clouds' "
                        + "own. The formation count and spawn rate follow the spawn area and the cloud "
                        + "size, so this stays the same coverage whatever those are; 256 formations "
                        + "at most. 100% = stock. WORLD option (singleplayer-editable). Applies live.",
                        10, 1600, 10, OptionImpact.MEDIUM, EmbeddiumConfigIntegration::percent,
                        WorldCloudOptions::setDensityPercent, WorldCloudOptions::densityPercent));
    }

    /**
     * One tick box and three sliders for the near-camera rain streak field, all bound to
     * PeltaNixConfig.
     */
    private static OptionPage rainPage() {
        // Density runs 10 to 300 by 10, 30 positions, so it can't reach 0. Radius runs 12 to 48 by
        // 2, 19 positions, with 24 reading "24 blocks". Streak count runs 200 to 10000 by 200, 50
        // positions, and uses String.valueOf, so 3000 shows as a bare "3000" with no unit.
        return page("rain", "Rain",
                bool("downpour_rain", "Downpour Rain",
                        "Replace Simple Clouds' sparse rain ribbons with a dense field of thousands of "
                        + "short falling streaks around you: pushed by the cloud wind with gusts, lit "
                        + "by block light, never under cover, and only inside a raining cloud region "
                        + "so rain stops at the cloud's edge. Density follows the storm overhead; snow "
                        + "falls as slow fluttering flakes. Off = Simple Clouds' own rain.",
                        OptionImpact.LOW, PeltaNixConfig::setDownpourRain,
                        PeltaNixConfig::downpourRain),
                slider("rain_density", "Rain Density",
                        "How many streaks fall at full rain strength: 10% a drizzle, 100% normal, "
                        + "300% a wall of water.", 10, 300, 10, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setRainDensityPercent,
                        PeltaNixConfig::rainDensityPercent),
                slider("rain_radius", "Rain Radius",
                        "Radius of the streak field around the camera. Bigger reads as rain all the "
                        + "way out but spreads the same streaks thinner; 24-32 suits most views.",
                        12, 48, 2, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::blocks,
                        PeltaNixConfig::setRainRadius, PeltaNixConfig::rainRadius),
                slider("rain_max_streaks", "Rain Streaks",
                        "Streaks alive at full rain strength and 100% density. Each is one small quad "
                        + "and a few CPU operations per tick; 3000 is cheap, 10000 is a storm.",
                        200, 10000, 200, OptionImpact.LOW,
                        v -> Component.literal(String.valueOf(v)),
                        PeltaNixConfig::setRainMaxStreaks,
                        PeltaNixConfig::rainMaxStreaks));
    }

    /**
     * Two tick boxes and one slider for the distant-rain pass, all bound to PeltaNixConfig.
     */
    private static OptionPage stormFogPage() {
        // Shadow map size runs 512 to 4096 by 512, 8 positions, so every value it offers is a
        // multiple of 512, and 2048 reads "2048 px".
        return page("storm_fog", "Storm Fog (Distant Rain)",
                bool("storm_rain_behind_clouds", "Rain Shows Through Clouds",
                        "Let the distant rain (storm fog) draw over clouds that are in front of it. "
                        + "OFF: a cloud in front of the rain hides it, as it should - from above, a "
                        + "storm cloud hides the rain under it. ON: only terrain and LODs cut the rain "
                        + "off, so it shows through clouds; some prefer that under a shaderpack where "
                        + "the pack's distance blur then covers the rain too.",
                        OptionImpact.LOW, PeltaNixConfig::setStormFogRainBehindClouds,
                        PeltaNixConfig::stormFogRainBehindClouds),
                bool("disable_rain_blur", "Disable Distant Rain Blur",
                        "Fully disable the blur on Simple Clouds' distant rain (storm fog). The far "
                        + "rain is rendered low-res then box-blurred over the whole screen, smearing "
                        + "its softness onto the edges of everything - including a near rain mod's "
                        + "close particles (e.g. Pretty Rain). With this on the blur pass is skipped, "
                        + "so the far rain stays crisp and stops bleeding onto the near rain.",
                        OptionImpact.LOW, PeltaNixConfig::setDisableDistantRainBlur,
                        PeltaNixConfig::disableDistantRainBlur),
                slider("storm_shadow_map_size", "Storm Fog Shadow Resolution",
                        "Resolution of the top-down storm cloud map the distant rain is marched "
                        + "against. Simple Clouds spans a 1024 map over the whole cloud field - tens "
                        + "of kilometres with a big field, so the rain wall comes out in giant "
                        + "blocks. The span is now capped to the rain's real reach and drawn at this "
                        + "size; 2048 is about 10 blocks per texel. Applies on resource reload (F3+T) "
                        + "or a cloud mesh rebuild.",
                        512, 4096, 512, OptionImpact.MEDIUM,
                        v -> Component.literal(v + " px"),
                        PeltaNixConfig::setStormFogShadowMapSize,
                        PeltaNixConfig::stormFogShadowMapSize));
    }

    /**
     * Nine options: three tick boxes and six sliders. Fog start runs 0 to 95 and fog end 10 to
     * 100, both by 5; they are separate bindings, so the page itself doesn't keep start below end,
     * for example start 80% with end 40%.
     */
    private static OptionPage cloudFogPage() {
        // Altitude relief start runs 0 to 10000 by 100, 101 positions, and full runs 100 to 20000
        // by 100, 200 positions. Like the fog percentages they are written independently, and 3000
        // reads "3000 blocks" through blocks().
        return page("cloud_fog", "Cloud Fog",
                bool("cloud_fog_own_range", "Cloud Fog Uses Cloud Distance",
                        "Fog the clouds over their own distance instead of the terrain's. Clouds are "
                        + "drawn far past where you can see terrain, so the terrain fog range clamps "
                        + "nearly every cloud to fully fogged and the sky goes one flat colour. This "
                        + "rebuilds the range from the cloud field's own extent so the sky keeps depth. "
                        + "Most noticeable with fog mods that pull terrain fog in hard.",
                        OptionImpact.LOW, PeltaNixConfig::setCloudFogOwnRange,
                        PeltaNixConfig::cloudFogOwnRange),
                slider("cloud_fog_start", "Cloud Fog Start",
                        "Where cloud fog begins, as a percent of the cloud field's extent. The "
                        + "important one: at 0% fog starts at the camera and washes near clouds too, "
                        + "which is what makes the sky look like a single flat colour. Pushing it out "
                        + "keeps near clouds clean so only distant ones haze off.",
                        0, 95, 5, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setCloudFogStartPercent,
                        PeltaNixConfig::cloudFogStartPercent),
                slider("cloud_fog_end", "Cloud Fog End",
                        "Where cloud fog reaches full, as a percent of the cloud field's extent. "
                        + "100% = a cloud at the very edge is fully fogged out. Lower makes clouds "
                        + "disappear sooner; higher keeps the farthest clouds partly visible.",
                        10, 100, 5, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setCloudFogEndPercent,
                        PeltaNixConfig::cloudFogEndPercent),
                bool("cloud_shader_fog", "Shader Fog on Clouds",
                        "Only with a shaderpack. Clouds are drawn after the pack has finished the "
                        + "frame, so its fog never reaches them: far clouds stood crisp, in the game's "
                        + "own fog colour, in front of terrain the pack had already hazed. On = far "
                        + "clouds fade out with distance into what the pack drew behind them - its "
                        + "sky and haze - so they take on the pack's own colours in any direction, "
                        + "weather and time of day. Distant rain fades with them. Off = clouds blend "
                        + "to the game's fog colour, as without a shaderpack.",
                        OptionImpact.LOW, PeltaNixConfig::setShaderFogOnClouds,
                        PeltaNixConfig::shaderFogOnClouds),
                slider("cloud_shader_fog_reach", "Shader Fog Reach",
                        "How near the camera the shader fog on clouds begins: 0% = at Cloud Fog Start, "
                        + "100% = at the camera. It is always complete at Cloud Fog End. Shaderpacks "
                        + "haze terrain from close by, so the default starts early; lower it if clouds "
                        + "look too thin under your pack.",
                        0, 100, 5, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setShaderFogReachPercent,
                        PeltaNixConfig::shaderFogReachPercent),
                bool("cloud_altitude_fog", "Thin Cloud Fog at Altitude",
                        "Seen from thousands of blocks up, every cloud is thousands of blocks away, "
                        + "so a fog starting a third of the way out washes the whole deck below you "
                        + "into one flat grey while the terrain under it (with Distant Horizons' fog) "
                        + "still reads clearly. With this on, the higher you are above the cloud layer "
                        + "the further out the cloud fog starts, until at the full height it starts "
                        + "where the terrain's fog starts (never nearer than the start % below). "
                        + "Only ever removes fog.", OptionImpact.LOW,
                        PeltaNixConfig::setAltitudeFogRelief,
                        PeltaNixConfig::altitudeFogRelief),
                slider("cloud_altitude_fog_start", "Altitude Relief Start",
                        "Height above the cloud base (Simple Clouds' cloud height) where the cloud fog "
                        + "starts thinning. Below it the normal cloud fog applies in full.",
                        0, 10000, 100, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::blocks,
                        PeltaNixConfig::setAltitudeFogStartBlocks,
                        PeltaNixConfig::altitudeFogStartBlocks),
                slider("cloud_altitude_fog_full", "Altitude Relief Full",
                        "Height above the cloud base where the thinning is complete and the cloud fog "
                        + "matches the terrain fog.",
                        100, 20000, 100, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::blocks,
                        PeltaNixConfig::setAltitudeFogFullBlocks,
                        PeltaNixConfig::altitudeFogFullBlocks),
                slider("cloud_altitude_fog_percent", "Altitude Fog Start",
                        "At full height, the earliest the cloud fog may start, as a percent of the "
                        + "cloud render distance - used when the terrain's fog starts nearer than "
                        + "this, or there is none to match (no Distant Horizons). 75% keeps the deck "
                        + "below you clear and hazes only the far quarter.",
                        0, 95, 5, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setAltitudeFogStartPercent,
                        PeltaNixConfig::altitudeFogStartPercent));
    }

    /**
     * Two options: a tick box that switches the edge blending and a strength slider whose value
     * the tooltip says only matters while the tick box is on.
     */
    private static OptionPage transparencyPage() {
        // Smoothing runs 0 to 100 by 5, 21 positions, and formats with percent(), so 85 reads
        // "85%". Nothing here ties the slider to the tick box; both bindings read and write on
        // their own.
        return page("transparency", "Transparency",
                bool("fix_transparent_edges", "Fix Transparent Cloud Edges",
                        "Fix the mottled, 'inside and outside coincide' look of a cloud's soft "
                        + "translucent edges when seen through another cloud (worst on big clouds). "
                        + "Simple Clouds blends those edges with weighted-blended OIT whose weight "
                        + "falls off steeply with distance, so across a big cloud's thick fringe a "
                        + "near cube's weight dwarfs a far one's and the blend reads as faces "
                        + "darker/lighter in a noise pattern. This swaps in a shader that flattens "
                        + "that depth weighting (strength below) so the noise clears. Only while "
                        + "outside clouds. Off = stock Simple Clouds transparency.",
                        OptionImpact.LOW, PeltaNixConfig::setFixTransparentCloudEdges,
                        PeltaNixConfig::fixTransparentCloudEdges),
                slider("transparent_edge_smoothing", "Transparent Edge Smoothing",
                        "How strongly the fix above flattens the OIT depth weighting. 0% = stock "
                        + "weighting (no change even with the fix on); 100% = fully flat (near and far "
                        + "fringe weighted the same - smoothest). ~70-90% clears the big-cloud noise "
                        + "while keeping some depth ordering. Only matters when the fix is on.",
                        0, 100, 5, OptionImpact.LOW, EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setTransparentEdgeSmoothingPercent,
                        PeltaNixConfig::transparentEdgeSmoothingPercent));
    }

    /**
     * Nine options: five tick boxes and four sliders. The first tick box is described as a master
     * switch, but no option here depends on another, so the others stay editable and keep their
     * values while it is off.
     */
    private static OptionPage immersionPage() {
        // View distance runs 8 to 96 by 4, 23 positions, with 32 reading "32 blocks". Haze runs 0
        // to 100 by 1, 101 positions. Motes run 0 to 300 by 10, 31 positions. Vertical padding
        // runs 0 to 64 by 2, 33 positions.
        return page("immersion", "In-Cloud",
                bool("incloud_enabled", "In-Cloud Immersion",
                        "Master switch for the whole in-cloud effect: solid faces, interior fill, "
                        + "drifting motes and fog while the camera is inside a Simple Clouds cloud.",
                        OptionImpact.MEDIUM, PeltaNixConfig::setInCloudEnabled,
                        PeltaNixConfig::inCloudEnabled),
                bool("incloud_solid_faces", "Solid Cloud Faces",
                        "Generate the cloud faces that point away from the camera (near you only), so "
                        + "clouds aren't see-through from the inside. Off = Simple Clouds' default culling.",
                        OptionImpact.LOW, PeltaNixConfig::setInCloudSolidFaces,
                        PeltaNixConfig::inCloudSolidFaces),
                bool("incloud_fill", "Fill Cloud Interior",
                        "Fill a cloud's hollow interior while you're inside it: translucent haze near "
                        + "you ramping to a solid cloud shell at the view distance, so you can't see "
                        + "across a huge cloud.", OptionImpact.MEDIUM,
                        PeltaNixConfig::setInCloudInteriorFillEnabled,
                        PeltaNixConfig::inCloudInteriorFillEnabled),
                slider("incloud_view_distance", "In-Cloud View Distance",
                        "How far (in blocks) you can see while inside a cloud. Haze fills within this "
                        + "distance and an opaque shell (and fog, with shaders off) cuts the view off at "
                        + "it. Lower = thicker and more enclosed.", 8, 96, 4, OptionImpact.MEDIUM,
                        EmbeddiumConfigIntegration::blocks,
                        PeltaNixConfig::setInCloudViewDistanceBlocks,
                        PeltaNixConfig::inCloudViewDistanceBlocks),
                slider("incloud_haze", "Interior Haze / Visibility",
                        "How thick the haze is per cloud cell - it builds up the further you look, so "
                        + "this is your in-cloud visibility dial: LOWER = see further/clearer, "
                        + "HIGHER = murkier. Independent of view distance.", 0, 100, 1,
                        OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setInCloudHazePercent,
                        PeltaNixConfig::inCloudHazePercent),
                bool("incloud_shell", "View-Distance Shell",
                        "Draw a solid opaque cloud wall at the view distance so you truly can't see "
                        + "across a huge cloud (also hides distant cloud chunks). Off = haze only, "
                        + "with no hard cut-off.", OptionImpact.MEDIUM,
                        PeltaNixConfig::setInCloudSolidViewShell,
                        PeltaNixConfig::inCloudSolidViewShell),
                bool("incloud_fog", "In-Cloud Fog (no shaders)",
                        "Also draw cloud-coloured distance fog while inside a cloud. This is what "
                        + "limits the view with shaders OFF; an Oculus shaderpack controls fog itself "
                        + "and may ignore it (the shell still works there).", OptionImpact.LOW,
                        PeltaNixConfig::setInCloudFogEnabled,
                        PeltaNixConfig::inCloudFogEnabled),
                slider("incloud_motes", "Mote Density",
                        "How many drifting motes fill the cloud interior. 100% = default; 0% = none. "
                        + "Still scaled by the cloud's storminess, so calm clouds stay sparse regardless.",
                        0, 300, 10, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setInCloudDensityPercent,
                        PeltaNixConfig::inCloudDensityPercent),
                slider("incloud_vpad", "Vertical Edge Softness",
                        "Soft-edge padding, in blocks, above and below the cloud layer - how gradually "
                        + "the in-cloud effect fades in and out as you cross the top and bottom of the "
                        + "cloud.", 0, 64, 2, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::blocks,
                        PeltaNixConfig::setInCloudVerticalPaddingBlocks,
                        PeltaNixConfig::inCloudVerticalPaddingBlocks));
    }

    /**
     * Thirteen options: nine sliders and four tick boxes, all bound to PeltaNixConfig. As on the
     * other pages, a slider that a tick box is said to gate can still be changed while the box is
     * off.
     */
    private static OptionPage appearancePage() {
        // Soft terrain fade runs 0 to 64 by 2, 33 positions, with 0 reading "Off" and 16 reading
        // "16 blocks". Night strength and moon glow both run 0 to 200 by 5, 41 positions, with 0
        // reading "Off" and 150 reading "150%". Brightness starts at 20, so it can't go dark, and
        // saturation runs 0 to 200 by 10, 21 positions.
        return page("appearance", "Cloud Appearance",
                slider("soft_terrain_fade", "Soft Terrain Edge",
                        "Soften where clouds cut into terrain. Cloud cubes know nothing about the "
                        + "world, so a cloud meeting a mountain gives a hard edge - and since the two "
                        + "surfaces then sit at nearly the same depth they Z-FIGHT, making the "
                        + "intersection flicker. Fading the cloud out near terrain turns the cut into "
                        + "a gradient and stops the flicker. 0 = off (stock); 8-16 blocks is a "
                        + "natural haze. NEEDS A SHADERPACK (Oculus) - only then do clouds render "
                        + "after the world, which is what makes terrain depth available. Does nothing "
                        + "with shaders off.",
                        0, 64, 2, OptionImpact.LOW,
                        value -> value == 0 ? Component.literal("Off") : blocks(value),
                        PeltaNixConfig::setSoftTerrainFadeBlocks,
                        PeltaNixConfig::softTerrainFadeBlocks),
                bool("deferred_clouds", "Clouds After Terrain (No Shaders)",
                        "Draw the clouds once the solid terrain is in place instead of right after the "
                        + "sky, so the soft terrain fade above has real depth to work with without a "
                        + "shaderpack: no hard, flickering edge where a cloud meets a mountain. Water "
                        + "in front of a cloud still blends over it; water behind is hidden by it. "
                        + "Only used without a shaderpack and without Distant Horizons. Off = Simple "
                        + "Clouds' stock order.", OptionImpact.LOW,
                        PeltaNixConfig::setDeferredClouds,
                        PeltaNixConfig::deferredClouds),
                bool("night_clouds", "Better Night Clouds",
                        "Make clouds look good at night instead of flat grey blobs. Simple Clouds "
                        + "darkens night clouds to a near-uniform dark grey that flattens the shading "
                        + "giving a cloud its shape; this re-opens that crushed range, lifts exposure "
                        + "a little and adds a cool moonlit cast so the form reads again. Only "
                        + "affects night (fades in after dusk; daytime is untouched) and works with "
                        + "or without shaders.", OptionImpact.LOW,
                        PeltaNixConfig::setCloudNightBoost,
                        PeltaNixConfig::cloudNightBoost),
                slider("night_clouds_strength", "Night Cloud Brightness",
                        "How strong the night look is. 100% = the default moonlit grade; lower = "
                        + "closer to Simple Clouds' darker vanilla night; higher = brighter, more "
                        + "lifted night clouds. 0% = off. Only matters when Better Night Clouds is on.",
                        0, 200, 5, OptionImpact.LOW,
                        value -> value == 0 ? Component.literal("Off") : percent(value),
                        PeltaNixConfig::setCloudNightBoostPercent,
                        PeltaNixConfig::cloudNightBoostPercent),
                slider("cloud_moon_glow", "Moonlight Through Clouds",
                        "The silver lining. Cloud droplets scatter light overwhelmingly FORWARDS, which "
                        + "is why a cloud drifting across the moon lights up along its edge instead of "
                        + "just blocking it - Simple Clouds has no notion of the moon, so it goes flat "
                        + "grey instead. Scales itself by moon PHASE (a full moon is ~4.4x a quarter; "
                        + "a new moon gives nothing), altitude, rain and time of day, so it is silent "
                        + "by day and in a storm without tuning.", 0, 200, 5, OptionImpact.LOW,
                        value -> value == 0 ? Component.literal("Off") : percent(value),
                        PeltaNixConfig::setCloudMoonGlowPercent,
                        PeltaNixConfig::cloudMoonGlowPercent),
                slider("cloud_moon_glow_sharpness", "Moon Glow Tightness",
                        "How tightly the glow hugs the moon, as a scattering asymmetry. 76% is a "
                        + "realistic cloud-droplet value: sharply peaked forward, so the lining reads "
                        + "as a bright RIM on the cloud in front of the moon. Lower spreads it into a "
                        + "broad wash across more of the sky; higher concentrates it into a tighter, "
                        + "more dramatic halo.", 0, 95, 5, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setCloudMoonGlowSharpnessPercent,
                        PeltaNixConfig::cloudMoonGlowSharpnessPercent),
                bool("incloud_shader_match", "Match Clouds to Shaders",
                        "Blend clouds into a shaderpack-lit scene (sky tint + exposure below) instead "
                        + "of flat white cut-outs. An approximation - the pack can't truly render "
                        + "Simple Clouds - but it helps them fit the scene.", OptionImpact.LOW,
                        PeltaNixConfig::setInCloudShaderMatch,
                        PeltaNixConfig::inCloudShaderMatch),
                slider("incloud_sky_tint", "Cloud Sky Tint",
                        "How much clouds pick up the scene's sky/atmosphere colour. Higher = better "
                        + "aerial perspective, less flat white. (If far clouds look greyish without "
                        + "shaders, lower this.)", 0, 100, 5, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setInCloudShaderSkyTintPercent,
                        PeltaNixConfig::inCloudShaderSkyTintPercent),
                slider("incloud_brightness", "Cloud Brightness",
                        "Cloud exposure. Under shaders clouds often look too bright next to the "
                        + "tonemapped terrain; below 100% dims them to match.", 20, 200, 5,
                        OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setInCloudShaderBrightnessPercent,
                        PeltaNixConfig::inCloudShaderBrightnessPercent),
                slider("incloud_saturation", "Cloud Saturation",
                        "Cloud colour saturation. 100% = unchanged; below greys them out, above "
                        + "deepens the tint.", 0, 200, 10, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setInCloudShaderSaturationPercent,
                        PeltaNixConfig::inCloudShaderSaturationPercent),
                bool("incloud_edge_fade", "Soft Cloud Far Edge",
                        "Fade clouds smoothly into the scene fog colour toward the far render edge so "
                        + "they melt into the horizon instead of hard-cutting. Works with or without "
                        + "shaders.", OptionImpact.LOW,
                        PeltaNixConfig::setInCloudFarEdgeFade,
                        PeltaNixConfig::inCloudFarEdgeFade),
                slider("incloud_edge_fade_range", "Far Edge Fade Range",
                        "How much of the cloud render distance the far-edge fade covers. 25% = clouds "
                        + "start fading at 75% of the distance and are gone by the edge. Higher = a "
                        + "longer, gentler fade.", 0, 90, 5, OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setInCloudFarEdgeFadePercent,
                        PeltaNixConfig::inCloudFarEdgeFadePercent),
                slider("cloud_fog_resist", "Far Cloud Fog Resistance (exp.)",
                        "EXPERIMENTAL: hold back Simple Clouds' distance-fog wash so far/edge clouds "
                        + "stay vivid instead of fading into the haze. 0% = stock; 100% = clouds keep "
                        + "full colour to the edge. A dial for testing far-cloud looks.", 0, 100, 5,
                        OptionImpact.LOW,
                        EmbeddiumConfigIntegration::percent,
                        PeltaNixConfig::setFarCloudFogResistPercent,
                        PeltaNixConfig::farCloudFogResistPercent));
    }

    // ------------------------------------------------------------------ bindings

    private static OptionPage page(String id, String name, Option<?>... options) {
        // One group per page, and its resource id reuses the page's id path, so a page called
        // "rain" and its group both have the path rain under the mod namespace.
        OptionGroup.Builder group = OptionGroup.createBuilder().setId(id(id));
        // Options are added in argument order, which is the order the page builders list them. An
        // empty varargs call would still produce a page with one empty group.
        for (Option<?> option : options) {
            // The wildcard Option<?> lets Boolean tick boxes and Integer sliders share one group.
            group.add(option);
        }
        // The page id is an OptionIdentifier built from the same namespace and path as the group's
        // ResourceLocation. The title is a literal Component, so it is shown as written rather
        // than looked up as a translation key.
        return new OptionPage(OptionIdentifier.create(MOD_ID, id), Component.literal(name),
                ImmutableList.of(group.build()));
    }

    /**
     * Wraps a Boolean getter and setter as a tick-box option on the shared stateless storage.
     * Every bool() call in this class passes PeltaNixConfig method references that match the
     * Consumer<Boolean> and Supplier<Boolean> shapes.
     */
    private static Option<Boolean> bool(
            String id,
            String name,
            String tooltip,
            OptionImpact impact,
            Consumer<Boolean> setter,
            Supplier<Boolean> getter
    ) {
        // Name and tooltip are literal Components, so the text given in the page builders is
        // displayed exactly as written. The binding's storage parameter is ignored on both sides:
        // the new value goes straight to the setter, and the current value always comes fresh from
        // the getter.
        return OptionImpl.createBuilder(Boolean.class, STORAGE)
                .setId(id(id))
                .setName(Component.literal(name))
                .setTooltip(Component.literal(tooltip))
                .setImpact(impact)
                .setControl(TickBoxControl::new)
                .setBinding((storage, value) -> setter.accept(value), storage -> getter.get())
                .build();
    }

    /**
     * Wraps an int getter and setter as a slider. The min, max, step and formatter are captured by
     * the control lambda, so each slider keeps its own range. For example, min 0, max 60 and step
     * 5 give 13 positions.
     */
    private static Option<Integer> slider(
            String id,
            String name,
            String tooltip,
            int min,
            int max,
            int step,
            OptionImpact impact,
            IntFunction<Component> formatter,
            IntConsumer setter,
            IntSupplier getter
    ) {
        return OptionImpl.createBuilder(Integer.class, STORAGE)
                .setId(id(id))
                .setName(Component.literal(name))
                .setTooltip(Component.literal(tooltip))
                .setImpact(impact)
                .setControl(option -> new SliderControl(option, min, max, step, formatter::apply))
                .setBinding((storage, value) -> setter.accept(value), storage -> getter.getAsInt())
                .build();
    }

    /**
     * Every option id and group id goes through here, so all of them share the mod namespace.
     */
    private static ResourceLocation id(String path) {
        // Minecraft validates the path, so an id with characters it rejects throws while the page
        // is built. That throw lands in register()'s catch block, and then no page is added.
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Shared label for slider values measured in blocks.
     */
    private static Component blocks(int value) {
        // Plain concatenation with no unit conversion or pluralising, so 1 reads "1 blocks" and 24
        // reads "24 blocks".
        return Component.literal(value + " blocks");
    }

    /**
     * Shared label for slider values stored as whole percentages.
     */
    private static Component percent(int value) {
        // No scaling is applied: the stored integer is shown as is, so 150 reads "150%" and 0
        // reads "0%". Callers that want "Off" at zero test for it before calling.
        return Component.literal(value + "%");
    }
}
