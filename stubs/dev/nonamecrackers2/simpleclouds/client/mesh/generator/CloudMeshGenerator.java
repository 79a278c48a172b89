// Stand-in for Simple Clouds' CloudMeshGenerator (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh.generator;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMap;

import dev.nonamecrackers2.simpleclouds.client.mesh.RendererInitializeResult;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.instancing.InstanceableMesh;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.PreparedChunk;
import dev.nonamecrackers2.simpleclouds.client.shader.compute.ComputeShader;
import dev.nonamecrackers2.simpleclouds.mixin.MixinFrustumAccessor;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The cloud mesh generator, reduced to a plain task queue: one generation cycle queues a task per
 * chunk that passes the frustum test and has settings, runs tasks over the following ticks and
 * finalizes. No GL: the compute shader is a stand-in whose dispatches do nothing, so meshes stay
 * empty. Members the mod's mixins shadow keep their names, types and modifiers.
 */
public abstract class CloudMeshGenerator {
    private static final int OPAQUE_BUFFER_BYTES = 64 * 1024 * 1024;
    private static final int TRANSPARENT_BUFFER_BYTES = 16 * 1024 * 1024;

    protected final ResourceLocation meshShaderLoc;
    protected final int shaderType;
    protected final boolean fadeNearOrigin;
    protected final boolean shadedClouds;
    protected final LevelOfDetailConfig lodConfig;
    protected final boolean useTransparency;
    protected final boolean useFixedMeshDataSectionSize;
    protected final List<ChunkGenTask> completedGenTasks = new ArrayList<>();
    protected final Queue<ChunkGenTask> chunkGenTasks = new ArrayDeque<>();
    private final Supplier<Integer> meshGenInterval;
    private final InstanceableMesh sideMesh = new InstanceableMesh(0, 0);
    private final InstanceableMesh cubeMesh = new InstanceableMesh(0, 0);
    @Nullable
    protected ComputeShader shader;
    @Nullable
    protected List<MeshChunk> chunks;
    protected float scrollX;
    protected float scrollY;
    protected float scrollZ;
    private int opaqueBufferSize;
    private int transparentBufferSize;
    private int opaqueBufferBytesUsed;
    private int transparentBufferBytesUsed;
    private float cullDistance;
    private float transparencyRenderDistance = 1.0F;
    private int cloudAreaMaxRadius;
    private int currentMeshGenInterval = 1;
    private int tasksPerTick = 1;
    private Pair<MeshGenStatus, MeshGenStatus> meshGenStatus = Pair.of(MeshGenStatus.NOT_INITIALIZED, MeshGenStatus.NOT_INITIALIZED);

    protected CloudMeshGenerator(ResourceLocation meshShaderLoc, int shaderType, boolean fadeNearOrigin, boolean shadedClouds,
            LevelOfDetailConfig lodConfig, boolean useTransparency, boolean useFixedMeshDataSectionSize, Supplier<Integer> meshGenInterval) {
        this.meshShaderLoc = meshShaderLoc;
        this.shaderType = shaderType;
        this.fadeNearOrigin = fadeNearOrigin;
        this.shadedClouds = shadedClouds;
        this.lodConfig = lodConfig;
        this.useTransparency = useTransparency;
        this.useFixedMeshDataSectionSize = useFixedMeshDataSectionSize;
        this.meshGenInterval = meshGenInterval;
    }

    public RendererInitializeResult init(ResourceManager manager) {
        this.close();
        RendererInitializeResult.Builder result = RendererInitializeResult.builder();
        try {
            this.setupShader(manager);
        } catch (IOException e) {
            result.addError("Could not load the cloud mesh shader " + this.meshShaderLoc + ": " + e);
        }
        List<PreparedChunk> prepared = this.lodConfig.getPreparedChunks();
        int count = Math.max(1, prepared.size());
        List<MeshChunk> chunks = new ArrayList<>(prepared.size());
        for (PreparedChunk info : prepared) {
            chunks.add(new MeshChunk(info, this.opaqueBufferSize / count, 0, 24, this.transparentBufferSize / count, 0, 24,
                    this.useTransparency));
        }
        this.chunks = chunks;
        this.initExtra(manager);
        this.meshGenStatus = Pair.of(MeshGenStatus.NORMAL, MeshGenStatus.NORMAL);
        return result.build();
    }

    /** Extra set-up of a subclass, run at the end of init. */
    protected void initExtra(ResourceManager manager) {
    }

