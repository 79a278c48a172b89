package dev.peltanix.performance.mesh;

import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudGetter;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.phys.AABB;

import org.joml.Matrix2f;

/**
 * What to re-mesh and what can keep showing the cache, sized by how far
 * things moved on screen since each chunk was last generated.
 *
 * <p>A chunk is regenerated for one of these reasons, checked in order:
 * <ul>
 *   <li>forced: the cycle is stepped, an overflow is pending, the set of
 *       formations changed, or the chunk was never generated;</li>
 *   <li>near: the chunk is closer than the caller's near zone;</li>
 *   <li>camera MOVEMENT beyond a distance-scaled slack;</li>
 *   <li>cloud MORPHING (wiggle and scroll change) beyond the chunk's pixel
 *       threshold;</li>
 *   <li>formation EDGE motion: a formation whose edge band touches the chunk
 *       moved far enough since the last build;</li>
 *   <li>a hard age cap.</li>
 * </ul>
 *
 * <p>Chunks without any geometry that no formation touches are skipped
 * before the motion checks.
 */
public final class MeshSchedule
{
    /** The pixel slack every displacement is allowed per chunk generation. */
    private static final float STEP_PIXELS = Float.parseFloat(System.getProperty("bsc.stepPixels", "1.5"));
    /** Cells of morph counted per radian of wiggle change. */
    private static final float MORPH_CELLS_PER_RADIAN = Float.parseFloat(System.getProperty("bsc.morphCells", "16"));
    /** Worst case age in seconds of a cached result whether or not it still "fits", scaled by the chunk's jitter. */
    private static final float MAX_STATIC_SECONDS = 5f;
    /** Lower bound on the distance used for the pixel threshold, so close
     * chunks do not get a vanishing slack. */
    private static final float MIN_DISTANCE_CELLS = 32f;

    /** How far inside a formation's radius a chunk still counts as touching its edge band. */
    private static final float INNER_BAND_CELLS = 100f;
    /** How far outside a formation's radius a chunk can still be affected by it. */
    private static final float OUTER_BAND_CELLS = 200f;
    /** How many formations are read per cycle; the rest are ignored. */
    private static final int MAX_FORMATIONS = 10;
    private static final int CORNERS = 4;

    private final int chunkCount;
    /** Horizontal distance in cells from the origin to the chunk's nearest point: the parallax class */
    private final float[] distCells;
    /** Widens and narrows the per-chunk slack so that regenerations spread across cycles */
    private final float[] jitter;

    /** Per chunk state of the last successful generation */
    private final long[] genNanos;
    private final float[] genCamX, genCamY, genCamZ;
    private final float[] genWiggle;
    private final float[] genScrollX, genScrollZ;

    /** The current cycle's state */
    private long nowNanos;
    private float camX, camY, camZ;
    private float offsetX, offsetZ;
    private float wiggle;
    private float scrollX, scrollZ;
    private boolean stepped;
    private boolean formationsChanged;
    /** Radians per screen pixel; recomputed per cycle from the real fov and viewport height */
    private float pixelRadians = 0.0011f;
    /** The last cycle's formations hash; {@link Integer#MIN_VALUE} until the first cycle has run */
    private int lastFormationSignature = Integer.MIN_VALUE;

    // == The formation snapshot (read from the cloud getter once per cycle)
    private int regionCount;
    private final float[] rx = new float[MAX_FORMATIONS];
    private final float[] rz = new float[MAX_FORMATIONS];
    private final float[] rr = new float[MAX_FORMATIONS];
    private final float[] rspeed = new float[MAX_FORMATIONS];
    private final float[] rmargin = new float[MAX_FORMATIONS];
    /** Each formation's transform matrix, applied to offsets from its centre */
    private final float[] rm00 = new float[MAX_FORMATIONS], rm01 = new float[MAX_FORMATIONS];
    private final float[] rm10 = new float[MAX_FORMATIONS], rm11 = new float[MAX_FORMATIONS];
    /** Smallest singular values of the transforms (the least they stretch any offset), used by the cheap reach rejection */
    private final float[] rnorm = new float[MAX_FORMATIONS];
    /** Cloud types, compared by reference */
    private final Object[] rtype = new Object[MAX_FORMATIONS];

    // == Per-formation distance range of the chunk being checked
    private final float[] dmin = new float[MAX_FORMATIONS], dmax = new float[MAX_FORMATIONS];
    /** True if the last checked chunk lay within some formation's radius plus margin */
    private boolean lastInsideFormation;
    private final float[] cx = new float[CORNERS], cz = new float[CORNERS];

