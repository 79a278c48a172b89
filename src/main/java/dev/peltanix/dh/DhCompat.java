package dev.peltanix.dh;

import com.mojang.logging.LogUtils;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthDirection;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiFogConfig;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * The Distant Horizons render event, captured: the projection and
 * modelview matrices of its last opaque pass and its clip planes, plus
 * its depth texture and configuration.
 */
public final class DhCompat {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** How recently DH must have rendered to count as rendering (a quarter second). */
    private static final long STALE_NANOS = 250_000_000L;
    
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    
    /**
     * volatile, so a read sees the latest stamp written by the capture.
     */
    private static volatile long lastRenderNanos;
    
    /** How long DH may render nothing, with its rendering enabled, before {@link #idle()} reports it gone. */
    private static final long IDLE_NANOS = 3_000_000_000L;
    /**
     * 0 means "not counting"; idle() starts the count when it first finds DH silent.
     */
    private static long idleSinceNanos;
    private static float nearPlane;
    private static float farPlane;
    private static boolean registered;
    
    private DhCompat() {
    }
    
    /** Hooks the render event. Idempotent; safe to call more than once. */
    public static void init() {
        if (registered) return;
        // The flag is set before registering, so a failed registration is not retried.
        registered = true;
        DhApiResult<Void> result = DhApiEventRegister.on(DhApiBeforeApplyShaderRenderEvent.class, new RenderParamCapture());
        if (result.success) {
            LOGGER.info("[Better Simple Clouds] Distant Horizons API {}.{} hooked: clouds will depth-test against DH's LOD terrain.",
                DhApi.getApiMajorVersion(), DhApi.getApiMinorVersion());
        } else {
            LOGGER.warn("[Better Simple Clouds] could not hook Distant Horizons' render event: {}", result.message);
        }
    }
    
    /** Whether DH rendered within {@link #STALE_NANOS}. */
    public static boolean renderedRecently() {
        // The difference form stays correct even when nanoTime wraps.
        return System.nanoTime() - lastRenderNanos < STALE_NANOS;
    }
    
    /**
     * Whether DH counts as gone: at once when it has not rendered
     * recently and its rendering is disabled, otherwise after
     * {@link #IDLE_NANOS} without rendering.
     */
    public static boolean idle() {
        long now = System.nanoTime();
        // Rendering recently stops any idle count.
        if (now - lastRenderNanos < STALE_NANOS) {
            idleSinceNanos = 0L;
            return false;
        }
        // With rendering switched off, silence means gone at once.
        if (!renderingEnabled()) return true;
        if (idleSinceNanos == 0L) idleSinceNanos = now;
        return now - idleSinceNanos > IDLE_NANOS;
    }
    
    /** The nanosecond stamp of the last captured frame: changes once per DH frame, so it marks "this frame" for consumers that must act exactly once per frame. */
    public static long lastRenderStamp() {
        return lastRenderNanos;
    }
    
    /** DH's projection matrix for the last frame it rendered. */
    public static Matrix4f projection() {
        // This is the live instance, overwritten in place by every capture.
        return PROJECTION;
    }
    
    /**
     * The projection's near plane, read from the last captured matrix;
     * 0 when it gives no positive finite value.
     */
    public static float projectionNearPlane() {
        float nearNdc = reverseZ() ? 1f : (zeroToOneDepth() ? 0f : -1f);
        // For an OpenGL perspective, m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n), so m32 / (nearNdc +
        // m22) gives n. For example, n = 1 and f = 3 give m22 = -2 and m32 = -3, so -3 / (-1 - 2)
        // = 1.
        float near = PROJECTION.m32() / (nearNdc + PROJECTION.m22());
        // A zero denominator gives infinity or NaN, which reports as 0.
        return Float.isFinite(near) && near > 0f ? near : 0f;
    }
    
    /** The game's modelview captured with DH's last frame. */
    public static Matrix4f modelView() {
        return MODEL_VIEW;
    }
    
    /** DH's near clip plane, blocks. */
    public static float nearPlane() {
        return nearPlane;
    }
    
