package dev.peltanix.performance.mixin;

import com.google.common.collect.ImmutableMap;
import com.mojang.logging.LogUtils;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.immersion.CloudFieldShaping;
import dev.peltanix.immersion.InCloudImmersionPatch;
import dev.peltanix.immersion.InteriorFillState;
import dev.peltanix.performance.mesh.BscMeshAccess;
import dev.peltanix.performance.mesh.BscMeshDraw;
import dev.peltanix.performance.mesh.BscMeshPipeline;
import dev.peltanix.performance.mesh.BscRefinePass;
import dev.peltanix.performance.mesh.MeshGpuTimers;
import dev.peltanix.performance.mesh.MeshPathGate;
import dev.peltanix.performance.mesh.MeshSchedule;
import dev.nonamecrackers2.simpleclouds.client.mesh.RendererInitializeResult;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.PreparedChunk;
import dev.nonamecrackers2.simpleclouds.client.shader.compute.ComputeShader;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Queue;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.apache.commons.lang3.tuple.Pair;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL41;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Hooks the sync-free mesh pipeline into {@link CloudMeshGenerator}: chunk
 * dispatches, cycle start/finish, buffer sizing and regrowth of overflowed
 * chunks are routed through {@link BscMeshPipeline} and {@link MeshSchedule}
 * when the path is active, otherwise the stock behaviour runs unchanged.
 */
@Mixin(value = CloudMeshGenerator.class, remap = false)
public abstract class CloudMeshGeneratorPipelineMixin implements BscMeshAccess, BscMeshDraw.CloudMeshGeneratorChunks
{
	private static final Logger BSC_LOGGER = LogUtils.getLogger();

	@Shadow
	@Nullable
	protected ComputeShader shader;
	@Shadow
	@Nullable
	protected List<MeshChunk> chunks;
	@Shadow
	@Final
	protected boolean useTransparency;
	@Shadow
	@Final
	protected boolean useFixedMeshDataSectionSize;
	@Shadow
	@Final
	protected List<?> completedGenTasks;
	@Shadow
	@Final
	protected Queue<?> chunkGenTasks;
	@Shadow
	@Final
	protected LevelOfDetailConfig lodConfig;
	@Shadow
	private int opaqueBufferSize;
	@Shadow
	private int transparentBufferSize;
	@Shadow
	private float cullDistance;
	@Shadow
	private int opaqueBufferBytesUsed;
	@Shadow
	private int transparentBufferBytesUsed;
	@Shadow
	@Final
	protected ResourceLocation meshShaderLoc;
	@Shadow
	@Final
	protected int shaderType;
	@Shadow
	@Final
	protected boolean fadeNearOrigin;
	@Shadow
	@Final
	protected boolean shadedClouds;
	@Shadow
	protected float scrollX;
	@Shadow
	protected float scrollY;
	@Shadow
	protected float scrollZ;

	@Shadow
	protected abstract boolean queueChunkMeshGenTaskOrClear(MeshChunk chunk, int drawCallIndex, float meshGenOffsetX, float meshGenOffsetZ, Frustum frustum);

	@Unique
	@Nullable
	private BscMeshPipeline bsc$pipeline;
	@Unique
	@Nullable
	private MeshSchedule bsc$schedule;
	@Unique
	@Nullable
	private BscRefinePass bsc$refine;
	@Unique
	private static final boolean BSC_DEBUG = Boolean.getBoolean("bsc.meshDebug");
	@Unique
	private int bsc$debugCycles;

	@Nullable
	@Override
	public BscMeshPipeline bsc$pipeline()
	{
		return this.bsc$pipeline;
	}

	@Nullable
	@Override
	public MeshSchedule bsc$schedule()
	{
		return this.bsc$schedule;
	}

	@Override
	public List<MeshChunk> bsc$chunks()
	{
		return this.chunks;
	}

	@Override
	public float bsc$cullDistance()
	{
		return this.cullDistance;
	}