    /** Per-cycle counters and traces for the overlay */
    public int regenerated, skipped;
    public int byEdge, byMove, byMorph, byNear, byForce, byTime;
    private int totalRegenerated, totalSkipped;
    private float lastNearZone, cycleMinDistance = Float.MAX_VALUE, cycleMaxDistance;

    public MeshSchedule(List<MeshChunk> chunks)
    {
        this.chunkCount = chunks.size();
        this.distCells = new float[chunkCount];
        this.jitter = new float[chunkCount];
        this.genNanos = new long[chunkCount];
        this.genCamX = new float[chunkCount]; this.genCamY = new float[chunkCount]; this.genCamZ = new float[chunkCount];
        this.genWiggle = new float[chunkCount];
        this.genScrollX = new float[chunkCount]; this.genScrollZ = new float[chunkCount];
        for (int i = 0; i < chunkCount; i++)
        {
            AABB b = chunks.get(i).getChunkInfo().bounds();
            // nearest horizontal distance from the origin to the chunk bounds
            double nearestX = Math.max(Math.max(b.minX, -b.maxX), 0.0);
            double nearestZ = Math.max(Math.max(b.minZ, -b.maxZ), 0.0);
            this.distCells[i] = (float) Math.sqrt(nearestX * nearestX + nearestZ * nearestZ);
            // Mixes the index so that neighbouring chunks get unrelated jitter. The same index
            // always gets the same value.
            int h = i * -1640531535; h ^= (h >>> 15); h *= -2048144777; h ^= (h >>> 13);
            // The low 16 bits map onto 0.75..1.25. For example, 0 gives 0.75 and 0xFFFF gives
            // 1.25.
            this.jitter[i] = 0.75f + 0.50f * ((h & 0xFFFF) / 65535f);
        }
    }

    /** Starts a cycle: stores the camera, offset, wiggle and scroll state, derives the pixel size from the fov and screen height, resets the
     * per-cycle counters and reads the formations. */
    public void beginCycle(long nowNanos, double camX, double camY, double camZ,
                           float offsetX, float offsetZ, float wiggle, float scrollX, float scrollZ,
                           @Nullable CloudGetter getter, float partialTick, boolean stepped,
                           float fovRadians, int screenHeightPx)
    {
        this.nowNanos = nowNanos;
        this.camX = (float) camX; this.camY = (float) camY; this.camZ = (float) camZ;
        this.offsetX = offsetX; this.offsetZ = offsetZ;
        this.wiggle = wiggle; this.scrollX = scrollX; this.scrollZ = scrollZ;
        this.stepped = stepped;
        // For example, 1.2217 rad of fov over 1080 px gives about 0.00113. A non-positive height
        // or fov keeps the fixed fallback.
        this.pixelRadians = (screenHeightPx > 0 && fovRadians > 0f) ? fovRadians / screenHeightPx : 0.0011f;
        byTime = 0; byForce = 0; byNear = 0; byMorph = 0; byMove = 0; byEdge = 0; skipped = 0; regenerated = 0;
        cycleMinDistance = Float.MAX_VALUE; cycleMaxDistance = 0f;
        readFormations(getter, partialTick);
    }

