package dev.peltanix.performance.mesh;

import java.util.Arrays;
import java.util.Locale;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * GPU timing for the cloud-mesh pipeline via GL_TIMESTAMP query pairs. Results are collected
 * non-blocking from a ring of query objects and reported by {@link #summary}. Opt-in.
 */
public final class MeshGpuTimers {
    /**
     * Timing is on when -Dbsc.meshTimers=true, or when bsc.bench is set to any value.
     */
    public static final boolean ENABLED = Boolean.getBoolean("bsc.meshTimers")
            || System.getProperty("bsc.bench") != null;

    public enum Stage {
        REGIONS, CHUNKS, REFINE, READBACK, COMMANDS,
        DRAW_OPAQUE, DRAW_TRANSPARENT, DRAW_SHADOW, SC_AFTER_LEVEL, LIGHTNING
    }

    private static final int RING = 1024; // in-flight query pairs; when full, new samples are dropped
    /**
     * One slot always stays empty to tell a full ring from an empty one, so at most 1023 pairs are
     * in flight.
     */
    private static final int[] queryBegin = new int[RING];
    private static final int[] queryEnd = new int[RING];
    private static final int[] stage = new int[RING];
    private static int head, tail, open = -1, openOuter = -1;
    /**
     * The pool holds the query ids of a full ring, two per slot, plus slack. Ids beyond that are
     * deleted.
     */
    private static final int[] pool = new int[RING * 2 + 8];
    private static int pooled;
    private static final double[] accumNs = new double[Stage.values().length];
    private static final long[] samples = new long[Stage.values().length];
    private static long frames;

    private MeshGpuTimers() {}

    /** One render frame: drain finished queries. */
    public static void frame() {
        if (!ENABLED) return;
        frames++;
        poll();
    }

    /** An unclosed previous stage is closed at the next begin. */
    public static void begin(Stage s) {
        if (!ENABLED) return;
        // Inner slots are committed only in end(), so at most one is open at a time.
        if (open >= 0) end();
        if ((tail + 1) % RING == head) poll();
        if ((tail + 1) % RING == head) return; // still full: drop this sample
        queryBegin[tail] = query();
        stage[tail] = s.ordinal();
        GL33.glQueryCounter(queryBegin[tail], GL33.GL_TIMESTAMP);
        open = tail;
    }

    public static void end() {
        if (!ENABLED || open < 0) return;
        queryEnd[open] = query();
        GL33.glQueryCounter(queryEnd[open], GL33.GL_TIMESTAMP);
        // The slot is committed only now, once both timestamps are issued.
        tail = (tail + 1) % RING;
        open = -1;
    }

    /**
     * Outer-phase timing: the slot is committed to the ring right away, so inner
     * {@link #begin}/{@link #end} pairs can be recorded until {@link #endOuter}.
     */
    public static void beginOuter(Stage s) {
        if (!ENABLED) return;
        // An open inner stage holds the tail slot, so it is closed first.
        if (open >= 0) end();
        if (openOuter >= 0) endOuter();
        if ((tail + 1) % RING == head) poll();
        if ((tail + 1) % RING == head) return;
        queryBegin[tail] = query();
        stage[tail] = s.ordinal();
        GL33.glQueryCounter(queryBegin[tail], GL33.GL_TIMESTAMP);
        openOuter = tail;
        tail = (tail + 1) % RING;
        queryEnd[openOuter] = 0; // poll() waits at this slot until endOuter fills it in
    }

    public static void endOuter() {
        if (!ENABLED || openOuter < 0) return;
        queryEnd[openOuter] = query();
        GL33.glQueryCounter(queryEnd[openOuter], GL33.GL_TIMESTAMP);
        openOuter = -1;
    }

    private static int query() {
        return pooled > 0 ? pool[--pooled] : GL15.glGenQueries();
    }

    private static void recycle(int id) {
        if (pooled < pool.length) pool[pooled++] = id; else GL15.glDeleteQueries(id);
    }

    private static void poll() {
        // Slots drain in order and polling stops at the first pending one, so one late result
        // holds back the rest. Only the end query is checked, since its timestamp is issued after
        // the begin one. A queryEnd of 0 marks an open outer slot; glGenQueries never returns 0.
        while (head != tail && queryEnd[head] != 0 && GL15.glGetQueryObjecti(queryEnd[head], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
            long t0 = GL33.glGetQueryObjecti64(queryBegin[head], GL15.GL_QUERY_RESULT);
            long t1 = GL33.glGetQueryObjecti64(queryEnd[head], GL15.GL_QUERY_RESULT);
            if (t1 >= t0) { // negative deltas are skipped
                accumNs[stage[head]] += t1 - t0;
                samples[stage[head]]++;
            }
            recycle(queryBegin[head]);
            recycle(queryEnd[head]);
            head = (head + 1) % RING;
        }
    }

    /** Per-stage average milliseconds per frame as a one-line summary piece (empty when disabled);
     * resets when asked. */
    public static String summary(boolean reset) {
        if (!ENABLED) return "";
        poll();
        StringBuilder sb = new StringBuilder(" mesh[");
        // At least 1, so a summary taken before any frame does not divide by zero.
        double f = Math.max(1, frames);
        for (Stage s : Stage.values()) {
            if (samples[s.ordinal()] == 0) continue;
            // Total GPU time is divided by frames, not by samples: 30 samples of 2 ms over 60
            // frames print 1.00. Locale.ROOT keeps the decimal point a dot.
            sb.append(String.format(Locale.ROOT, "%s=%.2f ", s.name().toLowerCase(Locale.ROOT), accumNs[s.ordinal()] / 1e6 / f));
        }
        sb.append(String.format(Locale.ROOT, "frames=%d]", frames));
        if (reset) reset();
        return sb.toString();
    }

    public static void reset() {
        // Queries still in the ring are kept and count toward the next period.
        Arrays.fill(accumNs, 0);
        Arrays.fill(samples, 0);
        frames = 0;
    }
}