	/**
	 * True only when {@link MeshPathGate} wants the sync-free path, the
	 * fixed-section mode is in use, and the compiled shader carries the
	 * {@code OpaqueMeshDataCapacity} uniform. Otherwise the stock path runs.
	 */
	@Unique
	private boolean bsc$active()
	{
		// The gate runs first so the GL uniform query is skipped when the path is off.
		return MeshPathGate.wanted()
			&& this.useFixedMeshDataSectionSize
			&& this.bsc$clampCompiledIn();
	}

	@Unique
	private boolean bsc$clampCompiledIn()
	{
		// glGetUniformLocation returns -1 when the uniform is absent or optimized out, which keeps
		// the stock path.
		return this.shader != null && this.shader.isValid()
			&& GL20.glGetUniformLocation(this.shader.getId(), "OpaqueMeshDataCapacity") >= 0;
	}

	/**
	 * When a mesh update rate is configured, derives the gen interval in
	 * frames from the smoothed frame time, never below the stock interval and
	 * never above 16 frames.
	 */
	@Redirect(method = "genTick", at = @At(value = "INVOKE", target = "Ljava/util/function/Supplier;get()Ljava/lang/Object;"), require = 0)
	private Object bsc$meshInterval(Supplier<?> supplier)
	{
		// Every Supplier.get() call in genTick is routed here. Only Integer results are adjusted;
		// any other value passes through as returned.
		Object value = supplier.get();
		int rate = PeltaNixConfig.meshUpdateRateHz();
		// rate 0 keeps the stock interval; >0 = updates per second.
		if (rate > 0 && this.bsc$pipeline != null && value instanceof Integer base && this.bsc$frameMs > 0.0f)
		{
			// Frames per mesh update is frames per second divided by the rate. For example, 16.7
			// ms/frame (about 60 fps) at 10 Hz gives round(59.9 / 10) = 6 frames.
			int wanted = Math.round(1000.0f / this.bsc$frameMs / rate);
			// The 16-frame cap applies first, so a stock interval above 16 still wins.
			return Math.max(base, Math.min(16, wanted));
		}
		return value;
	}

	@Unique
	private float bsc$frameMs = 16.0f;
	@Unique
	private long bsc$lastFrameNanos;

	/** Tracks the frame cadence (smoothed) so the mesh interval adapts. */
	@Inject(method = "genTick", at = @At("HEAD"))
	private void bsc$frameClock(CallbackInfo ci)
	{
		if (this.bsc$pipeline != null)
		{
			MeshGpuTimers.frame();
		}
		long now = System.nanoTime();
		// The first call only records a timestamp, because there is no previous frame to measure
		// against.
		if (this.bsc$lastFrameNanos != 0L)
		{
			float ms = (now - this.bsc$lastFrameNanos) / 1.0e6f;
			// Gaps of a second or more (pauses, loading) and non-positive deltas are dropped so
			// they do not skew the average.
			if (ms > 0.0f && ms < 1000.0f)
			{
				// This is an exponential moving average with weight 0.05 per sample, starting from
				// 16 ms. A jump from 16 to 33 ms moves it by about 0.85 ms per frame.
				this.bsc$frameMs += (ms - this.bsc$frameMs) * 0.05f;
			}
		}
		this.bsc$lastFrameNanos = now;
	}

	/**
	 * Sizes the monolithic mesh buffers from the configured megabytes; the
	 * opaque buffer also reserves room for the extension chunks.
	 */
	@ModifyArgs(method = "setupShader", at = @At(value = "INVOKE", target = "Ldev/nonamecrackers2/simpleclouds/client/mesh/generator/CloudMeshGenerator;createBuffers(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I"), require = 0)
	private void bsc$sizeMeshBuffers(Args args)
	{
		if (!this.bsc$active())
		{
			return;
		}
		String counter = args.get(0);
		// Only the "TotalSides" counter is treated as opaque. Every other counter gets the
		// transparent size.
		boolean opaque = "TotalSides".equals(counter);
		// The size is megabytes times 2^20. For example, 256 MB is 268,435,456 bytes.
		long bytes = (long) (opaque
			? PeltaNixConfig.meshBufferOpaqueMB()
			: PeltaNixConfig.meshBufferTransparentMB()) * (1L << 20);
		if (opaque)
		{
			// Extra room for the extension chunks' geometry.
			bytes += CloudFieldShaping.extensionChunks(this.lodConfig) * (long) BscMeshPipeline.EXTENSION_POOL_FACES * BscMeshPipeline.BYTES_PER_ELEMENT;
		}
		// The cap is 2^30 - 1, so the int cast below can never overflow.
		bytes = Math.min(1073741823L, bytes);
		args.set(3, (int) bytes);
	}

