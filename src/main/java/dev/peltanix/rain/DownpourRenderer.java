package dev.peltanix.rain;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.core.IrisBridge;
import dev.peltanix.immersion.BscDeferredPipeline;
import dev.peltanix.performance.BscStormGate;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.ShaderSupportPipeline;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Renders rain streaks, snow flakes, ground splashes and optional spray motes
 * around the camera.
 *
 * Particles live in a pool of parallel arrays that grows to the wanted count.
 * They are advanced once per client tick (the ground height under each one is
 * probed every few ticks and cached) and drawn with one batched draw per
 * texture; nothing happens without a level or while the game is paused.
 */
public final class DownpourRenderer {
    private static final ResourceLocation RAIN_TEXTURE = ResourceLocation.fromNamespaceAndPath("peltanix", "textures/environment/rain_streak.png");
    /** Snow: vanilla's snow texture. */
    private static final ResourceLocation SNOW_TEXTURE = ResourceLocation.withDefaultNamespace("textures/environment/snow.png");
    /** Ambient spray motes. */
    private static final ResourceLocation SPRAY_TEXTURE = ResourceLocation.fromNamespaceAndPath("peltanix", "textures/environment/cloud_mote.png");

    private static final byte KIND_NONE = 0;
    private static final byte KIND_RAIN = 1;
    private static final byte KIND_SNOW = 2;
    private static final byte KIND_SPRAY = 3;

    /**
     * Stages at which the downpour can be drawn outside the normal weather
     * pass: none, after the level (the Distant Horizons support pipeline,
     * matched by its class simple name), or in the shader pass (the shader
     * support pipeline while storm fog is rendered).
     */
    public static final int LATE_NONE = 0;
    public static final int LATE_AFTER_LEVEL = 1;
    public static final int LATE_SHADER_PASS = 2;

    private static final float RAIN_FALL = 26.0F; // blocks/second
    private static final float SNOW_FALL = 1.8F; // blocks/second — slow, settling flakes
    private static final float TOP_ABOVE_CAMERA = 14.0F;
    private static final float BOTTOM_BELOW_CAMERA = 24.0F;

    private static final float SPRAY_RADIUS = 9.0F;
    /**
     * Spray count as a fraction of rainMaxStreaks, scaled by density and the
     * weather's spray amount.
     */
    private static final float SPRAY_SHARE = 0.08F;
    /** Spray motes are only made when the {@code bsc.spray} system property is set. */
    private static final boolean SPRAY_ENABLED = Boolean.getBoolean("bsc.spray");

    private static final int RECHECK_TICKS = 8; // per-particle ground probe interval

    // ── Rain splashes, drawn after the streak pass ──────
    private static final ResourceLocation SPLASH_TEXTURE = ResourceLocation.fromNamespaceAndPath("peltanix", "textures/environment/rain_splash.png");
    private static final int SPLASH_LIFE = 6; // ticks a splash stays visible
    private static final float SPLASH_RADIUS = 24.0F;
    /** Cap on live splashes; new impacts are dropped while the pool is full. */
    private static final int MAX_SPLASHES = 768;

    /** -Dbsc.meshDebug=true (or the bench flag): trace the rain pipeline to the log. */
    private static final boolean DEBUG = Boolean.getBoolean("bsc.meshDebug") || System.getProperty("bsc.bench") != null;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final DownpourRenderer INSTANCE = new DownpourRenderer();

    private final Random random = new Random();

    private int capacity;
    /**
     * Parallel per-slot arrays; slot i has one entry in each. For rain and snow, width and length
     * are the quad size, recheck counts ticks to the next ground probe, and jitter is a 0..1
     * per-particle random. For spray slots, width is the billboard half-size, length the base
     * alpha, and recheck the remaining life in ticks.
     */
    private float[] x, y, z, px, py, pz, ground, length, width, jitter;
    private int[] recheck;
    private byte[] kind;
    /**
     * Slots [0, active) are in use and visited by rendering. A slot inside this range may still be
     * KIND_NONE (dormant) until a later tick fills it.
     */
    private int active;

    private float rainLevel;
    private float windX, windZ, windXO, windZO;
    private float gust = 1.0F;
    /** Fall speed in blocks/second from the last tick. */
    private float fallSpeed = RAIN_FALL;
    /** Storm severity 0..1 at the last tick — drives streak size and brightness. */
    private float severity = 0.6F;
    /** Spray amount from the last tick (scales spray count and alpha). */
    private float sprayAmount;
    private int tick;
    /**
     * Stage at which the downpour of the coming frame must be rendered out of
     * sequence, or {@link #LATE_NONE}.
     */
    private int deferredStage = LATE_NONE;

    private ClientLevel level;

    // Ground-contact splashes: pooled positions of landed drops.
    private final float[] splashX = new float[MAX_SPLASHES];
    private final float[] splashY = new float[MAX_SPLASHES];
    private final float[] splashZ = new float[MAX_SPLASHES];
    private final float[] splashSize = new float[MAX_SPLASHES];
    private final int[] splashAge = new int[MAX_SPLASHES];
    private int splashes;

    private DownpourRenderer() {
    }

    public static DownpourRenderer get() {
        return INSTANCE;
    }

    public static boolean enabled() {
        return PeltaNixConfig.downpourRain();
    }

