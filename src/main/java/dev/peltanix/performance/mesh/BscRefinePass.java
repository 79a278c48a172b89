package dev.peltanix.performance.mesh;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.nonamecrackers2.simpleclouds.client.shader.buffer.BindingManager;
import dev.nonamecrackers2.simpleclouds.client.shader.compute.ComputeShader;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL41;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Second compute pass over the cloud mesh shader, built from the same source with
 * {@code BSC_PASS=refine}. The main program queues cells into a shared storage buffer; each flush
 * dispatches the refine program indirectly, with the group counts taken from the queue header.
 */
public final class BscRefinePass {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Shader define that selects the refine branch of the mesh compute source. */
    public static final String PARAM = "BSC_PASS";
    public static final String PARAM_VALUE = "refine";

    /** Local size of the refine program along x. */
    private static final int LOCAL_SIZE = 64;

    /** Queue header: the cell count, then the indirect dispatch group counts (x, y, z) read from
     * byte offset 4. */
    private static final int HEADER_BYTES = 4 * Integer.BYTES;
    /** Size of one queued cell. */
    private static final int ITEM_BYTES = 4 * Integer.BYTES;

    /** Size of one per-task entry in the tasks buffer. */
    private static final int TASK_BYTES = 20 * Integer.BYTES;

    /** Queue capacity in cells ({@code -Dbsc.refineQueue}). */
    private static final int CAPACITY = Integer.getInteger("bsc.refineQueue", 1048576);
    /** {@code -Dbsc.refineDebug=true}: read back and log the queue count + dispatch-group count every
     * 120th flush. The readback may stall, hence opt-in. */
    private static final boolean DEBUG = Boolean.getBoolean("bsc.refineDebug");

    private final ComputeShader main;
    private final ComputeShader refine;
    private final int maxTasks;
    /** Region map texture bound for the refine program's RegionsSampler; optional. */
    private final @Nullable IntSupplier regionTexture;

    private int queueBuffer;
    private int tasksBuffer;
    /** Storage bindings shared by both programs, so the buffers bind once ({@link #bindBuffers}). */
    private int queueBinding = -1;
    private int tasksBinding = -1;
    private final IntBuffer header;

    /** Uniforms active in both programs, copied from the main to the refine program on every
     * flush. */
    private final List<UniformCopy> uniforms = new ArrayList<>();
    /** Cached location of the refine program's RegionsSampler unit, resolved lazily. */
    private int regionUnitLocation = -1;

    /** Tasks staged since the last flush. */
    private int tasks;
    private int flushes;
    /** Debug accumulators: total queued cells and how many frames exceeded the queue capacity. */
    private long queuedTotal;
    private int overflowFrames;

    private record UniformCopy(String name, int type, int mainLocation, int refineLocation) {}

    /**
     * Builds the refine program from the same definitions as the already-built main one, or returns
     * null when refinement stays off: a main program without the MicRefineEnabled uniform, or a
     * refine program that failed to build, lacks the queue block or still declares MicRefineEnabled.
     */
    public static @Nullable BscRefinePass create(ResourceManager manager, ComputeShader main, ResourceLocation shader, Map<String, String> params,
            int maxTasks, @Nullable IntSupplier regionTexture) {
        // A negative location means the main program has no active MicRefineEnabled, so it cannot
        // queue cells and no refine program is built.
        if (GL20.glGetUniformLocation(main.getId(), "MicRefineEnabled") < 0) {
            return null;
        }
        ComputeShader refine = null;
        try {
            ImmutableMap<String, String> refineParams = ImmutableMap.<String, String>builder().putAll(params)
                    .put(PARAM, PARAM_VALUE).build();
            refine = ComputeShader.loadShader(shader, manager, LOCAL_SIZE, 1, 1, refineParams);
            if (!refine.isValid() || GL43.glGetProgramResourceIndex(refine.getId(), GL43.GL_SHADER_STORAGE_BLOCK, "BscRefineQueue") == -1
                    || GL20.glGetUniformLocation(refine.getId(), "MicRefineEnabled") >= 0) {
                LOGGER.warn("[Better Simple Clouds] the cloud refine pass did not build; near-cloud smoothing and small-cloud detail are off");
                // Closed here because nothing else holds the program once null is returned.
                refine.close();
                return null;
            }
            // A maxTasks of zero or less becomes 1, so the tasks buffer always has at least one
            // 80-byte entry.
            return new BscRefinePass(main, refine, Math.max(1, maxTasks), regionTexture);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[Better Simple Clouds] could not build the cloud refine pass; near-cloud smoothing and small-cloud detail are off", e);
            if (refine != null) {
                refine.close();
            }
            return null;
        }
    }

