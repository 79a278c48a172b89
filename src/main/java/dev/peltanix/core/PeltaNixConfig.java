/*
 * Declares each option on one of two ModConfigSpec builders and builds each spec straight after
 * its last option, so where a field sits decides whether it lands in the client or the server
 * spec. Int options are made through range, which also records their bounds in RANGES. The private
 * set overloads clamp ints to those bounds, write the value and save the spec they are handed.
 * Getters read the value on each call, while the four world getters go through world and give
 * defaults until the server spec is loaded.
 */
package dev.peltanix.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;

/**
 * The mod's settings. The video options live in the client config ({@code peltanix-client.toml}); the world values
 * (cloud scale, spawn radius, density) live in the per-world server config, which the server syncs to its clients.
 *
 * <p>Setters clamp to the option's range, store and save: the options screen's storage saves nothing itself.
 */
public final class PeltaNixConfig {

	/** The range of every int option, for the setters' clamp. */
	private static final Map<IntValue, int[]> RANGES = new HashMap<>();

	/**
	 * Static fields initialize in text order, so RANGES above already exists when the range calls
	 * below put into it; placed after them, the first put would hit a null map. Every define on
	 * this builder up to the build of CLIENT_SPEC becomes a client option.
	 */
	private static final ModConfigSpec.Builder CLIENT = new ModConfigSpec.Builder();

	/**
	 * Plain boolean options, so their setters store the value as given, with no clamp.
	 */
	private static final BooleanValue CLOUD_SKIP_IDLE_MESH_READBACK = CLIENT.define("cloudSkipIdleMeshReadback", true);
	private static final BooleanValue SYNC_FREE_MESH_PATH = CLIENT.define("syncFreeMeshPath", true);
	private static final BooleanValue STAGGER_FAR_RINGS = CLIENT.define("staggerFarRings", true);
	/**
	 * Range 0..60 with default 0; the setter clamps, so setMeshUpdateRateHz(120) stores 60 and
	 * setMeshUpdateRateHz(-5) stores 0.
	 */
	private static final IntValue MESH_UPDATE_RATE_HZ = range(CLIENT, "meshUpdateRateHz", 0, 0, 60);
	/**
	 * The lower bound of 1 keeps this interval off 0 through both the spec and the setter:
	 * setCloudShadowInterval(0) stores 1.
	 */
	private static final IntValue CLOUD_SHADOW_INTERVAL = range(CLIENT, "cloudShadowInterval", 1, 1, 6);
	private static final BooleanValue SKIP_STORM_FOG_WHEN_CLEAR = CLIENT.define("skipStormFogWhenClear", true);
	/**
	 * Neither buffer size has a setter in this class, so both change only through the client file,
	 * where the spec's 8..1023 range applies.
	 */
	private static final IntValue MESH_BUFFER_OPAQUE_MB = range(CLIENT, "meshBufferOpaqueMB", 48, 8, 1023);
	private static final IntValue MESH_BUFFER_TRANSPARENT_MB = range(CLIENT, "meshBufferTransparentMB", 256, 8, 1023);

	/**
	 * The level count runs 0..2 with default 0; the cube percent below starts at 25, so
	 * setSmoothCloudCubePercent(10) stores 25.
	 */
	private static final IntValue SMOOTH_CLOUD_LEVELS = range(CLIENT, "smoothCloudLevels", 0, 0, 2);
	private static final IntValue SMOOTH_CLOUD_CUBE_PERCENT = range(CLIENT, "smoothCloudCubePercent", 100, 25, 100);
	private static final IntValue SMOOTH_CLOUD_MIN_PIXELS = range(CLIENT, "smoothCloudMinPixels", 4, 2, 16);
	private static final BooleanValue LOD_NOISE_FILTER = CLIENT.define("lodNoiseFilter", false);
	private static final IntValue SMALL_CLOUD_DETAIL_LEVELS = range(CLIENT, "smallCloudDetailLevels", 1, 0, 2);
	private static final IntValue SMALL_CLOUD_DETAIL_TARGET_CELLS = range(CLIENT, "smallCloudDetailTargetCells", 12, 4, 32);
	private static final IntValue SMALL_CLOUD_FEATURE_CELLS = range(CLIENT, "smallCloudFeatureCells", 64, 8, 512);
	private static final IntValue FAR_SMALL_CLOUD_CULL_PERCENT = range(CLIENT, "farSmallCloudCullPercent", 0, 0, 100);
	/**
	 * Both far-cull options default to 0 and are clamped independently: the percent to 0..100, the
	 * block distance to 0..65536.
	 */
	private static final IntValue FAR_SMALL_CLOUD_CULL_BLOCKS = range(CLIENT, "farSmallCloudCullBlocks", 0, 0, 65536);
	private static final IntValue CLOUD_MAX_LOD_LEVEL = range(CLIENT, "cloudMaxLodLevel", 0, 0, 6);
	/**
	 * The two LOD percents share the range 0..100 and default 0.
	 */
	private static final IntValue BIG_CLOUD_LOD_PERCENT = range(CLIENT, "bigCloudLodPercent", 0, 0, 100);
	private static final IntValue SMALL_CLOUD_LOD_PERCENT = range(CLIENT, "smallCloudLodPercent", 0, 0, 100);
	/**
	 * Neighbour count 0..6, default 0.
	 */
	private static final IntValue CLOUD_MIN_CLUSTER_NEIGHBORS = range(CLIENT, "cloudMinClusterNeighbors", 0, 0, 6);

