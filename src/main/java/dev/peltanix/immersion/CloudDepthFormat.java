package dev.peltanix.immersion;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import dev.peltanix.dh.CloudDepthCopy;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Depth formats of the cloud framebuffers: the {@link #STOCK stock} one, the
 * {@link #HIGH_PRECISION 32-bit float} one, and the main framebuffer's, which following targets
 * match so that depth can be blitted straight between them.
 */
public final class CloudDepthFormat {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** How many stencil-side blits are checked for GL errors before they run unchecked. */
    private static final int CHECKED_BLITS = 8;

    /** @param internalFormat the depth (or depth/stencil) storage format to allocate;
     *  {@code format} and {@code type}: the matching pixel format and type;
     *  {@code stencil}: whether the format carries a stencil buffer beside the depth */
    public record Spec(int internalFormat, int format, int type, boolean stencil) {
    }

    /** A render target that knows the depth format it was made with. */
    public interface Follower {
        Spec bsc$depthSpec();
    }

    /**
     * Also the result for unknown formats and before a main framebuffer exists.
     */
    public static final Spec STOCK = new Spec(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, false);
    /**
     * keepUp compares against this by identity, so specs meant as high precision must be this
     * instance.
     */
    public static final Spec HIGH_PRECISION = new Spec(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, false);

    /**
     * Set by mainRemade, or fetched lazily in ofMain.
     */
    private static RenderTarget main;

    // ofMain's result, kept until the main framebuffer is remade or its depth texture or
    // stencil changes.
    private static int remakes;
    /**
     * Starts at -1 while remakes starts at 0, so the first ofMain call always reads from the
     * driver.
     */
    private static int readAt = -1;
    private static int mainTexture = -1;
    private static boolean mainStencil;
    private static Spec mainSpec = STOCK;

    private static boolean loggedFollow;

    /** Stencil-side blits checked so far. */
    private static int checkedBlits;

    /** Set once a checked blit raised an error; no such blit is tried again. */
    private static boolean blitRefused;

    private CloudDepthFormat() {
    }

    /**
     * Bumping the counter forces the next ofMain to read again, even if the new depth texture
     * reuses the old ID and stencil setting.
     */
    public static void mainRemade(RenderTarget target) {
        main = target;
        remakes++;
    }

    /** The depth format of the main framebuffer, read from the driver again whenever it may
     *  have changed. */
    public static Spec ofMain() {
        if (main == null) {
            main = Minecraft.getInstance().getMainRenderTarget();
        }
        if (main == null) return STOCK; // no main framebuffer yet

        // Any of three changes triggers a new read: a remake, a different depth texture or a
        // stencil toggle.
        int texture = main.getDepthTextureId();
        boolean stencil = main.isStencilEnabled();
        if (remakes != readAt || texture != mainTexture || stencil != mainStencil) {
            readAt = remakes;
            mainTexture = texture;
            mainStencil = stencil;
            // Binds a texture to query it, so this must run with the GL context current.
            mainSpec = forFormat(internalFormat(texture));
            // Logged only for formats with stencil, and only once.
            if (mainSpec.stencil && !loggedFollow) {
                loggedFollow = true;
                LOGGER.info("[Better Simple Clouds] another mod switched stencil on in the main framebuffer (depth format 0x{}): the cloud framebuffers get the same format, so depth copies between them keep working.",
                        Integer.toHexString(mainSpec.internalFormat));
            }
        }
        return mainSpec;
    }

    /** Whether the frame buffer's depth has the same format as the main one's and can thus be
     *  blitted directly to and from it. */
    public static boolean followsMain(RenderTarget target) {
        // Only the internal format is compared. A follower with no spec never counts as following.
        return target instanceof Follower follower
                && follower.bsc$depthSpec() != null && follower.bsc$depthSpec().internalFormat == ofMain().internalFormat;
    }

    /** Remakes a following frame buffer whose depth format no longer matches the main one's;
     *  high-precision ones are left alone. */
    public static void keepUp(RenderTarget target) {
        // Skipped for non-followers, followers without a spec, high-precision targets and targets
        // that already match.
        if (!(target instanceof Follower follower)
                || follower.bsc$depthSpec() == null || follower.bsc$depthSpec() == HIGH_PRECISION
                || followsMain(target)) return;
        // Resizing to the same size makes the attachments again.
        target.resize(target.width, target.height, Minecraft.ON_OSX);
        // Logged on every remake, not just the first.
        LOGGER.info("[Better Simple Clouds] the main framebuffer's depth format changed: cloud framebuffer made again to match.");
    }

    /** Copies the clouds' depth into the main framebuffer: a blit when the formats match, a
     *  conversion through {@link CloudDepthCopy} when the main one has no stencil, otherwise a
     *  blit that is checked for errors over its first runs and given up once it is refused. */
    public static void copyToMain(RenderTarget clouds, RenderTarget into) {
        // A matching format allows a plain blit; no conversion or error check is needed.
        if (followsMain(clouds)) {
            blitDepth(clouds, into);
            return;
        }
        // Without stencil in the main framebuffer, a conversion is used instead of a blit.
        if (!ofMain().stencil) {
            CloudDepthCopy.convert(into, clouds);
            return;
        }
        // Once refused, the clouds' depth is not copied into the main framebuffer at all.
        if (!blitRefused) {
            // Only the first CHECKED_BLITS blits (8) pay for the error queries; later ones run
            // unchecked.
            boolean check = checkedBlits < CHECKED_BLITS;
            if (check) while (GL11.glGetError() != GL11.GL_NO_ERROR) ; // drain what came before, else it is blamed here
            blitDepth(clouds, into);
            if (check) {
                checkedBlits++;
                // Any error after a checked blit refuses every later one.
                if (GL11.glGetError() != GL11.GL_NO_ERROR) {
                    blitRefused = true;
                    LOGGER.warn("[Better Simple Clouds] the clouds' depth cannot be copied into the main framebuffer (32-bit cloud depth beside Distant Horizons, stencil in the main one): water and particles behind clouds are drawn over them.");
                }
            }
        }
    }

    /**
     * Leaves both framebuffers bound; the caller rebinds what it needs. GL requires NEAREST for
     * depth blits. Differing sizes are scaled.
     */
    private static void blitDepth(RenderTarget from, RenderTarget to) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.frameBufferId);
        GL30.glBlitFramebuffer(0, 0, from.width, from.height, 0, 0, to.width, to.height,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
    }

    /** The storage format of the given depth texture. */
    private static int internalFormat(int texture) {
        // A missing depth texture reads as the unsized format, which forFormat maps to STOCK.
        if (texture <= 0) return GL11.GL_DEPTH_COMPONENT; // no depth texture yet
        // The previous 2D binding is restored, so the caller's texture state is kept.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        int format = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        return format;
    }

    /** The spec for a depth storage format; unknown formats give {@link #STOCK}. */
    private static Spec forFormat(int internalFormat) {
        // The unsized GL_DEPTH_COMPONENT is not listed, so it reaches default and gives STOCK.
        return switch (internalFormat) {
            case GL14.GL_DEPTH_COMPONENT16, GL14.GL_DEPTH_COMPONENT24, GL14.GL_DEPTH_COMPONENT32, GL30.GL_DEPTH_COMPONENT32F ->
                    new Spec(internalFormat, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, false);
            // Unsized GL_DEPTH_STENCIL is treated like 24/8 depth with stencil.
            case GL30.GL_DEPTH_STENCIL, GL30.GL_DEPTH24_STENCIL8 ->
                    new Spec(internalFormat, GL30.GL_DEPTH_STENCIL, GL30.GL_UNSIGNED_INT_24_8, true);
            case GL30.GL_DEPTH32F_STENCIL8 ->
                    new Spec(internalFormat, GL30.GL_DEPTH_STENCIL, GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV, true);
            default -> STOCK;
        };
    }
}
