package dev.peltanix.performance.mesh;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.peltanix.immersion.CloudFieldShaping;
import dev.peltanix.immersion.SmoothingParams;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.PreparedChunk;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.BindingManager;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.ShaderStorageBufferObject;
import dev.nonamecrackers2.simpleclouds.client.shader.compute.ComputeShader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.AABB;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL41;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * The sync-free mesh path: owns the per-chunk buffer slot tables, the
 * double-buffered face counters and their asynchronous readback, the finalize
 * pass that turns counts into indirect draw commands, and the draws themselves.
 *
 * <p>Counts move GPU-to-GPU into indirect commands; the fenced readback only
 * feeds the byte statistics and slot growth, and nothing waits on it.
 */
public final class BscMeshPipeline {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final ResourceLocation FINALIZE_SHADER = ResourceLocation.fromNamespaceAndPath("peltanix", "bsc_mesh_finalize");
	/**
	 * 24 bytes per face or cube, read in the debug dump as six 4-byte words.
	 */
	public static final int BYTES_PER_ELEMENT = 24;
	/** Opaque pool share reserved per extension chunk, in faces. */
	public static final int EXTENSION_POOL_FACES = 4096;
	private static final int EXTENSION_INITIAL_FACES = 2048;
	/**
	 * One DrawElementsIndirectCommand: five 32-bit values for count, instance count, first index,
	 * base vertex and base instance.
	 */
	private static final int COMMAND_BYTES = 20;
	/**
	 * Up to eight readbacks may be in flight at once; further ones are dropped.
	 */
	private static final int READBACK_RING = 8;
	private static final int FINALIZE_LOCAL_SIZE = 64;
	private static final int FLAG_VISIBLE = 1;
	private static final int FLAG_DISPATCHED = 2;
	private static final int FLAG_SCHEDULED = 4;

	// Deep mesh diagnostics behind -Dbsc.meshDebug=true.
	private static final boolean DEBUG = Boolean.getBoolean("bsc.meshDebug");
	/** Overflow logging, also on whenever -Dbsc.bench is set. One INFO line
	 *  per overflowing chunk (capped). */
	private static final boolean TRACE_OVERFLOW = DEBUG || System.getProperty("bsc.bench") != null;
	private static final int OVERFLOW_TRACE_LINES = 60;
	private int overflowTraceLines;
	/**
	 * Force one indirect draw per chunk instead of multi-draw indirect, even
	 * where ARB_shader_draw_parameters is available. -Dbsc.meshPerChunk=true.
	 */
	private static final boolean FORCE_PER_CHUNK = Boolean.getBoolean("bsc.meshPerChunk");
	private int debugBuilds;
	private int debugDraws;

	// Inputs.
	private final ComputeShader meshShader;
	private final boolean multiDraw;
	private final boolean transparency;
	private final int chunkCount;
	private final List<MeshChunk> chunks;
	private final MeshSlotTable opaqueSlots;
	private final MeshSlotTable transparentSlots;
	/** Chunks in the extension rings outside the core radius; they start with
	 *  fixed slots sized from their own share of the opaque buffer. */
	private final boolean[] extension;
	private final int opaqueBuffer;
	private final int transparentBuffer;
	private final int opaqueCounterBinding;
	private final int transparentCounterBinding;

	// Counter double buffer: the mesh shader counts into the write side while
	// the finalize pass reads the other.
	private final int[] opaqueCounters = new int[2];
	private final int[] transparentCounters = new int[2];
	private int writeSide;

	// Finalize pass + its buffers.
	private ComputeShader finalize;
	private int slotsSsbo = -1;
	private int flagsSsbo = -1;
	private int opaqueCommands = -1;
	private int transparentCommands = -1;
	private int paramsSsbo = -1;
	private int bindingOpaqueRead = -1;
	private int bindingOpaqueWrite = -1;
	private int bindingTransparentRead = -1;
	private int bindingTransparentWrite = -1;
	private int bindingSlots = -1;
	private int bindingFlags = -1;
	private int bindingOpaqueCommands = -1;
	private int bindingTransparentCommands = -1;

	// Readback.
	private final int[] readback = new int[READBACK_RING];
	private final long[] fences = new long[READBACK_RING];
	private int readbackHead;

	// Cycle state.
	private final boolean[] dispatched;
	private final MeshChunk.BufferSet[] opaqueBufferSets;
	private final MeshChunk.BufferSet[] transparentBufferSets;
	/** Chunks scheduled for the current cycle. */
	private final boolean[] scheduled;
	/** Capacity to grow to before the chunk's next dispatch. */
	private final int[] pendingOpaqueCapacity;
	private final int[] pendingTransparentCapacity;
	/** Reused each cycle; refilled in place to avoid per-cycle allocation. */
	private final IntBuffer slotsStaging;
	private final IntBuffer flagsStaging;
	/** Per-chunk params SSBO staging: alpha followed by three reserved floats. */
	private final ByteBuffer paramsStaging;

	// Diagnostics.
	private boolean slotsDirty = true;
	private boolean overflowSeen;
	private long opaqueBytesUsed;
	private long transparentBytesUsed;
	private int cycles;
	private int readbacks;
	private int droppedReadbacks;
	/** Hook run before a relocation rewrites a mesh buffer; a no-op by default. */
	private Runnable beforeRelocate = () -> {};

	// Slot re-grow.
	/** Slot overflows seen in readbacks this session. */
	private int overflowEvents;
	/** The buffer-full warning has been logged this session. */
	private boolean saturationWarned;
	/** The subset of overflows in the opaque buffer. */
	private int opaqueOverflowEvents;
	/** Chunks whose counts overflowed their slots, pending a re-dispatch. */
	private final boolean[] regrow;
	/** The smoothing level each chunk was last anticipated at. */
	private final int[] levelAtDispatch;
	/** The player position of the last {@link #setView} call. */
	private boolean viewKnown;
	private double viewX;
	private double viewY;
	private double viewZ;
	/** Horizontal generation offset from the last setView. */
	private float genOffsetX;
	private float genOffsetZ;
	/** Early regrows counted by the caller. */
	private int regrowCount;

	// Chunk lookup by (lodScale, x, z), and when each chunk was last seen.
	private final Map<Long, Integer> gridIndex = new HashMap<>();
	private final long[] lastSeenNanos;

	// Per-chunk visibility and alpha scratch for the caller.
	private final boolean[] visibleScratch;
	private final float[] alphaScratch;

	// Generation offset tracking for grid steps.
	private boolean offsetKnown;
	private float lastOffsetX;
	private float lastOffsetZ;
	/** A grid step happened in the last setView. */
	private boolean stepped;
	private float stepX;
	private float stepZ;

	private static long gridKey(int lodScale, int x, int z) {
		// Packs lodScale into bits 48 and up, x + 2^19 into bits 24 to 47, and z + 2^19 into bits
		// 0 to 23. Keys stay distinct while x and z lie in [-2^19, 2^19), because a z below that
		// range sign-extends over the upper fields. Example: lodScale 2, x -3, z 5 gives (2 << 48)
		// | (524285 << 24) | 524293.
		return (long) lodScale << 48 | (long) (x + (1 << 19)) << 24 | (z + (1 << 19));
	}

	private long lastOverflowReport;
	private int reportedOverflows;
	private int reportedOpaqueOverflows;
	private int reportedRegrow;
	private int reportedDropped;