	/**
	 * Percent 25..400, default 100; the setter turns 500 into 400 and 10 into 25.
	 */
	private static final IntValue DH_CLOUD_DISTANCE_PERCENT = range(CLIENT, "dhCloudDistancePercent", 100, 25, 400);
	private static final BooleanValue EXTEND_CLOUD_FIELD_TO_DH = CLIENT.define("extendCloudFieldToDh", false);

	/**
	 * The downpour switch defaults to off; its density, radius and streak cap below keep their own
	 * ranges (10..300, 12..48, 200..10000) whether it is on or not.
	 */
	private static final BooleanValue DOWNPOUR_RAIN = CLIENT.define("downpourRain", false);
	private static final IntValue RAIN_DENSITY_PERCENT = range(CLIENT, "rainDensityPercent", 100, 10, 300);
	private static final IntValue RAIN_RADIUS = range(CLIENT, "rainRadius", 24, 12, 48);
	private static final IntValue RAIN_MAX_STREAKS = range(CLIENT, "rainMaxStreaks", 3000, 200, 10000);
	/**
	 * These four rain options have getters but no setters in this class, so only the client file
	 * changes them.
	 */
	private static final BooleanValue RAIN_WEATHER = CLIENT.define("rainWeather", true);
	private static final BooleanValue RAIN_WET_GROUND = CLIENT.define("rainWetGround", true);
	private static final IntValue RAIN_WIND_PERCENT = range(CLIENT, "rainWindPercent", 100, 0, 300);
	private static final IntValue RAIN_FOG_PERCENT = range(CLIENT, "rainFogPercent", 80, 0, 100);

	private static final BooleanValue STORM_FOG_RAIN_BEHIND_CLOUDS = CLIENT.define("stormFogRainBehindClouds", false);
	private static final BooleanValue DISABLE_DISTANT_RAIN_BLUR = CLIENT.define("disableDistantRainBlur", false);
	/**
	 * Clamped to 512..4096 without rounding, so the setter stores any whole number in that range
	 * as given, for example 3000.
	 */
	private static final IntValue STORM_FOG_SHADOW_MAP_SIZE = range(CLIENT, "stormFogShadowMapSize", 1024, 512, 4096);

	private static final BooleanValue CLOUD_FOG_OWN_RANGE = CLIENT.define("cloudFogOwnRange", false);
	/**
	 * The start runs 0..95 and the end 10..100, each clamped on its own; this class does not
	 * compare the two.
	 */
	private static final IntValue CLOUD_FOG_START_PERCENT = range(CLIENT, "cloudFogStartPercent", 0, 0, 95);
	private static final IntValue CLOUD_FOG_END_PERCENT = range(CLIENT, "cloudFogEndPercent", 100, 10, 100);
	private static final BooleanValue SHADER_FOG_ON_CLOUDS = CLIENT.define("shaderFogOnClouds", false);
	/**
	 * Unlike the transparent-edge pair, this percent and its switch are returned separately;
	 * combining them is left to the caller.
	 */
	private static final IntValue SHADER_FOG_REACH_PERCENT = range(CLIENT, "shaderFogReachPercent", 50, 0, 100);
	private static final BooleanValue ALTITUDE_FOG_RELIEF = CLIENT.define("altitudeFogRelief", false);
	/**
	 * Start 0..10000 with default 500, full 100..20000 with default 3000; like the fog range
	 * above, the two are clamped separately.
	 */
	private static final IntValue ALTITUDE_FOG_START_BLOCKS = range(CLIENT, "altitudeFogStartBlocks", 500, 0, 10000);
	private static final IntValue ALTITUDE_FOG_FULL_BLOCKS = range(CLIENT, "altitudeFogFullBlocks", 3000, 100, 20000);
	private static final IntValue ALTITUDE_FOG_START_PERCENT = range(CLIENT, "altitudeFogStartPercent", 75, 0, 95);