    /** Snapshots up to {@link #MAX_FORMATIONS} formations from the getter.
     * Regions whose cloud type cannot be resolved are skipped. */
    private void readFormations(@Nullable CloudGetter getter, float partialTick)
    {
        this.regionCount = 0;
        // compared against the last cycle's arrangement, a change becomes one
        // forced full regeneration pass
        int signature = 1;
        if (getter != null)
        {
            for (CloudRegion region : getter.getClouds())
            {
                CloudType type = getter.getCloudTypeForId(region.getCloudTypeId());
                if (type == null) continue;
                // Tested after the type check, so regions without a type do not use up one of the
                // slots.
                if (this.regionCount >= MAX_FORMATIONS) break;
                int r = this.regionCount++;
                this.rx[r] = region.getPosX(partialTick);
                this.rz[r] = region.getPosZ(partialTick);
                this.rr[r] = region.getRadius(partialTick);
                // per-tick difference scaled to cells per second
                float vx = (region.getPosX(1f) - region.getPosX(0f)) * 20f;
                float vz = (region.getPosZ(1f) - region.getPosZ(0f)) * 20f;
                // velocity plus growth speed, in cells/second
                float grow = Math.abs(region.getRadius(1f) - region.getRadius(0f)) * 20f;
                this.rspeed[r] = (float) Math.sqrt(vx * vx + vz * vz) + grow;
                // Slack of a quarter second of motion plus 2 cells. For example, 8 cells/s gives a
                // margin of 4.
                this.rmargin[r] = this.rspeed[r] * 0.25f + 2f;
                Matrix2f m = region.createTransform(partialTick);
                this.rm00[r] = m.m00; this.rm01[r] = m.m01; this.rm10[r] = m.m10; this.rm11[r] = m.m11;
                // |det| over the largest singular value, whose square is (f2 + sqrt(f2^2 - 4 det^2)) / 2.
                float f2 = m.m00 * m.m00 + m.m01 * m.m01 + m.m10 * m.m10 + m.m11 * m.m11, det = Math.abs(m.m00 * m.m11 - m.m01 * m.m10);
                this.rnorm[r] = f2 > 0f ? det / (float) Math.sqrt(0.5f * (f2 + (float) Math.sqrt(Math.max(0f, f2 * f2 - 4f * det * det)))) : 0f;
                this.rtype[r] = type;
                signature = 31 * signature + System.identityHashCode(region);
            }
        }
        // The first cycle never counts as a change, because there is nothing to compare against
        // yet.
        this.formationsChanged = this.lastFormationSignature != Integer.MIN_VALUE && signature != this.lastFormationSignature;
        this.lastFormationSignature = signature;
    }

    /**
     * Asks whether a chunk needs a fresh generation, false keeps the cache as it is.
     *
     * <p>{@code nearZoneCells} is the distance below which chunks always rebuild, {@code overflowPending} forces a rebuild.
     * A true result also records the chunk as generated with the current state.
     * See comment up top the class.
     */
    public boolean regenerate(int index, MeshChunk chunk, boolean overflowPending, float nearZoneCells)
    {
        // A chunk the table has never seen just rebuilds.
        if (index < 0 || index >= this.chunkCount) return true;

        float d = this.distCells[index];
        // recorded for the trace line
        this.lastNearZone = nearZoneCells;
        this.cycleMinDistance = Math.min(this.cycleMinDistance, d);
        this.cycleMaxDistance = Math.max(this.cycleMaxDistance, d);
        int reason = 0;
		// genNanos is 0 only for a chunk that has never been noted.
		if ((this.stepped || overflowPending || this.formationsChanged || this.genNanos[index] == 0L))
			reason = 1;
        else if (d < nearZoneCells) reason = 2;
		else
		{
			// The order in this chain matters. touchedBandSpeed sets lastInsideFormation, which is
			// read right after it. When a buffer has elements, the chain stops early and the flag
			// is not read.
			boolean untouched = chunk.getOpaqueBuffers().getElementCount() == 0
				&& !chunk.getTransparentBuffers().map(b -> b.getElementCount() > 0).orElse(false)
				&& this.touchedBandSpeed(chunk) < 0f && !this.lastInsideFormation;

			// An untouched chunk keeps its old gen state and returns before the age cap, so it
			// never rebuilds by time while it stays untouched.
			if (untouched) { this.skipped++; this.totalSkipped++; return false; }

			float j = this.jitter[index];
			float distance = Math.max(d, MIN_DISTANCE_CELLS);
			// the pixel slack at this distance, in cells
			float threshold = STEP_PIXELS * this.pixelRadians * distance * j;
			float elapsed = (this.nowNanos - this.genNanos[index]) / 1e9f;
			// camera movement since the last build
			float mx = this.camX - this.genCamX[index];
			float my = this.camY - this.genCamY[index];
			float mz = this.camZ - this.genCamZ[index];
			float moved = (float) Math.sqrt(mx * mx + my * my + mz * mz);
			// Movement uses its own slack, not the pixel threshold: at least 3 cells, or d/64 when
			// larger. For example, 10 cells at d = 640, times the jitter.
			if (moved > Math.max(3f, d / 64f) * j) reason = 3;
			else
			{
				float sx = this.scrollX - this.genScrollX[index];
				float sz = this.scrollZ - this.genScrollZ[index];
				// wiggle change converted to cells plus the scroll distance
				float morph = Math.abs(this.wiggle - this.genWiggle[index]) * MORPH_CELLS_PER_RADIAN + (float) Math.sqrt(sx * sx + sz * sz);
				if (morph >= threshold) reason = 4;
				else
				{
					// motion of formations whose edge band touches this chunk
					AABB b = chunk.getChunkInfo().bounds();
					// Chunk bounds are shifted by the offset into the space of the formation
					// positions.
					float speed = this.edgeSpeed((float) b.minX + offsetX, (float) b.minZ + offsetZ, (float) b.maxX + offsetX, (float) b.maxZ + offsetZ);
					// The 0.02 floor lets a touching but still formation trigger once enough time
					// has passed. At 2 cells/s and a 1.65-cell threshold, that is after 0.825 s.
					if (speed >= 0f && elapsed * Math.max(speed, 0.02f) >= threshold) reason = 5;
					else if (elapsed >= MAX_STATIC_SECONDS * j) reason = 6;
				}
			}
		}

        if (reason == 0) { this.skipped++; this.totalSkipped++; return false; }
        switch (reason)
        {
            case 1: this.byForce++; break;
            case 2: this.byNear++; break;
            case 3: this.byMove++; break;
            case 4: this.byMorph++; break;
            case 5: this.byEdge++; break;
            default: this.byTime++; break;
        }
        // Every true result from here also updates the gen state and the regenerated counters.
        note(index);
        return true;
    }