    /**
     * Grows every array to exactly n and keeps existing contents. A smaller or equal n does
     * nothing.
     */
    private void ensureCapacity(int n) {
        if (n <= capacity) {
            return;
        }
        x = grow(x, n);
        y = grow(y, n);
        z = grow(z, n);
        px = grow(px, n);
        py = grow(py, n);
        pz = grow(pz, n);
        ground = grow(ground, n);
        length = grow(length, n);
        width = grow(width, n);
        jitter = grow(jitter, n);
        recheck = recheck == null ? new int[n] : Arrays.copyOf(recheck, n);
        kind = kind == null ? new byte[n] : Arrays.copyOf(kind, n);
        capacity = n;
    }

    private static float[] grow(float[] arr, int n) {
        return arr == null ? new float[n] : Arrays.copyOf(arr, n);
    }

    public void reset() {
        // Marking every slot KIND_NONE makes each reused slot spawn afresh instead of continuing
        // from stale data.
        active = 0;
        splashes = 0;
        level = null;
        deferredStage = LATE_NONE;
        if (kind != null) {
            Arrays.fill(kind, KIND_NONE);
        }
        RainWeather.get().reset();
    }

    /**
     * Stage at which the active cloud pipeline needs the downpour drawn, or
     * {@link #LATE_NONE} to draw it in the normal pass.
     */
    public static int lateStage() {
        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        CloudsRenderPipeline pipeline = BscDeferredPipeline.current(renderer);
        if (pipeline == null) {
            return LATE_NONE;
        }
        if ("DhSupportPipeline".equals(pipeline.getClass().getSimpleName())) {
            // Matched by class name only; any pipeline class with this simple name takes this
            // stage.
            return LATE_AFTER_LEVEL;
        }
        if (pipeline instanceof ShaderSupportPipeline
                && SimpleCloudsConfig.CLIENT.renderStormFog.get()
                && BscStormGate.stormFogNeeded()) {
            return LATE_SHADER_PASS;
        }
        return LATE_NONE;
    }

    /** Marks this frame's downpour as deferred to the given stage. */
    public void defer(int stage) {
        this.deferredStage = stage;
    }

    /**
     * Renders the deferred downpour if it was deferred to {@code stage}, using
     * the given model-view and projection matrices and restoring the previous
     * ones afterwards.
     */
    public void renderDeferred(int stage, Matrix4f modelView, Matrix4f projection,
            float partialTick, double camX, double camY, double camZ) {
        // One-shot: the stage is cleared before anything is drawn, so a second call in the same
        // frame draws nothing. It is also cleared when there is no level.
        if (this.deferredStage != stage) {
            return;
        }
        this.deferredStage = LATE_NONE;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.gameRenderer == null) {
            return;
        }
        // The previous projection and vertex sorting are saved here and restored in the finally
        // block.
        Matrix4f oldProjection = RenderSystem.getProjectionMatrix();
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        // The caller's matrices are pushed here and popped in the finally block, so they are
        // restored even if rendering throws.
        modelViewStack.pushMatrix();
        modelViewStack.set(modelView);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        // Depth test with `<=` while drawing the streaks.
        RenderSystem.depthFunc(org.lwjgl.opengl.GL11C.GL_LEQUAL);
        try {
            render(mc.gameRenderer.lightTexture(), partialTick, camX, camY, camZ);
        } finally {
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            modelViewStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    // ───────────────────────────── ticking ─────────────────────────────

    /** Client tick: advance the particles around the camera. */
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) {
            // A paused level leaves the pool as it was; no level clears it.
            if (level == null) {
                reset();
            }
            return;
        }
        // A new level empties the pool so particles from the previous world are not reused.
        if (level != this.level) {
            reset();
        }
        this.level = level;
        tick++;

        CloudManager<ClientLevel> manager = CloudManager.get(level);
        Camera camera = mc.gameRenderer.getMainCamera();
        float camX = (float) camera.getPosition().x;
        float camY = (float) camera.getPosition().y;
        float camZ = (float) camera.getPosition().z;

        float scRainLevel = level.getRainLevel(1.0F);
        boolean weather = RainWeather.enabled();
        RainWeather w = RainWeather.get();
        if (weather) {
            w.tick(level, manager, camX, camY, camZ, scRainLevel);
        }
        // With the weather simulation on, rain level and severity come from it;
        // otherwise from the level's rain level and a fixed severity.
        rainLevel = weather ? w.rainLevel() : scRainLevel;
        severity = weather ? w.severity() : 0.6F;