	/** Shrinks the per-chunk buffer sizes to 1 when the sync-free path is active. */
	@ModifyArgs(method = "init", at = @At(value = "INVOKE", target = "Ldev/nonamecrackers2/simpleclouds/client/mesh/chunk/MeshChunk;<init>(Ldev/nonamecrackers2/simpleclouds/client/mesh/lod/PreparedChunk;IIIIIIZ)V"), require = 0)
	private void bsc$shrinkChunkBuffers(Args args)
	{
		if (!this.bsc$active())
		{
			return;
		}
		// Arguments 1 and 4 become 1 only when the path is active. An inactive path keeps the
		// stock per-chunk sizes.
		args.set(1, 1);
		args.set(4, 1);
	}

	/**
	 * Builds the pipeline, schedule and refine pass once the generator's
	 * {@code init} has returned and its shader and chunks exist.
	 */
	@Inject(method = "init", at = @At("RETURN"))
	private void bsc$createPipeline(ResourceManager manager, CallbackInfoReturnable<RendererInitializeResult> cir)
	{
		// Any previous pipeline is torn down first so a re-init never keeps old GL resources. This
		// also leaves the fields null when the stock path is taken.
		this.bsc$destroyPipeline();
		if (!this.bsc$active() || this.shader == null || !this.shader.isValid() || this.chunks == null)
		{
			return;
		}
		try
		{
			// If construction throws, the pipeline stays null and neither the schedule nor the
			// refine pass is built. Every hook then falls back to stock behaviour.
			this.bsc$pipeline = new BscMeshPipeline(manager, this.shader, this.chunks, this.useTransparency, this.opaqueBufferSize, this.transparentBufferSize, CloudFieldShaping.coreRadiusCells(this.lodConfig));
		}
		catch (Exception e)
		{
			BSC_LOGGER.error("[Better Simple Clouds] could not set up the sync-free mesh path; using Simple Clouds' stock mesh path", e);
			this.bsc$pipeline = null;
			MeshPathGate.markFailed();
			return;
		}
		this.bsc$schedule = new MeshSchedule(this.chunks);
		ImmutableMap<String, String> params = ImmutableMap.of(
			"TYPE", String.valueOf(this.shaderType),
			"FADE_NEAR_ORIGIN", this.fadeNearOrigin ? "1" : "0",
			"STYLE", this.shadedClouds ? "1" : "0",
			"TRANSPARENCY", this.useTransparency ? "1" : "0",
			"FIXED_SECTION_SIZE", this.useFixedMeshDataSectionSize ? "1" : "0");
		// Only the multi-region generator has a region texture; other generators pass null.
		IntSupplier regionTexture = (Object) this instanceof MultiRegionCloudMeshGenerator multi
			? multi::getCloudRegionTextureId : null;
		this.bsc$refine = BscRefinePass.create(manager, this.shader, this.meshShaderLoc, params, this.chunks.size(), regionTexture);
		// Flush the refine pass before every slot relocation so its pending
		// writes land before the move.
		if (this.bsc$refine != null)
		{
			this.bsc$pipeline.setBeforeRelocate(this.bsc$refine::flush);
		}
	}

	@Inject(method = "close", at = @At("HEAD"))
	private void bsc$closePipeline(CallbackInfo ci)
	{
		this.bsc$destroyPipeline();
	}

	@Unique
	private void bsc$destroyPipeline()
	{
		this.bsc$schedule = null;
		if (this.bsc$refine != null)
		{
			this.bsc$refine.close();
			this.bsc$refine = null;
		}
		if (this.bsc$pipeline != null)
		{
			this.bsc$pipeline.close();
			this.bsc$pipeline = null;
		}
	}