    protected void setupShader(ResourceManager manager) throws IOException {
        ImmutableMap<String, String> parameters = ImmutableMap.of(
                "TYPE", String.valueOf(this.shaderType),
                "FADE_NEAR_ORIGIN", this.fadeNearOrigin ? "1" : "0",
                "STYLE", this.shadedClouds ? "1" : "0",
                "TRANSPARENCY", this.useTransparency ? "1" : "0",
                "FIXED_SECTION_SIZE", this.useFixedMeshDataSectionSize ? "1" : "0");
        this.shader = ComputeShader.loadShader(this.meshShaderLoc, manager, 8, 8, 8, parameters);
        this.opaqueBufferSize = this.createBuffers("TotalSides", "SidesPerChunk", "SideInfoBuffer", OPAQUE_BUFFER_BYTES);
        if (this.useTransparency) {
            this.transparentBufferSize = this.createBuffers("TotalTransparentCubes", "TransparentCubesPerChunk",
                    "TransparentCubeInfoBuffer", TRANSPARENT_BUFFER_BYTES);
        }
    }

    /** Registers the three storage buffers of one mesh kind and returns the data buffer size. */
    protected int createBuffers(String counterName, String perChunkCounterName, String dataName, int sizeBytes) {
        if (this.shader != null) {
            this.shader.getShaderStorageBuffer(counterName);
            this.shader.getShaderStorageBuffer(perChunkCounterName);
            this.shader.getShaderStorageBuffer(dataName);
        }
        return sizeBytes;
    }

    /** One frame: finalize and start a cycle when the queue is empty, then run this tick's tasks. */
    public void genTick(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum, float partialTick) {
        int interval = this.meshGenInterval.get();
        this.currentMeshGenInterval = interval;
        if (this.chunkGenTasks.isEmpty()) {
            this.meshGenStatus = this.finalizeMeshGen();
            this.completedGenTasks.clear();
            this.tasksPerTick = this.prepareMeshGen(originX, originY, originZ, meshGenOffsetX, meshGenOffsetZ, frustum, interval,
                    partialTick);
        }
        if (this.chunkGenTasks.isEmpty()) {
            this.onOffGen();
        } else {
            this.doMeshGenning(this.tasksPerTick);
        }
    }

    /** A whole cycle at once. */
    public void generateMesh(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum, float partialTick) {
        this.completedGenTasks.clear();
        this.prepareMeshGen(originX, originY, originZ, meshGenOffsetX, meshGenOffsetZ, frustum, 1, partialTick);
        this.doMeshGenning(this.chunkGenTasks.size());
        this.meshGenStatus = this.finalizeMeshGen();
    }

    /** Work of a tick on which no task runs. */
    protected void onOffGen() {
    }

    /** Queues the cycle's tasks and returns how many to run per tick. */
    protected int prepareMeshGen(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum, int genInterval, float partialTick) {
        this.chunkGenTasks.clear();
        if (this.chunks == null) {
            return 0;
        }
        for (int i = 0; i < this.chunks.size(); i++) {
            this.queueChunkMeshGenTaskOrClear(this.chunks.get(i), i, meshGenOffsetX, meshGenOffsetZ, frustum);
        }
        return Math.max(1, (int) Math.ceil(this.chunkGenTasks.size() / (float) Math.max(1, genInterval)));
    }

    /** Queues a task for the chunk, or empties the chunk when it is culled or has nothing to generate. */
    protected boolean queueChunkMeshGenTaskOrClear(MeshChunk chunk, int drawCallIndex, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum) {
        if (frustum instanceof MixinFrustumAccessor accessor && !accessor.simpleclouds$cubeInFrustum(chunk.getBoundsMinX(),
                chunk.getBoundsMinY(), chunk.getBoundsMinZ(), chunk.getBoundsMaxX(), chunk.getBoundsMaxY(), chunk.getBoundsMaxZ())) {
            clear(chunk);
            return false;
        }
        float x = chunk.getBoundsMinX() + meshGenOffsetX;
        float z = chunk.getBoundsMinZ() + meshGenOffsetZ;
        ChunkGenSettings settings = this.determineChunkGenSettings(x, z, chunk.getBoundsMaxX() + meshGenOffsetX,
                chunk.getBoundsMaxZ() + meshGenOffsetZ);
        if (settings == null) {
            clear(chunk);
            return false;
        }
        this.chunkGenTasks.add(new ChunkGenTask(chunk, drawCallIndex, settings.startY(), settings.endY(), x, chunk.getBoundsMinY(), z));
        return true;
    }

    private static void clear(MeshChunk chunk) {
        chunk.getOpaqueBuffers().setTotalElementCount(0);
        chunk.getTransparentBuffers().ifPresent(set -> set.setTotalElementCount(0));
    }

