package dev.peltanix.performance.mesh;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nullable;

/**
 * Per-chunk bounded slots inside a shared element budget.
 *
 * <p>Every chunk owns an aligned range of offsets. When a chunk outgrows its
 * slot, it gets a new slot at the free end of the table if there is room;
 * otherwise, at most once per repack interval, all slots are recomputed and
 * packed again ({@link #grow}). The layout before the last repack is kept so
 * callers can still address the old ranges.
 *
 * <p>Design constraints baked in:
 * <ul>
 *   <li>Slots sit on offsets aligned to {@link #ALIGN}.</li>
 * </ul>
 */
public final class MeshSlotTable
{
    public static final int ALIGN = 32;
    /**
     * Fraction of the total elements handed out as initial slots when no
     * explicit budget is given, and in the flat fallback layout.
     */
    public static final double INITIAL_SHARE = 0.70;

    /** Decay applied to a chunk's peak on every observation. */
    private static final double PEAK_DECAY = 0.999;

    /** Fraction of the repack budget the floored capacities of shrinkable chunks may fill. */
    private static final double FLOORED_FILL = 0.85;

    /** Minimum time between two repacks; a grow that needs a repack inside
     * that window fails */
    private static final long REPACK_MIN_INTERVAL_NANOS = 750_000_000L;

    private final int chunkCount;
    private final int totalElements;

    private final int[] offset;
    private final int[] capacity;

    /** The layout as it was before the last repack. */
    private final int[] previousOffset;
    private final int[] previousCapacity;

    /**
     * Per-chunk decaying peak of the observed element count; used as the
     * chunk's need when a repack shrinks it.
     */
    private final int[] peak;

    /** The construction-time capacities, used as floors when a repack has room for them. */
    private final int[] initial;

    /** Multiplier on element counts when sizing slots, at least 1.25. */
    private final double headroom;

    private int used;

    /** The sum of each chunk's {@link #peak}, maintained by {@link #observe}. */
    private long demandSum;

    private long lastRepackNanos;

    /** Whether the latest repack could not give the shrinkable chunks their
     * full need. Telemetry for the overlay. */
    private boolean saturated;

    private int compactions;

    /** Weighted sizing with the default budget: {@link #INITIAL_SHARE} of the total, split by weight. */
    public MeshSlotTable(int chunkCount, int totalElements, @Nullable int[] weights, double headroom)
    {
        // For example, a total of 100000 aligns down to 99968, and 70% of that gives a budget of
        // 69977. That budget is not aligned; each capacity is aligned below.
        this(chunkCount, totalElements, weights, null, (int) (Math.max(ALIGN, alignDown(totalElements)) * INITIAL_SHARE), headroom);
    }

    /**
     * Chunks with a positive fixed initial size get that size, the others split {@code weightedBudget} by weight.
     * If the result does not fit the total, every chunk gets an equal share instead.
     */
    public MeshSlotTable(int chunkCount, int totalElements, @Nullable int[] weights, @Nullable int[] fixedInitial, int weightedBudget, double headroom)
    {
        this.headroom = Math.max(1.25, headroom);
        this.chunkCount = chunkCount;
        // Aligned down, and never below one ALIGN.
        this.totalElements = Math.max(ALIGN, alignDown(totalElements));
        this.offset = new int[chunkCount];
        this.capacity = new int[chunkCount];
        this.previousOffset = new int[chunkCount];
        this.previousCapacity = new int[chunkCount];
        this.peak = new int[chunkCount];

        double budget = Math.max(0, weightedBudget);
        double total = 0;
		// Only chunks without a fixed size share the weights. Weights below 1 count as 1.
		for (int i = 0; i < chunkCount; i++)
			if (fixedInitial == null || fixedInitial[i] <= 0)
				total += weights == null ? 1 : Math.max(1, weights[i]);

        long cursor = 0;
        for (int i = 0; i < chunkCount; i++)
        {
            if (fixedInitial != null && fixedInitial[i] > 0) this.capacity[i] = Math.max(ALIGN, alignUp(fixedInitial[i]));
            else
            {
                double weight = weights == null ? 1 : Math.max(1, weights[i]);
				// For example, a budget of 70000 with weights 1, 1, 2 gives 17472, 17472 and
				// 34976.
				this.capacity[i] = Math.max(ALIGN, alignDown((int) (budget * weight / Math.max(1.0, total))));
            }
			// The cursor is a long so that summing many capacities cannot wrap. Offsets are
			// clamped to the int range.
			this.offset[i] = (int) Math.min(Integer.MAX_VALUE, cursor);
            cursor += this.capacity[i];
        }
		this.used = (int) Math.min(Integer.MAX_VALUE, cursor);

        // This fallback also drops the fixed sizes. For example, a total of 3200 over 4 chunks
        // gives 560, aligned down to 544 each.
        if (cursor > this.totalElements)
        {
			int flat = Math.max(ALIGN, alignDown((int) (this.totalElements * INITIAL_SHARE / Math.max(1, chunkCount))));
            int at = 0;
            for (int i = 0; i < chunkCount; i++) { this.offset[i] = at; this.capacity[i] = flat; at += flat; }
            this.used = at;
        }
		// Copied after the fallback, so the floors are whichever layout was kept.
		this.initial = this.capacity.clone();
    }