	/**
	 * Replaces {@code generateChunk}: sets the chunk's uniforms, lets the
	 * pipeline and refine pass prepare, and dispatches the compute shader.
	 */
	@Inject(method = "generateChunk", at = @At("HEAD"), cancellable = true)
	private void bsc$generateChunk(@Coerce Object task, CallbackInfo ci)
	{
		// The patched mesh shader is used on both paths, so its options apply without a pipeline too.
		if (this.shader != null && this.shader.isValid())
		{
			InCloudImmersionPatch.meshUniforms().forEach(this::bsc$uniform);
			CloudFieldShaping.meshUniforms(this.cullDistance).forEach(this::bsc$uniform);
		}
		BscMeshPipeline pipeline = this.bsc$pipeline;
		if (pipeline == null || this.shader == null)
		{
			return;
		}
		// 'task' is the private ChunkGenTask.
		ChunkGenTaskAccessor t = (ChunkGenTaskAccessor) task;
		PreparedChunk info = t.bsc$chunk().getChunkInfo();
		int lodScale = info.lodScale();
		int lowestY = t.bsc$startY();
		// The vertical span is in LOD cells, and each Y work group covers 8 cells. For example, a
		// span of 96 at scale 2 is 48 cells, which gives 6 groups.
		int height = Mth.ceil((float) (t.bsc$endY() - lowestY) / lodScale);
		int groupsY = Mth.ceil(height / 8.0f);
		// An empty span dispatches nothing, but the stock method is still cancelled below.
		if (groupsY > 0)
		{
			// The task index is both the ChunkIndex uniform and the pipeline's bucket set, so the
			// two must stay the same value.
			int bucketSet = t.bsc$index();
			float x = t.bsc$x();
			float y = t.bsc$y() + lowestY;
			float z = t.bsc$z();
			this.shader.forUniform("ChunkIndex", (id, loc) -> GL41.glProgramUniform1i(id, loc, bucketSet));
			this.shader.forUniform("LodLevel", (id, loc) -> GL41.glProgramUniform1i(id, loc, info.lodLevel()));
			this.shader.forUniform("RenderOffset", (id, loc) -> GL41.glProgramUniform3f(id, loc, x, y, z));
			this.shader.forUniform("Scale", (id, loc) -> GL41.glProgramUniform1f(id, loc, lodScale));
			this.shader.forUniform("DoNotOccludeSide", (id, loc) -> GL41.glProgramUniform1i(id, loc, info.noOcclusionDirectionIndex()));
			// Only the refine pass, which exists on this path alone, acts on these.
			CloudFieldShaping.refineUniforms().forEach(this::bsc$uniform);
			// The uniforms are set and the pipeline and refine pass are prepared before the
			// dispatch reads them.
			pipeline.beforeChunkDispatch(bucketSet);
			if (this.bsc$refine != null)
			{
				this.bsc$refine.beforeChunkDispatch();
			}
			this.shader.dispatch(4, groupsY, 4, false);
		}
		// Once a pipeline exists, the stock generateChunk never runs.
		ci.cancel();
	}

	@Unique
	private void bsc$uniform(String name, float value)
	{
		this.shader.forUniform(name, (id, loc) -> GL41.glProgramUniform1f(id, loc, value));
	}

	@Inject(method = "finalizeMeshGen", at = @At("HEAD"), cancellable = true)
	private void bsc$finalizeMeshGen(CallbackInfoReturnable<Pair<CloudMeshGenerator.MeshGenStatus, CloudMeshGenerator.MeshGenStatus>> cir)
	{
		BscMeshPipeline pipeline = this.bsc$pipeline;
		if (pipeline == null)
		{
			return;
		}
		// The pipeline outlived its shader or chunks, so nothing is finalized this cycle.
		if (this.shader == null || !this.shader.isValid() || this.chunks == null)
		{
			cir.setReturnValue(Pair.of(CloudMeshGenerator.MeshGenStatus.NOT_INITIALIZED, CloudMeshGenerator.MeshGenStatus.NOT_INITIALIZED));
			return;
		}
		// With no completed tasks, afterCycle is not called and the usage counters keep their
		// previous values.
		if (this.completedGenTasks.isEmpty())
		{
			cir.setReturnValue(Pair.of(CloudMeshGenerator.MeshGenStatus.NO_TASKS, CloudMeshGenerator.MeshGenStatus.NO_TASKS));
			return;
		}
		pipeline.afterCycle();
		// Report the pipeline's usage through the stock counters.
		this.opaqueBufferBytesUsed = (int) Math.min(Integer.MAX_VALUE, pipeline.opaqueBytesUsed());
		this.transparentBufferBytesUsed = (int) Math.min(Integer.MAX_VALUE, pipeline.transparentBytesUsed());
		// The opaque and transparent halves always report the same status.
		CloudMeshGenerator.MeshGenStatus status = pipeline.overflowSeen() ? CloudMeshGenerator.MeshGenStatus.CHUNK_OVERFLOW : CloudMeshGenerator.MeshGenStatus.NORMAL;
		cir.setReturnValue(Pair.of(status, status));
	}

