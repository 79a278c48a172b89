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
 * The cloud mesh generator, reduced to what the mod calls and the members its mixins target: no
 * task is queued or run and nothing is generated (no GL), so meshes stay empty. The bodies the
 * mod's mixins target hold only the calls and fields their injection points name. Members the
 * mod's mixins shadow keep their names, types and modifiers.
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
    private int cloudAreaMaxRadius;
    private int currentMeshGenInterval = 1;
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

    /** Lays a mesh chunk over each prepared chunk of the layout (no GL buffers). */
    public RendererInitializeResult init(ResourceManager manager) {
        List<MeshChunk> chunks = new ArrayList<>();
        for (PreparedChunk info : this.lodConfig.getPreparedChunks()) {
            chunks.add(new MeshChunk(info, 0, 0, 24, 0, 0, 24, this.useTransparency));
        }
        this.chunks = chunks;
        return RendererInitializeResult.builder().build();
    }

    /** Sizes the opaque and the transparent mesh buffers; loads no shader (no GL). */
    protected void setupShader(ResourceManager manager) throws IOException {
        this.opaqueBufferSize = this.createBuffers("TotalSides", "SidesPerChunk", "SideInfoBuffer", OPAQUE_BUFFER_BYTES);
        this.transparentBufferSize = this.createBuffers("TotalTransparentCubes", "TransparentCubesPerChunk",
                "TransparentCubeInfoBuffer", TRANSPARENT_BUFFER_BYTES);
    }

    /** The data buffer size of one mesh kind; no storage buffer is made (no GL). */
    protected int createBuffers(String counterName, String perChunkCounterName, String dataName, int sizeBytes) {
        return sizeBytes;
    }

    /** Reads the interval (frames per cycle); generates nothing. */
    public void genTick(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum, float partialTick) {
        this.currentMeshGenInterval = this.meshGenInterval.get();
    }

    /** A whole cycle at once; generates nothing. */
    public void generateMesh(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum, float partialTick) {
    }

    /** Work of a tick on which no task runs. */
    protected void onOffGen() {
    }

    /** Would queue the cycle's tasks; queues none and runs none per tick. */
    protected int prepareMeshGen(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum, int genInterval, float partialTick) {
        return 0;
    }

    /**
     * Tests the chunk against the frustum (when it is Simple Clouds' accessor) and looks its
     * settings up; queues nothing.
     */
    protected boolean queueChunkMeshGenTaskOrClear(MeshChunk chunk, int drawCallIndex, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum) {
        if (frustum instanceof MixinFrustumAccessor accessor) {
            accessor.simpleclouds$cubeInFrustum(chunk.getBoundsMinX(), chunk.getBoundsMinY(), chunk.getBoundsMinZ(),
                    chunk.getBoundsMaxX(), chunk.getBoundsMaxY(), chunk.getBoundsMaxZ());
        }
        this.determineChunkGenSettings(chunk.getBoundsMinX(), chunk.getBoundsMinZ(), chunk.getBoundsMaxX(), chunk.getBoundsMaxZ());
        return false;
    }

    /** The settings to generate over a chunk's area (cells) with, or null when there is nothing. */
    @Nullable
    protected abstract ChunkGenSettings determineChunkGenSettings(float minX, float minZ, float maxX, float maxZ);

    protected void doMeshGenning(int tasksPerTick) {
    }

    /** Would dispatch the mesh shader over the task's chunk; no GL here. */
    private void generateChunk(ChunkGenTask task) {
    }

    /** The status stays as it is: nothing was generated. */
    protected Pair<MeshGenStatus, MeshGenStatus> finalizeMeshGen() {
        return this.meshGenStatus;
    }

    /** Hands each chunk, with its buffer set, to the function (no frustum test here). */
    public void forRenderableMeshChunks(@Nullable Frustum frustum, Function<MeshChunk, MeshChunk.BufferSet> bufferSetFunction,
            BiConsumer<MeshChunk, MeshChunk.BufferSet> function) {
        if (this.chunks != null) {
            this.chunks.forEach(chunk -> function.accept(chunk, bufferSetFunction.apply(chunk)));
        }
    }

    /** Would free the shader and the chunks' buffers; there are none here (no GL). */
    public void close() {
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

    /** Would apply the percentage; nothing here uses it. */
    public void setTransparencyRenderDistance(float percentage) {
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

    /** What a chunk is generated with (the stand-in makes none). */
    public record ChunkGenSettings() {
    }

    private record ChunkGenTask(MeshChunk chunk, int index, int startY, int endY, float x, float y, float z) {
    }
}