    /**
     * Records that a chunk was just generated from the current cycle's state: time, camera position, wiggle and scroll.
     * Later checks compare against these values.
     */
    public void note(int index)
    {
        if (index < 0 || index >= this.chunkCount) return;
        // Falls back to the clock when no cycle has set a time, so that a noted chunk does not
        // read as never generated.
        this.genNanos[index] = this.nowNanos == 0L ? System.nanoTime() : this.nowNanos;
        this.genCamX[index] = this.camX; this.genCamY[index] = this.camY; this.genCamZ[index] = this.camZ;
        this.genWiggle[index] = this.wiggle;
        this.genScrollX[index] = this.scrollX; this.genScrollZ[index] = this.scrollZ;
        // Counted here, so direct calls to note also show in the trace.
        this.regenerated++; this.totalRegenerated++;
    }

    /** The fastest formation whose edge band touches this chunk's bounds, or -1. */
    private float touchedBandSpeed(MeshChunk chunk)
    {
        AABB b = chunk.getChunkInfo().bounds();
        return edgeSpeed((float) b.minX + offsetX, (float) b.minZ + offsetZ, (float) b.maxX + offsetX, (float) b.maxZ + offsetZ);
    }

    /**
     * The fastest formation that can alter this world-space rectangle, or -1 if none can.
     *
     * <p>Fills {@link #dmin}/{@link #dmax} ({@link Float#MAX_VALUE} when the region is out of reach) and sets {@link #lastInsideFormation} as
     * side effects. A cheap centre-distance rejection skips the exact range computation for far formations.
     *
     * <ul>
     *   <li><b>inner band</b> -- the distance range overlaps from {@link #INNER_BAND_CELLS} inside the radius up to the radius;</li>
     *   <li><b>outer band</b> -- the range lies within {@link #OUTER_BAND_CELLS} outside the radius and the rectangle is inside another
     *       formation of a different cloud type.</li>
     * </ul>
     */
    private float edgeSpeed(float x0, float z0, float x1, float z1)
    {
        int n = this.regionCount;
        if (n == 0) return -1f;
        float cxm = (x0 + x1) * 0.5f, czm = (z0 + z1) * 0.5f;
        // centre - halfDiagonal is never more than the untransformed distance to any point of the
        // rectangle.
        float halfDiagonal = 0.5f * (float) Math.sqrt((x1 - x0) * (x1 - x0) + (z1 - z0) * (z1 - z0));
        for (int r = 0; r < n; r++)
        {
            float dx = cxm - this.rx[r], dz = czm - this.rz[r];
            float centre = (float) Math.sqrt(dx * dx + dz * dz);
            // skips the range algorithm if not near the formation
            float reach = this.rr[r] + OUTER_BAND_CELLS + this.rmargin[r];
            if (this.rnorm[r] * Math.max(0f, centre - halfDiagonal) > reach)
            {
                // MAX_VALUE marks the formation as out of reach for the second loop.
                this.dmin[r] = Float.MAX_VALUE; this.dmax[r] = Float.MAX_VALUE;
            }
            else this.distanceRange(x0, z0, x1, z1, r);
        }
        // A second pass is needed because the outer band test for r reads dmin of every other
        // formation, so all ranges must be filled first.
        float best = -1f;
        this.lastInsideFormation = false;
        for (int r = 0; r < n; r++)
        {
            if (this.dmin[r] == Float.MAX_VALUE) continue;
            float radius = this.rr[r], margin = this.rmargin[r];
            if (this.dmin[r] < radius + margin) this.lastInsideFormation = true;
            // The range overlaps [radius - INNER_BAND_CELLS - margin, radius + margin].
            boolean touches = this.dmax[r] >= radius - INNER_BAND_CELLS - margin && this.dmin[r] <= radius + margin;
            if (!touches && this.dmin[r] <= radius + OUTER_BAND_CELLS + margin && this.dmax[r] >= radius - margin)
            {
                for (int q = 0; q < n; q++)
                {
                    // Cloud types are compared by reference, so only a formation of another type
                    // holding the rectangle makes the outer band count.
                    if (q != r && this.rtype[q] != this.rtype[r] && this.dmin[q] < this.rr[q] + this.rmargin[q])
                    { touches = true; break; }
                }
            }
            if (touches) best = Math.max(best, this.rspeed[r]);
        }
        return best;
    }