	/**
	 * After the stock queue is built: orders it along the relocation step,
	 * spreads the tasks evenly over the interval, and hands the scheduled
	 * chunk indices to the pipeline.
	 */
	@Inject(method = "prepareMeshGen", at = @At("RETURN"), cancellable = true)
	private void bsc$cycleStart(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ, Frustum frustum, int genInterval, float partialTick, CallbackInfoReturnable<Integer> cir)
	{
		BscMeshPipeline pipeline = this.bsc$pipeline;
		if (pipeline == null)
		{
			return;
		}
		// This closes the REGIONS timer opened in beginCycle at the head of prepareMeshGen. Begin
		// and end calls must stay paired.
		MeshGpuTimers.end(); // REGIONS
		MeshSchedule schedule = this.bsc$schedule;
		if (pipeline.stepped())
		{
			this.bsc$orderAlongStep(pipeline.stepX(), pipeline.stepZ());
		}
		// Tasks per frame so the queued tasks finish within the interval.
		cir.setReturnValue(Math.max(1, Mth.ceil((float) this.chunkGenTasks.size() / Math.max(1, genInterval))));
		// Logging happens only with -Dbsc.meshDebug=true, once every 25 cycles. LOD levels of 7
		// and above share the last slot.
		if (BSC_DEBUG && ++this.bsc$debugCycles % 25 == 0)
		{
			int[] perLod = new int[8];
			for (Object task : this.chunkGenTasks)
			{
				perLod[Math.min(7, ((ChunkGenTaskAccessor) task).bsc$chunk().getChunkInfo().lodLevel())]++;
			}
			BSC_LOGGER.info("[BSC mesh debug] cycle {}: interval={} frames ({} ms/frame), scheduled={} of {} chunks, per LOD={} {}",
				this.bsc$debugCycles, genInterval, String.format("%.1f", this.bsc$frameMs), this.chunkGenTasks.size(),
				this.chunks == null ? -1 : this.chunks.size(), Arrays.toString(perLod), schedule == null ? "" : schedule.traceString());
		}
		// The indices follow the queue order after any reordering above.
		int[] scheduled = new int[this.chunkGenTasks.size()];
		int n = 0;
		for (Object task : this.chunkGenTasks)
		{
			scheduled[n++] = ((ChunkGenTaskAccessor) task).bsc$index();
		}
		pipeline.onCycleStart(scheduled);
	}

	/**
	 * Orders the cycle's queued tasks front-to-back along the relocation
	 * step, by the projection of each chunk's centre onto the step direction.
	 */
	@Unique
	private void bsc$orderAlongStep(float dx, float dz)
	{
		// Only a Deque is reordered. Fewer than two tasks have no order to change.
		if (!(this.chunkGenTasks instanceof Deque) || this.chunkGenTasks.size() < 2)
		{
			return;
		}
		Deque<Object> queue = (Deque) this.chunkGenTasks;
		List<Object> tasks = new ArrayList<>(queue);
		// List.sort is stable, so tasks with equal projections keep their queue order. For a
		// centre at (10, 20) and step (1, 0), the key is 10; keys sort ascending.
		tasks.sort(Comparator.comparingDouble(task -> {
			AABB b = ((ChunkGenTaskAccessor) task).bsc$chunk().getChunkInfo().bounds();
			return (b.minX + b.maxX) * 0.5 * dx + (b.minZ + b.maxZ) * 0.5 * dz;
		}));
		queue.clear();
		queue.addAll(tasks);
	}