        // Storm curve: light rain carries sparse streaks, storms the full
        // count, and the most severe storms go up to 20% beyond it.
        float share = weather
                ? 0.12F + 0.88F * (float) Math.pow(severity, 1.5)
                        + 0.20F * Mth.clamp((severity - 0.80F) / 0.20F, 0.0F, 1.0F)
                : 1.0F;
        // Worked example: rainMaxStreaks 4000, density 1.0, rainLevel 0.5 and severity 0.6 give
        // share = 0.12 + 0.88 * 0.465 ≈ 0.53, so about 1060 streaks. At severity 1.0 the share is
        // 1.2, giving 2400. The result is capped at 20000.
        int streaks = rainLevel <= 0.001F ? 0
                : Mth.clamp(Math.round(PeltaNixConfig.rainMaxStreaks()
                        * PeltaNixConfig.rainDensity() * rainLevel * share), 0, 20000);
        sprayAmount = weather && SPRAY_ENABLED ? w.spray() : 0.0F;
        // Spray exists only when the weather simulation is on, the bsc.spray property is set and
        // the spray amount is above 0.01.
        int sprays = sprayAmount <= 0.01F ? 0
                : Mth.clamp(Math.round(PeltaNixConfig.rainMaxStreaks()
                        * PeltaNixConfig.rainDensity() * SPRAY_SHARE * sprayAmount), 0, 2000);
        int target = streaks + sprays;
        // Diagnostics: every 100 ticks while debugging, a one-line state dump
        // including Simple Clouds' rain level at the camera.
        if (DEBUG && tick % 100 == 0) {
            LOGGER.info("[BSC rain debug] tick {}: levelRain={} managerRain={} vanillaWeather={} streaks={} spray={} active={} cam={},{},{} {}",
                    tick, scRainLevel, manager.getRainLevel(camX, camY, camZ), manager.shouldUseVanillaWeather(),
                    streaks, sprays, active, (int) camX, (int) camY, (int) camZ,
                    weather ? w.debugLine() : "weather off");
        } else if (weather && target > 0 && tick % 1200 == 0) {
            // Low-noise confirmation in the ordinary client log (once a minute):
            // rain is being made, and what Simple Clouds reports at the camera.
            LOGGER.info("[Better Simple Clouds] rain at {},{},{}: {} streaks, {} spray; Simple Clouds' rain level {}; {}", 
                (int) camX, (int) camY, (int) camZ, streaks, sprays, 
                String.format(Locale.ROOT, "%.2f", scRainLevel), w.debugLine());
        }

        // Grow before the loop so every index below target is valid. Using max(target, active)
        // keeps the arrays covering old slots that the trim below still clears. The arrays never
        // shrink.
        ensureCapacity(Math.max(target, active));

        // The previous wind is kept so render can interpolate the streak slant between ticks with
        // partialTick.
        windXO = windX;
        windZO = windZ;
        // With the weather simulation on, wind, gust and fall speed come from it;
        // otherwise from the cloud manager's wind and the rainAngle setting.
        if (weather) {
            gust = w.gust();
            // Wind direction times slant gives horizontal blocks per block of fall, the same unit
            // as the tan-based value below.
            windX = w.windDirX() * w.slant(1.0F);
            windZ = w.windDirZ() * w.slant(1.0F);
            fallSpeed = w.fallSpeed();
        } else {
            Vector2f wind = manager.calculateWindDirection();
            float angle = (float) Math.toRadians(SimpleCloudsConfig.CLIENT.rainAngle.get());
            float t = tick * 0.05F;
            // gust stays within roughly 0.35..1.15: 0.75 ± 0.25 ± 0.15.
            gust = 0.75F + 0.25F * Mth.sin(t * 0.37F) * Mth.sin(t * 0.11F + 1.3F) + 0.15F * Mth.sin(t * 1.7F);
            // The angle is clamped to 1.2 rad, so the horizontal drift is at most tan(1.2) ≈ 2.57
            // blocks per block of fall, scaled by gust.
            float side = (float) Math.tan(Mth.clamp(angle, 0.0F, 1.2F)) * gust;
            windX = wind.x * side;
            windZ = wind.y * side;
            fallSpeed = RAIN_FALL;
        }

        float radius = PeltaNixConfig.rainRadius();

        // Drop surplus particles (density lowered).
        if (active > target) {
            for (int i = target; i < active; i++) {
                kind[i] = KIND_NONE;
            }
            active = target;
        }

        // Age out recent splashes.
        for (int i = 0; i < splashes; ) {
            // Swap-remove: the last splash moves into slot i and i is not advanced, so the moved
            // splash is aged in the same pass. Splash order is not kept.
            if (++splashAge[i] >= SPLASH_LIFE) {
                int last = --splashes; // swap-remove
                splashX[i] = splashX[last];
                splashY[i] = splashY[last];
                splashZ[i] = splashZ[last];
                splashSize[i] = splashSize[last];
                splashAge[i] = splashAge[last];
            } else {
                i++;
            }
        }
        // Vertical extent of a streak per unit of its length: a rain streak has
        // landed once its lower end reaches the ground.
        float footLen = (0.7F + 0.3F * gust) / Mth.sqrt(1.0F + windX * windX + windZ * windZ);

