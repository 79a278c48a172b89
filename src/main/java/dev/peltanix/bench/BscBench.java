package dev.peltanix.bench;

import com.mojang.logging.LogUtils;

import dev.peltanix.dh.CloudNearPass;
import dev.peltanix.immersion.CloudEnvelopment;
import dev.peltanix.immersion.InteriorFillState;
import dev.peltanix.performance.mesh.BscMeshAccess;
import dev.peltanix.performance.mesh.BscMeshPipeline;
import dev.peltanix.performance.mesh.MeshGpuTimers;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.WorldEffects;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.slf4j.Logger;

/**
 * Automated performance benchmark for the cloud-mesh pipeline. Opt-in via {@code -Dbsc.bench}.
 *
 * <p>Flow: once the world is up, it puts the player in spectator mode, sets the time and (unless
 * existing clouds are kept) clears the weather, stops the day cycle and spawns a fixed cloud scene,
 * then teleports to the configured camera and freezes yaw/pitch. After a warmup it measures frame
 * delta and the GPU/CPU time of the timed sections for a fixed window, writes a result file, and
 * optionally exits the game.
 *
 * <p>GPU sections are timed with {@code GL_TIME_ELAPSED} queries read non-blockingly, so they
 * measure GPU cost independent of VSync.
 *
 * <p>Usage: {@code -Dbsc.bench[=TAG] -Dbsc.bench.seconds=40 -Dbsc.bench.warmup=15
 * -Dbsc.bench.exit=true -Dbsc.bench.camera=x,y,z,yaw,pitch -Dbsc.bench.daytime=6000}.
 */