    /** The vertical span to generate over a chunk's area (cells), or null when there is nothing. */
    @Nullable
    protected abstract ChunkGenSettings determineChunkGenSettings(float minX, float minZ, float maxX, float maxZ);

    protected void doMeshGenning(int tasksPerTick) {
        for (int i = 0; i < tasksPerTick && !this.chunkGenTasks.isEmpty(); i++) {
            ChunkGenTask task = this.chunkGenTasks.poll();
            this.generateChunk(task);
            this.completedGenTasks.add(task);
        }
    }

    private void generateChunk(ChunkGenTask task) {
        if (this.shader != null) {
            this.shader.dispatch(4, Math.max(1, (task.endY() - task.startY()) / 8), 4, false);
        }
    }

    protected Pair<MeshGenStatus, MeshGenStatus> finalizeMeshGen() {
        if (this.shader == null || this.chunks == null) {
            return Pair.of(MeshGenStatus.NOT_INITIALIZED, MeshGenStatus.NOT_INITIALIZED);
        }
        if (this.completedGenTasks.isEmpty()) {
            return Pair.of(MeshGenStatus.NO_TASKS, MeshGenStatus.NO_TASKS);
        }
        return Pair.of(MeshGenStatus.NORMAL, MeshGenStatus.NORMAL);
    }

    /** Hands each chunk, with its buffer set, to the function (no frustum test here). */
    public void forRenderableMeshChunks(@Nullable Frustum frustum, Function<MeshChunk, MeshChunk.BufferSet> bufferSetFunction,
            BiConsumer<MeshChunk, MeshChunk.BufferSet> function) {
        if (this.chunks != null) {
            this.chunks.forEach(chunk -> function.accept(chunk, bufferSetFunction.apply(chunk)));
        }
    }

    public void close() {
        if (this.shader != null) {
            this.shader.close();
            this.shader = null;
        }
        this.chunks = null;
        this.chunkGenTasks.clear();
        this.completedGenTasks.clear();
        this.meshGenStatus = Pair.of(MeshGenStatus.NOT_INITIALIZED, MeshGenStatus.NOT_INITIALIZED);
    }

    public LevelOfDetailConfig getLodConfig() {
        return this.lodConfig;
    }

    public boolean canRender() {
        return this.chunks != null;
    }

    public boolean transparencyEnabled() {
        return this.useTransparency;
    }

    public InstanceableMesh getSideMesh() {
        return this.sideMesh;
    }

    public InstanceableMesh getCubeMesh() {
        return this.cubeMesh;
    }

    public int getCloudAreaMaxRadius() {
        return this.cloudAreaMaxRadius;
    }

    /** Host side: the radius getCloudAreaMaxRadius() reports (cells). */
    public void setCloudAreaMaxRadius(int cloudAreaMaxRadius) {
        this.cloudAreaMaxRadius = cloudAreaMaxRadius;
    }

    public void setTransparencyRenderDistance(float percentage) {
        this.transparencyRenderDistance = percentage;
    }

    public float getTransparencyRenderDistance() {
        return this.transparencyRenderDistance;
    }

    public void setCullDistance(float cullDistance) {
        this.cullDistance = cullDistance;
    }

    public void setScroll(float scrollX, float scrollY, float scrollZ) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.scrollZ = scrollZ;
    }

    /** The interval genTick last read (frames per cycle). */
    public int getMeshGenInterval() {
        return this.currentMeshGenInterval;
    }

    public int getTotalMeshChunks() {
        return this.chunks == null ? 0 : this.chunks.size();
    }

    public int getOpaqueBufferBytesUsed() {
        return this.opaqueBufferBytesUsed;
    }

    public int getOpaqueBufferSize() {
        return this.opaqueBufferSize;
    }

    public int getTransparentBufferBytesUsed() {
        return this.transparentBufferBytesUsed;
    }

    public int getTransparentBufferSize() {
        return this.transparentBufferSize;
    }

    public Pair<MeshGenStatus, MeshGenStatus> getMeshGenStatus() {
        return this.meshGenStatus;
    }

    public enum MeshGenStatus {
        NOT_INITIALIZED,
        NO_TASKS,
        NORMAL,
        CHUNK_OVERFLOW
    }

    /** The vertical span (cells) a chunk is generated over. */
    public record ChunkGenSettings(int startY, int endY) {
    }

    private record ChunkGenTask(MeshChunk chunk, int index, int startY, int endY, float x, float y, float z) {
    }
}