        for (int i = 0; i < target; i++) {
            // Slots [0, streaks) hold rain or snow and slots [streaks, target) hold spray. When
            // either count changes, a slot can switch role; the kind check below then respawns it
            // as the new role.
            boolean sprayWanted = i >= streaks;
            byte k = i < active ? kind[i] : KIND_NONE;
            if (i >= active) {
                active = i + 1;
            }
            if (sprayWanted) {
                if (k != KIND_SPRAY) {
                    spawnSpray(i, level, manager, camX, camY, camZ, true);
                } else {
                    tickSpray(i, level, manager, camX, camY, camZ);
                }
                continue;
            }
            // New, dormant or former spray slots spawn anywhere in the column (anywhere = true).
            // The first fill is then spread through the volume rather than appearing as one sheet
            // at the top.
            if (k != KIND_RAIN && k != KIND_SNOW) {
                spawn(i, level, manager, camX, camY, camZ, radius, true);
                continue;
            }
            // The previous position is kept for partial-tick interpolation when drawing.
            px[i] = x[i];
            py[i] = y[i];
            pz[i] = z[i];
            boolean snow = k == KIND_SNOW;
            // Dividing by 20 converts blocks per second to blocks per tick. Rain at 26 moves 1.3
            // blocks per tick; snow at 1.8 moves 0.09.
            float fall = (snow ? SNOW_FALL : fallSpeed) / 20.0F;
            // Snow takes only part of the wind and sways on a slow per-flake phase.
            float drift = snow ? 0.35F : 1.0F;
            float dx = windX * fall * drift;
            float dz = windZ * fall * drift;
            if (snow) {
                float phase = tick * 0.2F + jitter[i] * 6.2832F;
                dx += Mth.sin(phase) * 0.012F;
                dz += Mth.cos(phase * 0.7F) * 0.012F;
            }
            x[i] += dx;
            y[i] -= fall;
            z[i] += dz;
            // Probes the heightmap only every RECHECK_TICKS ticks. In between, landing uses the
            // cached height, so a new roof or pit is seen up to 8 ticks late.
            if (--recheck[i] <= 0) {
                recheck[i] = RECHECK_TICKS;
                int bx = Mth.floor(x[i]);
                int bz = Mth.floor(z[i]);
                ground[i] = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            }
            // Respawn at the top once landed, too far below the camera or outside the radius.
            float ddx = x[i] - camX;
            float ddz = z[i] - camZ;
            // Snow lands 0.2 below the stored ground. Rain lands once its lower end (top y minus
            // length * footLen) goes below the ground.
            boolean landed = snow ? y[i] < ground[i] - 0.2F : (y[i] - length[i] * footLen) < ground[i];
            // Splashes are recorded only with the weather simulation on; render also draws them
            // only in that case.
            if (landed && !snow && weather) {
                splash(i, level, camX, camY, camZ);
            }
            if (landed || y[i] < camY - BOTTOM_BELOW_CAMERA
                    || ddx * ddx + ddz * ddz > radius * radius) {
                // Respawned streaks restart within the top 2 blocks of the column (anywhere =
                // false), so steady rain keeps falling in from above.
                spawn(i, level, manager, camX, camY, camZ, radius, false);
            }
        }
    }

    /** Leave a splash where falling slot {@code i} just hit the surface. */
    private void splash(int i, ClientLevel level, float camX, float camY, float camZ) {
        // When the pool is full the impact is dropped, not overwritten.
        if (splashes >= MAX_SPLASHES) {
            return;
        }
        float sx = x[i], sz = z[i];
        float dx = sx - camX, dy = ground[i] - camY, dz = sz - camZ;
        float d2 = dx * dx + dy * dy + dz * dz;
        if (d2 > SPLASH_RADIUS * SPLASH_RADIUS) {
            return;
        }
        // Far splashes are tiny anyway — keep only a fraction of those.
        float d = Mth.sqrt(d2);
        // Skip chance rises linearly past 8 blocks. At d = 16 it is (8 / 16) * 0.7 = 0.35, and at
        // d = 24 it is 0.7.
        if (d > 8.0F && random.nextFloat() < (d - 8.0F) / 16.0F * 0.7F) {
            return;
        }
        int bx = Mth.floor(sx);
        int bz = Mth.floor(sz);
        // The stored ground was probed a few ticks ago; skip the splash if the
        // column's height has changed since.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        if (Math.abs(top - ground[i]) > 1.5F) {
            return;
        }
        // Anchor at the top of the block's collision shape or fluid surface.
        BlockPos pos = new BlockPos(bx, top - 1, bz);
        BlockState state = level.getBlockState(pos);
        FluidState fluid = level.getFluidState(pos);
        // Height of the collision shape at the drop's position inside the block, e.g. a slab's
        // top; for Y the shape takes z first, then x. It is raised to the fluid surface if there
        // is one.
        double surface = state.getCollisionShape(level, pos).max(Direction.Axis.Y, sz - bz, sx - bx);
        if (!fluid.isEmpty()) {
            surface = Math.max(surface, fluid.getHeight(level, pos));
        }
        // Any value outside 0..1 (including a non-finite one) falls back to the full block top.
        if (!Double.isFinite(surface) || surface < 0.0 || surface > 1.0) {
            surface = 1.0;
        }
        int n = splashes++;
        splashX[n] = sx;
        splashY[n] = (float) (pos.getY() + surface);
        splashZ[n] = sz;
        // Storm-scaled splash size.
        splashSize[n] = (0.14F + 0.10F * severity) * (0.8F + 0.4F * random.nextFloat());
        splashAge[n] = 0;
    }

    private void spawn(int i, ClientLevel level, CloudManager<ClientLevel> manager,
            float camX, float camY, float camZ, float radius, boolean anywhere) 
    {
        // A few tries to find a column where it is actually raining.
        for (int attempt = 0; attempt < 3; attempt++) {
            // The square root of a uniform value spreads spawns evenly over the disc's area
            // instead of crowding the centre.
            float r = radius * Mth.sqrt(random.nextFloat());
            float angle = random.nextFloat() * 6.2832F;
            float sx = camX + Mth.cos(angle) * r;
            float sz = camZ + Mth.sin(angle) * r;
            int bx = Mth.floor(sx);
            int bz = Mth.floor(sz);
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            float top = camY + TOP_ABOVE_CAMERA;
            // anywhere: a random height between max(ground, camY - 24) and camY + 14. Otherwise: 0
            // to 2 blocks below the top.
            float sy = anywhere
                    ? Mth.lerp(random.nextFloat(), Math.max(ground, camY - BOTTOM_BELOW_CAMERA), top)
                    : top - random.nextFloat() * 2.0F;
            // The column's surface is above the chosen height, so no open air is available here.
            if (ground > sy) {
                continue; // below the column's surface
            }
            // Biome precipitation is sampled at the spawn height, but not below the surface.
            BlockPos pos = new BlockPos(bx, Math.max(ground, Mth.floor(sy)), bz);
            Biome biome = level.getBiome(pos).value();
            Biome.Precipitation precipitation = biome.getPrecipitationAt(pos);
            if (precipitation == Biome.Precipitation.NONE || rainAt(manager, sx, sy, sz) <= 0.02F) {
                continue;
            }
            px[i] = x[i] = sx;
            py[i] = y[i] = sy;
            pz[i] = z[i] = sz;
            this.ground[i] = ground;
            jitter[i] = random.nextFloat();
            // A random start for the probe countdown staggers heightmap probes across slots, so
            // they do not all probe on the same tick.
            recheck[i] = random.nextInt(RECHECK_TICKS);
            if (precipitation == Biome.Precipitation.SNOW) {
                // Flakes: small and square.
                kind[i] = KIND_SNOW;
                width[i] = 0.10F + random.nextFloat() * 0.10F;
                length[i] = width[i];
            } else {
                kind[i] = KIND_RAIN;
                // Streak size scales with storm severity: thin short streaks in
                // drizzle, thick long ones in a cloudburst.
                if (RainWeather.enabled()) {
                    width[i] = (0.028F + 0.045F * severity) * (0.7F + 0.6F * random.nextFloat());
                    length[i] = (0.4F + 1.5F * severity) * (0.6F + 0.8F * random.nextFloat());
                } else {
                    width[i] = 0.05F + random.nextFloat() * 0.06F;
                    length[i] = 0.9F + random.nextFloat() * 1.3F;
                }
            }
            return;
        }
        // After three failed tries the slot stays KIND_NONE but still counts in active. The tick
        // loop sees a non-rain kind and calls spawn for it again next tick.
        kind[i] = KIND_NONE; // dormant slot, retried next tick
    }

    /** Rain strength at a point: the weather simulation's when enabled, SC's otherwise. */
    private static float rainAt(CloudManager<ClientLevel> manager, float x, float y, float z) {
        return RainWeather.enabled() ? RainWeather.rainStrengthAt(manager, x, y, z)
                : manager.getRainLevel(x, y, z);
    }

    /**
     * Slot {@code i} as an airborne spray mote within {@link #SPRAY_RADIUS} of
     * the camera. {@code anywhere} spreads it through the whole area; otherwise
     * it spawns near the rim on the side the wind blows from.
     */
    private void spawnSpray(int i, ClientLevel level, CloudManager<ClientLevel> manager,
            float camX, float camY, float camZ, boolean anywhere) {
        float r = anywhere ? SPRAY_RADIUS * Mth.sqrt(random.nextFloat())
                : SPRAY_RADIUS * (0.8F + 0.2F * random.nextFloat());
        float angle = random.nextFloat() * 6.2832F;
        // When not spawning anywhere, the mote goes opposite the wind, on the upwind side, so it
        // drifts across the view. With no wind, al keeps the division finite and the offset
        // collapses to the random ±4.5 spread.
        float ax = anywhere ? Mth.cos(angle) : -windX;
        float az = anywhere ? Mth.sin(angle) : -windZ;
        float al = Math.max(0.001F, Mth.sqrt(ax * ax + az * az));
        float sx = camX + ax / al * r + (anywhere ? 0F : (random.nextFloat() - 0.5F) * SPRAY_RADIUS);
        float sz = camZ + az / al * r + (anywhere ? 0F : (random.nextFloat() - 0.5F) * SPRAY_RADIUS);
        // Spawn in a band from 3 below to 4 above the camera.
        float sy = camY - 3.0F + random.nextFloat() * 7.0F;
        int bx = Mth.floor(sx);
        int bz = Mth.floor(sz);
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // A mote below ground or where no rain falls leaves the slot dormant; the tick loop
        // retries it next tick.
        if (ground > sy || rainAt(manager, sx, sy, sz) <= 0.02F) {
            kind[i] = KIND_NONE;
            return;
        }
        kind[i] = KIND_SPRAY;
        px[i] = x[i] = sx;
        py[i] = y[i] = sy;
        pz[i] = z[i] = sz;
        this.ground[i] = ground;
        width[i] = 0.30F + random.nextFloat() * 0.60F; // billboard half-size
        length[i] = 0.06F + random.nextFloat() * 0.10F; // base alpha
        jitter[i] = random.nextFloat(); // sway phase
        // Lifetime in ticks until the mote respawns.
        recheck[i] = 25 + random.nextInt(40);
    }

    /** Drift a spray mote on the wind until its life runs out, it sinks below the
     *  ground or strays out of range — then {@link #spawnSpray} puts it somewhere new. */
    private void tickSpray(int i, ClientLevel level, CloudManager<ClientLevel> manager,
            float camX, float camY, float camZ) {
        px[i] = x[i];
        py[i] = y[i];
        pz[i] = z[i];
        // Spray moves faster with the wind than rain and wanders on a slow per-mote sway.
        float fall = fallSpeed / 20.0F;
        float phase = tick * 0.31F + jitter[i] * 6.2832F;
        x[i] += windX * fall * 1.3F + Mth.sin(phase) * 0.020F;
        z[i] += windZ * fall * 1.3F + Mth.cos(phase * 0.8F) * 0.020F;
        y[i] += -0.025F + Mth.sin(phase * 0.5F) * 0.010F; // sinks gently
        float dx = x[i] - camX;
        float dy = y[i] - camY;
        float dz = z[i] - camZ;
        // The squared-distance cap of 105.3 lets motes drift out to about 10.26 blocks before they
        // respawn.
        if (--recheck[i] <= 0 || y[i] < ground[i] || dx * dx + dy * dy + dz * dz > 105.299995F) {
            spawnSpray(i, level, manager, camX, camY, camZ, false);
        }
    }

    // ───────────────────────────── rendering ─────────────────────────────

    private static final int LIGHT = 15728880; // 0x00F000F0 full-bright

    public void render(LightTexture lightTexture, float partialTick,
            double camX, double camY, double camZ) {
        if (DEBUG && tick % 100 == 0 && partialTick < 0.05F) {
            LOGGER.info("[BSC rain debug] render: active={} level={}", active, level != null);
        }
        // Nothing to draw before the first tick or after a reset.
        if (active == 0 || level == null) {
            return;
        }
        boolean weather = RainWeather.enabled();
        float radius = PeltaNixConfig.rainRadius();
        float fadeStart = radius * 0.55F;
        float wx = Mth.lerp(partialTick, windXO, windX);
        float wz = Mth.lerp(partialTick, windZO, windZ);
        // shade runs from 0.45 to 1.0 with the sky darkening factor, which is clamped to 0..1.
        float shade = 0.45F + 0.55F * Mth.clamp(level.getSkyDarken(partialTick), 0.0F, 1.0F);
        float tintR = shade * 0.8F;
        float tintG = shade * 0.86F;
        float tintB = shade * 0.95F;
        // Overall streak opacity, scaled by severity and rain level.
        float strength = weather
                ? (0.22F + 0.33F * severity) * (0.6F + 0.4F * rainLevel)
                : 0.35F + 0.30F * rainLevel;

        // Translucent streaks write depth only with shader transparency or a running shader pack.
        // Otherwise they leave the depth buffer untouched.
        RenderSystem.depthMask(Minecraft.useShaderTransparency() || shaderPackRunning());
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getParticleShader);
        lightTexture.turnOnLightLayer();

        Tesselator tesselator = Tesselator.getInstance();
        // Vertices are already relative to the camera, and the model-view matrix places them. The
        // per-vertex matrix is therefore identity.
        Matrix4f identity = new Matrix4f();

        // kind 1 = rain pass, kind 2 = snow pass — one draw per texture.
        for (int pass = 0; pass < 2; pass++) {
            byte want = pass == 0 ? KIND_RAIN : KIND_SNOW;
            RenderSystem.setShaderTexture(0, pass == 0 ? RAIN_TEXTURE : SNOW_TEXTURE);
            BufferBuilder builder = null;
            for (int i = 0; i < active; i++) {
                if (kind[i] != want) {
                    continue;
                }
                // Positions are made relative to the camera in double before narrowing to float,
                // so quads are built near the origin.
                float fx = (float) (Mth.lerp(partialTick, px[i], x[i]) - camX);
                float fy = (float) (Mth.lerp(partialTick, py[i], y[i]) - camY);
                float fz = (float) (Mth.lerp(partialTick, pz[i], z[i]) - camZ);
                float dist = Mth.sqrt(fx * fx + fz * fz);
                float dist3 = Mth.sqrt(fx * fx + fy * fy + fz * fz);
                // Linear fade from 55% of the radius out to the radius. With radius 32 the fade
                // starts at 17.6, and alpha is 0.5 at 24.8.
                float alpha = 1.0F - Mth.clamp((dist - fadeStart) / (radius - fadeStart), 0.0F, 1.0F);
                // Fade near the camera so streaks never flash on when the view swings into them.
                alpha *= Mth.clamp((dist3 - 0.35F) / 1.1F, 0.0F, 1.0F);
                alpha *= strength;
                if (alpha <= 0.01F) {
                    continue;
                }
                // The buffer is started at the first visible quad, so a pass with nothing visible
                // begins and draws nothing.
                if (builder == null) {
                    builder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
                }

                float ax, ay, az; // streak direction
                if (want == KIND_RAIN) {
                    ax = wx;
                    ay = -1.0F;
                    az = wz;
                } else {
                    // Snow flakes stay upright.
                    ax = 0.0F;
                    ay = -1.0F;
                    az = 0.0F;
                }
                float al = Mth.sqrt(ax * ax + ay * ay + az * az);
                ax /= al;
                ay /= al;
                az /= al;
                // right = cross(dir, view); when the view is parallel to the
                // streak the vector is zero and the streak is skipped for the frame.
                float rx = ay * -fz - az * -fy;
                float ry = az * -fx - ax * -fz;
                float rz = ax * -fy - ay * -fx;
                float rl = Mth.sqrt(rx * rx + ry * ry + rz * rz);
                if (rl < 1.0e-4F) {
                    continue;
                }
                // Width is capped at 3% of the distance so streaks close to the camera do not fill
                // the view. Dividing by rl makes the side vector unit length before halving.
                // Example: width 0.08 at distance 2 gives min(0.08, 0.06) = 0.06, so a half-width
                // of 0.03.
                float hw = Math.min(width[i], 0.03F * dist3) * 0.5F / rl;
                rx *= hw;
                ry *= hw;
                rz *= hw;
                // Rain streaks stretch with gust; snow flakes keep their square size.
                float len = length[i] * (want == KIND_RAIN ? (0.7F + 0.3F * gust) : 1.0F);
                float ex = fx + ax * len;
                float ey = fy + ay * len;
                float ez = fz + az * len;

                float u0, u1, v0, v1;
                if (want == KIND_RAIN) {
                    u0 = 0.0F;
                    u1 = 1.0F;
                    v0 = 0.0F;
                    v1 = 1.0F;
                } else {
                    // Random flake crop.
                    u0 = jitter[i] * 0.75F;
                    u1 = u0 + 0.25F;
                    // The fractional part of jitter * 7 picks the crop row independently of the
                    // column, and like the column it stays within 0..0.75 so the crop ends inside
                    // the texture.
                    v0 = jitter[i] * 7.0F % 1.0F * 0.75F;
                    v1 = v0 + 0.25F;
                }
                // Rain streak heads are drawn fainter than their tails.
                float topAlpha = want == KIND_RAIN ? alpha * 0.55F : alpha;
                float r, g, b;
                if (want == KIND_RAIN) {
                    // Streaks differ slightly in brightness.
                    float vary = 0.75F + 0.25F * jitter[i];
                    r = tintR * vary;
                    g = tintG * vary;
                    b = tintB * vary;
                } else {
                    r = shade;
                    g = shade;
                    b = shade;
                }
                builder.addVertex(identity, fx - rx, fy - ry, fz - rz).setUv(u0, v0).setColor(r, g, b, topAlpha).setLight(LIGHT);
                builder.addVertex(identity, fx + rx, fy + ry, fz + rz).setUv(u1, v0).setColor(r, g, b, topAlpha).setLight(LIGHT);
                builder.addVertex(identity, ex + rx, ey + ry, ez + rz).setUv(u1, v1).setColor(r, g, b, alpha).setLight(LIGHT);
                builder.addVertex(identity, ex - rx, ey - ry, ez - rz).setUv(u0, v1).setColor(r, g, b, alpha).setLight(LIGHT);
            }
            if (builder != null) {
                MeshData mesh = builder.build();
                if (mesh != null) {
                    BufferUploader.drawWithShader(mesh);
                }
            }
        }

        if (splashes > 0 && weather) {
            renderSplashes(tesselator, identity, partialTick, camX, camY, camZ,
                    tintR * 1.15F, tintG * 1.10F, tintB * 1.05F);
        }
        if (sprayAmount > 0.01F) {
            renderSpray(tesselator, identity, partialTick, camX, camY, camZ, shade);
        }

        lightTexture.turnOffLightLayer();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
    }

    /** Ground-contact splashes: a small upright card plus a flat ring that grow and fade out. */
    private void renderSplashes(Tesselator tesselator, Matrix4f identity, float partialTick,
            double camX, double camY, double camZ, float r, float g, float b) {
        RenderSystem.setShaderTexture(0, SPLASH_TEXTURE);
        BufferBuilder builder = null;
        for (int i = 0; i < splashes; i++) {
            // Life runs 0..1 over SPLASH_LIFE ticks, including the partial tick. Splashes that
            // have already reached 1 are skipped until tick removes them.
            float life = (splashAge[i] + partialTick) / SPLASH_LIFE;
            if (life >= 1.0F) {
                continue;
            }
            float fx = (float) (splashX[i] - camX);
            float fy = (float) (splashY[i] - camY);
            float fz = (float) (splashZ[i] - camZ);
            float flat = Mth.sqrt(fx * fx + fz * fz);
            // Directly above or below the camera the card's facing direction is undefined, so the
            // splash is skipped.
            if (flat < 0.001F) {
                continue;
            }
            float dist = Mth.sqrt(flat * flat + fy * fy);
            // Fade over the splash's life and towards the edge of the splash range.
            float alpha = (0.5F + 0.4F * severity) * (1.0F - life)
                    * (1.0F - Mth.clamp((dist - 10.0F) / 14.0F, 0.0F, 1.0F));
            if (alpha <= 0.01F) {
                continue;
            }
            if (builder == null) {
                builder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }
            // The card grows from 40% to full size over the first third of its life.
            float size = splashSize[i] * (0.4F + 0.6F * Math.min(1.0F, life * 3.0F));
            // Upright card facing the camera horizontally.
            float rx = -fz / flat * size * 0.5F;
            float rz = fx / flat * size * 0.5F;
            float h = size * 0.9F;
            builder.addVertex(identity, fx - rx, fy + h, fz - rz).setUv(0.0F, 0.0F).setColor(r, g, b, alpha).setLight(LIGHT);
            builder.addVertex(identity, fx + rx, fy + h, fz + rz).setUv(0.5F, 0.0F).setColor(r, g, b, alpha).setLight(LIGHT);
            builder.addVertex(identity, fx + rx, fy, fz + rz).setUv(0.5F, 1.0F).setColor(r, g, b, alpha).setLight(LIGHT);
            builder.addVertex(identity, fx - rx, fy, fz - rz).setUv(0.0F, 1.0F).setColor(r, g, b, alpha).setLight(LIGHT);
            // Flat ring on the ground, sampled from the right half of the texture.
            float ring = splashSize[i] * (0.5F + 2.0F * life); // expands over the splash's life
            float ry = fy + 0.02F;
            float ringAlpha = alpha * 0.7F;
            builder.addVertex(identity, fx - ring, ry, fz - ring).setUv(0.5F, 0.0F).setColor(r, g, b, ringAlpha).setLight(LIGHT);
            builder.addVertex(identity, fx + ring, ry, fz - ring).setUv(1.0F, 0.0F).setColor(r, g, b, ringAlpha).setLight(LIGHT);
            builder.addVertex(identity, fx + ring, ry, fz + ring).setUv(1.0F, 1.0F).setColor(r, g, b, ringAlpha).setLight(LIGHT);
            builder.addVertex(identity, fx - ring, ry, fz + ring).setUv(0.5F, 1.0F).setColor(r, g, b, ringAlpha).setLight(LIGHT);
        }
        if (builder != null) {
            MeshData mesh = builder.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        }
    }

    /**
     * Spray motes: camera-facing billboards drawn with the particle format and
     * shader, like vanilla particles.
     */
    private void renderSpray(Tesselator tesselator, Matrix4f identity, float partialTick,
            double camX, double camY, double camZ, float shade) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Quad corners are center +/- right*size +/- up*size, with right = -left.
        Vector3f right = new Vector3f(camera.getLeftVector()).mul(-1.0F);
        Vector3f up = new Vector3f(camera.getUpVector());
        RenderSystem.setShaderTexture(0, SPRAY_TEXTURE);
        BufferBuilder builder = null;
        float tint = Math.min(1.0F, shade * 1.10F);
        for (int i = 0; i < active; i++) {
            if (kind[i] != KIND_SPRAY) {
                continue;
            }
            float fx = (float) (Mth.lerp(partialTick, px[i], x[i]) - camX);
            float fy = (float) (Mth.lerp(partialTick, py[i], y[i]) - camY);
            float fz = (float) (Mth.lerp(partialTick, pz[i], z[i]) - camZ);
            float dist = Mth.sqrt(fx * fx + fy * fy + fz * fz);
            // recheck holds the mote's remaining life, so the mote fades over its last 10 ticks.
            float life = recheck[i] - partialTick; // counts down to the next respawn
            // Fade out at the end of life and close to the camera.
            float alpha = length[i] * sprayAmount * Mth.clamp(life / 10.0F, 0.0F, 1.0F)
                    * Mth.clamp((dist - 0.6F) / 1.5F, 0.0F, 1.0F);
            if (alpha <= 0.004F) {
                continue;
            }
            if (builder == null) {
                builder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            }
            // Size pulses between 0.6 and 1.0 of the half-size on the mote's own phase.
            float s = width[i] * (0.8F + 0.2F * Mth.sin(tick * 0.2F + jitter[i] * 6.2832F));
            float rx = right.x * s, ry = right.y * s, rz = right.z * s;
            float ux = up.x * s, uy = up.y * s, uz = up.z * s;
            builder.addVertex(identity, fx - rx - ux, fy - ry - uy, fz - rz - uz).setUv(0.0F, 1.0F).setColor(tint, tint, tint, alpha).setLight(LIGHT);
            builder.addVertex(identity, fx - rx + ux, fy - ry + uy, fz - rz + uz).setUv(0.0F, 0.0F).setColor(tint, tint, tint, alpha).setLight(LIGHT);
            builder.addVertex(identity, fx + rx + ux, fy + ry + uy, fz + rz + uz).setUv(1.0F, 0.0F).setColor(tint, tint, tint, alpha).setLight(LIGHT);
            builder.addVertex(identity, fx + rx - ux, fy + ry - uy, fz + rz - uz).setUv(1.0F, 1.0F).setColor(tint, tint, tint, alpha).setLight(LIGHT);
        }
        if (builder != null) {
            MeshData mesh = builder.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        }
    }

    /** Whether a shader pack is running, via {@link IrisBridge}. */
    private static boolean shaderPackRunning() {
        return IrisBridge.shadersRunning();
    }

    /** Active particle count, for diagnostics. */
    public int activeStreaks() {
        return active;
    }
}