	private static final BooleanValue FIX_TRANSPARENT_CLOUD_EDGES = CLIENT.define("fixTransparentCloudEdges", false);
	/**
	 * Read through transparentEdgeWeightFlatten below, which turns the percent into 0..1 and gives
	 * 0 while the edge fix is off.
	 */
	private static final IntValue TRANSPARENT_EDGE_SMOOTHING_PERCENT = range(CLIENT, "transparentEdgeSmoothingPercent", 80, 0, 100);

	/**
	 * The in-cloud master switch defaults to off while its sub-switches below default to on; this
	 * class stores them independently and does not gate the sub-options on the master.
	 */
	private static final BooleanValue IN_CLOUD_ENABLED = CLIENT.define("inCloudEnabled", false);
	private static final BooleanValue IN_CLOUD_SOLID_FACES = CLIENT.define("inCloudSolidFaces", true);
	private static final BooleanValue IN_CLOUD_INTERIOR_FILL_ENABLED = CLIENT.define("inCloudInteriorFillEnabled", true);
	/**
	 * View distance 8..96 blocks, default 32.
	 */
	private static final IntValue IN_CLOUD_VIEW_DISTANCE_BLOCKS = range(CLIENT, "inCloudViewDistanceBlocks", 32, 8, 96);
	private static final IntValue IN_CLOUD_HAZE_PERCENT = range(CLIENT, "inCloudHazePercent", 50, 0, 100);
	private static final BooleanValue IN_CLOUD_SOLID_VIEW_SHELL = CLIENT.define("inCloudSolidViewShell", true);
	private static final BooleanValue IN_CLOUD_FOG_ENABLED = CLIENT.define("inCloudFogEnabled", true);
	/**
	 * Density 0..300 percent with default 100, so 0 is a valid stored value here.
	 */
	private static final IntValue IN_CLOUD_DENSITY_PERCENT = range(CLIENT, "inCloudDensityPercent", 100, 0, 300);
	/**
	 * CloudEnvelopment.instantaneousAt fades the in-cloud effect linearly over this many blocks
	 * above and below a cloud type's layer: with 16, a point 4 blocks above the top gets 1 - 4/16
	 * = 0.75, and one 16 or more blocks out gets 0. At 0 the edge is hard: 1 inside the layer, 0
	 * outside.
	 */
	private static final IntValue IN_CLOUD_VERTICAL_PADDING_BLOCKS = range(CLIENT, "inCloudVerticalPaddingBlocks", 16, 0, 64);

	/**
	 * The soft terrain fade defaults to 0 blocks within 0..64.
	 */
	private static final IntValue SOFT_TERRAIN_FADE_BLOCKS = range(CLIENT, "softTerrainFadeBlocks", 0, 0, 64);
	private static final BooleanValue DEFERRED_CLOUDS = CLIENT.define("deferredClouds", false);
	private static final BooleanValue CLOUD_NIGHT_BOOST = CLIENT.define("cloudNightBoost", false);
	/**
	 * Night boost and moon glow both run 0..200 percent; the glow sharpness stops at 95.
	 */
	private static final IntValue CLOUD_NIGHT_BOOST_PERCENT = range(CLIENT, "cloudNightBoostPercent", 100, 0, 200);
	private static final IntValue CLOUD_MOON_GLOW_PERCENT = range(CLIENT, "cloudMoonGlowPercent", 0, 0, 200);
	private static final IntValue CLOUD_MOON_GLOW_SHARPNESS_PERCENT = range(CLIENT, "cloudMoonGlowSharpnessPercent", 75, 0, 95);
	private static final BooleanValue IN_CLOUD_SHADER_MATCH = CLIENT.define("inCloudShaderMatch", false);
	private static final IntValue IN_CLOUD_SHADER_SKY_TINT_PERCENT = range(CLIENT, "inCloudShaderSkyTintPercent", 50, 0, 100);
	/**
	 * Brightness starts at 20, so the setter cannot drive it to 0, while sky tint and saturation
	 * can reach 0.
	 */
	private static final IntValue IN_CLOUD_SHADER_BRIGHTNESS_PERCENT = range(CLIENT, "inCloudShaderBrightnessPercent", 100, 20, 200);
	private static final IntValue IN_CLOUD_SHADER_SATURATION_PERCENT = range(CLIENT, "inCloudShaderSaturationPercent", 100, 0, 200);
	private static final BooleanValue IN_CLOUD_FAR_EDGE_FADE = CLIENT.define("inCloudFarEdgeFade", false);
	/**
	 * Percent 0..90, default 25.
	 */
	private static final IntValue IN_CLOUD_FAR_EDGE_FADE_PERCENT = range(CLIENT, "inCloudFarEdgeFadePercent", 25, 0, 90);
	private static final IntValue FAR_CLOUD_FOG_RESIST_PERCENT = range(CLIENT, "farCloudFogResistPercent", 0, 0, 100);