    private BscRefinePass(ComputeShader main, ComputeShader refine, int maxTasks, @Nullable IntSupplier regionTexture) {
        this.main = main;
        this.refine = refine;
        this.maxTasks = maxTasks;
        this.regionTexture = regionTexture;
        // Four ints, matching the 16-byte queue header. The buffer is flipped once and reused for
        // every reset upload. An x group count of 0 makes an empty queue dispatch nothing.
        this.header = MemoryUtil.memAllocInt(HEADER_BYTES / Integer.BYTES);
        // Reset value of the header: count 0, dispatch groups (0, 1, 1).
        this.header.put(0).put(0).put(1).put(1).flip();
        try {
            this.setUp();
        } catch (RuntimeException e) {
            this.release();
            throw e;
        }
        LOGGER.info("[Better Simple Clouds] cloud refine pass ready: queue {} cells, {} tasks per frame, {} uniforms shared",
                CAPACITY, maxTasks, this.uniforms.size());
    }

    private void setUp() {
        this.queueBuffer = GL15.glGenBuffers();
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.queueBuffer);
        // With the default capacity this is 16 + 1048576 * 16 = 16777232 bytes. The long cast
        // keeps capacities above 134217727 cells from overflowing int.
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, HEADER_BYTES + (long) CAPACITY * ITEM_BYTES, GL15.GL_DYNAMIC_COPY);
        // The queue starts from the reset header, so the first dispatch sees a count of 0.
        GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, this.header);

        this.tasksBuffer = GL15.glGenBuffers();
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.tasksBuffer);
        // One 80-byte entry per task slot, so 8 tasks take 640 bytes.
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, (long) this.maxTasks * TASK_BYTES, GL15.GL_DYNAMIC_COPY);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);

        // Marked as used, so BindingManager hands these bindings to nobody else until release
        // frees them.
        this.queueBinding = reserveBinding();
        this.tasksBinding = reserveBinding();
        // Both programs get the same bindings; a block a program lacks is skipped.
        for (int program : new int[] {this.main.getId(), this.refine.getId()}) {
            bindBlock(program, "BscRefineQueue", this.queueBinding);
            bindBlock(program, "BscRefineTasks", this.tasksBinding);
        }
        this.collectUniforms();
        this.syncBlockBindings();

        // Turn queueing on in the main program.
        this.main.forUniform("MicRefineCapacity", (id, loc) -> GL41.glProgramUniform1i(id, loc, CAPACITY));
        // Set last, after the buffers, bindings and uniform list exist.
        this.main.forUniform("MicRefineEnabled", (id, loc) -> GL41.glProgramUniform1f(id, loc, 1.0f));
    }

    private static int reserveBinding() {
        int binding = BindingManager.getAvailableShaderStorageBinding();
        BindingManager.useShaderStorageBinding(binding);
        return binding;
    }

    private static void bindBlock(int program, String block, int binding) {
        int index = GL43.glGetProgramResourceIndex(program, GL43.GL_SHADER_STORAGE_BLOCK, block);
        if (index != -1) {
            GL43.glShaderStorageBlockBinding(program, index, binding);
        }
    }

    /** Collects the refine program's active, non-array uniforms that the main program also has and
     * whose type can be copied. */
    private void collectUniforms() {
        int refineId = this.refine.getId();
        int mainId = this.main.getId();
        int count = GL20.glGetProgrami(refineId, GL20.GL_ACTIVE_UNIFORMS);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            for (int i = 0; i < count; i++) {
                String name = GL20.glGetActiveUniform(refineId, i, size, type);
                // Built-ins and arrays are skipped, because copyUniforms moves one value of at
                // most four components.
                if (name.startsWith("gl_") || size.get(0) != 1) {
                    continue;
                }
                int refineLocation = GL20.glGetUniformLocation(refineId, name);
                int mainLocation = GL20.glGetUniformLocation(mainId, name);
                // Uniforms without a location, such as block members, cannot be copied by
                // location.
                if (refineLocation < 0) {
                    continue;
                }
                if (mainLocation < 0) {
                    LOGGER.debug("[Better Simple Clouds] refine pass uniform {} is not active in the mesh program; left at its default", name);
                    continue;
                }
                if (!isSupported(type.get(0))) {
                    LOGGER.warn("[Better Simple Clouds] refine pass uniform {} has an unhandled type 0x{}", name, Integer.toHexString(type.get(0)));
                    continue;
                }
                this.uniforms.add(new UniformCopy(name, type.get(0), mainLocation, refineLocation));
            }
        }
    }

    private static boolean isSupported(int type) {
        return switch (type) {
            case GL11.GL_FLOAT, GL20.GL_FLOAT_VEC2, GL20.GL_FLOAT_VEC3, GL20.GL_FLOAT_VEC4,
            GL11.GL_INT, GL20.GL_INT_VEC2, GL20.GL_INT_VEC3, GL20.GL_INT_VEC4, GL11.GL_UNSIGNED_INT,
            GL20.GL_BOOL, GL20.GL_SAMPLER_2D, GL20.GL_SAMPLER_3D, GL30.GL_SAMPLER_2D_ARRAY -> true;
            default -> false;
        };
    }

    /** Copies the current values from the main program to the refine program. */
    private void copyUniforms() {
        int mainId = this.main.getId();
        int refineId = this.refine.getId();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer f = stack.mallocFloat(4);
            IntBuffer i = stack.mallocInt(4);
            for (UniformCopy u : this.uniforms) {
                switch (u.type()) {
                    case GL11.GL_FLOAT -> {
                        GL20.glGetUniformfv(mainId, u.mainLocation(), f);
                        // The limit tells the setter how many components to take from the 4-float
                        // scratch buffer.
                        GL41.glProgramUniform1fv(refineId, u.refineLocation(), f.limit(1));
                    }
                    case GL20.GL_FLOAT_VEC2 -> {
                        GL20.glGetUniformfv(mainId, u.mainLocation(), f);
                        GL41.glProgramUniform2fv(refineId, u.refineLocation(), f.limit(2));
                    }
                    case GL20.GL_FLOAT_VEC3 -> {
                        GL20.glGetUniformfv(mainId, u.mainLocation(), f);
                        GL41.glProgramUniform3fv(refineId, u.refineLocation(), f.limit(3));
                    }
                    case GL20.GL_FLOAT_VEC4 -> {
                        GL20.glGetUniformfv(mainId, u.mainLocation(), f);
                        GL41.glProgramUniform4fv(refineId, u.refineLocation(), f.limit(4));
                    }
                    case GL20.GL_INT_VEC2 -> {
                        GL20.glGetUniformiv(mainId, u.mainLocation(), i);
                        GL41.glProgramUniform2iv(refineId, u.refineLocation(), i.limit(2));
                    }
                    case GL20.GL_INT_VEC3 -> {
                        GL20.glGetUniformiv(mainId, u.mainLocation(), i);
                        GL41.glProgramUniform3iv(refineId, u.refineLocation(), i.limit(3));
                    }
                    case GL20.GL_INT_VEC4 -> {
                        GL20.glGetUniformiv(mainId, u.mainLocation(), i);
                        GL41.glProgramUniform4iv(refineId, u.refineLocation(), i.limit(4));
                    }
                    case GL11.GL_UNSIGNED_INT -> {
                        // Unsigned getter and setter for uint uniforms.
                        GL30.glGetUniformuiv(mainId, u.mainLocation(), i);
                        GL41.glProgramUniform1uiv(refineId, u.refineLocation(), i.limit(1));
                    }
                    // Bools travel as ints. For samplers the texture unit is copied, so the refine
                    // program samples the same units as the main one.
                    default -> {
                        // GL_INT, bool and every sampler (its texture unit).
                        GL20.glGetUniformiv(mainId, u.mainLocation(), i);
                        GL41.glProgramUniform1iv(refineId, u.refineLocation(), i.limit(1));
                    }
                }
                // Restores the limit of 4 that the setter call shrank, so the next getter has room
                // for a full vector.
                f.clear();
                i.clear();
            }
        }
    }

    /** Gives each other storage block of the refine program the binding that the main program's
     * block of the same name currently has. */
    private void syncBlockBindings() {
        int refineId = this.refine.getId();
        int mainId = this.main.getId();
        int count = GL43.glGetProgramInterfacei(refineId, GL43.GL_SHADER_STORAGE_BLOCK, GL43.GL_ACTIVE_RESOURCES);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer props = stack.ints(GL43.GL_BUFFER_BINDING);
            IntBuffer value = stack.mallocInt(1);
            for (int index = 0; index < count; index++) {
                String name = GL43.glGetProgramResourceName(refineId, GL43.GL_SHADER_STORAGE_BLOCK, index);
                if ("BscRefineQueue".equals(name) || "BscRefineTasks".equals(name)) {
                    continue; // bound explicitly in setUp
                }
                int mainIndex = GL43.glGetProgramResourceIndex(mainId, GL43.GL_SHADER_STORAGE_BLOCK, name);
                if (mainIndex == -1) {
                    continue; // not in the main program
                }
                // Reads the binding point the main program's block has right now.
                GL43.glGetProgramResourceiv(mainId, GL43.GL_SHADER_STORAGE_BLOCK, mainIndex, props, null, value);
                GL43.glShaderStorageBlockBinding(refineId, index, value.get(0));
            }
        }
    }

    /** Binds the queue and tasks buffers to their storage bindings. */
    private void bindBuffers() {
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.queueBinding, this.queueBuffer);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, this.tasksBinding, this.tasksBuffer);
    }

    /** Called before each main-program chunk dispatch: flushes a full batch and tells the main
     * program its task slot. */
    public void beforeChunkDispatch() {
        // Keeps the task index within 0 to maxTasks-1. With maxTasks 4, the fifth dispatch flushes
        // first and then gets task 0.
        if (this.tasks >= this.maxTasks) {
            this.flush();
        }
        // The first dispatch of a batch binds both buffers; later dispatches in the same batch
        // reuse that binding.
        if (this.tasks == 0) {
            this.bindBuffers();
        }
        // Copied to a local so the lambda captures this dispatch's slot.
        int task = this.tasks++;
        this.main.forUniform("MicRefineTask", (id, loc) -> GL41.glProgramUniform1i(id, loc, task));
    }

    /** Runs the refine program over the cells queued since the last flush, then resets the queue
     * header. */
    public void flush() {
        // Nothing was dispatched since the last flush, so nothing is queued and the header is
        // already reset.
        if (this.tasks == 0) {
            return;
        }
        this.tasks = 0;
        // Makes the main dispatches' writes to the header visible to the indirect dispatch, and
        // the queued cells and tasks visible to the refine program.
        GL42.glMemoryBarrier(GL42.GL_COMMAND_BARRIER_BIT | GL43.GL_SHADER_STORAGE_BARRIER_BIT);
        // Bindings and uniforms are taken from the main program as they stand at flush time. A
        // uniform that changed between chunk dispatches reaches the refine program with its last
        // value only.
        this.syncBlockBindings();
        this.copyUniforms();
        this.bindBuffers();
        // Bind the region map on the unit the refine program's sampler uses.
        if (this.regionTexture != null) {
            int texture = this.regionTexture.getAsInt();
            // A texture id of 0 means no region map, and the unit is left as it is.
            if (texture > 0) {
                RenderSystem.activeTexture(GL13.GL_TEXTURE0 + this.regionUnit());
                GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, texture);
            }
        }
        GL15.glBindBuffer(GL43.GL_DISPATCH_INDIRECT_BUFFER, this.queueBuffer);
        ProgramManager.glUseProgram(this.refine.getId());
        // Group counts come from the queue header, after the count.
        GL43.glDispatchComputeIndirect(4);
        // Goes through ProgramManager so Minecraft's tracked current program stays in step.
        ProgramManager.glUseProgram(0);
        GL15.glBindBuffer(GL43.GL_DISPATCH_INDIRECT_BUFFER, 0);

        // Orders the refine writes before the debug readback and the header reset below.
        GL42.glMemoryBarrier(GL42.GL_COMMAND_BARRIER_BIT | GL42.GL_BUFFER_UPDATE_BARRIER_BIT | GL43.GL_SHADER_STORAGE_BARRIER_BIT);

        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, this.queueBuffer);
        // flushes only advances with debugging on. The report reads the header before it is reset.
        if (DEBUG && ++this.flushes % 120 == 0) {
            this.debugReport();
        }
        // Resets the count to 0 and the groups to (0, 1, 1) for the next batch.
        GL15.glBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, this.header);
        GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, 0);
    }

    /** The texture unit the refine program's RegionsSampler is set to, or 0 without one. */
    private int regionUnit() {
        if (this.regionUnitLocation == -1) {
            // A missing sampler also gives -1, so the lookup then repeats on each flush.
            this.regionUnitLocation = GL20.glGetUniformLocation(this.refine.getId(), "RegionsSampler");
        }
        if (this.regionUnitLocation < 0) {
            return 0;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer unit = stack.mallocInt(1);
            // The unit that copyUniforms set from the main program when both programs share
            // RegionsSampler.
            GL20.glGetUniformiv(this.refine.getId(), this.regionUnitLocation, unit);
            return unit.get(0);
        }
    }

    /** {@code -Dbsc.refineDebug=true} telemetry: the cells queued this frame against the queue
     * capacity. */
    private void debugReport() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer read = stack.mallocInt(4);
            GL15.glGetBufferSubData(GL43.GL_SHADER_STORAGE_BUFFER, 0, read);
            int count = read.get(0);
            this.queuedTotal += count;
            // The count can rise past the capacity; such frames are counted as overflowing.
            if (count > CAPACITY) {
                this.overflowFrames++;
            }
            LOGGER.info("[BSC refine debug] queued {} cells this frame (capacity {}), {} groups, {} overflowing frames so far",
                    count, CAPACITY, read.get(1), this.overflowFrames);
        }
    }

    /** Releases the buffers and bindings and closes the refine program. */
    public void close() {
        this.release();
        // release touches only the main program, the buffers and the bindings, so the refine
        // program can be closed after it.
        this.refine.close();
    }

    private void release() {
        // Turn the refine path off in the main program while it is still alive.
        if (this.main.isValid()) {
            this.main.forUniform("MicRefineEnabled", (id, loc) -> GL41.glProgramUniform1f(id, loc, 0.0f));
        }
        // An id of 0 means the buffer was never created or is already deleted, so a release after
        // a partial setUp deletes only what exists.
        if (this.queueBuffer > 0) {
            GL15.glDeleteBuffers(this.queueBuffer);
        }
        if (this.tasksBuffer > 0) {
            GL15.glDeleteBuffers(this.tasksBuffer);
        }
        this.queueBuffer = this.tasksBuffer = 0;
        if (this.queueBinding >= 0) {
            BindingManager.freeShaderStorageBinding(this.queueBinding);
        }
        if (this.tasksBinding >= 0) {
            BindingManager.freeShaderStorageBinding(this.tasksBinding);
        }
        this.queueBinding = this.tasksBinding = -1;
        MemoryUtil.memFree(this.header);
    }
}
