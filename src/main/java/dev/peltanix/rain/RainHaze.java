package dev.peltanix.rain;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.peltanix.bench.BscBench;
import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.core.IrisBridge;
import dev.peltanix.dh.CloudDhDepth;
import dev.peltanix.immersion.CloudGlass;
import dev.peltanix.immersion.InteriorFillState;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.mixin.MixinPostChain;

import java.nio.FloatBuffer;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Fullscreen post pass for rain: distance haze and wet ground (Mode 0), and a cover mode (Mode 1) that
 * fills holes using a near-depth texture while clouds envelop the camera.
 *
 * <p>Skipped while shader packs are running.
 */
public final class RainHaze {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation CHAIN = ResourceLocation.fromNamespaceAndPath(
        "peltanix", "shaders/post/rain_haze.json");

    /** Ceiling on the haze opacity. */
    private static final float MAX_STRENGTH = 0.9f;

    /** Range, in blocks, passed to the shader for ground wetness. */
    private static final float WET_RANGE = 48f;

    /** Side length, in texels and blocks, of the height map around the camera. */
    private static final int HEIGHTMAP_SIZE = 160;

    /** Minimum time between height map reads while the camera stays in place. */
    private static final long HEIGHTMAP_INTERVAL_NANOS = 1_000_000_000L;

    /** Off with {@code -Dbsc.rainHaze=false}. */
    private static final boolean ENABLED = !"false".equals(System.getProperty("bsc.rainHaze"));

    private static PostChain chain;
    private static int width;
    private static int height;
    private static boolean failed;
    /** One-line summary, logged the first time the pass runs. */
    private static boolean logged;

    /** MOTION_BLOCKING height map around the camera, re-read when stale (see {@link #updateHeightmap}). */
    private static int heightmapTexture = -1;
    private static FloatBuffer heightmapData;
    /** World block of the texel at index zero. */
    private static int heightmapOriginX;
    private static int heightmapOriginZ;
    /** When the current map was read. */
    private static long heightmapReadAt;
    /** Level the map was read from, so a different level forces a re-read. */
    private static ClientLevel heightmapLevel;

    private RainHaze() {
    }