	/** The client options, in {@code peltanix-client.toml}. */
	public static final ModConfigSpec CLIENT_SPEC = CLIENT.build();

	/**
	 * Started only after CLIENT_SPEC is built, so the options below go into the server spec alone.
	 */
	private static final ModConfigSpec.Builder SERVER = new ModConfigSpec.Builder();

	/**
	 * The lower bound 1 is what keeps cloudScale from returning 0: the spec holds the file's value
	 * in 1..8, and setCloudScale(0) stores 1.
	 */
	private static final IntValue CLOUD_SCALE = range(SERVER, "cloudScale", 1, 1, 8);
	/**
	 * Percent 0..400, default 0.
	 */
	private static final IntValue CLOUD_SPAWN_RADIUS_PERCENT = range(SERVER, "cloudSpawnRadiusPercent", 0, 0, 400);
	/**
	 * The block radius reaches 1000000 and has no setter in this class.
	 */
	private static final IntValue CLOUD_SPAWN_RADIUS_BLOCKS = range(SERVER, "cloudSpawnRadiusBlocks", 0, 0, 1000000);
	/**
	 * Density 10..1600 percent, default 100; setCloudDensityPercent(5) stores 10.
	 */
	private static final IntValue CLOUD_DENSITY_PERCENT = range(SERVER, "cloudDensityPercent", 100, 10, 1600);

	/** The per-world options, kept with the world and synced to its clients. */
	public static final ModConfigSpec SERVER_SPEC = SERVER.build();

	/**
	 * No instances: every member here is static.
	 */
	private PeltaNixConfig() {
	}

	/**
	 * Every IntValue in this class is made here, and set relies on it: an IntValue defined any
	 * other way has no RANGES entry, and set would then fail on the null array. The bounds are
	 * stored as a two-element array, min first.
	 */
	private static IntValue range(ModConfigSpec.Builder builder, String name, int defaultValue, int min, int max) {
		IntValue value = builder.defineInRange(name, defaultValue, min, max);
		RANGES.put(value, new int[] {min, max});
		return value;
	}

	/**
	 * The value is written, then the spec is saved to its file at once; the caller passes the spec
	 * the value belongs to, CLIENT_SPEC or SERVER_SPEC.
	 */
	private static void set(BooleanValue value, boolean on, ModConfigSpec spec) {
		value.set(on);
		spec.save();
	}

	/**
	 * Clamps with the bounds recorded by range before storing: for rainRadius (12..48), 60 stores
	 * 48 and 5 stores 12. The save follows each write, so every setter call writes the file once.
	 */
	private static void set(IntValue value, int v, ModConfigSpec spec) {
		int[] range = RANGES.get(value);
		value.set(Mth.clamp(v, range[0], range[1]));
		spec.save();
	}

	/** A world value; its default until the world's config is loaded (or synced from the server). */
	private static int world(IntValue value) {
		// isLoaded stays false until the world's server config is read or synced, so before then
		// the world getters report defaults such as scale 1 and density 100.
		return SERVER_SPEC.isLoaded() ? value.get() : value.getDefault();
	}

