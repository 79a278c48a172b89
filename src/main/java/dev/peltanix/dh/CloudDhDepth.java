package dev.peltanix.dh;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.performance.BscStormGate;
import dev.nonamecrackers2.simpleclouds.client.dh.SimpleCloudsDhCompatHandler;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Distant Horizons depth for the clouds: exposes DH's depth texture, projection and depth convention (reverse-Z and
 * 0..1 range flags) and feeds them to cloud shaders as the {@code MicDh*} uniforms, so clouds can be occluded by LOD
 * terrain. DH classes are only reached through nested holders after checking that DH is loaded.
 */
public final class CloudDhDepth {

	/**
	 * Read once at class load. The feed, blit, texture and convention getters check it before
	 * reaching a holder.
	 */
	private static final boolean DH_LOADED = ModList.get().isLoaded("distanthorizons");

	/**
	 * Scratch matrix overwritten on every feed call, so no new matrix is allocated per shader.
	 */
	private static final Matrix4f INVERSE = new Matrix4f();

	private CloudDhDepth() {
	}

	public static boolean dhLoaded() {
		return DH_LOADED;
	}

	/** Standard depth convention: no reverse-Z, -1..1 range. */
	private static final float[] STANDARD = {0.0f, 0.0f};

	/** DH's depth convention for the storm fog, or the standard one without DH or during the deferred pass. */
	public static float[] stormFogDepthConvention() {
		// During the deferred pass the standard convention is used even when DH is loaded.
		return !DH_LOADED || BscStormGate.deferredPass ? STANDARD : conventionChecked();
	}

	/** DH's depth convention while the DH pipeline is active, otherwise the standard one. */
	public static float[] cloudTargetDepthConvention() {
		return !DH_LOADED ? STANDARD : conventionChecked();
	}

	/** DH's inverse projection while the DH pipeline is active, otherwise null. */
	public static Matrix4f cloudTargetInverseProjection() {
		return DH_LOADED ? InverseProj.get() : null;
	}

	// nested holders: DH classes they reference resolve only when DH is loaded

	private static final class InverseProj {
		private static final Matrix4f INVERSE = new Matrix4f();

		static Matrix4f get() {
			SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
			if (!DhStormFogEvents.isDhPipeline(renderer)) return null;
			// Returns this holder's shared matrix, which is overwritten on the next call.
			return INVERSE.set(DhCompat.projection()).invert();
		}
	}

	/** Blits DH's depth into the cloud target; false if there is no cloud target or DH's framebuffer is unavailable. */
	public static boolean blitDhDepthToCloudTarget(SimpleCloudsRenderer renderer) {
		return DH_LOADED && Blit.run(renderer);
	}

	private static final class Blit {
		static boolean run(SimpleCloudsRenderer renderer) {
			RenderTarget cloudTarget = renderer.getCloudTarget();
			if (cloudTarget == null) return false;
			int dhFbo;
			// A missing DH framebuffer throws IllegalStateException; it is reported as false and
			// nothing is blitted.
			try { dhFbo = SimpleCloudsDhCompatHandler._getDhFramebufferId(); }
			catch (IllegalStateException e) { return false; }
			// Only the draw binding is saved. Binding it to GL_FRAMEBUFFER afterwards restores
			// both the read and draw targets to it.
			int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, dhFbo);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, cloudTarget.frameBufferId);
			// The same rectangle is used on both sides, and depth blits must use GL_NEAREST.
			GL30.glBlitFramebuffer(0, 0, cloudTarget.width, cloudTarget.height, 0, 0, cloudTarget.width, cloudTarget.height, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
			return true;
		}
	}

	/** DH's depth texture id; 0 when DH isn't rendering or the DH pipeline is active. */
	public static int lodDepthTexture() {
		return DH_LOADED ? Lods.texture() : 0;
	}

	/** DH's depth texture id regardless of the active pipeline; 0 when DH isn't rendering. */
	public static int rawLodDepthTexture() {
		return DH_LOADED ? Lods.rawTexture() : 0;
	}

	/** DH's inverse projection. */
	public static Matrix4f lodInverseProjection() {
		return Lods.inverse();
	}

	/** DH's depth convention flags (reverse-Z, 0..1 range). */
	public static float[] lodDepthConvention() {
		return Lods.convention();
	}

	private static final class Lods {
		private static final Matrix4f INVERSE = new Matrix4f();

		static int texture() {
			SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
			if (renderer == null || !DhCompat.renderedRecently() || !DhCompat.renderingEnabled()) return 0;
			// While the DH pipeline is active the texture is withheld here; rawTexture ignores
			// this.
			if (DhStormFogEvents.isDhPipeline(renderer)) return 0;
			// Negative ids from DH are reported as 0, meaning no texture.
			return Math.max(DhCompat.depthTextureId(), 0);
		}

		static int rawTexture() {
			if (!DhCompat.renderedRecently() || !DhCompat.renderingEnabled()) return 0;
			return Math.max(DhCompat.depthTextureId(), 0);
		}

		static Matrix4f inverse() {
			return INVERSE.set(DhCompat.projection()).invert();
		}

		static float[] convention() {
			// A fresh array on each call, with 1.0 meaning reverse-Z or a 0..1 range respectively.
			return new float[] { DhCompat.reverseZ() ? 1.0f : 0.0f, DhCompat.zeroToOneDepth() ? 1.0f : 0.0f };
		}
	}

	private static float[] conventionChecked() {
		SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
		if (!DhStormFogEvents.isDhPipeline(renderer)) return STANDARD;
		// A fresh array, unlike STANDARD, so callers may keep it.
		return new float[] { DhCompat.reverseZ() ? 1.0f : 0.0f, DhCompat.zeroToOneDepth() ? 1.0f : 0.0f };
	}

	public static void feed(ShaderInstance shader) {
		if (!DH_LOADED) {
			// Only MicDhEnabled is written; the other MicDh uniforms are left as they were.
			shader.safeGetUniform("MicDhEnabled").set(0.0f);
			return;
		}
		feedChecked(shader);
	}

	private static void feedChecked(ShaderInstance shader) {
		SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
		boolean dh = renderer != null && DhCompat.renderedRecently()
			&& DhCompat.renderingEnabled();
		int tex = -1;
		if (dh) {
			tex = DhCompat.depthTextureId();
			// A non-positive texture id disables DH depth just as if DH weren't rendering.
			dh = tex > 0;
		}
		if (!dh) {
			shader.safeGetUniform("MicDhEnabled").set(0.0f);
			return;
		}
		shader.setSampler("MicDhDepth", tex);
		shader.safeGetUniform("MicDhProj").set(DhCompat.projection());
		// Inverted in the shared scratch matrix, so the projection itself is left unchanged.
		shader.safeGetUniform("MicDhInvProj").set(INVERSE.set(DhCompat.projection()).invert());
		shader.safeGetUniform("MicDhReverse").set(DhCompat.reverseZ() ? 1.0f : 0.0f);
		shader.safeGetUniform("MicDhRange").set(DhCompat.zeroToOneDepth() ? 1.0f : 0.0f);
		shader.safeGetUniform("MicDhFade").set((float) PeltaNixConfig.softTerrainFadeBlocks());
		// Set last, after every other MicDh uniform for this call has been written.
		shader.safeGetUniform("MicDhEnabled").set(1.0f);
	}
}