	@Inject(method = "doMeshGenning", at = @At("HEAD"))
	private void bsc$timeMeshGenning(int tasksPerTick, CallbackInfo ci)
	{
		if (this.bsc$pipeline != null)
		{
			MeshGpuTimers.begin(MeshGpuTimers.Stage.CHUNKS);
		}
	}

	@Inject(method = "doMeshGenning", at = @At("RETURN"))
	private void bsc$refineAfterMeshGenning(int tasksPerTick, CallbackInfo ci)
	{
		if (this.bsc$pipeline != null)
		{
			MeshGpuTimers.end(); // CHUNKS
		}
		// Flush the refine pass before this frame's readback.
		if (this.bsc$refine != null)
		{
			MeshGpuTimers.begin(MeshGpuTimers.Stage.REFINE);
			this.bsc$refine.flush();
			MeshGpuTimers.end();
		}
		if (this.bsc$pipeline != null)
		{
			MeshGpuTimers.begin(MeshGpuTimers.Stage.READBACK);
			this.bsc$pipeline.readbackFrame();
			MeshGpuTimers.end();
		}
	}

	/**
	 * Before the stock queue is built: passes the view to the pipeline and,
	 * when far-ring staggering is enabled, starts the schedule's cycle and
	 * sizes the near zone.
	 */
	@Inject(method = "prepareMeshGen", at = @At("HEAD"))
	private void bsc$beginCycle(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ, Frustum frustum, int genInterval, float partialTick, CallbackInfoReturnable<Integer> cir)
	{
		BscMeshPipeline pipeline = this.bsc$pipeline;
		// The flag is reset every cycle so a stale value cannot filter chunks once staggering is
		// off or the pipeline is gone.
		this.bsc$scheduling = false;
		if (pipeline == null)
		{
			return;
		}
		MeshGpuTimers.begin(MeshGpuTimers.Stage.REGIONS);
		// These offsets are kept for requeueing overflowed chunks on later ticks.
		this.bsc$offsetX = meshGenOffsetX;
		this.bsc$offsetZ = meshGenOffsetZ;
		pipeline.setView(originX, originY, originZ, meshGenOffsetX, meshGenOffsetZ);

		MeshSchedule schedule = this.bsc$schedule;
		if (PeltaNixConfig.staggerFarRings() && schedule != null)
		{
			Minecraft mc = Minecraft.getInstance();
			float fov = (float) Math.toRadians(mc.options.fov().get());
			int viewportHeight = mc.getWindow().getHeight();
			CloudGetter getter = (Object) this instanceof MultiRegionGeneratorAccessor ga ? ga.bsc$cloudGetter() : null;
			schedule.beginCycle(System.nanoTime(), originX, originY, originZ, meshGenOffsetX, meshGenOffsetZ, (this.scrollX + this.scrollY + this.scrollZ) / 5.0F, this.scrollX, this.scrollZ, getter, partialTick, pipeline.stepped(), fov, viewportHeight);
			// The near zone is 16 cells, widened toward the interior view distance, capped at 64,
			// plus an 8-cell margin. For example, a view of 40 cells gives 48, and a view of 100
			// cells gives 72. The default of 24 matches the 16 + 8 case.
			float nearZone = 16.0f;
			if (InteriorFillState.strength > 0.02f)
			{
				nearZone = Math.max(nearZone, Math.min(64.0f, InteriorFillState.viewDistCells));
			}
			this.bsc$nearZoneCells = nearZone + 8.0f;
			this.bsc$scheduling = true;
		}
	}