	/**
	 * Client getters read the value on each call; this class keeps no copy, so a setter's write
	 * shows at the next read.
	 */
	public static boolean cloudSkipIdleMeshReadback() { return CLOUD_SKIP_IDLE_MESH_READBACK.get(); }
	/**
	 * Client setters pass CLIENT_SPEC, so the save goes to the client file.
	 */
	public static void setCloudSkipIdleMeshReadback(boolean on) { set(CLOUD_SKIP_IDLE_MESH_READBACK, on, CLIENT_SPEC); }
	public static boolean syncFreeMeshPath() { return SYNC_FREE_MESH_PATH.get(); }
	public static void setSyncFreeMeshPath(boolean on) { set(SYNC_FREE_MESH_PATH, on, CLIENT_SPEC); }
	public static boolean staggerFarRings() { return STAGGER_FAR_RINGS.get(); }
	public static void setStaggerFarRings(boolean on) { set(STAGGER_FAR_RINGS, on, CLIENT_SPEC); }
	public static int meshUpdateRateHz() { return MESH_UPDATE_RATE_HZ.get(); }
	public static void setMeshUpdateRateHz(int v) { set(MESH_UPDATE_RATE_HZ, v, CLIENT_SPEC); }
	public static int cloudShadowInterval() { return CLOUD_SHADOW_INTERVAL.get(); }
	public static void setCloudShadowInterval(int v) { set(CLOUD_SHADOW_INTERVAL, v, CLIENT_SPEC); }
	public static boolean skipStormFogWhenClear() { return SKIP_STORM_FOG_WHEN_CLEAR.get(); }
	public static void setSkipStormFogWhenClear(boolean on) { set(SKIP_STORM_FOG_WHEN_CLEAR, on, CLIENT_SPEC); }
	public static int meshBufferOpaqueMB() { return MESH_BUFFER_OPAQUE_MB.get(); }
	public static int meshBufferTransparentMB() { return MESH_BUFFER_TRANSPARENT_MB.get(); }

	public static int smoothCloudLevels() { return SMOOTH_CLOUD_LEVELS.get(); }
	public static void setSmoothCloudLevels(int v) { set(SMOOTH_CLOUD_LEVELS, v, CLIENT_SPEC); }
	public static int smoothCloudCubePercent() { return SMOOTH_CLOUD_CUBE_PERCENT.get(); }
	public static void setSmoothCloudCubePercent(int v) { set(SMOOTH_CLOUD_CUBE_PERCENT, v, CLIENT_SPEC); }
	public static int smoothCloudMinPixels() { return SMOOTH_CLOUD_MIN_PIXELS.get(); }
	public static void setSmoothCloudMinPixels(int v) { set(SMOOTH_CLOUD_MIN_PIXELS, v, CLIENT_SPEC); }
	public static boolean lodNoiseFilter() { return LOD_NOISE_FILTER.get(); }
	public static void setLodNoiseFilter(boolean on) { set(LOD_NOISE_FILTER, on, CLIENT_SPEC); }
	public static int smallCloudDetailLevels() { return SMALL_CLOUD_DETAIL_LEVELS.get(); }
	public static void setSmallCloudDetailLevels(int v) { set(SMALL_CLOUD_DETAIL_LEVELS, v, CLIENT_SPEC); }
	public static int smallCloudDetailTargetCells() { return SMALL_CLOUD_DETAIL_TARGET_CELLS.get(); }
	public static void setSmallCloudDetailTargetCells(int v) { set(SMALL_CLOUD_DETAIL_TARGET_CELLS, v, CLIENT_SPEC); }
	public static int smallCloudFeatureCells() { return SMALL_CLOUD_FEATURE_CELLS.get(); }
	public static void setSmallCloudFeatureCells(int v) { set(SMALL_CLOUD_FEATURE_CELLS, v, CLIENT_SPEC); }
	public static int farSmallCloudCullPercent() { return FAR_SMALL_CLOUD_CULL_PERCENT.get(); }
	public static void setFarSmallCloudCullPercent(int v) { set(FAR_SMALL_CLOUD_CULL_PERCENT, v, CLIENT_SPEC); }
	public static int farSmallCloudCullBlocks() { return FAR_SMALL_CLOUD_CULL_BLOCKS.get(); }
	public static void setFarSmallCloudCullBlocks(int v) { set(FAR_SMALL_CLOUD_CULL_BLOCKS, v, CLIENT_SPEC); }
	public static int cloudMaxLodLevel() { return CLOUD_MAX_LOD_LEVEL.get(); }
	public static void setCloudMaxLodLevel(int v) { set(CLOUD_MAX_LOD_LEVEL, v, CLIENT_SPEC); }
	public static int bigCloudLodPercent() { return BIG_CLOUD_LOD_PERCENT.get(); }
	public static void setBigCloudLodPercent(int v) { set(BIG_CLOUD_LOD_PERCENT, v, CLIENT_SPEC); }
	public static int smallCloudLodPercent() { return SMALL_CLOUD_LOD_PERCENT.get(); }
	public static void setSmallCloudLodPercent(int v) { set(SMALL_CLOUD_LOD_PERCENT, v, CLIENT_SPEC); }
	public static int cloudMinClusterNeighbors() { return CLOUD_MIN_CLUSTER_NEIGHBORS.get(); }
	public static void setCloudMinClusterNeighbors(int v) { set(CLOUD_MIN_CLUSTER_NEIGHBORS, v, CLIENT_SPEC); }