    /** Distance range from region r's centre to a world-space rectangle, in the region's transformed space: the corners are transformed through
     * its matrix, {@link #dmax} is the farthest corner and {@link #dmin} the nearest edge point, or 0 when the quad contains the centre. */
    private void distanceRange(float x0, float z0, float x1, float z1, int r)
    {
        float px = this.rx[r], pz = this.rz[r];
        float m00 = this.rm00[r], m01 = this.rm01[r], m10 = this.rm10[r], m11 = this.rm11[r];
        float max = 0f;
        for (int k = 0; k < CORNERS; k++)
        {
            // Corners go 0 = (x0, z0), 1 = (x1, z0), 2 = (x1, z1), 3 = (x0, z1), so each pair of
            // consecutive corners forms one edge of the quad.
            float dx = (k == 1 || k == 2 ? x1 : x0) - px, dz = (k >= 2 ? z1 : z0) - pz;
            // Multiplies the offset by the matrix: the first output uses m00 and m10.
            this.cx[k] = m00 * dx + m10 * dz;
            this.cz[k] = m01 * dx + m11 * dz;
            max = Math.max(max, this.cx[k] * this.cx[k] + this.cz[k] * this.cz[k]);
        }
        this.dmax[r] = (float) Math.sqrt(max);
        boolean positive = false, negative = false;
        float min = Float.MAX_VALUE;
        for (int k = 0; k < CORNERS; k++)
        {
            // Wraps 3 back to 0 to close the quad.
            int next = (k + 1) & 3;
            float ax = this.cx[k], az = this.cz[k];
            float bx = this.cx[next], bz = this.cz[next];
            float ex = bx - ax, ez = bz - az;
            // The sign of the edge cross the vector to the centre tells which side of the edge the
            // centre lies on. Mixed signs mean the centre is outside the quad.
            float cross = ex * (-az) - ez * (-ax);
            if (cross > 0f) positive = true; else if (cross < 0f) negative = true;
            float len2 = ex * ex + ez * ez;
            // Projects the centre onto the edge and clamps to the segment. A zero-length edge uses
            // its start corner.
            float t = len2 > 0f ? -(ax * ex + az * ez) / len2 : 0f;
            t = Math.max(0f, Math.min(1f, t));
            float qx = ax + ex * t, qz = az + ez * t;
            min = Math.min(min, qx * qx + qz * qz);
        }
        // When no edge sign disagrees, the centre is inside or on the quad, and this includes a
        // degenerate quad.
        this.dmin[r] = (positive && negative) ? (float) Math.sqrt(min) : 0f;
    }

    public int totalRegenerated() { return this.totalRegenerated; }

    public int totalSkipped() { return this.totalSkipped; }

    /** The log line for the current cycle. */
    public String traceString()
    {
        return "sched[regen=" + this.regenerated + " skip=" + this.skipped
            + " force=" + this.byForce + " near=" + this.byNear
            + " move=" + this.byMove + " morph=" + this.byMorph + " edge=" + this.byEdge
            + " time=" + this.byTime + " formations=" + this.regionCount
            + String.format(Locale.ROOT, " nearZone=%.0f d=%.0f..%.0f px=%.5f]",
                            this.lastNearZone, this.cycleMinDistance == Float.MAX_VALUE ? 0f : this.cycleMinDistance, this.cycleMaxDistance, this.pixelRadians);
    }
}
