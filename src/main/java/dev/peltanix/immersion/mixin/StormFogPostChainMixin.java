package dev.peltanix.immersion.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.dh.CloudDhDepth;
import dev.peltanix.immersion.CloudShaderFog;
import dev.peltanix.performance.BscStormGate;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.ShadowMapBuffer;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.mixin.MixinPostChain;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the storm post chain:
 *
 * <ul>
 *   <li><b>Own pass.</b> Redirects {@code onResourceManagerReload}'s storm post-chain creation to
 *       {@code peltanix:shaders/post/storm_post.json} whenever the requested chain is a
 *       {@code storm_post.json}: Simple Clouds' own storm fog program, then this mod's pass on its
 *       output.
 *   <li><b>Shared uniforms.</b> Feeds the distance fog window, the shader fog range, the depth
 *       convention and the cloud / LoD depth samplers to every pass right before the chain runs.
 * </ul>
 *
 * Also holds a {@code bsc.stormDebug} diagnostic that logs fog-target and shadow-map statistics and
 * dumps PNGs once.
 *
 * <p>Not remapped: every target here lives under {@code dev.nonamecrackers2.simpleclouds..}.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class StormFogPostChainMixin
{
	/**
	 * Replacement storm chain. Its own path also ends in storm_post.json, so passing it through
	 * the redirect again returns it unchanged.
	 */
	private static final ResourceLocation BSC_STORM_POST = ResourceLocation.fromNamespaceAndPath("peltanix",
			"shaders/post/storm_post.json");

	@Shadow
	@Nullable
	private PostChain stormPostProcessing;

	@Shadow
	@Nullable
	private RenderTarget stormFogTarget;

	@Shadow
	@Nullable
	private ShadowMapBuffer stormFogShadowMap;

	@Shadow
	@Nullable
	private Matrix4f stormFogShadowMapMatrix;

	@Shadow
	public abstract float getFogEnd();

	/**
	 * <b>Debug-only</b> (runtime flag {@code -Dbsc.stormDebug=true}; off in normal play): logs
	 * fog-target and shadow-map fill statistics every 60th storm pass and dumps PNGs on the 121st.
	 * Runs on the GL thread mid-frame.
	 */
	private static final boolean BSC_STORM_DEBUG = Boolean.getBoolean("bsc.stormDebug");
	private static final Logger BSC_LOGGER = LogUtils.getLogger();
	private int bsc$debugFrame;

	/** Writes a bottom-up RGBA buffer as {@code bsc-debug/<name>.png}, optionally showing alpha as grey. */
	private static void bsc$dumpPng(String name, int w, int h, ByteBuffer rgba, boolean alphaAsGrey)
	{
		// try-with-resources closes the native image even when the write fails. Any exception is
		// only logged, so a failed dump never breaks the frame.
		try (NativeImage img = new NativeImage(w, h, false))
		{
			for (int y = 0; y < h; y++)
			{
				for (int x = 0; x < w; x++)
				{
					// The source rows run bottom-up, so image row y reads buffer row h-1-y. For
					// example, with w=4 and h=2, pixel (1,0) reads byte ((1)*4+1)*4 = 20.
					int i = ((h - 1 - y) * w + x) * 4;
					int r = rgba.get(i) & 0xFF;
					int g = rgba.get(i + 1) & 0xFF;
					int b = rgba.get(i + 2) & 0xFF;
					int a = rgba.get(i + 3) & 0xFF;
					// Grey mode copies alpha into all three colour channels and forces the written
					// alpha to opaque, so transparent texels still show up in the PNG.
					if (alphaAsGrey)
					{
						b = a;
						g = a;
						r = a;
					}
					// NativeImage stores ABGR
					img.setPixelRGBA(x, y, 0xFF000000 | b << 16 | g << 8 | r);
				}
			}
			Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("bsc-debug");
			Files.createDirectories(dir);
			img.writeToFile(dir.resolve(name + ".png"));
			BSC_LOGGER.info("[BSC storm debug] wrote {}.png ({}x{})", name, w, h);
		}
		catch (Exception e)
		{
			BSC_LOGGER.warn("[BSC storm debug] could not write {}", name, e);
		}
	}

	/**
	 * require = 0 means the injection is skipped without an error if the target method is absent.
	 */
	@Inject(method = "onResourceManagerReload", at = @At("RETURN"), require = 0)
	private void bsc$reloadHazeAndGlass(CallbackInfo ci)
	{
		dev.peltanix.rain.RainHaze.onResourceReload();
		dev.peltanix.immersion.CloudGlass.onResourceReload();
	}

	/** "Disable Distant Rain Blur": the blur pass over the distant rain is skipped. */
	@Inject(method = "doBlurPostProcessing", at = @At("HEAD"), cancellable = true, require = 0)
	private void bsc$skipRainBlur(float partialTick, CallbackInfo ci)
	{
		if (PeltaNixConfig.disableDistantRainBlur())
		{
			ci.cancel();
		}
	}

	@ModifyArg(method = "onResourceManagerReload",
			at = @At(value = "INVOKE", target = "Ldev/nonamecrackers2/simpleclouds/client/renderer/SimpleCloudsRenderer;createPostChain"
					+ "(Lnet/minecraft/server/packs/resources/ResourceManager;Lnet/minecraft/resources/ResourceLocation;Lcom/mojang/blaze3d/pipeline/RenderTarget;Ljava/util/function/Consumer;)Lnet/minecraft/client/renderer/PostChain;", ordinal = 0),
			index = 1, require = 0)
	private net.minecraft.resources.ResourceLocation bsc$ownStormFogChain(
			net.minecraft.resources.ResourceLocation requestedChain)
	{
		// Only the first createPostChain call (ordinal 0) is rewritten, and only when the path
		// ends in storm_post.json, whatever its namespace. A null location or any other chain
		// passes through untouched.
		return requestedChain != null && requestedChain.getPath().endsWith("storm_post.json")
				? BSC_STORM_POST
				: requestedChain;
	}

	/** Shared uniforms + depth samplers; see class doc. Runs right before the chain is processed. */
	@Inject(method = "doStormPostProcessing",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/PostChain;process(F)V"), require = 0)
	private void bsc$stormFogUniforms(org.joml.Matrix4f camMat, float partialTick, org.joml.Matrix4f projMat,
			double camX, double camY, double camZ, float r, float g, float b, CallbackInfo ci)
	{
		// Without a chain there are no passes to configure.
		if (stormPostProcessing == null)
		{
			return;
		}

		// Fall back to the far cap when the fog end is unusable; the window never exceeds the cap.
		float fogEnd = this.getFogEnd();
		// If fogEnd is NaN, infinite or not positive, end becomes 7920.1997. For example,
		// fogEnd=1000 gives end=1000 and start=500, while fogEnd=0 gives end=7920.1997 and
		// start≈3960.1.
		float end = Math.min(Float.isFinite(fogEnd) && fogEnd > 0.0F ? fogEnd : BscStormGate.MARCH_REACH, BscStormGate.MARCH_REACH);
		float start = Math.min(end * 0.5F, 5544.1396F);
		float[] shaderFogRange = CloudShaderFog.range(fogEnd);
		float[] depth = CloudDhDepth.stormFogDepthConvention();
		boolean deferred = BscStormGate.deferredPass;
		RenderTarget cloudTarget = ((SimpleCloudsRenderer) (Object) this).getCloudTarget();
		RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
		// In the deferred pass, clouds occlude rain unless the config lets rain show behind them.
		boolean cloudsOcclude = deferred && !PeltaNixConfig.stormFogRainBehindClouds();
		// cloudDepth and cloudInv are only read when clouds occlude. Outside that case, cloudDepth
		// just mirrors the fog depth convention.
		float[] cloudDepth = cloudsOcclude ? CloudDhDepth.cloudTargetDepthConvention() : depth;
		Matrix4f cloudInv = cloudsOcclude ? CloudDhDepth.cloudTargetInverseProjection() : null;
		// Outside the deferred pass a DH LoD depth texture (if any) stands in for the cloud depth.
		int lodDepth = deferred ? 0 : CloudDhDepth.lodDepthTexture();
		// The lambda needs an effectively-final value, so it captures this frame's texture id.
		IntSupplier lodDepthId = () -> lodDepth;

		for (var pass : ((MixinPostChain) stormPostProcessing).simpleclouds$getPostPasses())
		{
			var fx = pass.getEffect();
			fx.safeGetUniform("FogStart").set(start);
			fx.safeGetUniform("FogEnd").set(end);
			fx.safeGetUniform("MicShaderFog").set(shaderFogRange != null ? 1f : 0f);
			if (shaderFogRange != null)
			{
				fx.safeGetUniform("MicShaderFogStart").set(shaderFogRange[0]);
				fx.safeGetUniform("MicShaderFogEnd").set(shaderFogRange[1]);
			}
			fx.safeGetUniform("MicDepthReverse").set(depth[0]);
			fx.safeGetUniform("MicDepthRange").set(depth[1]);

			// The deferred pass samples scene depth from the main target and cloud depth
			// separately. Otherwise the cloud target supplies both, unless a LoD texture (id > 0)
			// replaces the cloud depth. If cloudTarget is null, the samplers keep whatever they
			// held before.
			if (deferred && main != null && cloudTarget != null)
			{
				fx.setSampler("DepthSampler", main::getDepthTextureId);
				fx.setSampler("MicCloudDepth", cloudTarget::getDepthTextureId);
			}
			else if (cloudTarget != null)
			{
				fx.setSampler("DepthSampler", cloudTarget::getDepthTextureId);
				fx.setSampler("MicCloudDepth", lodDepth > 0 ? lodDepthId : cloudTarget::getDepthTextureId);
			}

			// lodDepth is always 0 in the deferred pass, so this branch only runs outside it. It
			// takes priority over cloud occlusion, and continue skips the cloud uniforms below.
			if (lodDepth > 0)
			{
				float[] lod = CloudDhDepth.lodDepthConvention();
				fx.safeGetUniform("MicCloudEnabled").set(1.0F);
				fx.safeGetUniform("MicCloudInvProj").set(CloudDhDepth.lodInverseProjection());
				fx.safeGetUniform("MicCloudReverse").set(lod[0]);
				fx.safeGetUniform("MicCloudRange").set(lod[1]);
				continue;
			}
			boolean enable = cloudsOcclude && cloudInv != null;
			// MicCloudEnabled is written on every pass, so an earlier frame's 1.0 cannot linger
			// when occlusion is off.
			fx.safeGetUniform("MicCloudEnabled").set(enable ? 1.0F : 0.0F);
			if (enable)
			{
				fx.safeGetUniform("MicCloudInvProj").set(cloudInv);
				fx.safeGetUniform("MicCloudReverse").set(cloudDepth[0]);
				fx.safeGetUniform("MicCloudRange").set(cloudDepth[1]);
			}
		}
	}

	@Inject(method = "doStormPostProcessing", at = @At("TAIL"), require = 0)
	private void bsc$stormDebug(org.joml.Matrix4f camMat, float partialTick, org.joml.Matrix4f projMat,
			double camX, double camY, double camZ, float r, float g, float b, CallbackInfo ci)
	{
		if (!BSC_STORM_DEBUG || stormFogTarget == null || stormFogShadowMap == null)
		{
			return;
		}
		// The counter is pre-incremented, so logging happens on frames 1, 61, 121, and so on.
		// Frame 121 is the only one that also dumps PNGs.
		if ((++bsc$debugFrame % 60) != 1)
		{
			return;
		}
		// remember the current framebuffer binding, then read back from the fog target
		int prevFbo = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_BINDING);
		org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, stormFogTarget.frameBufferId);
		int w = stormFogTarget.width, h = stormFogTarget.height;
		// Off-heap buffer that is not garbage-collected; it must reach memFree.
		java.nio.ByteBuffer px = org.lwjgl.system.MemoryUtil.memAlloc(w * h * 4);
		org.lwjgl.opengl.GL11.glReadPixels(0, 0, w, h, org.lwjgl.opengl.GL11.GL_RGBA,
				org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, px);
		int rainPx = 0, maxA = 0;
		// Starting at 3 with a stride of 4 visits only alpha bytes. Alpha above 12 counts as a
		// rain pixel.
		for (int i = 3; i < w * h * 4; i += 4)
		{
			int a = px.get(i) & 0xFF;
			if (a > 12)
			{
				rainPx++;
			}
			if (a > maxA)
			{
				maxA = a;
			}
		}
		org.lwjgl.system.MemoryUtil.memFree(px);
		// shadow map fill: any texel with a non-zero red channel counts as written
		org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, stormFogShadowMap.getFramebufferId());
		int sw = stormFogShadowMap.getTexWidth();
		// The shadow map is read as a square of getTexWidth() texels per side.
		java.nio.ByteBuffer sm = org.lwjgl.system.MemoryUtil.memAlloc(sw * sw * 4);
		org.lwjgl.opengl.GL11.glReadPixels(0, 0, sw, sw, org.lwjgl.opengl.GL11.GL_RGBA,
				org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, sm);
		int smWritten = 0, smDark = 0;
		for (int i = 0; i < sw * sw * 4; i += 4)
		{
			int s = sm.get(i) & 0xFF;
			if (s > 0)
			{
				smWritten++;
				// Only written (non-zero red) texels can be dark. Dark, like written, is reported
				// as a percentage of all texels.
				if (s <= 178) // written texels at or below 178 count as dark
				{
					smDark++;
				}
			}
		}
		if (bsc$debugFrame == 121)
		{
			bsc$dumpPng("storm_shadow_color", sw, sw, sm, false);
			// shadow depth as grey: cleared (1.0) -> black, depths from 0.3 upward fade from white
			java.nio.FloatBuffer sd = org.lwjgl.system.MemoryUtil.memAllocFloat(sw * sw);
			org.lwjgl.opengl.GL11.glReadPixels(0, 0, sw, sw, org.lwjgl.opengl.GL11.GL_DEPTH_COMPONENT,
					org.lwjgl.opengl.GL11.GL_FLOAT, sd);
			java.nio.ByteBuffer sdb = org.lwjgl.system.MemoryUtil.memAlloc(sw * sw * 4);
			for (int i = 0; i < sw * sw; i++)
			{
				float z = sd.get(i);
				// Depth 1.0 or more becomes black. Below that, v = 255 - (z-0.3)*1000, clamped to
				// 0..255: z=0.3 gives 255, z=0.5 gives 55, and z≥0.555 gives 0.
				int v = z >= 1.0f ? 0 : (int) java.lang.Math.max(0, java.lang.Math.min(255, 255.0f - (z - 0.3f) * 1000.0f));
				sdb.put((byte) v).put((byte) v).put((byte) v).put((byte) 255);
			}
			sdb.flip();
			bsc$dumpPng("storm_shadow_depth", sw, sw, sdb, false);
			org.lwjgl.system.MemoryUtil.memFree(sd);
			org.lwjgl.system.MemoryUtil.memFree(sdb);
			// fog target; the alpha channel dumped as grey
			org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, stormFogTarget.frameBufferId);
			java.nio.ByteBuffer fp = org.lwjgl.system.MemoryUtil.memAlloc(w * h * 4);
			org.lwjgl.opengl.GL11.glReadPixels(0, 0, w, h, org.lwjgl.opengl.GL11.GL_RGBA,
					org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, fp);
			bsc$dumpPng("storm_fog_target", w, h, fp, true);
			org.lwjgl.system.MemoryUtil.memFree(fp);
		}
		// sm is freed only here because the frame-121 dump above still reads it.
		org.lwjgl.system.MemoryUtil.memFree(sm);
		// GL_FRAMEBUFFER restores both the draw and the read binding to the value saved earlier.
		org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_FRAMEBUFFER, prevFbo);
		// depth samples of the cloud target at a few screen points, with the view z they reconstruct to
		var cloudTarget = ((dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer) (Object) this).getCloudTarget();
		if (cloudTarget != null)
		{
			org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, cloudTarget.frameBufferId);
			java.nio.FloatBuffer d = org.lwjgl.system.MemoryUtil.memAllocFloat(4);
			int[][] at = {{cloudTarget.width / 2, cloudTarget.height / 2}, {cloudTarget.width / 2, cloudTarget.height / 8},
					{cloudTarget.width / 2, cloudTarget.height * 7 / 8}, {cloudTarget.width / 8, cloudTarget.height / 4}};
			org.joml.Matrix4f inv = new org.joml.Matrix4f(projMat).invert();
			StringBuilder samples = new StringBuilder();
			for (int[] p : at)
			{
				d.clear();
				org.lwjgl.opengl.GL11.glReadPixels(p[0], p[1], 1, 1, org.lwjgl.opengl.GL11.GL_DEPTH_COMPONENT,
						org.lwjgl.opengl.GL11.GL_FLOAT, d);
				float raw = d.get(0);
				// reconstruct z/w both as GL NDC (2*raw-1) and as a zero-to-one depth (raw)
				org.joml.Vector4f gl = inv.transform(new org.joml.Vector4f(0, 0, 2 * raw - 1, 1));
				org.joml.Vector4f rev = inv.transform(new org.joml.Vector4f(0, 0, raw, 1));
				samples.append(String.format(java.util.Locale.ROOT, " [%d,%d raw=%.6f gl=%.1f zo=%.1f]", p[0], p[1], raw,
						java.lang.Math.abs(gl.w) > 1e-9 ? gl.z / gl.w : Float.NaN,
						java.lang.Math.abs(rev.w) > 1e-9 ? rev.z / rev.w : Float.NaN));
			}
			org.lwjgl.system.MemoryUtil.memFree(d);
			org.lwjgl.opengl.GL30.glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, prevFbo);
			BSC_LOGGER.info("[BSC storm debug] proj m22={} m32={} m23={} m33={} depth samples:{}",
					projMat.m22(), projMat.m32(), projMat.m23(), projMat.m33(), samples);
		}
		float fogEnd = this.getFogEnd();
		float[] depth = dev.peltanix.dh.CloudDhDepth.stormFogDepthConvention();
		BSC_LOGGER.info("[BSC storm debug] fog target {}x{}: {}% rain pixels, max alpha {}; shadow map {}x{} span {}: {}% texels written, {}% dark; fogEnd={} depth(rev={},range={}) gate={} cam={},{},{} matrix={}",
				w, h, String.format("%.1f", 100.0 * rainPx / (w * h)), maxA,
				sw, sw, stormFogShadowMap.getViewWidth(),
				String.format("%.1f", 100.0 * smWritten / (sw * sw)),
				String.format("%.1f", 100.0 * smDark / (sw * sw)),
				Math.round(fogEnd), depth[0], depth[1], dev.peltanix.performance.BscStormGate.stormFogNeeded(),
				Math.round(camX), Math.round(camY), Math.round(camZ),
				stormFogShadowMapMatrix == null ? "null" : stormFogShadowMapMatrix.toString(
						java.text.NumberFormat.getInstance(java.util.Locale.ROOT)).replace("\n", " "));
	}

}