	public static int dhCloudDistancePercent() { return DH_CLOUD_DISTANCE_PERCENT.get(); }
	public static void setDhCloudDistancePercent(int v) { set(DH_CLOUD_DISTANCE_PERCENT, v, CLIENT_SPEC); }
	public static boolean extendCloudFieldToDh() { return EXTEND_CLOUD_FIELD_TO_DH.get(); }
	public static void setExtendCloudFieldToDh(boolean on) { set(EXTEND_CLOUD_FIELD_TO_DH, on, CLIENT_SPEC); }

	public static boolean downpourRain() { return DOWNPOUR_RAIN.get(); }
	public static void setDownpourRain(boolean on) { set(DOWNPOUR_RAIN, on, CLIENT_SPEC); }
	public static int rainDensityPercent() { return RAIN_DENSITY_PERCENT.get(); }
	public static void setRainDensityPercent(int v) { set(RAIN_DENSITY_PERCENT, v, CLIENT_SPEC); }
	/** The rain density as a multiplier: 1 at 100%. */
	public static float rainDensity() { return rainDensityPercent() / 100.0f; }
	public static int rainRadius() { return RAIN_RADIUS.get(); }
	public static void setRainRadius(int v) { set(RAIN_RADIUS, v, CLIENT_SPEC); }
	public static int rainMaxStreaks() { return RAIN_MAX_STREAKS.get(); }
	public static void setRainMaxStreaks(int v) { set(RAIN_MAX_STREAKS, v, CLIENT_SPEC); }
	public static boolean rainWeather() { return RAIN_WEATHER.get(); }
	public static boolean rainWetGround() { return RAIN_WET_GROUND.get(); }
	public static int rainWindPercent() { return RAIN_WIND_PERCENT.get(); }
	public static int rainFogPercent() { return RAIN_FOG_PERCENT.get(); }

	public static boolean stormFogRainBehindClouds() { return STORM_FOG_RAIN_BEHIND_CLOUDS.get(); }
	public static void setStormFogRainBehindClouds(boolean on) { set(STORM_FOG_RAIN_BEHIND_CLOUDS, on, CLIENT_SPEC); }
	public static boolean disableDistantRainBlur() { return DISABLE_DISTANT_RAIN_BLUR.get(); }
	public static void setDisableDistantRainBlur(boolean on) { set(DISABLE_DISTANT_RAIN_BLUR, on, CLIENT_SPEC); }
	public static int stormFogShadowMapSize() { return STORM_FOG_SHADOW_MAP_SIZE.get(); }
	public static void setStormFogShadowMapSize(int v) { set(STORM_FOG_SHADOW_MAP_SIZE, v, CLIENT_SPEC); }

	public static boolean cloudFogOwnRange() { return CLOUD_FOG_OWN_RANGE.get(); }
	public static void setCloudFogOwnRange(boolean on) { set(CLOUD_FOG_OWN_RANGE, on, CLIENT_SPEC); }
	public static int cloudFogStartPercent() { return CLOUD_FOG_START_PERCENT.get(); }
	public static void setCloudFogStartPercent(int v) { set(CLOUD_FOG_START_PERCENT, v, CLIENT_SPEC); }
	public static int cloudFogEndPercent() { return CLOUD_FOG_END_PERCENT.get(); }
	public static void setCloudFogEndPercent(int v) { set(CLOUD_FOG_END_PERCENT, v, CLIENT_SPEC); }
	public static boolean shaderFogOnClouds() { return SHADER_FOG_ON_CLOUDS.get(); }
	public static void setShaderFogOnClouds(boolean on) { set(SHADER_FOG_ON_CLOUDS, on, CLIENT_SPEC); }
	public static int shaderFogReachPercent() { return SHADER_FOG_REACH_PERCENT.get(); }
	public static void setShaderFogReachPercent(int v) { set(SHADER_FOG_REACH_PERCENT, v, CLIENT_SPEC); }
	public static boolean altitudeFogRelief() { return ALTITUDE_FOG_RELIEF.get(); }
	public static void setAltitudeFogRelief(boolean on) { set(ALTITUDE_FOG_RELIEF, on, CLIENT_SPEC); }
	public static int altitudeFogStartBlocks() { return ALTITUDE_FOG_START_BLOCKS.get(); }
	public static void setAltitudeFogStartBlocks(int v) { set(ALTITUDE_FOG_START_BLOCKS, v, CLIENT_SPEC); }
	public static int altitudeFogFullBlocks() { return ALTITUDE_FOG_FULL_BLOCKS.get(); }
	public static void setAltitudeFogFullBlocks(int v) { set(ALTITUDE_FOG_FULL_BLOCKS, v, CLIENT_SPEC); }
	public static int altitudeFogStartPercent() { return ALTITUDE_FOG_START_PERCENT.get(); }
	public static void setAltitudeFogStartPercent(int v) { set(ALTITUDE_FOG_START_PERCENT, v, CLIENT_SPEC); }