	public BscMeshPipeline(ResourceManager manager, ComputeShader meshShader, List<MeshChunk> chunks, boolean transparency, int opaqueBufferBytes, int transparentBufferBytes, int coreRadiusCells) throws IOException {
		RenderSystem.assertOnRenderThreadOrInit();
		this.meshShader = meshShader;
		this.chunks = chunks;
		this.chunkCount = chunks.size();
		this.transparency = transparency;

		ShaderStorageBufferObject sideCounter = meshShader.getShaderStorageBuffer("SidesPerChunk");
		this.opaqueCounters[0] = sideCounter.getId();
		this.opaqueCounterBinding = sideCounter.getBinding();
		this.opaqueBuffer = meshShader.getShaderStorageBuffer("SideInfoBuffer").getId();
		if (transparency) {
			ShaderStorageBufferObject transparentCounter = meshShader.getShaderStorageBuffer("TransparentCubesPerChunk");
			this.transparentCounters[0] = transparentCounter.getId();
			this.transparentCounterBinding = transparentCounter.getBinding();
			this.transparentBuffer = meshShader.getShaderStorageBuffer("TransparentCubeInfoBuffer").getId();
		} else {
			// Without transparency the transparent counter slots alias the opaque buffers, so the
			// finalize shader's transparent bindings still point at valid storage. The -1 binding
			// keeps bindCounterSides from touching a mesh shader binding.
			this.transparentCounters[0] = this.opaqueCounters[0];
			this.transparentCounterBinding = -1;
			this.transparentBuffer = -1;
		}

		// The weight is 8 / lodScale, at least 1: lodScale 1 gives 8, 2 gives 4, 8 gives 1, and 16
		// still gives 1.
		int[] weights = new int[this.chunkCount];
		for (int i = 0; i < this.chunkCount; i++) {
			// weight slots by 1/lodScale: finer chunks hold more faces
			weights[i] = Math.max(1, 8 / Math.max(1, chunks.get(i).getChunkInfo().lodScale()));
		}
		// Extension-ring chunks get fixed initial slots from their own pool;
		// the rest of the opaque budget is shared.
		this.extension = new boolean[this.chunkCount];
		int extensionChunks = 0;
		for (int i = 0; i < this.chunkCount; i++) {
			this.extension[i] = CloudFieldShaping.isExtensionChunk(chunks.get(i).getChunkInfo(), coreRadiusCells);
			if (this.extension[i]) extensionChunks++;
		}
		// Example: a 48 MiB opaque buffer holds 2097152 faces. 100 extension chunks reserve
		// min(409600, 1048576) = 409600, and 70% of that per chunk is 2867, clamped to 2048
		// initial faces.
		int opaqueTotal = opaqueBufferBytes / BYTES_PER_ELEMENT;
		// Without transparency a 32-element table is still built, so offset and capacity calls on
		// it keep working and publish small values.
		int transparentTotal = transparency ? transparentBufferBytes / BYTES_PER_ELEMENT : 32;
		// a fixed share per extension chunk, capped at half the opaque buffer
		int extensionPool = (int) Math.min(extensionChunks * (long) EXTENSION_POOL_FACES, opaqueTotal / 2);
		// initial extension slots take 70% of the pool, clamped to [32, EXTENSION_INITIAL_FACES]
		int extensionInitial = extensionChunks == 0 ? 0 : Math.max(32, Math.min(EXTENSION_INITIAL_FACES, (int) (extensionPool * 0.7 / extensionChunks)));
		int[] opaqueFixed = new int[this.chunkCount];
		// extension transparent slots start minimal
		int[] transparentFixed = new int[this.chunkCount];
		for (int i = 0; i < this.chunkCount; i++) {
			if (this.extension[i]) {
				opaqueFixed[i] = extensionInitial;
				transparentFixed[i] = 32;
			}
		}
		// 70% of the opaque faces outside the extension pool is passed to the table.
		this.opaqueSlots = new MeshSlotTable(this.chunkCount, opaqueTotal, weights, opaqueFixed, (int) ((opaqueTotal - extensionPool) * 0.7), 2.5);
		// The transparent budget left after 32 cubes per extension chunk, never below zero, with
		// 70% of it passed on.
		this.transparentSlots = new MeshSlotTable(this.chunkCount, transparentTotal, weights, transparentFixed, (int) (Math.max(0L, transparentTotal - extensionChunks * 32L) * 0.7), 1.75);
		this.dispatched = new boolean[this.chunkCount];
		this.opaqueBufferSets = new MeshChunk.BufferSet[this.chunkCount];
		this.transparentBufferSets = new MeshChunk.BufferSet[this.chunkCount];
		this.regrow = new boolean[this.chunkCount];
		this.levelAtDispatch = new int[this.chunkCount];
		for (int i = 0; i < this.chunkCount; i++) {
			PreparedChunk info = chunks.get(i).getChunkInfo();
			// With duplicate (lodScale, x, z) entries, the first chunk index wins.
			this.gridIndex.putIfAbsent(gridKey(info.lodScale(), info.x(), info.z()), i);
		}
		this.scheduled = new boolean[this.chunkCount];
		this.lastSeenNanos = new long[this.chunkCount];
		this.visibleScratch = new boolean[this.chunkCount];
		this.alphaScratch = new float[this.chunkCount];
		this.pendingOpaqueCapacity = new int[this.chunkCount];
		this.pendingTransparentCapacity = new int[this.chunkCount];
		this.slotsStaging = MemoryUtil.memAllocInt(this.chunkCount * 4);
		this.flagsStaging = MemoryUtil.memAllocInt(this.chunkCount);
		this.paramsStaging = MemoryUtil.memAlloc(this.chunkCount * 16);
		this.multiDraw = GL.getCapabilities().GL_ARB_shader_draw_parameters && !FORCE_PER_CHUNK;

		try {
			this.finalize = ComputeShader.loadShader(FINALIZE_SHADER, manager, FINALIZE_LOCAL_SIZE, 1, 1, ImmutableMap.of());
		} catch (IOException e) {
			// No pipeline is handed out to close, so the staging buffers are freed here.
			MemoryUtil.memFree(this.slotsStaging);
			MemoryUtil.memFree(this.flagsStaging);
			MemoryUtil.memFree(this.paramsStaging);
			throw e;
		}
		this.bindingOpaqueRead = this.finalize.findAndUseSSBOBinding("OpaqueRead");
		this.bindingOpaqueWrite = this.finalize.findAndUseSSBOBinding("OpaqueWrite");
		this.bindingTransparentRead = this.finalize.findAndUseSSBOBinding("TransparentRead");
		this.bindingTransparentWrite = this.finalize.findAndUseSSBOBinding("TransparentWrite");
		this.bindingSlots = this.finalize.findAndUseSSBOBinding("BscSlots");
		this.bindingFlags = this.finalize.findAndUseSSBOBinding("BscFlags");
		this.bindingOpaqueCommands = this.finalize.findAndUseSSBOBinding("BscOpaqueCommands");
		this.bindingTransparentCommands = this.finalize.findAndUseSSBOBinding("BscTransparentCommands");
		this.finalize.forUniform("ChunkCount", (programId, location) -> GL41.glProgramUniform1i(programId, location, this.chunkCount));
		this.finalize.forUniform("HasTransparency", (programId, location) -> GL41.glProgramUniform1i(programId, location, transparency ? 1 : 0));

		long counterBytes = this.chunkCount * 4L;
		this.opaqueCounters[1] = createBuffer(GL43.GL_SHADER_STORAGE_BUFFER, counterBytes, GL15.GL_DYNAMIC_COPY);
		this.transparentCounters[1] = transparency ? createBuffer(GL43.GL_SHADER_STORAGE_BUFFER, counterBytes, GL15.GL_DYNAMIC_COPY) : this.opaqueCounters[1];
		this.slotsSsbo = createBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.chunkCount * 16L, GL15.GL_DYNAMIC_DRAW);
		this.flagsSsbo = createBuffer(GL43.GL_SHADER_STORAGE_BUFFER, counterBytes, GL15.GL_STREAM_DRAW);
		this.opaqueCommands = createBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, this.chunkCount * (long) COMMAND_BYTES, GL15.GL_DYNAMIC_COPY);
		this.transparentCommands = createBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, this.chunkCount * (long) COMMAND_BYTES, GL15.GL_DYNAMIC_COPY);
		this.paramsSsbo = createBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.chunkCount * 16L, GL15.GL_STREAM_DRAW);
		for (int i = 0; i < READBACK_RING; i++) {
			// Each readback buffer holds the opaque counts followed by the transparent counts,
			// four bytes per chunk each. This matches the eight-bytes-per-chunk map in poll.
			this.readback[i] = createBuffer(GL31.GL_COPY_WRITE_BUFFER, counterBytes * 2L, GL15.GL_STREAM_READ);
			this.fences[i] = 0L;
		}
		// start writing side 1; the first finalize reads side 0
		this.writeSide = 1;
		this.bindCounterSides();

		LOGGER.info("[Better Simple Clouds] sync-free mesh path: {} chunks ({} in extension rings), opaque slots {} faces, transparent slots {} cubes, {} draws",
			this.chunkCount, extensionChunks, this.opaqueSlots.totalElements(), this.transparentSlots.totalElements(),
			this.multiDraw ? "multi-draw indirect" : "indirect per chunk (no ARB_shader_draw_parameters)");
	}

	private static int createBuffer(int target, long bytes, int usage) {
		int id = GL15.glGenBuffers();
		GL15.glBindBuffer(target, id);
		GL15.glBufferData(target, bytes, usage);
		GL15.glBindBuffer(target, 0);
		return id;
	}

	/**
	 * Bind the counter double buffer for this cycle: the write side at the
	 * mesh shader's counter bindings and the finalize write bindings, the
	 * other side at the finalize read bindings.
	 */
	private void bindCounterSides() {
		int read = 1 - this.writeSide;
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.opaqueCounterBinding, this.opaqueCounters[this.writeSide]);
		if (this.transparentCounterBinding >= 0) {
			GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.transparentCounterBinding, this.transparentCounters[this.writeSide]);
		}
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.bindingOpaqueRead, this.opaqueCounters[read]);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.bindingOpaqueWrite, this.opaqueCounters[this.writeSide]);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.bindingTransparentRead, this.transparentCounters[read]);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.bindingTransparentWrite, this.transparentCounters[this.writeSide]);
	}

	public void setIndexCounts(int opaqueIndexCount, int transparentIndexCount) {
		// The cached counts start at -1, so the first call always sets both uniforms; later calls
		// skip unchanged values.
		if (opaqueIndexCount != this.opaqueIndexCount) {
			this.opaqueIndexCount = opaqueIndexCount;
			this.finalize.forUniform("OpaqueIndexCount", (programId, location) -> GL41.glProgramUniform1i(programId, location, opaqueIndexCount));
		}
		if (transparentIndexCount != this.transparentIndexCount) {
			this.transparentIndexCount = transparentIndexCount;
			this.finalize.forUniform("TransparentIndexCount", (programId, location) -> GL41.glProgramUniform1i(programId, location, transparentIndexCount));
		}
	}

	private int opaqueIndexCount = -1;
	private int transparentIndexCount = -1;

	/** Last time (nanos) the chunk was noted as seen. */
	public long lastSeenNanos(int chunkIndex) {
		return this.lastSeenNanos[chunkIndex];
	}

	/** Records when the chunk was seen. */
	public void noteSeen(int chunkIndex, long nowNanos) {
		this.lastSeenNanos[chunkIndex] = nowNanos;
	}

	/** The per-chunk visibility scratch. */
	public boolean[] visibleScratch() {
		return this.visibleScratch;
	}

	/** The per-chunk alpha scratch. */
	public float[] alphaScratch() {
		return this.alphaScratch;
	}

	public int overflowEvents() {
		return this.overflowEvents;
	}

	/** Whether a pending capacity request exceeds the chunk's current slot. */
	public boolean growthPending(int chunkIndex) {
		return this.pendingOpaqueCapacity[chunkIndex] > this.opaqueSlots.capacity(chunkIndex)
				|| this.pendingTransparentCapacity[chunkIndex] > this.transparentSlots.capacity(chunkIndex);
	}

	/**
	 * Opaque peak census for one chunk class (true = extension rings): how
	 * many chunks ever had faces, the largest peak, and the summed peaks.
	 */
	public long[] opaquePeakStats(boolean extensionClass) {
		long touched = 0;
		long maxPeak = 0;
		long sumPeak = 0;
		for (int i = 0; i < this.chunkCount; i++) {
			if (this.extension[i] != extensionClass) continue;
			int peak = this.opaqueSlots.peak(i);
			if (peak > 0) touched++;
			maxPeak = Math.max(maxPeak, peak);
			sumPeak += peak;
		}
		return new long[]{touched, maxPeak, sumPeak};
	}

	/** Hook run before any relocation rewrites a mesh buffer. */
	public void setBeforeRelocate(Runnable beforeRelocate) {
		this.beforeRelocate = beforeRelocate;
	}

	public int cycles() {
		return this.cycles;
	}

	public boolean usesMultiDraw() {
		return this.multiDraw;
	}

	public int chunkCount() {
		return this.chunkCount;
	}

	public boolean transparency() {
		return this.transparency;
	}

	public long opaqueBytesUsed() {
		return this.opaqueBytesUsed;
	}

	public long transparentBytesUsed() {
		return this.transparentBytesUsed;
	}

	public boolean overflowSeen() {
		return this.overflowSeen;
	}

	public MeshSlotTable opaqueSlots() {
		return this.opaqueSlots;
	}

	public MeshSlotTable transparentSlots() {
		return this.transparentSlots;
	}

	/**
	 * Start a sweep cycle: upload the scheduled flags and run the finalize
	 * shader in mode 1 over them.
	 */
	public void onCycleStart(int[] scheduledChunks) {
		// Both arrays are reset each cycle. Out-of-range indices are ignored, and duplicates are
		// harmless.
		Arrays.fill(this.scheduled, false);
		Arrays.fill(this.dispatched, false);
		for (int chunk : scheduledChunks) {
			if (chunk >= 0 && chunk < this.chunkCount) {
				this.scheduled[chunk] = true;
			}
		}
		// With visibility off and dispatched just cleared, only the scheduled bits reach the
		// shader.
		this.uploadFlags(null, false);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.bindingFlags, this.flagsSsbo);
		this.finalize.forUniform("Mode", (programId, location) -> GL41.glProgramUniform1i(programId, location, 1));
		// The barriers order the mode 1 pass after earlier storage writes and before later reads
		// of what it writes.
		GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
		this.finalize.dispatch(groups(this.chunkCount), 1, 1, false);
		GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
	}

	/**
	 * Stage the player position and generation offset. A changed offset is a
	 * grid step, across which slot sizing is inherited between chunks.
	 */
	public void setView(double x, double y, double z, float genOffsetX, float genOffsetZ) {
		this.stepped = this.offsetKnown && (genOffsetX != this.lastOffsetX || genOffsetZ != this.lastOffsetZ);
		if (this.stepped) {
			this.stepX = genOffsetX - this.lastOffsetX;
			this.stepZ = genOffsetZ - this.lastOffsetZ;
			this.inheritAcrossStep(this.stepX, this.stepZ);
		}
		this.lastOffsetX = genOffsetX;
		this.lastOffsetZ = genOffsetZ;
		this.offsetKnown = true;
		this.viewX = x;
		this.viewY = y;
		this.viewZ = z;
		this.genOffsetX = genOffsetX;
		this.genOffsetZ = genOffsetZ;
		this.viewKnown = true;
	}

	/** A grid step happened in the last setView call. */
	public boolean stepped() {
		return this.stepped;
	}

	/** The last step's generation offset delta, in blocks. */
	public float stepX() {
		return this.stepX;
	}

	public float stepZ() {
		return this.stepZ;
	}

	/**
	 * After a grid step, each chunk takes the observed peak of the chunk at
	 * the grid cell the step maps it onto, scaled up by the difference in
	 * smoothing level, and requests growth when that peak nears its slot.
	 */
	private void inheritAcrossStep(float dx, float dz) {
		// The peaks from before the step, so a peak the loop raises is not passed on again.
		int[] opaquePeaks = new int[this.chunkCount], transparentPeaks = new int[this.chunkCount];
		for (int i = 0; i < this.chunkCount; i++) {
			opaquePeaks[i] = this.opaqueSlots.peak(i);
			transparentPeaks[i] = this.transparentSlots.peak(i);
		}
		for (int i = 0; i < this.chunkCount; i++) {
			PreparedChunk info = this.chunks.get(i).getChunkInfo();
			int size = 32 * Math.max(1, info.lodScale());
			// only whole-cell steps map a chunk onto another cell
			float ndx = dx / size;
			float ndz = dz / size;
			int cellShiftX = Math.round(ndx);
			int cellShiftZ = Math.round(ndz);
			if (Math.abs(ndx - cellShiftX) > 0.01f || Math.abs(ndz - cellShiftZ) > 0.01f) continue;
			Integer neighbor = this.gridIndex.get(gridKey(info.lodScale(), info.x() + cellShiftX, info.z() + cellShiftZ));
			// A zero shift maps the chunk onto itself, and a cell outside the grid has no chunk;
			// both cases are skipped.
			if (neighbor == null || neighbor == i) continue;
			int levels = Math.max(0, Math.min(2, this.levelAtDispatch[i] - this.levelAtDispatch[neighbor]));
			int np = opaquePeaks[neighbor];
			if (np > 0) {
				// Each smoothing level this chunk is above its neighbour scales the inherited
				// opaque peak by 3, capped at two levels (9x). The 2^29 - 1 cap keeps the int cast
				// from overflowing. For example, a neighbour peak of 1200 one level lower gives an
				// estimate of 3600.
				long estimate = Math.min((long) np * (levels == 2 ? 9 : levels == 1 ? 3 : 1), (1L << 29) - 1);
				this.opaqueSlots.observe(i, (int) estimate);
				// grow only when the inherited peak fills more than 2/3 of the slot
				if (estimate * 3 > this.opaqueSlots.capacity(i) * 2L) {
					this.pendingOpaqueCapacity[i] = Math.max(this.pendingOpaqueCapacity[i], this.opaqueSlots.capacityFor((int) estimate));
				}
			}
			// Transparent inheritance applies only to lod level 0 chunks, at 2x per level up to
			// 4x.
			if (this.transparency && info.lodLevel() == 0) {
				np = transparentPeaks[neighbor];
				if (np > 0) {
					long estimate = Math.min((long) np * (levels == 2 ? 4 : levels == 1 ? 2 : 1), (1L << 29) - 1);
					this.transparentSlots.observe(i, (int) estimate);
					if (estimate * 3 > this.transparentSlots.capacity(i) * 2L) {
						this.pendingTransparentCapacity[i] = Math.max(this.pendingTransparentCapacity[i], this.transparentSlots.capacityFor((int) estimate));
					}
				}
			}
		}
	}

	/**
	 * Stage slot growth for a chunk about to be dispatched: grow when its
	 * observed peak nears capacity, and grow further when its smoothing level
	 * at the current view distance rose since the last dispatch.
	 */
	private void anticipate(int chunkIndex) {
		// Without a view position, or while the opaque table is not roomy, no growth is
		// anticipated at all, transparent included.
		if (!this.viewKnown || !this.opaqueSlots.roomy()) return;
		MeshChunk mesh = this.chunks.get(chunkIndex);
		// grow only where the observed peak fills more than 2/3 of the slot
		int peak = this.opaqueSlots.peak(chunkIndex);
		// Growth is requested once the peak exceeds two thirds of the slot. A peak of 700 in a
		// slot of 1000 gives 2100 > 2000 and grows.
		if (peak > 0 && (long) peak * 3 > this.opaqueSlots.capacity(chunkIndex) * 2L) {
			this.pendingOpaqueCapacity[chunkIndex] = Math.max(this.pendingOpaqueCapacity[chunkIndex], this.opaqueSlots.capacityFor(peak));
		}
		if (this.transparency) {
			int transparentPeak = this.transparentSlots.peak(chunkIndex);
			if (transparentPeak > 0 && (long) transparentPeak * 3 > this.transparentSlots.capacity(chunkIndex) * 2L) {
				this.pendingTransparentCapacity[chunkIndex] = Math.max(this.pendingTransparentCapacity[chunkIndex], this.transparentSlots.capacityFor(transparentPeak));
			}
		}
		PreparedChunk info = mesh.getChunkInfo();
		// distance from the view to the chunk's bounds, shifted by the generation offset
		AABB bounds = info.bounds();
		// This is the per-axis gap between the view and the offset bounds, zero when the view is
		// inside on that axis. The generation offset shifts only X and Z.
		double dx = Math.max(Math.max(bounds.minX + this.genOffsetX - this.viewX, this.viewX - (bounds.maxX + this.genOffsetX)), 0.0);
		double dy = Math.max(Math.max(bounds.minY - this.viewY, this.viewY - bounds.maxY), 0.0);
		double dz = Math.max(Math.max(bounds.minZ + this.genOffsetZ - this.viewZ, this.viewZ - (bounds.maxZ + this.genOffsetZ)), 0.0);
		int level = SmoothingParams.levelsAt(info.lodScale(), Math.sqrt(dx * dx + dy * dy + dz * dz));
		int before = this.levelAtDispatch[chunkIndex];
		// Stored even when the level fell, so a later rise is measured from the lower level.
		this.levelAtDispatch[chunkIndex] = level;
		if (level <= before) return;
		int steps = level - before;
		// a rise in smoothing level multiplies the face count: 3x for one step, 9x for more
		int seen = Math.max(this.opaqueSlots.peak(chunkIndex), mesh.getOpaqueBuffers().getElementCount());
		if (seen > 0) {
			// Level 1 to 3 is two steps, so the larger of peak and current count is multiplied by
			// 9. A count of 400 asks for capacityFor(3600).
			long cap = Math.min((long) seen * (steps >= 2 ? 9 : 3), (1L << 29) - 1);
			this.pendingOpaqueCapacity[chunkIndex] = Math.max(this.pendingOpaqueCapacity[chunkIndex], this.opaqueSlots.capacityFor((int) cap));
		}
		if (this.transparency && info.lodLevel() == 0) {
			int transparentSeen = Math.max(this.transparentSlots.peak(chunkIndex),
					mesh.getTransparentBuffers().map(set -> set.getElementCount()).orElse(0));
			if (transparentSeen > 0) {
				long tcap = Math.min((long) transparentSeen * (steps >= 2 ? 4 : 2), (1L << 29) - 1);
				this.pendingTransparentCapacity[chunkIndex] = Math.max(this.pendingTransparentCapacity[chunkIndex], this.transparentSlots.capacityFor((int) tcap));
			}
		}
	}

	/**
	 * Per dispatched chunk, before its mesh dispatch: apply pending slot
	 * growth (relocating the buffer when the table repacks) and publish the
	 * chunk's slot offsets and capacities to the mesh shader.
	 */
	public void beforeChunkDispatch(int chunkIndex) {
		this.anticipate(chunkIndex);
		if (this.pendingOpaqueCapacity[chunkIndex] > this.opaqueSlots.capacity(chunkIndex)) {
			// The first function gives each chunk's current element count, and the second is
			// tested against dispatched. This is why this chunk's dispatched flag is set only at
			// the end.
			if (this.opaqueSlots.grow(chunkIndex, this.pendingOpaqueCapacity[chunkIndex],
					index -> this.chunks.get(index).getOpaqueBuffers().getElementCount(), index -> !this.dispatched[index])) {
				this.relocate("opaque", this.opaqueSlots, this.opaqueBuffer);
			}
			this.slotsDirty = true;
		}
		// The pending request is dropped after this dispatch even if grow did not satisfy it. A
		// later overflow readback or anticipation raises it again.
		this.pendingOpaqueCapacity[chunkIndex] = 0;
		if (this.transparency && this.pendingTransparentCapacity[chunkIndex] > this.transparentSlots.capacity(chunkIndex)) {
			if (this.transparentSlots.grow(chunkIndex, this.pendingTransparentCapacity[chunkIndex],
					index -> this.chunks.get(index).getTransparentBuffers().map(set -> set.getElementCount()).orElse(0), index -> !this.dispatched[index])) {
				this.relocate("transparent", this.transparentSlots, this.transparentBuffer);
			}
			this.slotsDirty = true;
		}
		this.pendingTransparentCapacity[chunkIndex] = 0;
		int oOff = this.opaqueSlots.offset(chunkIndex);
		int oCap = this.opaqueSlots.capacity(chunkIndex);
		int tOff = this.transparentSlots.offset(chunkIndex);
		int tCap = this.transparentSlots.capacity(chunkIndex);
		// Offsets and capacities go to the mesh shader as uniforms on every dispatch, so they are
		// read only after any grow above.
		this.meshShader.forUniform("OpaqueMeshDataOffset", (programId, location) -> GL41.glProgramUniform1i(programId, location, oOff));
		this.meshShader.forUniform("OpaqueMeshDataCapacity", (programId, location) -> GL41.glProgramUniform1i(programId, location, oCap));
		if (this.transparency) {
			this.meshShader.forUniform("TransparentMeshDataOffset", (programId, location) -> GL41.glProgramUniform1i(programId, location, tOff));
			this.meshShader.forUniform("TransparentMeshDataCapacity", (programId, location) -> GL41.glProgramUniform1i(programId, location, tCap));
		}
		// The flag stays set for the flag upload and the grow predicate until afterCycle or
		// onCycleStart clears it.
		this.dispatched[chunkIndex] = true;
	}

	/**
	 * Move every chunk's data from its previous slot to its repacked slot:
	 * the whole buffer is copied to a scratch buffer first, then each moved
	 * range is copied back to its new offset.
	 */
	private void relocate(String which, MeshSlotTable table, int buffer) {
		// Everything is copied to a scratch buffer first because a chunk's old and new ranges can
		// overlap within the same buffer. A copy within one buffer may not use overlapping ranges.
		// Copying back from the scratch copy also lets the chunks move in any order without
		// reading data that another move has already overwritten.
		this.beforeRelocate.run();
		long totalBytes = table.totalElements() * (long) BYTES_PER_ELEMENT;
		int scratch = createBuffer(GL31.GL_COPY_WRITE_BUFFER, totalBytes, GL15.GL_STREAM_COPY);
		// Makes earlier shader writes to the mesh buffer visible to the buffer copies that follow.
		GL42.glMemoryBarrier(GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
		GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, buffer);
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, scratch);
		GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0, 0, totalBytes);
		GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, scratch);
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, buffer);
		int moved = 0;
		for (int index = 0; index < this.chunkCount; index++) {
			int from = table.previousOffset(index);
			int to = table.offset(index);
			// Only the smaller of the old and new capacity is moved, so a shrunk slot never spills
			// into its neighbour. For example, a slot going from 3000 to 2048 elements moves 2048
			// × 24 = 49152 bytes.
			int elements = Math.min(table.previousCapacity(index), table.capacity(index));
			if (elements > 0 && from != to) {
				GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER,
					(long) from * BYTES_PER_ELEMENT,
					(long) to * BYTES_PER_ELEMENT,
					(long) elements * BYTES_PER_ELEMENT);
				moved++;
			}
		}
		GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
		GL15.glDeleteBuffers(scratch);
		// Lets later shader reads see the moved data. slotsDirty then makes the next buildCommands
		// upload the new offsets.
		GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
		this.slotsDirty = true;
		LOGGER.info("[Better Simple Clouds] {} mesh slots repacked; {} chunk(s) relocated ({}).", which, moved, table);
		if (table.saturated() && !this.saturationWarned) {
			this.saturationWarned = true;
			LOGGER.warn("[Better Simple Clouds] the {} cloud mesh buffer is full: the clouds hold more faces than it fits, so some chunks stay incomplete. Raise 'mesh buffer' MB in the performance options, or lower Cloud Smoothing.", which);
		}
	}

	/**
	 * End a sweep cycle: queue a readback of the written counters, then flip
	 * the counter sides and rebind them.
	 */
	public void afterCycle() {
		this.cycles++;
		// The readback must be queued before the flip so that it copies the side the mesh shader
		// just counted into.
		this.queueReadback();
		this.writeSide = 1 - this.writeSide;
		Arrays.fill(this.dispatched, false);
		this.bindCounterSides();
	}

	/**
	 * Queue a readback for a frame without a sweep cycle, and log the
	 * overflow statistics once a minute when they changed.
	 */
	public void readbackFrame() {
		this.queueReadback();
		long now = System.nanoTime();
		if (now - this.lastOverflowReport > 60_000_000_000L) {
			// The first report only records a baseline. Later reports log at most once a minute,
			// and only when overflows or dropped readbacks changed.
			if (this.lastOverflowReport != 0L && (this.overflowEvents != this.reportedOverflows || this.droppedReadbacks != this.reportedDropped)) {
				LOGGER.info("[Better Simple Clouds] mesh slots this minute: {} overflows ({} opaque), {} chunks regrown early, {} readbacks dropped; opaque pool {}",
					this.overflowEvents - this.reportedOverflows,
					this.opaqueOverflowEvents - this.reportedOpaqueOverflows,
					this.regrowCount - this.reportedRegrow,
					this.droppedReadbacks - this.reportedDropped,
					this.opaqueSlots);
			}
			this.lastOverflowReport = now;
			this.reportedOverflows = this.overflowEvents;
			this.reportedOpaqueOverflows = this.opaqueOverflowEvents;
			this.reportedRegrow = this.regrowCount;
			this.reportedDropped = this.droppedReadbacks;
		}
	}

	/** Enqueue the readback copy for the write side's counts into the ring. */
	private void queueReadback() {
		GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
		int slot = this.readbackHead;
		// The slot at the head is the oldest queued readback. When its fence is still set, all
		// eight are in flight, and this frame's counts are dropped rather than waited on.
		if (this.fences[slot] != 0L) {
			// ring full: the oldest readback has not completed yet
			this.droppedReadbacks++;
			return;
		}
		long counterBytes = this.chunkCount * 4L;
		GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, this.opaqueCounters[this.writeSide]);
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, this.readback[slot]);
		GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0, 0, counterBytes);
		if (this.transparency) {
			GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, this.transparentCounters[this.writeSide]);
			GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, 0, counterBytes, counterBytes);
		}
		GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
		GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
		this.fences[slot] = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
		// The head only advances when a copy was queued, so it always points at the oldest
		// outstanding slot.
		this.readbackHead = (slot + 1) % READBACK_RING;
	}

	/**
	 * Apply a chunk's pending growth ahead of a regrow dispatch. Returns
	 * whether its slots now hold the requested capacity.
	 */
	public boolean prepareRegrow(int chunkIndex) {
		if (this.pendingOpaqueCapacity[chunkIndex] > this.opaqueSlots.capacity(chunkIndex)) {
			if (this.opaqueSlots.grow(chunkIndex, this.pendingOpaqueCapacity[chunkIndex],
					index -> this.chunks.get(index).getOpaqueBuffers().getElementCount(), index -> !this.dispatched[index])) {
				this.relocate("opaque", this.opaqueSlots, this.opaqueBuffer);
			}
			this.slotsDirty = true;
		}
		if (this.transparency && this.pendingTransparentCapacity[chunkIndex] > this.transparentSlots.capacity(chunkIndex)) {
			if (this.transparentSlots.grow(chunkIndex, this.pendingTransparentCapacity[chunkIndex],
					index -> this.chunks.get(index).getTransparentBuffers().map(set -> set.getElementCount()).orElse(0), index -> !this.dispatched[index])) {
				this.relocate("transparent", this.transparentSlots, this.transparentBuffer);
			}
			this.slotsDirty = true;
		}
		// Pending requests are kept here rather than cleared, so a false result leaves them to be
		// retried.
		return this.pendingOpaqueCapacity[chunkIndex] <= this.opaqueSlots.capacity(chunkIndex)
				&& (!this.transparency || this.pendingTransparentCapacity[chunkIndex] <= this.transparentSlots.capacity(chunkIndex));
	}

	/** Returns the chunks flagged for regrow and clears the flags. */
	public int[] takeRegrow() {
		int n = 0;
		for (int i = 0; i < this.chunkCount; i++) {
			if (this.regrow[i]) n++;
		}
		int[] out = new int[n];
		n = 0;
		for (int i = 0; i < this.chunkCount; i++) {
			if (this.regrow[i]) {
				out[n++] = i;
				this.regrow[i] = false;
			}
		}
		return out;
	}

	public void countRegrow() {
		this.regrowCount++;
	}

	public int opaqueOverflowEvents() {
		return this.opaqueOverflowEvents;
	}

	public int regrowCount() {
		return this.regrowCount;
	}

	/** Clear the chunk's write-side counters. */
	public void zeroCounters(int chunkIndex) {
		// Orders earlier shader writes to the counter before the clear.
		GL42.glMemoryBarrier(GL42.GL_BUFFER_UPDATE_BARRIER_BIT);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			IntBuffer zero = stack.ints(0);
			GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, this.opaqueCounters[this.writeSide]);
			// Clears one 32-bit counter at chunkIndex * 4 on the write side only. The read side
			// still holds the previous cycle's counts.
			GL43.glClearBufferSubData(GL31.GL_COPY_WRITE_BUFFER, GL30.GL_R32UI, chunkIndex * 4L, 4L, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_INT, zero);
			if (this.transparency) {
				GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, this.transparentCounters[this.writeSide]);
				GL43.glClearBufferSubData(GL31.GL_COPY_WRITE_BUFFER, GL30.GL_R32UI, chunkIndex * 4L, 4L, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_INT, zero);
			}
			GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
		}
	}

	/** Consume completed readbacks in ring order, stopping at the first unsignaled fence. */
	public void poll() {
		for (int i = 0; i < READBACK_RING; i++) {
			// Starting from the head walks the ring oldest first. Empty slots are skipped, but the
			// first unsignaled fence stops the walk, so readbacks are consumed in order.
			int slot = (this.readbackHead + i) % READBACK_RING;
			long fence = this.fences[slot];
			if (fence == 0L) continue;
			if (GL32.glGetSynci(fence, GL32.GL_SYNC_STATUS, (IntBuffer) null) != GL32.GL_SIGNALED) {
				return;
			}
			GL32.glDeleteSync(fence);
			this.fences[slot] = 0L;
			GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, this.readback[slot]);
			ByteBuffer mapped = GL30.glMapBufferRange(GL31.GL_COPY_WRITE_BUFFER, 0L, this.chunkCount * 8L, GL30.GL_MAP_READ_BIT);
			if (mapped != null) {
				// If mapping fails, the readback is discarded but still counted.
				this.consumeReadback(mapped.asIntBuffer());
				GL15.glUnmapBuffer(GL31.GL_COPY_WRITE_BUFFER);
			}
			GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, 0);
			this.readbacks++;
		}
	}

	/**
	 * Apply one readback: record peaks, flag overflowing chunks for regrow
	 * with a pending capacity, and set each chunk's drawn element count.
	 * Opaque counts come first, transparent counts after them.
	 */
	private void consumeReadback(IntBuffer counts) {
		long oBytes = 0L;
		long tBytes = 0L;
		boolean overflow = false;
		for (int i = 0; i < this.chunkCount; i++) {
			int o = counts.get(i);
			this.opaqueSlots.observe(i, o);
			int oCap = this.opaqueSlots.capacity(i);
			if (o > oCap) {
				overflow = true;
				this.overflowEvents++;
				this.opaqueOverflowEvents++;
				this.regrow[i] = true;
				this.pendingOpaqueCapacity[i] = Math.max(this.pendingOpaqueCapacity[i], this.opaqueSlots.capacityFor(o));
				if (TRACE_OVERFLOW && this.overflowTraceLines < OVERFLOW_TRACE_LINES) {
					this.overflowTraceLines++;
					PreparedChunk info = this.chunks.get(i).getChunkInfo();
					LOGGER.info("[BSC mesh debug] opaque overflow: chunk {} (lod {} scale {} grid {},{}) wrote {} faces into a slot of {}; peak before {}, smoothing level {}, cycle {}{}, pool {}",
						i, info.lodLevel(), info.lodScale(), info.x(), info.z(), o, oCap, this.opaqueSlots.peak(i),
						this.levelAtDispatch[i], this.cycles, this.stepped ? " (grid step)" : "", this.opaqueSlots);
				}
			}
			// Counts above the slot are clamped. For example, 5000 faces counted into a slot of
			// 4096 draws 4096 and adds 4096 × 24 = 98304 bytes, while the chunk is flagged for
			// regrow with a capacity sized for 5000.
			oBytes += Math.min(o, oCap) * (long) BYTES_PER_ELEMENT;
			// Buffer sets are looked up once per chunk and then cached.
			MeshChunk.BufferSet opaqueBuffers = this.opaqueBufferSets[i];
			if (opaqueBuffers == null) {
				opaqueBuffers = this.chunks.get(i).getOpaqueBuffers();
				this.opaqueBufferSets[i] = opaqueBuffers;
			}
			opaqueBuffers.setTotalElementCount(Math.min(o, oCap));
			if (this.transparency) {
				// Transparent counts sit after all opaque counts, at index chunkCount + i.
				int t = counts.get(this.chunkCount + i);
				this.transparentSlots.observe(i, t);
				int tCap = this.transparentSlots.capacity(i);
				if (t > tCap) {
					overflow = true;
					this.overflowEvents++;
					this.regrow[i] = true;
					this.pendingTransparentCapacity[i] = Math.max(this.pendingTransparentCapacity[i], this.transparentSlots.capacityFor(t));
				}
				tBytes += Math.min(t, tCap) * (long) BYTES_PER_ELEMENT;
				MeshChunk.BufferSet transparentBuffers = this.transparentBufferSets[i];
				if (transparentBuffers == null) {
					transparentBuffers = this.chunks.get(i).getTransparentBuffers().orElse(null);
					this.transparentBufferSets[i] = transparentBuffers;
				}
				if (transparentBuffers != null) {
					transparentBuffers.setTotalElementCount(Math.min(t, tCap));
				}
			}
		}
		this.opaqueBytesUsed = oBytes;
		this.transparentBytesUsed = tBytes;
		// Reflects only the latest readback, not the whole session.
		this.overflowSeen = overflow;
		if (DEBUG && this.readbacks < 4) {
			int sum = 0;
			int max = 0;
			int nonZero = 0;
			for (int i = 0; i < this.chunkCount; i++) {
				int o = counts.get(i);
				sum += o;
				max = Math.max(max, o);
				if (o > 0) nonZero++;
			}
			LOGGER.info("[BSC mesh debug] readback #{}: opaque faces sum={} max={} chunksWithFaces={} overflow={} side={}",
				this.readbacks, sum, max, nonZero, overflow, this.writeSide);
		}
	}

	/** Upload the per-chunk flag bits: visible, dispatched, scheduled. */
	private void uploadFlags(IntPredicate visible, boolean includeVisibility) {
		this.flagsStaging.clear();
		for (int i = 0; i < this.chunkCount; i++) {
			int f = 0;
			if (includeVisibility && visible != null && visible.test(i)) f |= FLAG_VISIBLE;
			if (this.dispatched[i]) f |= FLAG_DISPATCHED;
			if (this.scheduled[i]) f |= FLAG_SCHEDULED;
			this.flagsStaging.put(f);
		}
		this.flagsStaging.flip();
		GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.flagsSsbo);
		// Re-specifying the store before the upload orphans the previous contents, so the upload
		// does not wait on a pass still reading them.
		GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, this.chunkCount * 4L, GL15.GL_STREAM_DRAW);
		GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0L, this.flagsStaging);
		GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
	}

	/**
	 * Upload slots (when changed), flags and per-chunk alpha, then run the
	 * finalize shader in mode 0 to write the indirect draw commands.
	 */
	public void buildCommands(IntPredicate visible, float[] alpha) {
		if (this.slotsDirty) {
			this.slotsStaging.clear();
			for (int i = 0; i < this.chunkCount; i++) {
				// Four ints per chunk, 16 bytes in all: opaque offset, opaque capacity,
				// transparent offset and transparent capacity.
				this.slotsStaging.put(this.opaqueSlots.offset(i)).put(this.opaqueSlots.capacity(i))
					.put(this.transparentSlots.offset(i)).put(this.transparentSlots.capacity(i));
			}
			this.slotsStaging.flip();
			GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.slotsSsbo);
			GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, this.chunkCount * 16L, GL15.GL_DYNAMIC_DRAW);
			GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0L, this.slotsStaging);
			GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
			this.slotsDirty = false;
		}
		this.uploadFlags(visible, true);
		this.paramsStaging.clear();
		for (int i = 0; i < this.chunkCount; i++) {
			// A null alpha array draws every chunk at full alpha 1.0.
			this.paramsStaging.putFloat(alpha == null ? 1.0F : alpha[i]).putFloat(0.0F).putFloat(0.0F).putFloat(0.0F);
		}
		this.paramsStaging.flip();
		GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.paramsSsbo);
		GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, this.chunkCount * 16L, GL15.GL_STREAM_DRAW);
		GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0L, this.paramsStaging);
		GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.bindingSlots, this.slotsSsbo);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.bindingFlags, this.flagsSsbo);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.bindingOpaqueCommands, this.opaqueCommands);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.bindingTransparentCommands, this.transparentCommands);
		GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
		this.finalize.forUniform("Mode", (programId, location) -> GL41.glProgramUniform1i(programId, location, 0));
		this.finalize.dispatch(groups(this.chunkCount), 1, 1, false);
		// The command barrier makes the indirect draws read the commands this pass wrote.
		GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL42.GL_COMMAND_BARRIER_BIT);
		if (DEBUG && this.debugBuilds++ < 6) {
			this.debugDumpCommands();
		}
	}

	/** Debug only: read back and log the built commands and the first slot's elements. */
	private void debugDumpCommands() {
		IntBuffer cmds = MemoryUtil.memAllocInt(this.chunkCount * 5);
		try {
			// The loop condition skips the transparent pass when transparency is off.
			for (int pass = 0; pass < 2 && (pass != 1 || this.transparency); pass++) {
				GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, pass == 0 ? this.opaqueCommands : this.transparentCommands);
				cmds.clear();
				GL15.glGetBufferSubData(GL40.GL_DRAW_INDIRECT_BUFFER, 0L, cmds);
				GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, 0);
				long instances = 0L;
				int maxInst = 0;
				int drawn = 0;
				int badCount = 0;
				StringBuilder first = new StringBuilder();
				for (int i = 0; i < this.chunkCount; i++) {
					// Reads fields 0, 1 and 4 of each five-int command: count, instance count and
					// base instance.
					int count = cmds.get(i * 5);
					int inst = cmds.get(i * 5 + 1);
					int base = cmds.get(i * 5 + 4);
					instances += inst;
					maxInst = Math.max(maxInst, inst);
					if (inst > 0) drawn++;
					if (count != (pass == 0 ? this.opaqueIndexCount : this.transparentIndexCount)) badCount++;
					if (i < 4) {
						first.append(" [").append(count).append(',').append(inst).append(',').append(base).append(']');
					}
				}
				LOGGER.info("[BSC mesh debug] build #{} {} commands: instances={} max={} drawnChunks={} badIndexCount={} first={}",
					this.debugBuilds, pass == 0 ? "opaque" : "transparent", instances, maxInst, drawn, badCount, first);
			}
		} finally {
			MemoryUtil.memFree(cmds);
		}
		FloatBuffer elems = MemoryUtil.memAllocFloat(24);
		try {
			for (int pass = 0; pass < 2 && (pass != 1 || this.transparency); pass++) {
				GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, pass == 0 ? this.opaqueBuffer : this.transparentBuffer);
				elems.clear();
				long base = (pass == 0 ? this.opaqueSlots.offset(0) : this.transparentSlots.offset(0)) * (long) BYTES_PER_ELEMENT;
				GL15.glGetBufferSubData(GL31.GL_COPY_READ_BUFFER, base, elems);
				GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, 0);
				StringBuilder sb = new StringBuilder();
				for (int e = 0; e < 4; e++) {
					sb.append(" {");
					for (int f = 0; f < 6; f++) {
						// the first opaque word is packed integer data
						if (pass == 0 && f == 0) {
							sb.append(Float.floatToRawIntBits(elems.get(e * 6)));
						} else {
							sb.append(String.format("%.2f", elems.get(e * 6 + f)));
						}
						sb.append(f < 5 ? "," : "}");
					}
				}
				LOGGER.info("[BSC mesh debug] {} slot 0 elements:{} (glError={})",
					pass == 0 ? "opaque" : "transparent", sb, GL11.glGetError());
			}
		} finally {
			MemoryUtil.memFree(elems);
		}
	}

	/**
	 * Draw one pass from the built commands: a single multi-draw indirect
	 * call, or one indirect draw per visible chunk with its slot range bound.
	 */
	public void draw(boolean transparentPass, int vao, int ssboBinding, int paramsBinding, IntPredicate visible, PerChunkUniform perChunk) {
		boolean time = DEBUG && this.debugDraws < 12;
		long t0 = 0L;
		if (time) {
			// glFinish on both sides makes the logged time include waiting for the GPU. It runs
			// only for the first twelve debug draws.
			GL11.glFinish();
			t0 = System.nanoTime();
		}
		int buffer = transparentPass ? this.transparentBuffer : this.opaqueBuffer;
		int commands = transparentPass ? this.transparentCommands : this.opaqueCommands;
		MeshSlotTable slots = transparentPass ? this.transparentSlots : this.opaqueSlots;
		GL30.glBindVertexArray(vao);
		GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, commands);
		if (paramsBinding >= 0) {
			GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, paramsBinding, this.paramsSsbo);
		}
		if (this.multiDraw) {
			GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, ssboBinding, buffer);
			// The whole mesh buffer is bound, and all chunkCount commands are issued with stride
			// 0, which means tightly packed 20-byte commands.
			GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, this.chunkCount, 0);
		} else {
			for (int i = 0; i < this.chunkCount; i++) {
				// The per-chunk path needs a non-null visible predicate. It binds only the chunk's
				// slot range, so the shader sees that chunk's data from element 0.
				if (!visible.test(i)) continue;
				if (perChunk != null) {
					perChunk.apply(i);
				}
				GL30.glBindBufferRange(GL43.GL_SHADER_STORAGE_BUFFER, ssboBinding, buffer,
					slots.offset(i) * (long) BYTES_PER_ELEMENT, slots.capacity(i) * (long) BYTES_PER_ELEMENT);
				GL40.glDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, i * (long) COMMAND_BYTES);
			}
		}
		GL15.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, 0);
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, ssboBinding, 0);
		GL30.glBindVertexArray(0);
		if (time) {
			GL11.glFinish();
			this.debugDraws++;
			LOGGER.info("[BSC mesh debug] draw #{} {} vao={} ssboBinding={} paramsBinding={} multiDraw={} gpu+cpu={} ms",
				this.debugDraws, transparentPass ? "transparent" : "opaque", vao, ssboBinding, paramsBinding,
				this.multiDraw, String.format("%.2f", (System.nanoTime() - t0) / 1E06));
		}
	}

	private static int groups(int count) {
		// Ceiling division with at least one group: 100 chunks give 2 groups of 64, and zero
		// chunks still dispatch 1.
		return Math.max(1, (count + FINALIZE_LOCAL_SIZE - 1) / FINALIZE_LOCAL_SIZE);
	}

	public String debugString() {
		return "cycles=" + this.cycles
			+ " readbacks=" + this.readbacks
			+ " dropped=" + this.droppedReadbacks
			+ " opaque=" + this.opaqueSlots
			+ " transparent=" + this.transparentSlots
			+ " overflow=" + this.overflowSeen;
	}

	public void close() {
		RenderSystem.assertOnRenderThreadOrInit();
		// restore the mesh shader's own counters at their bindings
		GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.opaqueCounterBinding, this.opaqueCounters[0]);
		if (this.transparentCounterBinding >= 0) {
			GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.transparentCounterBinding, this.transparentCounters[0]);
		}
		for (int i = 0; i < READBACK_RING; i++) {
			if (this.fences[i] != 0L) {
				GL32.glDeleteSync(this.fences[i]);
				this.fences[i] = 0L;
			}
			if (this.readback[i] != 0) {
				GL15.glDeleteBuffers(this.readback[i]);
				this.readback[i] = 0;
			}
		}
		if (this.opaqueCounters[1] > 0) {
			GL15.glDeleteBuffers(this.opaqueCounters[1]);
		}
		// Without transparency, transparentCounters[1] is the same buffer as opaqueCounters[1], so
		// it is deleted only once.
		if (this.transparency && this.transparentCounters[1] > 0) {
			GL15.glDeleteBuffers(this.transparentCounters[1]);
		}
		for (int b : new int[]{this.slotsSsbo, this.flagsSsbo, this.opaqueCommands, this.transparentCommands, this.paramsSsbo}) {
			if (b > 0) {
				GL15.glDeleteBuffers(b);
			}
		}
		this.paramsSsbo = -1;
		this.transparentCommands = -1;
		this.opaqueCommands = -1;
		this.flagsSsbo = -1;
		this.slotsSsbo = -1;
		if (this.finalize != null) {
			this.finalize.close();
			this.finalize = null;
		}
		MemoryUtil.memFree(this.slotsStaging);
		MemoryUtil.memFree(this.flagsStaging);
		MemoryUtil.memFree(this.paramsStaging);
	}

	/**
	 * Bind a shader storage block to a free binding if the program declares
	 * it; returns the binding, or -1 when the block is absent.
	 */
	public static int bindOptionalBlock(int program, String block) {
		int index = GL43.glGetProgramResourceIndex(program, GL43.GL_SHADER_STORAGE_BLOCK, block);
		// GL_INVALID_INDEX is 0xFFFFFFFF, which reads as -1 in a Java int.
		if (index == -1) {
			return -1;
		}
		int binding = BindingManager.getAvailableShaderStorageBinding();
		GL43.glShaderStorageBlockBinding(program, index, binding);
		BindingManager.useShaderStorageBinding(binding);
		return binding;
	}

	@FunctionalInterface
	public interface PerChunkUniform {
		void apply(int chunkIndex);
	}
}