    /**
     * Clearing failed lets the next draw try to build the chain again after a reload.
     */
    public static void onResourceReload() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        failed = false;
    }

    /**
     * The haze colour: the sky blended with the cloud colour, then pulled partly toward grey.
     * Null when there is no level, renderer or game renderer.
     */
    public static float[] hazeColor(final float partialTick) {
        final Minecraft mc = Minecraft.getInstance();
        final SimpleCloudsRenderer renderer =
            SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        if (mc.level == null || renderer == null || mc.gameRenderer == null) return null;

        final Vec3 sky = mc.level.getSkyColor(
            mc.gameRenderer.getMainCamera().getPosition(), partialTick);
        final float[] cloud = renderer.getCloudColor(partialTick);
        // The haze is 45% sky and 55% cloud colour. For example, sky (1, 0, 0) with cloud (0, 0,
        // 0) gives r 0.45.
        final float r = (float) sky.x * 0.45f + cloud[0] * 0.55f;
        final float g = (float) sky.y * 0.45f + cloud[1] * 0.55f;
        final float b = (float) sky.z * 0.45f + cloud[2] * 0.55f;

        // Move 30% of the way toward grey.
        final float grey = r * 0.3f + g * 0.5f + b * 0.2f;
        // The grey weights sum to 1. For (1, 0, 0) grey is 0.3, so the result is (0.79, 0.09,
        // 0.09).
        return new float[] { r * 0.7f + grey * 0.3f, g * 0.7f + grey * 0.3f, b * 0.7f + grey * 0.3f };
    }

    /** Whether the rain haze or the wet ground is drawn this frame; the one gate of {@link #draw}. */
    public static boolean hazeNeeded() {
        return !failed && ENABLED && DownpourRenderer.enabled() && !IrisBridge.shadersRunning()
            && (RainFog.rainFogStrength() > 0.003f || wetness() > 0.003f);
    }

    private static float wetness() {
        return RainWeather.enabled() && PeltaNixConfig.rainWetGround() ? RainWeather.get().wetness() : 0f;
    }

    /** Draws the haze and wet ground over the finished terrain and particles, before the weather. */
    @SubscribeEvent
    public static void onStage(final RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        draw(event.getModelViewMatrix(), event.getProjectionMatrix(), event.getCamera(),
            event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /**
     * Draws the haze and wet-ground pass.
     */
    public static void draw(final Matrix4f modelView, final Matrix4f projMat, final Camera camera,
        final float partialTick) {
        // Nothing visible to draw.
        if (!hazeNeeded()) return;
        final float strength = RainFog.rainFogStrength();
        final float wetness = wetness();

        if (BscBench.ENABLED) BscBench.beginSection("rain_haze");
        try {
            drawChecked(modelView, projMat, camera, partialTick, strength, wetness);
        } finally {
            if (BscBench.ENABLED) BscBench.endSection("rain_haze");
        }
    }

    /**
     * Build the chain lazily on the main target and keep it sized to it. Returns false if it could not be
     * loaded; the pass then stays off until the next resource reload.
     */
    private static boolean ensureChain(final Minecraft mc, final RenderTarget main) {
        if (chain == null) {
            try {
                chain = new PostChain(mc.getTextureManager(), mc.getResourceManager(), main, CHAIN);
                // The chain is sized to the main target straight away. The recorded width and
                // height then let later frames resize it only when the window changes.
                chain.resize(main.width, main.height);
                width = main.width;
                height = main.height;
            } catch (final Exception e) {
                failed = true;
                LOGGER.error("[Better Simple Clouds] the rain surface shader could not be loaded; "
                    + "rain will neither wet the ground nor fog the view.", e);
                return false;
            }
        } else if (width != main.width || height != main.height) {
            chain.resize(main.width, main.height);
            width = main.width;
            height = main.height;
        }

        return true;
    }

    /**
     * Run the chain without blending, depth test or depth writes, then restore depth state and rebind the
     * main target for writing.
     */
    private static void process(final RenderTarget main, final float partialTick) {
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        RenderSystem.depthMask(false);
        chain.process(partialTick);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        // The chain leaves its own targets bound. This puts the main target back for the passes
        // drawn after it, without changing the viewport.
        main.bindWrite(false);
    }

    /** Cover radius passed to the shader in cover mode. */
    private static final float COVER_RADIUS = 0.08f;

    /** Cover mode: fills holes using the given near-depth texture while clouds envelop the camera. */
    public static void coverHoles(final int nearDepthTexture, final float partialTick) {
        if (failed || !ENABLED || nearDepthTexture <= 0 || IrisBridge.shadersRunning()) return;
        if (InteriorFillState.envelopment <= 0.02f) return;
        final Minecraft mc = Minecraft.getInstance();
        final RenderTarget main = mc.getMainRenderTarget();
        if (mc.level == null || main == null || main.width <= 0 || main.height <= 0
            || !ensureChain(mc, main)) return;

        if (BscBench.ENABLED) BscBench.beginSection("cloud_cover");
        try {
            // Uniforms keep their values between runs, so each caller sets Mode itself. Cover mode
            // leaves every other uniform as the last haze draw set it.
            for (final PostPass pass : ((MixinPostChain) chain).simpleclouds$getPostPasses()) {
                final EffectInstance effect = pass.getEffect();
                effect.safeGetUniform("Mode").set(1f);
                effect.setSampler("NearDepthSampler", () -> nearDepthTexture);
                effect.safeGetUniform("CoverRadius").set(COVER_RADIUS);
            }
            process(main, partialTick);
        } finally {
            if (BscBench.ENABLED) BscBench.endSection("cloud_cover");
        }
    }

    private static void drawChecked(final Matrix4f modelView, final Matrix4f projMat, final Camera camera,
        final float partialTick, final float strength, final float wetness) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || camera == null || camera.getFluidInCamera() != FogType.NONE) return;

        final RenderTarget main = mc.getMainRenderTarget();
        if (main == null || main.width <= 0 || main.height <= 0) return;
        if (!ensureChain(mc, main)) return;

        final RainWeather weather = RainWeather.get();
        final float end = weather.visibilityBlocks();
        // The fog starts nearer as the severity rises.
        final float start = end * (0.1f + 0.3f * (1f - weather.severity()));

        final float[] fog = hazeColor(partialTick);
        if (fog == null) return;

        // invert() works in place, so copies are taken and the caller's matrices stay unchanged.
        final Matrix4f inverse = new Matrix4f(projMat).invert();

        // Distant Horizons LOD depth and its inverse projection, when available.
        int dhDepth = 0;
        float[] dhConvention = null;
        Matrix4f dhInverse = null;
        if (CloudDhDepth.dhLoaded()) {
            dhDepth = CloudDhDepth.rawLodDepthTexture();
            if (dhDepth > 0) {
                dhConvention = CloudDhDepth.lodDepthConvention();
                dhInverse = new Matrix4f(CloudDhDepth.lodInverseProjection());
            }
        }
        // dhDepth is reassigned above, so the sampler lambdas need this effectively final copy.
        final int dhDepthId = dhDepth;

        final Vec3 cam = camera.getPosition();
        final Matrix4f inverseView = new Matrix4f(modelView).invert();
        final Vector3f up = modelView.transformDirection(new Vector3f(0f, 1f, 0f)).normalize();

        final float[] wetSky = wetSkyColor(mc, cam, partialTick, fog);

        // Read the height map only when the ground is wet enough to show it.
        if (wetness > 0.003f) updateHeightmap(mc.level, cam);
        // With no texture the id is 0, and Wetness is forced to 0 below, so the shader never reads
        // an empty map.
        final int heightmapId = heightmapTexture > 0 ? heightmapTexture : 0;

        // Glass filter, when CloudGlass has one this frame.
        final boolean glass = CloudGlass.prepareFilter();
        final int opaqueDepthId = glass ? CloudGlass.depthTexture(main) : 0;
        final int glassFilterId = glass ? CloudGlass.filterTexture() : 0;

        for (final PostPass pass : ((MixinPostChain) chain).simpleclouds$getPostPasses()) {
            final EffectInstance effect = pass.getEffect();
            effect.safeGetUniform("GlassOn").set(glass ? 1f : 0f);
            effect.setSampler("OpaqueDepthSampler", () -> opaqueDepthId);
            effect.setSampler("GlassFilterSampler", () -> glassFilterId);
            effect.safeGetUniform("InverseProjMat").set(inverse);
            effect.safeGetUniform("FogStart").set(start);
            effect.safeGetUniform("FogEnd").set(end);
            effect.safeGetUniform("FogColor").set(fog[0], fog[1], fog[2]);
            effect.safeGetUniform("Strength").set(strength * MAX_STRENGTH);
            effect.setSampler("DhDepthSampler", () -> dhDepthId);
            effect.safeGetUniform("DhEnabled").set(dhDepth > 0 ? 1f : 0f);
            if (dhDepth > 0) {
                effect.safeGetUniform("DhInverseProjMat").set(dhInverse);
                effect.safeGetUniform("DhReverse").set(dhConvention[0]);
                effect.safeGetUniform("DhRange").set(dhConvention[1]);
            }
            effect.safeGetUniform("Wetness").set(heightmapId > 0 ? wetness : 0f);
            effect.safeGetUniform("WetRange").set(WET_RANGE);
            effect.safeGetUniform("InverseModelViewMat").set(inverseView);
            effect.safeGetUniform("CameraPos").set((float) cam.x, (float) cam.y, (float) cam.z);
            effect.safeGetUniform("UpView").set(up.x, up.y, up.z);
            effect.safeGetUniform("WetSkyColor").set(wetSky[0], wetSky[1], wetSky[2]);
            effect.setSampler("HeightmapSampler", () -> heightmapId);
            // When there is no map this origin may be stale. That is harmless because Wetness is 0
            // then.
            effect.safeGetUniform("HeightmapOrigin").set(heightmapOriginX, heightmapOriginZ);
            effect.safeGetUniform("HeightmapSize").set((float) HEIGHTMAP_SIZE);

            // The wrap at 72 000 ticks keeps the float small: time runs in seconds from 0 up to
            // just under 3600, and then wraps.
            effect.safeGetUniform("RainTime").set((mc.level.getGameTime() % 72_000L + partialTick) / 20f);
            effect.safeGetUniform("RainLevel").set(weather.rainLevel());
            // The cloud base is kept at least 24 blocks above the camera, even when the camera is
            // at or above the ceiling.
            effect.safeGetUniform("CloudBase").set(Math.max(weather.ceiling() - (float) cam.y, 24f));
            effect.safeGetUniform("Mode").set(0f);
        }

        process(main, partialTick);

        if (!logged) {
            logged = true;
            LOGGER.info("[Better Simple Clouds] rain surface pass up: haze to {} blocks at {}%, "
                    + "ground wetness {} (severity {}).",
                Math.round(end), Math.round(strength * 100f),
                String.format(Locale.ROOT, "%.2f", wetness),
                String.format(Locale.ROOT, "%.2f", weather.severity()));
        }
    }

    /**
     * Colour of the sky as wet ground reflects it: mostly the sky's luminance with a trace of its colour,
     * blended toward the haze colour.
     */
    private static float[] wetSkyColor(final Minecraft mc, final Vec3 cam, final float partialTick,
        final float[] haze) {
        final Vec3 sky = mc.level.getSkyColor(cam, partialTick);
        // Rough luminance, weighted toward green.
        final float lum = (float) (sky.x * 0.3 + sky.y * 0.5 + sky.z * 0.2);
        final float r = lum * 0.75f + (float) sky.x * 0.25f;
        final float g = lum * 0.75f + (float) sky.y * 0.25f;
        final float b = lum * 0.75f + (float) sky.z * 0.25f;

        // The result keeps 65% of the wet sky and takes 35% from the haze colour.
        return new float[] {r * 0.65f + haze[0] * 0.35f, g * 0.65f + haze[1] * 0.35f, b * 0.65f + haze[2] * 0.35f};
    }

    /**
     * Refresh the MOTION_BLOCKING height map around the camera. It is re-read when the camera has moved a
     * quarter of the map, the level has changed, or the last read is older than
     * {@link #HEIGHTMAP_INTERVAL_NANOS}.
     */
    private static void updateHeightmap(final ClientLevel level, final Vec3 cam) {
        final int centreX = Mth.floor(cam.x);
        final int centreZ = Mth.floor(cam.z);
        // For example, a camera at x 100.7 gives centre 100 and origin 20, so the map covers
        // blocks 20 to 179.
        final int originX = centreX - HEIGHTMAP_SIZE / 2;
        final int originZ = centreZ - HEIGHTMAP_SIZE / 2;
        final long now = System.nanoTime();
        // The map is re-read after a shift of more than 40 blocks (160 / 4). The camera then stays
        // at least 40 blocks inside each edge.
        final boolean moved = Math.abs(originX - heightmapOriginX) > HEIGHTMAP_SIZE / 4
            || Math.abs(originZ - heightmapOriginZ) > HEIGHTMAP_SIZE / 4;
        // A texture id of 0 or less forces the first read. The level is compared by identity, so
        // switching levels always re-reads.
        if (heightmapTexture > 0 && level == heightmapLevel && !moved
            && now - heightmapReadAt < HEIGHTMAP_INTERVAL_NANOS) return;

        if (heightmapData == null) {
            // The buffer is allocated once in native memory and reused for every read.
            heightmapData = MemoryUtil.memAllocFloat(HEIGHTMAP_SIZE * HEIGHTMAP_SIZE);
        }
        heightmapData.clear();

        // Rows run along z and columns along x, which matches the texture's width and height
        // order.
        for (int dz = 0; dz < HEIGHTMAP_SIZE; dz++) {
            for (int dx = 0; dx < HEIGHTMAP_SIZE; dx++) {
                heightmapData.put(level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    originX + dx, originZ + dz));
            }
        }
        // flip sets the limit to the 25 600 floats just written, so the upload takes exactly one
        // full map.
        heightmapData.flip();

        // Restore the previously bound texture afterwards.
        final int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // The first read allocates storage. Later reads overwrite it in place at the same size.
        if (heightmapTexture <= 0) {
            heightmapTexture = TextureUtil.generateTextureId();
            GlStateManager._bindTexture(heightmapTexture);
            // Nearest filtering keeps each texel the height of a single block column, with no
            // blending between neighbours.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Single-channel float heights.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F,
                HEIGHTMAP_SIZE, HEIGHTMAP_SIZE, 0, GL11.GL_RED, GL11.GL_FLOAT, heightmapData);
        } else {
            GlStateManager._bindTexture(heightmapTexture);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0,
                HEIGHTMAP_SIZE, HEIGHTMAP_SIZE, GL11.GL_RED, GL11.GL_FLOAT, heightmapData);
        }
        GlStateManager._bindTexture(previous);

        // The origin is saved only after the upload, so HeightmapOrigin always matches the
        // texture's contents.
        heightmapOriginX = originX;
        heightmapOriginZ = originZ;
        heightmapReadAt = now;
        heightmapLevel = level;
    }

}