    /** The flat overload: everything equal, for callers with no build to weigh */
    public MeshSlotTable(int chunkCount, int totalElements) { this(chunkCount, totalElements, null, 2.0); }

    public int chunkCount() { return this.chunkCount; }

    public int totalElements() { return this.totalElements; }

    public int offset(int chunk) { return this.offset[chunk]; }

    public int capacity(int chunk) { return this.capacity[chunk]; }

    public int previousOffset(int chunk) { return this.previousOffset[chunk]; }

    public int previousCapacity(int chunk) { return this.previousCapacity[chunk]; }

    /** The end of the last allocated slot. */
    public int usedElements() { return this.used; }

    public int compactions() { return this.compactions; }

    /** The slot size for an element count, with headroom that shrinks as demand rises. */
    public int capacityFor(int count) { return alignUp((int) Math.min((double) Integer.MAX_VALUE / 2, count * this.effectiveHeadroom() + 128.0)); }

    /** Blends from the configured headroom down to 1.15 as the demand goes
     * from a quarter to three quarters of the total elements. */
    private double effectiveHeadroom()
    {
        double demand = (double) demand() / this.totalElements;
        // For example, demand at 50% gives t = 0.5, which blends a headroom of 2.0 down to 1.575.
        double t = Math.max(0.0, Math.min(1.0, (demand - 0.25) / 0.50));
        return this.headroom + (1.15 - this.headroom) * t;
    }

    /** The decaying peaks summed over all chunks. */
    private long demand() { return this.demandSum; }

    /** True while demand is under half the total and more than 5% of the total is still free. */
    public boolean roomy() { return this.demand() < this.totalElements * 0.50 && this.totalElements - this.used > this.totalElements * 0.05; }

    public int peak(int chunk) { return this.peak[chunk]; }

    /** Records the element count of a regeneration into the chunk's decaying peak and updates the demand sum. */
    public void observe(int chunk, int count)
    {
        int before = this.peak[chunk];
        // The int cast truncates, so while counts stay lower, a positive peak drops by at least 1
        // per call. For example, 10000 becomes 9990.
        this.peak[chunk] = Math.max(count, (int) (before * PEAK_DECAY));
        // demandSum is kept by deltas, so peaks must change only through this method.
        this.demandSum += this.peak[chunk] - before;
    }

    public boolean saturated() { return this.saturated; }