	public static boolean fixTransparentCloudEdges() { return FIX_TRANSPARENT_CLOUD_EDGES.get(); }
	public static void setFixTransparentCloudEdges(boolean on) { set(FIX_TRANSPARENT_CLOUD_EDGES, on, CLIENT_SPEC); }
	public static int transparentEdgeSmoothingPercent() { return TRANSPARENT_EDGE_SMOOTHING_PERCENT.get(); }
	public static void setTransparentEdgeSmoothingPercent(int v) { set(TRANSPARENT_EDGE_SMOOTHING_PERCENT, v, CLIENT_SPEC); }
	/** How far the transparent-edge fix flattens the OIT depth weighting, 0..1; 0 while the fix is off. */
	public static float transparentEdgeWeightFlatten() {
		// With the fix on and the default 80 this gives 0.8; with the fix off it is 0 whatever the
		// stored percent.
		return fixTransparentCloudEdges() ? transparentEdgeSmoothingPercent() / 100.0f : 0.0f;
	}

	public static boolean inCloudEnabled() { return IN_CLOUD_ENABLED.get(); }
	public static void setInCloudEnabled(boolean on) { set(IN_CLOUD_ENABLED, on, CLIENT_SPEC); }
	public static boolean inCloudSolidFaces() { return IN_CLOUD_SOLID_FACES.get(); }
	public static void setInCloudSolidFaces(boolean on) { set(IN_CLOUD_SOLID_FACES, on, CLIENT_SPEC); }
	public static boolean inCloudInteriorFillEnabled() { return IN_CLOUD_INTERIOR_FILL_ENABLED.get(); }
	public static void setInCloudInteriorFillEnabled(boolean on) { set(IN_CLOUD_INTERIOR_FILL_ENABLED, on, CLIENT_SPEC); }
	public static int inCloudViewDistanceBlocks() { return IN_CLOUD_VIEW_DISTANCE_BLOCKS.get(); }
	public static void setInCloudViewDistanceBlocks(int v) { set(IN_CLOUD_VIEW_DISTANCE_BLOCKS, v, CLIENT_SPEC); }
	public static int inCloudHazePercent() { return IN_CLOUD_HAZE_PERCENT.get(); }
	public static void setInCloudHazePercent(int v) { set(IN_CLOUD_HAZE_PERCENT, v, CLIENT_SPEC); }
	public static boolean inCloudSolidViewShell() { return IN_CLOUD_SOLID_VIEW_SHELL.get(); }
	public static void setInCloudSolidViewShell(boolean on) { set(IN_CLOUD_SOLID_VIEW_SHELL, on, CLIENT_SPEC); }
	public static boolean inCloudFogEnabled() { return IN_CLOUD_FOG_ENABLED.get(); }
	public static void setInCloudFogEnabled(boolean on) { set(IN_CLOUD_FOG_ENABLED, on, CLIENT_SPEC); }
	public static int inCloudDensityPercent() { return IN_CLOUD_DENSITY_PERCENT.get(); }
	public static void setInCloudDensityPercent(int v) { set(IN_CLOUD_DENSITY_PERCENT, v, CLIENT_SPEC); }
	public static int inCloudVerticalPaddingBlocks() { return IN_CLOUD_VERTICAL_PADDING_BLOCKS.get(); }
	public static void setInCloudVerticalPaddingBlocks(int v) { set(IN_CLOUD_VERTICAL_PADDING_BLOCKS, v, CLIENT_SPEC); }