public final class BscBench
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The property only has to be present, whatever its value.
     */
    public static final boolean ENABLED = System.getProperty("bsc.bench") != null;
    /** The property's value, or "bench" when it has none (a bare -Dbsc.bench). */
    private static final String TAG = System.getProperty("bsc.bench", "").isEmpty() ? "bench" : System.getProperty("bsc.bench");
    private static final int MEASURE_SECONDS = Integer.getInteger("bsc.bench.seconds", 40);
    private static final int WARMUP_SECONDS = Integer.getInteger("bsc.bench.warmup", 15);
    private static final boolean EXIT = Boolean.parseBoolean(System.getProperty("bsc.bench.exit", "true"));
    /** Camera as "x,y,z,yaw,pitch". */
    private static final String CAMERA = System.getProperty("bsc.bench.camera", "0,140,0,0,-14");
    private static final int DAY_TIME = Integer.getInteger("bsc.bench.daytime", 6000);
    /** Optional "dx,dy,dz" movement per second (applied each tick) during warmup+measure.
     *  Empty = static camera. */
    private static final double[] MOVE = parseMove(System.getProperty("bsc.bench.move", ""));
    /** Force the global cloud height (negative = leave as is). */
    private static final int CLOUD_HEIGHT = Integer.getInteger("bsc.bench.cloudHeight", 128);
    /** Keep whatever clouds, weather and day cycle already exist instead of wiping and spawning the
     *  reference scene. */
    private static final boolean KEEP_CLOUDS = Boolean.getBoolean("bsc.bench.keepClouds");
    /** Screenshot this many times spread across the measure window. */
    private static final int SHOTS = Integer.getInteger("bsc.bench.shots", 0);
    /**
     * Number of consecutive per-frame screenshots taken from the middle of the measure window; 0
     * turns the burst off.
     */
    private static final int BURST = Integer.getInteger("bsc.bench.burst", 0);
    private static final boolean TRACE = Boolean.getBoolean("bsc.bench.trace");

    private enum Phase
    {
        WAIT_WORLD, SETUP, WARMUP, MEASURE, REPORT, DONE
    }

    private Phase phase = Phase.WAIT_WORLD;
    private long phaseStartNanos;
    private int setupStep;
    private int worldTicks;
    private int traceTicks;
    private int shotsTaken;
    /** Screenshots taken so far in the burst. */
    private int burstTaken;
    private long lastFrameNanos = -1L;

    private final List<Double> frameMs = new ArrayList<>();

    // ---- GPU section timers ----
    private static final Map<String, SectionTimer> SECTIONS = new LinkedHashMap<>();
    /** True only while the measurement window records; sections are no-ops otherwise. */
    private static boolean measuring;

    private BscBench()
    {
    }

    public static boolean isEnabled()
    {
        return ENABLED;
    }

    public static void register()
    {
        NeoForge.EVENT_BUS.register(new BscBench());
        LOGGER.info("[BSC bench] armed: tag='{}', warmup {}s, measure {}s, camera {}", TAG, WARMUP_SECONDS, MEASURE_SECONDS, CAMERA);
    }

    /** Opens a GPU timing section. No-op outside the measurement window. */
    public static void beginSection(String name)
    {
        if (!measuring) return;
        // Timers are created at their first use inside the window, so the report lists sections in
        // first-use order.
        SECTIONS.computeIfAbsent(name, SectionTimer::new).begin();
    }

    public static void endSection(String name)
    {
        if (!measuring) return;
        SectionTimer t = SECTIONS.get(name);
        // An end with no matching timer, or with no open begin, does nothing.
        if (t != null) t.end();
    }

    @SubscribeEvent
    public void onFrame(RenderFrameEvent.Pre event)
    {
        long now = System.nanoTime();
        // A delta is recorded only in MEASURE and only once a previous frame timestamp exists.
        if (this.phase == Phase.MEASURE && this.lastFrameNanos > 0)
        {
            this.frameMs.add((now - this.lastFrameNanos) / 1_000_000.0);
        }
        this.lastFrameNanos = now;

        // Collect any GPU query results that became ready (non-blocking).
        for (SectionTimer t : SECTIONS.values())
        {
            // Polled every frame in every phase, so results from the last measured sections are
            // still collected after the window closes.
            t.poll();
        }

        // Burst: from halfway through the measure window, grab one screenshot per frame until
        // BURST have been taken.
        if (this.phase == Phase.MEASURE && this.burstTaken < BURST && this.elapsedSeconds() >= MEASURE_SECONDS * 0.5)
        {
            Minecraft mc = Minecraft.getInstance();
            final int n = ++this.burstTaken;
            Screenshot.grab(mc.gameDirectory, String.format(Locale.ROOT, "bsc-bench-%s-burst%03d.png", TAG, n),
                    mc.getMainRenderTarget(), c -> {});
        }
    }

    @SubscribeEvent
    public void onTick(ClientTickEvent.Post event)
    {
        Minecraft mc = Minecraft.getInstance();
        switch (this.phase)
        {
            case WAIT_WORLD ->
            {
                if (mc.level == null || mc.player == null || mc.screen != null) return;
                // About two seconds at 20 ticks per second. The count only grows on ticks where a
                // level and player exist and no screen is open, and it is never reset.
                if (++this.worldTicks < 40) return;
                this.phase = Phase.SETUP;
                this.setupStep = 0;
                this.phaseStartNanos = System.nanoTime();
            }
            case SETUP -> this.setup(mc);
            case WARMUP ->
            {
                this.holdView(mc);
                this.move(mc);
                this.trace(mc, "warmup");
                if (this.elapsedSeconds() >= WARMUP_SECONDS)
                {
                    this.frameMs.clear();
                    // Timers are dropped so the report covers only sections opened in the measure
                    // window.
                    SECTIONS.clear();
                    measuring = true;
                    // Resetting this stops the first measured delta from spanning the
                    // warmup/measure boundary; onFrame records nothing until a new timestamp
                    // exists.
                    this.lastFrameNanos = -1;
                    // Counters are cumulative, so baselines taken here let report() print only
                    // what changed inside the measure window.
                    this.pipelineBaseline = pipelineCounters();
                    this.scheduleBaseline = scheduleCounters();
                    MeshGpuTimers.reset();
                    this.phase = Phase.MEASURE;
                    this.phaseStartNanos = System.nanoTime();
                    LOGGER.info("[BSC bench] measuring for {}s...", MEASURE_SECONDS);
                }
            }
            case MEASURE ->
            {
                this.holdView(mc);
                this.move(mc);
                this.trace(mc, "measure");
                this.timedShots(mc);
                if (this.elapsedSeconds() >= MEASURE_SECONDS)
                {
                    // Cleared before REPORT so no new sections open while the result is built.
                    // Already-pending queries are still drained by onFrame.
                    measuring = false;
                    this.phase = Phase.REPORT;
                }
            }
            case REPORT ->
            {
                this.report(mc);
                this.phase = Phase.DONE;
                if (EXIT)
                {
                    // Stopping through execute() queues it, so this tick and report() finish
                    // first.
                    mc.execute(mc::stop);
                }
            }
            default -> {}
        }
    }

    /** Cumulative {@code [opaqueRepacks, transparentRepacks, overflows, opaqueOverflows, regrows]},
     *  read defensively (zeros if any link in the chain is missing). */
    private static int[] pipelineCounters()
    {
        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        if (renderer != null && renderer.getMeshGenerator() instanceof BscMeshAccess bsc
                && bsc.bsc$pipeline() != null)
        {
            BscMeshPipeline p = bsc.bsc$pipeline();
            // This order must match the baseline indexes used in report().
            return new int[] {p.opaqueSlots().compactions(), p.transparentSlots().compactions(),
                    p.overflowEvents(), p.opaqueOverflowEvents(), p.regrowCount()};
        }
        // Zeros keep the five-entry layout that report() subtracts index by index.
        return new int[5];
    }

    private static int[] scheduleCounters()
    {
        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        if (renderer != null && renderer.getMeshGenerator() instanceof BscMeshAccess bsc
                && bsc.bsc$schedule() != null)
        {
            return new int[] {bsc.bsc$schedule().totalRegenerated(), bsc.bsc$schedule().totalSkipped()};
        }
        return new int[2];
    }

    private int[] pipelineBaseline = new int[5];
    private int[] scheduleBaseline = new int[2];

    /** Roughly per-second sample (every 20 ticks) of the camera's environment, the cloud type at the
     *  camera, the mesh generator, pipeline and schedule state and the GPU timings — one grep-able
     *  line per sample. */
    private void trace(Minecraft mc, String phase)
    {
        // traceTicks keeps counting from warmup into measure, so samples fall every 20th tick
        // across both phases.
        if (!TRACE || mc.player == null || ++this.traceTicks % 20 != 0) return;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                "[BSC bench] trace %s t=%.0f cam=%.0f,%.0f,%.0f env=%.2f fill=%.2f envHere=%.2f",
                phase, this.elapsedSeconds(), cam.x, cam.y, cam.z,
                InteriorFillState.envelopment,
                InteriorFillState.strength,
                CloudEnvelopment.instantaneousAt(cam.x, cam.y, cam.z)));
        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        if (renderer != null)
        {
            // Cloud type and fade region at the camera.
            WorldEffects effects = renderer.getWorldEffectsManager();
            if (effects != null)
            {
                CloudType type = effects.getCloudTypeAtCamera();
                sb.append(String.format(Locale.ROOT, " type=%s fade=%.2f",
                        type == null ? "null" : type.id().getPath(), effects.getFadeRegionAtCamera()));
            }
            CloudMeshGenerator g = renderer.getMeshGenerator();
            if (g != null)
            {
                sb.append(String.format(Locale.ROOT, " interval=%d chunks=%d", g.getMeshGenInterval(), g.getTotalMeshChunks()));
                if (g instanceof BscMeshAccess bsc && bsc.bsc$pipeline() != null)
                {
                    BscMeshPipeline p = bsc.bsc$pipeline();
                    sb.append(String.format(Locale.ROOT,
                            " opaque=%d/%d repacks=%d full=%s transparent=%d/%d repacks=%d overflows=%d (opaque %d) regrows=%d",
                            p.opaqueSlots().usedElements(), p.opaqueSlots().totalElements(), p.opaqueSlots().compactions(), p.opaqueSlots().saturated(),
                            p.transparentSlots().usedElements(), p.transparentSlots().totalElements(), p.transparentSlots().compactions(),
                            p.overflowEvents(), p.opaqueOverflowEvents(), p.regrowCount()));
                    long[] core = p.opaquePeakStats(false);
                    long[] rings = p.opaquePeakStats(true);
                    // Opaque peak stats as [n, max, sum] for core and rings.
                    sb.append(String.format(Locale.ROOT,
                            " peaks core[n=%d max=%d sum=%d] rings[n=%d max=%d sum=%d]",
                            core[0], core[1], core[2], rings[0], rings[1], rings[2]));
                    if (bsc.bsc$schedule() != null) sb.append(' ').append(bsc.bsc$schedule().traceString());
                    sb.append(' ').append(p.debugString());
                    // GPU time per mesh section so far, read without a reset: the report reads the
                    // same timers over the whole measured window.
                    sb.append(MeshGpuTimers.summary(false));
                }
            }
        }
        // Near-pass debug state.
        sb.append(CloudNearPass.debugLine());
        LOGGER.info(sb.toString());
    }

    private void timedShots(Minecraft mc)
    {
        if (this.shotsTaken >= SHOTS) return;
        // Shots are spaced evenly, away from both ends of the window: with SHOTS=3 and 40 s they
        // fire at 10, 20 and 30 s. At most one is taken per tick.
        if (this.elapsedSeconds() < MEASURE_SECONDS * (this.shotsTaken + 1.0) / (SHOTS + 1.0)) return;
        final int shot = ++this.shotsTaken;
        Screenshot.grab(mc.gameDirectory, "bsc-bench-" + TAG + "-shot" + shot + ".png",
                mc.getMainRenderTarget(), c -> LOGGER.info("[BSC bench] shot {}: {}", shot, c.getString()));
    }

    private static double[] parseMove(String spec)
    {
        // A blank value, or one whose first three fields are missing or not numbers, gives null,
        // which means a static camera. Extra fields are ignored.
        if (spec.isBlank()) return null;
        String[] parts = spec.split(",");
        try
        {
            return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private void move(Minecraft mc)
    {
        if (MOVE == null || mc.player == null) return;
        // MOVE is per second and this runs once per tick, so it is divided by 20; dx=40 moves 2
        // blocks per tick.
        mc.player.setPos(mc.player.getX() + MOVE[0] / 20.0, mc.player.getY() + MOVE[1] / 20.0, mc.player.getZ() + MOVE[2] / 20.0);
        // Velocity is zeroed so only the scripted step moves the player.
        mc.player.setDeltaMovement(0, 0, 0);
    }

    /** Locks the view: releases the mouse and pins yaw/pitch to the configured camera so the
     *  framed region stays the same for the whole run. */
    private void holdView(Minecraft mc)
    {
        if (mc.player == null) return;
        if (mc.mouseHandler.isMouseGrabbed()) mc.mouseHandler.releaseMouse();
        // CAMERA must have five comma-separated fields. Yaw and pitch are indexes 3 and 4 and are
        // parsed again on every tick.
        String[] cam = CAMERA.split(",");
        float yaw = Float.parseFloat(cam[3]);
        float pitch = Float.parseFloat(cam[4]);
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        // The previous-tick rotations are set too, so frame interpolation between ticks has
        // nothing to blend from and the view does not drift.
        mc.player.yRotO = yaw;
        mc.player.xRotO = pitch;
    }

    private double elapsedSeconds()
    {
        return (System.nanoTime() - this.phaseStartNanos) / 1_000_000_000.0;
    }

    private void setup(Minecraft mc)
    {
        LocalPlayer player = mc.player;
        if (player == null) return;
        String[] cam = CAMERA.split(",");
        // One command is sent per tick; once all are sent the warmup starts.
        List<String> commands = new ArrayList<>(List.of(
                "gamemode spectator",
                "time set " + DAY_TIME));
        if (!KEEP_CLOUDS)
        {
            commands.addAll(List.of("weather clear", "gamerule doDaylightCycle false"));
            // A negative height skips this command and leaves the current height unchanged.
            if (CLOUD_HEIGHT >= 0) commands.add("simpleclouds clouds height set " + CLOUD_HEIGHT);
            commands.addAll(List.of(
                    "simpleclouds clouds speed set 0",
                    "simpleclouds clouds clear all"));
            // Custom cloud layout, entries separated by ';'. Each entry is "type,a,b,c[,d]": the cloud
            // type and three spawn arguments, plus an optional fifth argument that defaults to 1.0.
            String custom = System.getProperty("bsc.bench.clouds", "");
            if (!custom.isBlank())
            {
                for (String entry : custom.split(";"))
                {
                    String[] f = entry.trim().split(",");
                    // Entries with fewer than four comma-separated fields are skipped without
                    // notice.
                    if (f.length >= 4)
                    {
                        commands.add("simpleclouds clouds spawn " + f[0] + " " + f[1] + " " + f[2]
                                + " " + f[3] + " " + (f.length > 4 ? f[4] : "1.0") + " 0 1000000 0 1 0 0 0");
                    }
                }
            }
            else
            {
                // Reference scene: four fixed clouds of different types.
                commands.addAll(List.of(
                        "simpleclouds clouds spawn simpleclouds:cumulus 600 -900 2600 1.0 0 1000000 0 1 0 0 0",
                        "simpleclouds clouds spawn simpleclouds:stratocumulus 3200 2400 2200 1.2 30 1000000 0 1 0 0 0",
                        "simpleclouds clouds spawn simpleclouds:cumulonimbus -2800 1600 2400 1.0 0 1000000 0 1 0 0 0",
                        "simpleclouds clouds spawn simpleclouds:small_cumulus -900 -2600 1500 1.0 0 1000000 0 1 0 0 0"));
            }
        }
        // Final step: teleport.
        commands.add("tp @s " + cam[0] + " " + cam[1] + " " + cam[2] + " " + cam[3] + " " + cam[4]);

        // The list is rebuilt from the same constants on every tick, so setupStep indexes the same
        // sequence each time. The default scene has 12 commands, which take 12 ticks, and the 13th
        // tick starts the warmup. With keepClouds there are 3.
        if (this.setupStep < commands.size())
        {
            player.connection.sendCommand(commands.get(this.setupStep));
            this.setupStep++;
            return;
        }
        // Rotation is set directly as well as through the tp command, so the view is right before
        // holdView starts pinning it each tick.
        player.setYRot(Float.parseFloat(cam[3]));
        player.setXRot(Float.parseFloat(cam[4]));
        player.setDeltaMovement(0, 0, 0);
        this.phase = Phase.WARMUP;
        this.phaseStartNanos = System.nanoTime();
        LOGGER.info("[BSC bench] scene set up, warming up {}s...", WARMUP_SECONDS);
    }

    private void report(Minecraft mc)
    {
        StringBuilder sb = new StringBuilder();
        // The list is copied before sorting so frameMs keeps its recording order.
        List<Double> frames = new ArrayList<>(this.frameMs);
        int n = frames.size();
        double sum = 0;
        for (double f : frames) sum += f;
        double avg = n > 0 ? sum / n : 0;
        frames.sort(null);
        // Nearest-rank percentile on the sorted copy. With 2400 frames, index (int)(2400*0.99) =
        // 2376. The min clamp keeps the index at n - 1 or below.
        double p99 = n > 0 ? frames.get(Math.min(n - 1, (int) (n * 0.99))) : 0;
        // For an even n this takes the upper of the two middle values; with 4 frames it is index
        // 2.
        double p50 = n > 0 ? frames.get(n / 2) : 0;

        sb.append(String.format(Locale.ROOT, "BSC-BENCH RESULT tag=%s frames=%d seconds=%d fps=%.1f avgMs=%.2f medianMs=%.2f p99Ms=%.2f",
                TAG, n, MEASURE_SECONDS, n / (double) MEASURE_SECONDS, avg, p50, p99));
        for (SectionTimer t : SECTIONS.values())
        {
            sb.append(String.format(Locale.ROOT, " %s[gpuMs=%.3f cpuMs=%.3f n=%d]", t.name, t.gpuAverageMs(), t.cpuAverageMs(), t.samples));
        }
        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        if (renderer != null && renderer.getMeshGenerator() != null)
        {
            CloudMeshGenerator g = renderer.getMeshGenerator();
            sb.append(String.format(Locale.ROOT,
                    " meshGenInterval=%d chunks=%d opaqueBytes=%d/%d transparentBytes=%d/%d status=%s",
                    g.getMeshGenInterval(), g.getTotalMeshChunks(),
                    g.getOpaqueBufferBytesUsed(), g.getOpaqueBufferSize(),
                    g.getTransparentBufferBytesUsed(), g.getTransparentBufferSize(),
                    g.getMeshGenStatus()));
            if (g instanceof BscMeshAccess bsc && bsc.bsc$pipeline() != null)
            {
                int[] now = pipelineCounters();
                int[] b = this.pipelineBaseline;
                sb.append(String.format(Locale.ROOT,
                        " repacks=%d/%d overflows=%d opaqueOverflows=%d regrows=%d",
                        now[0] - b[0], now[1] - b[1], now[2] - b[2], now[3] - b[3], now[4] - b[4]));
                if (bsc.bsc$schedule() != null)
                {
                    sb.append(String.format(Locale.ROOT, " schedRegen=%d schedSkip=%d",
                            bsc.bsc$schedule().totalRegenerated() - this.scheduleBaseline[0],
                            bsc.bsc$schedule().totalSkipped() - this.scheduleBaseline[1]));
                }
                // GPU time per mesh section over the measured window.
                sb.append(MeshGpuTimers.summary(false));
            }
            // Name of the active render pipeline, if available.
            try
            {
                sb.append(" pipeline=").append(renderer.getRenderPipeline().getClass().getSimpleName());
            }
            catch (RuntimeException ignored)
            {
            }
        }
        sb.append(" gpu=").append(GL11.glGetString(GL11.GL_RENDERER));
        String line = sb.toString();
        LOGGER.info(line);

        // Durable result file.
        try
        {
            Path dir = mc.gameDirectory.toPath().resolve("bsc-bench");
            Files.createDirectories(dir);
            // The timestamp keeps repeated runs with the same tag from overwriting each other.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            Files.writeString(dir.resolve(TAG + "-" + stamp + ".txt"), line + System.lineSeparator());
            // Also leave a screenshot of the measured scene for visual sanity checking.
            Screenshot.grab(mc.gameDirectory, "bsc-bench-" + TAG + "-" + stamp + ".png", mc.getMainRenderTarget(),
                    c -> LOGGER.info("[BSC bench] screenshot: {}", c.getString()));
        }
        catch (IOException e)
        {
            LOGGER.warn("[BSC bench] could not write the result file", e);
        }
        if (mc.player != null)
        {
            mc.player.displayClientMessage(Component.literal("[BSC bench] " + line), false);
        }
    }

    /**
     * GL_TIME_ELAPSED queries in a small ring, so each begin/end gets its own query object. Results
     * are accumulated and read with a non-blocking {@code GL_QUERY_RESULT_AVAILABLE} check; a slot is
     * reused only after its result has been consumed, and a sample is dropped when the next slot is
     * still pending, so nothing stalls the pipeline.
     */
    private static final class SectionTimer
    {
        /**
         * Each section can have up to 16 unread queries outstanding before samples are dropped.
         */
        private static final int RING = 16;

        final String name;
        private final int[] queries = new int[RING];
        private final boolean[] pending = new boolean[RING];
        private int head;
        private long cpuStart;
        private double gpuTotalMs;
        private double cpuTotalMs;
        int samples;
        private int gpuSamples;
        private boolean active;

        SectionTimer(String name)
        {
            this.name = name;
        }

        void begin()
        {
            // Sections do not nest: a second begin before end is ignored, so the one open
            // GL_TIME_ELAPSED query is never restarted.
            if (this.active) return;
            int slot = this.head;
            // The head advances only in end(), so a dropped begin leaves head on the same slot,
            // and the next begin retries it once poll() has consumed that result.
            if (this.pending[slot]) return; // ring full (result not ready yet) -> drop this sample
            // Query objects are created lazily, the first time each slot is used, and then reused
            // for the life of the timer.
            if (this.queries[slot] == 0) this.queries[slot] = GL15.glGenQueries();
            GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, this.queries[slot]);
            this.cpuStart = System.nanoTime();
            this.active = true;
        }

        void end()
        {
            if (!this.active) return;
            this.active = false;
            this.cpuTotalMs += (System.nanoTime() - this.cpuStart) / 1_000_000.0;
            // samples counts every completed begin/end pair, while gpuSamples counts only query
            // results that were read, so the CPU and GPU averages can use different counts.
            this.samples++;
            GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
            this.pending[this.head] = true;
            this.head = (this.head + 1) % RING;
        }

        /** Drains ready results without blocking. */
        void poll()
        {
            for (int i = 0; i < RING; i++)
            {
                if (!this.pending[i]) continue;
                // Asking for GL_QUERY_RESULT_AVAILABLE first means the following GL_QUERY_RESULT
                // read never waits on the GPU.
                if (GL15.glGetQueryObjecti(this.queries[i], GL15.GL_QUERY_RESULT_AVAILABLE) != 0)
                {
                    // The result is in nanoseconds; for example 2,500,000 ns adds 2.5 ms.
                    this.gpuTotalMs += GL33.glGetQueryObjectui64(this.queries[i], GL15.GL_QUERY_RESULT) / 1_000_000.0;
                    this.gpuSamples++;
                    this.pending[i] = false;
                }
            }
        }

        double gpuAverageMs()
        {
            return this.gpuSamples > 0 ? this.gpuTotalMs / this.gpuSamples : 0;
        }

        double cpuAverageMs()
        {
            return this.samples > 0 ? this.cpuTotalMs / this.samples : 0;
        }
    }
}
