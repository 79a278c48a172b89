package dev.peltanix.dh;

import dev.peltanix.performance.mesh.MeshGpuTimers;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.ShaderSupportPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * Singleton Simple Clouds shader-support pipeline used with shaders and Distant Horizons. It adds GPU timing around
 * the after-level pass and renders lightning afterwards.
 */
public final class BscIrisDhPipeline extends ShaderSupportPipeline {

	public static final BscIrisDhPipeline INSTANCE = new BscIrisDhPipeline();

	private BscIrisDhPipeline() {
	}

	/** Runs the stock after-level pass, then renders lightning; both are GPU-timed. */
	@Override
	public void afterLevel(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick, double camX, double camY, double camZ, Frustum frustum) {
		MeshGpuTimers.beginOuter(MeshGpuTimers.Stage.SC_AFTER_LEVEL);
		super.afterLevel(mc, renderer, camMat, projMat, partialTick, camX, camY, camZ, frustum);
		// Closes SC_AFTER_LEVEL before lightning begins, so the two stages are timed separately.
		MeshGpuTimers.endOuter();
		// Lightning is drawn after the stock pass, so its cost is not included in SC_AFTER_LEVEL.
		mc.getProfiler().push("bsc_lightning");
		MeshGpuTimers.beginOuter(MeshGpuTimers.Stage.LIGHTNING);
		renderer.getWorldEffectsManager().renderLightning(partialTick, camX, camY, camZ);
		MeshGpuTimers.endOuter();
		// Pops the bsc_lightning section pushed above; the push and the pop must stay balanced.
		mc.getProfiler().pop();
	}

	@Override
	public String toString() {
		return "BscIrisDhPipeline";
	}
}