	public static int softTerrainFadeBlocks() { return SOFT_TERRAIN_FADE_BLOCKS.get(); }
	public static void setSoftTerrainFadeBlocks(int v) { set(SOFT_TERRAIN_FADE_BLOCKS, v, CLIENT_SPEC); }
	public static boolean deferredClouds() { return DEFERRED_CLOUDS.get(); }
	public static void setDeferredClouds(boolean on) { set(DEFERRED_CLOUDS, on, CLIENT_SPEC); }
	public static boolean cloudNightBoost() { return CLOUD_NIGHT_BOOST.get(); }
	public static void setCloudNightBoost(boolean on) { set(CLOUD_NIGHT_BOOST, on, CLIENT_SPEC); }
	public static int cloudNightBoostPercent() { return CLOUD_NIGHT_BOOST_PERCENT.get(); }
	public static void setCloudNightBoostPercent(int v) { set(CLOUD_NIGHT_BOOST_PERCENT, v, CLIENT_SPEC); }
	public static int cloudMoonGlowPercent() { return CLOUD_MOON_GLOW_PERCENT.get(); }
	public static void setCloudMoonGlowPercent(int v) { set(CLOUD_MOON_GLOW_PERCENT, v, CLIENT_SPEC); }
	public static int cloudMoonGlowSharpnessPercent() { return CLOUD_MOON_GLOW_SHARPNESS_PERCENT.get(); }
	public static void setCloudMoonGlowSharpnessPercent(int v) { set(CLOUD_MOON_GLOW_SHARPNESS_PERCENT, v, CLIENT_SPEC); }
	public static boolean inCloudShaderMatch() { return IN_CLOUD_SHADER_MATCH.get(); }
	public static void setInCloudShaderMatch(boolean on) { set(IN_CLOUD_SHADER_MATCH, on, CLIENT_SPEC); }
	public static int inCloudShaderSkyTintPercent() { return IN_CLOUD_SHADER_SKY_TINT_PERCENT.get(); }
	public static void setInCloudShaderSkyTintPercent(int v) { set(IN_CLOUD_SHADER_SKY_TINT_PERCENT, v, CLIENT_SPEC); }
	public static int inCloudShaderBrightnessPercent() { return IN_CLOUD_SHADER_BRIGHTNESS_PERCENT.get(); }
	public static void setInCloudShaderBrightnessPercent(int v) { set(IN_CLOUD_SHADER_BRIGHTNESS_PERCENT, v, CLIENT_SPEC); }
	public static int inCloudShaderSaturationPercent() { return IN_CLOUD_SHADER_SATURATION_PERCENT.get(); }
	public static void setInCloudShaderSaturationPercent(int v) { set(IN_CLOUD_SHADER_SATURATION_PERCENT, v, CLIENT_SPEC); }
	public static boolean inCloudFarEdgeFade() { return IN_CLOUD_FAR_EDGE_FADE.get(); }
	public static void setInCloudFarEdgeFade(boolean on) { set(IN_CLOUD_FAR_EDGE_FADE, on, CLIENT_SPEC); }
	public static int inCloudFarEdgeFadePercent() { return IN_CLOUD_FAR_EDGE_FADE_PERCENT.get(); }
	public static void setInCloudFarEdgeFadePercent(int v) { set(IN_CLOUD_FAR_EDGE_FADE_PERCENT, v, CLIENT_SPEC); }
	public static int farCloudFogResistPercent() { return FAR_CLOUD_FOG_RESIST_PERCENT.get(); }
	public static void setFarCloudFogResistPercent(int v) { set(FAR_CLOUD_FOG_RESIST_PERCENT, v, CLIENT_SPEC); }

	/** The cloud scale setting, 1..8 (1 = Simple Clouds' own size). */
	public static int cloudScaleSetting() { return world(CLOUD_SCALE); }
	/**
	 * World setters save SERVER_SPEC rather than the client file.
	 */
	public static void setCloudScale(int v) { set(CLOUD_SCALE, v, SERVER_SPEC); }
	/** The active cloud scale as a multiplier; never 0. */
	public static float cloudScale() { return cloudScaleSetting(); }
	/**
	 * Like every world getter, this gives the default 0 until the server spec is loaded.
	 */
	public static int cloudSpawnRadiusPercent() { return world(CLOUD_SPAWN_RADIUS_PERCENT); }
	public static void setCloudSpawnRadiusPercent(int v) { set(CLOUD_SPAWN_RADIUS_PERCENT, v, SERVER_SPEC); }
	/** A fixed spawn radius in blocks, from the world config only; 0 = unset. */
	public static int cloudSpawnRadiusBlocks() { return world(CLOUD_SPAWN_RADIUS_BLOCKS); }
	/**
	 * Before the server spec loads this gives 100, the option's default.
	 */
	public static int cloudDensityPercent() { return world(CLOUD_DENSITY_PERCENT); }
	/**
	 * Same clamp and save as the client setters, but on the server spec:
	 * setCloudDensityPercent(2000) stores 1600.
	 */
	public static void setCloudDensityPercent(int v) { set(CLOUD_DENSITY_PERCENT, v, SERVER_SPEC); }
}