	@Inject(method = "queueChunkMeshGenTaskOrClear", at = @At(value = "INVOKE", target = "Ldev/nonamecrackers2/simpleclouds/client/mesh/generator/CloudMeshGenerator;determineChunkGenSettings(FFFF)Ldev/nonamecrackers2/simpleclouds/client/mesh/generator/CloudMeshGenerator$ChunkGenSettings;"), cancellable = true, require = 0)
	private void bsc$decideBeforeSettings(MeshChunk chunk, int drawCallIndex, float meshGenOffsetX, float meshGenOffsetZ, Frustum frustum, CallbackInfoReturnable<Boolean> cir)
	{
		BscMeshPipeline pipeline = this.bsc$pipeline;
		MeshSchedule schedule = this.bsc$schedule;
		// This only runs when beginCycle enabled scheduling for the current cycle.
		if (this.bsc$scheduling && pipeline != null && schedule != null)
		{
			// Decide before determineChunkGenSettings; returning false skips
			// queueing the chunk this cycle.
			if (!schedule.regenerate(drawCallIndex, chunk, pipeline.growthPending(drawCallIndex), this.bsc$nearZoneCells))
			{
				cir.setReturnValue(false);
			}
		}
	}

	/** Last cycle's mesh-gen offsets, reused when requeueing overflowed chunks. */
	@Unique
	private float bsc$offsetX, bsc$offsetZ;
	@Unique
	private boolean bsc$scheduling;
	@Unique
	private float bsc$nearZoneCells = 24.0f;

	@Inject(method = "genTick", at = @At("HEAD"))
	private void bsc$regrowOverflowed(CallbackInfo ci)
	{
		BscMeshPipeline pipeline = this.bsc$pipeline;
		// Regrow entries are only taken while tasks are queued and the queue is a Deque.
		if (pipeline == null || this.chunks == null || this.chunkGenTasks.isEmpty()
			|| !(this.chunkGenTasks instanceof Deque))
		{
			return;
		}
		int[] regrow = pipeline.takeRegrow();
		if (regrow.length == 0)
		{
			return;
		}
		Deque<Object> tasks = (Deque) this.chunkGenTasks;
		for (int index : regrow)
		{
			// Indices outside the chunk list are skipped.
			if (index < 0 || index >= this.chunks.size())
			{
				continue;
			}
			// A task already queued for this chunk is moved to the queue head.
			Object waiting = null;
			// The first task with a matching index is taken. This is a linear scan of the queue.
			for (Object queued : tasks)
			{
				if (((ChunkGenTaskAccessor) queued).bsc$index() == index)
				{
					waiting = queued;
					break;
				}
			}
			// If preparation is refused, the chunk is neither counted nor moved.
			if (!pipeline.prepareRegrow(index))
			{
				continue;
			}
			pipeline.countRegrow();
			if (waiting != null)
			{
				tasks.remove(waiting);
				tasks.offerFirst(waiting);
			}
			else
			{
				// Counters are cleared before a fresh task is queued for the chunk.
				pipeline.zeroCounters(index);
				// The scheduling hook is held off for this call: the grown slot leaves growthPending
				// false, so the schedule would refuse the chunk whose counters were just cleared; the
				// schedule notes the regrow below instead. Moving the task to the head assumes a
				// successful queue appends at the tail.
				boolean scheduling = this.bsc$scheduling;
				this.bsc$scheduling = false;
				boolean queued = this.queueChunkMeshGenTaskOrClear(this.chunks.get(index), index, this.bsc$offsetX, this.bsc$offsetZ, null);
				this.bsc$scheduling = scheduling;
				if (queued)
				{
					// Move the freshly queued task from the tail to the head.
					tasks.offerFirst(tasks.pollLast());
					if (this.bsc$schedule != null)
					{
						this.bsc$schedule.note(index);
					}
				}
			}
		}
	}

	/** Polls the pipeline after each gen tick. */
	@Inject(method = "genTick", at = @At("RETURN"))
	private void bsc$pollAfterGenTick(CallbackInfo ci)
	{
		if (this.bsc$pipeline != null)
		{
			this.bsc$pipeline.poll();
		}
	}

	/** Polls the pipeline again after mesh generation. */
	@Inject(method = "generateMesh", at = @At("RETURN"))
	private void bsc$pollAfterGenerateMesh(CallbackInfo ci)
	{
		if (this.bsc$pipeline != null)
		{
			this.bsc$pipeline.poll();
		}
	}
}