    /**
     * Makes room for a chunk that needs {@code wanted} elements. It takes a new slot at the free end if there is room, otherwise it repacks
     * all slots, shrinking the chunks that may shrink, unless the last repack was too recent.
     *
     * @param lastCount The last element count of a chunk, used with its peak as its need when it is shrunk
     * @param mayShrink True for chunks whose slots may be shrunk
     * @return true if a repack moved existing slots; false if nothing moved, including when the repack was throttled and the chunk did not grow.
     */
    public boolean grow(int chunk, int wanted, IntUnaryOperator lastCount, IntPredicate mayShrink)
    {
        int want = Math.max(ALIGN, alignUp(wanted));
        if (want <= this.capacity[chunk]) return false;

        // Appending leaves the old range unused. used only grows until a repack, and the previous
        // layout is not touched here.
        if (this.used + want <= this.totalElements)
        {
            this.offset[chunk] = this.used;
            this.capacity[chunk] = want;
            this.used += want;
			// Success without a repack also returns false, so callers check capacity(chunk) to
			// tell success from a throttled repack.
			return false;
        }

        long now = System.nanoTime();
        if (now - this.lastRepackNanos < REPACK_MIN_INTERVAL_NANOS) return false;
        this.lastRepackNanos = now;

        // Snapshot taken before any slot changes, so previousOffset and previousCapacity describe
        // the ranges callers may still read.
        System.arraycopy(this.offset, 0, this.previousOffset, 0, this.chunkCount);
        System.arraycopy(this.capacity, 0, this.previousCapacity, 0, this.chunkCount);

        long fixed = 0, flexibleNeed = 0;
        int[] need = new int[this.chunkCount];
        for (int i = 0; i < this.chunkCount; i++)
        {
            // the growing chunk and chunks that may not shrink keep a fixed size
            boolean keep = i == chunk || !mayShrink.test(i);
            // A shrinkable chunk needs the larger of its decayed peak and its last count.
            need[i] = i == chunk ? want : keep ? this.capacity[i] : Math.max(this.peak[i], Math.max(0, lastCount.applyAsInt(i)));
            if (keep) fixed += need[i]; else flexibleNeed += need[i];
        }
        // Reserves one ALIGN per chunk for rounding slack.
        long budget = Math.max(0, this.totalElements - fixed - (long) this.chunkCount * ALIGN);

        // scale the shrinkable needs into what is left of the budget
        double share = this.headroom;
        // Uses only 92% of the budget. A share below 1 means the shrinkable chunks get less than
        // their need.
        if (flexibleNeed > 0) { share = Math.min(this.headroom, budget * 0.92 / flexibleNeed); this.saturated = share < 1.0; }

		// keep the initial floors if they fit, bisecting the largest share that still does
        boolean floors = share >= 1.0 && flooredSum(need, 1.0, chunk, mayShrink) <= budget * FLOORED_FILL;
		if (floors && flooredSum(need, share, chunk, mayShrink) > budget * FLOORED_FILL)
        {
            double low = 1.0, high = share;
            for (int step = 0; step < 24; step++)
            {
				double mid = (low + high) * 0.5;
				if (this.flooredSum(need, mid, chunk, mayShrink) <= budget * FLOORED_FILL) low = mid; else high = mid;
            }
            share = low;
        }
        for (int i = 0; i < this.chunkCount; i++)
        {
            if (i == chunk || !mayShrink.test(i))
            {
                this.capacity[i] = need[i];
                continue;
            }
			int floor = floors ? this.initial[i] : ALIGN;
			// Adds 64 only when share >= 1, matching the extra 64 that flooredSum counts.
			this.capacity[i] = Math.max(floor, alignDown((int) Math.min((double) Integer.MAX_VALUE / 2, need[i] * share + (share >= 1.0 ? 64 : 0))));
        }

        // floors and rounding can still overshoot the total: cut the largest shrinkable slots
		long sum = 0;
		for (int i = 0; i < this.chunkCount; i++) sum += this.capacity[i];
        while (sum > this.totalElements)
        {
            int largest = -1;
            for (int i = 0; i < this.chunkCount; i++)
                if (i != chunk && mayShrink.test(i) && this.capacity[i] > ALIGN && (largest < 0 || this.capacity[i] > this.capacity[largest])) largest = i;
            if (largest < 0) break;
			// Each cut removes at most the overshoot, aligned up, and never takes a slot below
			// ALIGN. The loop ends when no shrinkable slot is above ALIGN.
			int cut = Math.min(this.capacity[largest] - ALIGN, alignUp((int) Math.min(Integer.MAX_VALUE / 2, sum - this.totalElements)));
            this.capacity[largest] -= cut;
            sum -= cut;
        }

        // Slots are laid back to back in chunk order, which closes every gap left by appends.
        int cursor = 0;
        for (int i = 0; i < this.chunkCount; i++)
        {
            this.offset[i] = cursor;
            cursor += this.capacity[i];
        }
        this.used = cursor;

        this.compactions++;
        return true;
    }

    /** The total of the shrinkable capacities at {@code share}, each at least its initial size; skips the growing chunk and chunks that may not
     * shrink */
    private long flooredSum(int[] need, double share, int chunk, IntPredicate mayShrink)
    {
        long sum = 0;
		for (int i = 0; i < this.chunkCount; i++) if (i != chunk && mayShrink.test(i))
			sum += Math.max(this.initial[i], (long) (need[i] * share) + 64);
        return sum;
    }

    private static int alignUp(int v) { return (v + ALIGN - 1) / ALIGN * ALIGN; }

    private static int alignDown(int v) { return v / ALIGN * ALIGN; }

    @Override
    public String toString()
    {
		// Only the first 8 capacities are listed.
		return "MeshSlotTable[chunks=" + this.chunkCount + ", used=" + this.used + "/" + this.totalElements +
			", compactions=" + this.compactions +
			", capacities=" + Arrays.toString(Arrays.copyOf(this.capacity, Math.min(8, this.chunkCount))) + "...]";
    }
}
