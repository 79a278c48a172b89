package dev.peltanix.dh;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Copies depth from one render target into another with {@code glCopyTexSubImage2D}, which converts between depth
 * formats, for cases where a framebuffer blit between the two is not possible.
 */
public final class CloudDepthCopy {

	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Enabled unless the property is exactly "false". If it is absent or holds any other value,
	 * the fallback stays on.
	 */
	private static final boolean ENABLED = !"false".equals(System.getProperty("bsc.depthCopyFallback"));

	/** The first N copies check their formats and GL errors. */
	private static final int CHECKED_COPIES = 8;

	/**
	 * Counts checked copies up to CHECKED_COPIES. Once it gets there, later copies skip the format
	 * queries and error polling.
	 */
	private static int checked;

	/**
	 * Set after the first clean checked copy, so the info message is logged only once.
	 */
	private static boolean logged;

	/** Set after a checked copy raised a GL error; no further copies are attempted. */
	private static boolean failed;

	private CloudDepthCopy() {
	}

	/** Unchecked copy of {@code from}'s depth into {@code to}'s depth texture; restores the read framebuffer and texture binding. */
	public static void convert(RenderTarget to, RenderTarget from) {
		// Unlike copy, this ignores the property switch and any earlier failure, and it never
		// checks for GL errors.
		if (to == null || from == null) return;
		// Copies only the overlap of the two targets. For example, 1920x1080 and 1280x720 copy
		// 1280x720.
		int width = Math.min(to.width, from.width);
		int height = Math.min(to.height, from.height);
		int target = to.getDepthTextureId();
		// A non-positive size or a missing depth texture means nothing is copied, and the GL
		// bindings are left untouched.
		if (width <= 0 || height <= 0 || target <= 0) return;
		// Saves the bindings changed below so that the caller's read framebuffer and texture come
		// back unchanged.
		int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.frameBufferId);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, target);
		// With a depth texture as the destination, GL copies the read framebuffer's depth into mip
		// level 0 at the origin.
		GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
	}

	/**
	 * Copies {@code from}'s depth into {@code to}'s depth texture. The first copies are checked for GL errors; on an
	 * error the fallback is disabled.
	 *
	 * @param from the target whose depth is read
	 * @param to   the target whose depth texture is written
	 */
	public static void copy(RenderTarget to, RenderTarget from) {
		if (!ENABLED || failed) return;
		if (to == null || from == null) return;
		int width = Math.min(to.width, from.width);
		int height = Math.min(to.height, from.height);
		int source = from.getDepthTextureId();
		int target = to.getDepthTextureId();
		if (width <= 0 || height <= 0 || source <= 0 || target <= 0) return;
		// Only the first CHECKED_COPIES calls pay for the format queries and the glGetError round
		// trips.
		boolean check = checked < CHECKED_COPIES;
		int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		int sourceFormat = 0;
		int targetFormat = 0;
		if (check) {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, source);
			// Queried while the source is bound, before the target bind below replaces it.
			sourceFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
			// drain pending errors so the copy below can be judged on its own
			while (GL11.glGetError() != GL11.GL_NO_ERROR) {
			}
		}
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.frameBufferId);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, target);
		GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);
		if (check) {
			checked++;
			// The target is still bound here, so this reads the destination's format.
			targetFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT);
			int error = GL11.glGetError();
			if (error != GL11.GL_NO_ERROR) {
				// From now on every call returns at the top without touching GL.
				failed = true;
				LOGGER.error("[Better Simple Clouds] could not copy depth between formats 0x{} and 0x{} either (OpenGL error 0x{}); clouds and distant rain will draw over the terrain in front of them.",
					Integer.toHexString(sourceFormat), Integer.toHexString(targetFormat), Integer.toHexString(error));
			} else if (!logged) {
				logged = true;
				LOGGER.info("[Better Simple Clouds] Simple Clouds could not blit depth (its error above; formats 0x{} -> 0x{}): copying it with a format conversion instead, so clouds and distant rain stay behind the terrain.",
					Integer.toHexString(sourceFormat), Integer.toHexString(targetFormat));
			}
		}
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
	}
}
