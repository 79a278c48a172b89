package dev.peltanix.performance.mesh;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.shader.MeshShaderPolicy;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL43;
import org.slf4j.Logger;

/**
 * Decides whether the sync-free mesh path is used: it must be enabled in the config, allowed by the
 * shader policy, the GPU must offer enough shader-storage bindings, and the pipeline must not have
 * failed before.
 */
public final class MeshPathGate {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Fewest shader-storage buffer bindings the mesh path needs. */
    public static final int MIN_BINDINGS = 32;

    /** {@code -Dbsc.maxSsboBindings}: a positive value replaces the detected binding count. */
    private static final int OVERRIDE = Integer.getInteger("bsc.maxSsboBindings", -1);
    /** {@code -Dbsc.reserveSsboBindingsFrom}: when positive and below the detected count, it is
     * reported as the binding count instead. */
    public static final int RESERVE_FROM = Integer.getInteger("bsc.reserveSsboBindingsFrom", -1);
    /** Cached binding count, -1 until it could be read. */
    private static volatile int maxBindings = -1;
    private static volatile boolean pipelineFailed;
    private static boolean shortLogged;

    private MeshPathGate() {}

    /** True when the sync-free mesh pipeline should be built. */
    public static boolean wanted() {
        // Config and policy are checked first, since enoughBindings may query GL.
        return PeltaNixConfig.syncFreeMeshPath()
                && !MeshShaderPolicy.handsOff()
                && enoughBindings()
                && !pipelineFailed;
    }

    /** True once {@link #markFailed} was called. */
    public static boolean pipelineFailed() {
        return pipelineFailed;
    }

    /**
     * Nothing in this class clears the flag, so wanted() stays false once it is set.
     */
    public static void markFailed() {
        pipelineFailed = true;
    }

    public static boolean enoughBindings() {
        int max = maxBindings;
        // -1 means the count has not been read yet. It is cached only once a real value comes
        // back.
        if (max < 0) {
            max = readMaxBindings();
            if (max < 0) {
                // Not readable yet: allow, and read again on the next call.
                return true;
            }
            maxBindings = max;
        }
        if (max >= MIN_BINDINGS) {
            return true;
        }
        // The shortfall is logged only once, while false is returned on every call.
        if (!shortLogged) {
            shortLogged = true;
            LOGGER.info("[Better Simple Clouds] sync-free mesh path off: this GPU offers only {} shader-storage bindings (it needs {}); Simple Clouds' own mesh path builds the clouds.",
                    max, MIN_BINDINGS);
        }
        return false;
    }

    /**
     * The shader-storage binding count: the full override first, then the GL query, capped by
     * the reserve-from value. Returns -1 off the render thread or without a current context.
     */
    private static int readMaxBindings() {
        // An override needs no context, so it also applies off the render thread.
        if (OVERRIDE > 0) {
            return OVERRIDE;
        }
        if (!RenderSystem.isOnRenderThreadOrInit()) {
            return -1;
        }
        // The query needs a current context.
        try {
            // LWJGL throws IllegalStateException when no capabilities are current on this thread.
            GL.getCapabilities();
        } catch (IllegalStateException e) {
            return -1;
        }
        int max = GL11.glGetInteger(GL43.GL_MAX_SHADER_STORAGE_BUFFER_BINDINGS);
        // Example: a detected 96 with reserve-from 40 gives 40, and reserve-from 128 leaves 96. A
        // value below 32 turns the path off.
        if (RESERVE_FROM > 0 && RESERVE_FROM < max) {
            return RESERVE_FROM;
        }
        return max;
    }
}