    /** DH's far clip plane, blocks. */
    public static float farPlane() {
        return farPlane;
    }
    
    /** The GL texture id of DH's depth texture, or -1 when unavailable. */
    public static int depthTextureId() {
        IDhApiRenderProxy proxy = DhApi.Delayed.renderProxy;
        if (proxy == null) return -1;
        DhApiResult<Integer> result = proxy.getDhDepthTextureGlId();
        return result.success && result.payload != null ? result.payload : -1;
    }
    
    /** Whether DH renders with a reversed depth direction. */
    public static boolean reverseZ() {
        IDhApiRenderProxy proxy = DhApi.Delayed.renderProxy;
        if (proxy == null) return false;
        try {
            return proxy.getDepthDirection() == EDhApiDepthDirection.REVERSE_Z;
        } catch (IllegalStateException notSettled) {
            // Not settled yet: standard depth is assumed.
            return false;
        }
    }
    
    /** Whether DH's depth range spans [0,1] rather than [-1,1]. */
    public static boolean zeroToOneDepth() {
        IDhApiRenderProxy proxy = DhApi.Delayed.renderProxy;
        if (proxy == null) return false;
        try {
            return proxy.getDepthRange() == EDhApiDepthRange.ZERO_TO_POS_ONE;
        } catch (IllegalStateException notSettled) {
            return false; // not settled yet: [-1,1] is assumed.
        }
    }
    
    /** DH's configured LOD draw distance in blocks, or -1 when the graphics config is not initialized. */
    public static int renderDistanceBlocks() {
        if (DhApi.Delayed.configs == null) return -1;
        Integer chunks = DhApi.Delayed.configs.graphics().chunkRenderDistance().getValue();
        // 16 blocks per chunk; for example, 128 chunks give 2048 blocks.
        return chunks == null ? -1 : chunks * 16;
    }
    
    /**
     * The block distance where DH's far fog begins (far fog start
     * factor x the terrain draw distance); {@code +inf} when DH's fog
     * is disabled; -1 when the configs are not ready.
     */
    public static float fogStartBlocks() {
        if (DhApi.Delayed.configs == null) return -1f;
        IDhApiFogConfig fog = DhApi.Delayed.configs.graphics().fog();
        Boolean enabled = fog.enableDhFog().getValue();
        if (enabled == null) return -1f;
        if (!enabled) return Float.POSITIVE_INFINITY;
        int blocks = renderDistanceBlocks();
        Float start = fog.farFog().farFogStartDistance().getValue();
        if (blocks <= 0 || start == null || !Float.isFinite(start)) return -1f;
        // The start is a factor of the draw distance, floored at 0. For example, 0.4 × 4096 gives
        // about 1638 blocks.
        return Math.max(0f, start) * blocks;
    }
    
    /** Whether DH's terrain rendering is on. */
    public static boolean renderingEnabled() {
        if (DhApi.Delayed.configs == null) return false;
        Boolean enabled = DhApi.Delayed.configs.graphics().renderingEnabled().getValue();
        return enabled != null && enabled;
    }
    
    /** A read-only listener: reads the render parameters, never touches the event. */
    private static final class RenderParamCapture extends DhApiBeforeApplyShaderRenderEvent {
        @Override
        public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event) {
            // Transparent passes are skipped, so the matrices and planes always come from an
            // opaque pass.
            DhApiRenderParam p = event.value;
            // Only the non-transparent passes are captured.
            if (p == null || p.renderPass == EDhApiRenderPass.TRANSPARENT) return;
            // DH's projection, the game's modelview.
            PROJECTION.setTransposed(p.dhProjectionMatrix.getValuesAsArray());
            MODEL_VIEW.setTransposed(p.mcModelViewMatrix.getValuesAsArray());
            nearPlane = p.nearClipPlane;
            farPlane = p.farClipPlane;
            // The stamp is written last, after the matrices and planes it marks.
            lastRenderNanos = System.nanoTime();
        }
    }
}
