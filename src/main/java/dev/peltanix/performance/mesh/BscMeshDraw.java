package dev.peltanix.performance.mesh;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_COLOR;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_ZERO;
import static org.lwjgl.opengl.GL14.GL_FUNC_ADD;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.peltanix.immersion.CloudPassUniforms;
import dev.peltanix.performance.mixin.InstanceableMeshAccessor;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.instancing.InstanceableMesh;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.shader.SimpleCloudsShaders;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.BindingManager;
import dev.nonamecrackers2.simpleclouds.mixin.MixinFrustumAccessor;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GL43;

/**
 * The main-thread halves of the mesh pipeline: the per-frame frustum / distance / fade-recovery
 * visibility pass, the opaque / transparent / shadow draw passes, and the per-shader
 * {@code BscChunkParams} binding.
 */
public final class BscMeshDraw {
	/** The Bayer dither texture shipped with Simple Clouds. */
	private static final ResourceLocation DITHER_TEXTURE = ResourceLocation.fromNamespaceAndPath("simpleclouds", "textures/shader/bayer_matrix.png");
	// seconds without a draw → the fade is stale → reset and fade in fresh
	private static final long FADE_RESET_NANOS = 6_000_000_000L;
	/**
	 * Per-shader {{paramsBinding, programLinkedAgainst}}. Shaders that expose no
	 * {@code BscChunkParams} block are left at {@code -1}. Relinks are detected by comparing
	 * the linked program id.
	 */
	private static final Map<ShaderInstance, int[]> PARAMS_BINDINGS = new WeakHashMap<>();
	private static final String PARAMS_BLOCK = "BscChunkParams";

	private BscMeshDraw() {}

	/** The {@code BscChunkParams} storage binding for a shader's linked program (allocated once per shader). */
	public static int paramsBinding(ShaderInstance shader) {
		// The program id is read on every call so that a relinked program is noticed by comparing
		// it with the id stored at index 1.
		int id = shader.getId();
		int[] entry = PARAMS_BINDINGS.get(shader);
		if (entry == null) {
			entry = new int[]{BscMeshPipeline.bindOptionalBlock(id, PARAMS_BLOCK), id};
			PARAMS_BINDINGS.put(shader, entry);
		} else if (entry[1] != id) {
			// relinked program → point its BscChunkParams block at the existing binding
			entry[1] = id;
			// No binding was allocated for the old program, so the relinked one gets a fresh
			// attempt, since it may now expose the block.
			if (entry[0] < 0) {
				entry[0] = BscMeshPipeline.bindOptionalBlock(id, PARAMS_BLOCK);
			} else {
				// A relinked program loses its block bindings, so the existing binding is
				// reattached rather than a new one allocated; a program without the block is
				// skipped.
				int index = GL43.glGetProgramResourceIndex(id, GL43.GL_SHADER_STORAGE_BLOCK, PARAMS_BLOCK);
				if (index != -1) GL43.glShaderStorageBlockBinding(id, index, entry[0]);
			}
		}
		return entry[0];
	}

	/** Releases the {@code BscChunkParams} binding of a shader that is being closed. */
	public static void onShaderClosed(ShaderInstance shader) {
		int[] entry = PARAMS_BINDINGS.remove(shader);
		// Only bindings actually allocated (0 or more) are freed; -1 means the shader never had
		// the block.
		if (entry != null && entry[0] >= 0) BindingManager.freeShaderStorageBinding(entry[0]);
	}

	// render only tiles within nearReach of nearX/Y/Z this frame; -1 = disabled (no gate)
	private static double nearX, nearY, nearZ, nearReach = -1;

	/**
	 * Restrict rendering to tiles within {@code reachCells} of ({@code x},{@code y},{@code z}).
	 * <p>Pair with {@link #clearNearLimit} after rendering.
	 */
	public static void limitToNear(double x, double y, double z, double reachCells) {
		nearX = x;
		nearY = y;
		nearZ = z;
		nearReach = reachCells;
	}

	/** Clear the near-render limit — subsequent {@link #renderOpaque}/{@link #renderTransparent} calls draw ALL loaded tiles again. */
	public static void clearNearLimit() {
		nearReach = -1;
	}

	/** Squared distance from a point to a tile's bounds (zero inside them). */
	public static double distanceSquared(MeshChunk tile, double x, double y, double z) {
		// Each axis gap is zero inside the bounds. For x=10 with bounds 0..4 the gap is
		// max(max(-10, 6), 0) = 6, adding 36 to the sum.
		double px = Math.max(Math.max(tile.getBoundsMinX() - x, x - tile.getBoundsMaxX()), 0);
		double py = Math.max(Math.max(tile.getBoundsMinY() - y, y - tile.getBoundsMaxY()), 0);
		double pz = Math.max(Math.max(tile.getBoundsMinZ() - z, z - tile.getBoundsMaxZ()), 0);
		return px * px + py * py + pz * pz;
	}

	/**
	 * Per-tile visibility for one frame — near limit, frustum, cull distance, fade recovery — in a
	 * reused buffer. Visible tiles mark their keepalive when fades are updated.
	 */
	private static boolean[] visibility(CloudMeshGenerator generator, BscMeshPipeline pipeline,
	                                    Frustum frustum, float cullDistance, boolean recoverFade) {
		boolean[] visible = pipeline.visibleScratch();
		long now = System.nanoTime();
		int i = 0;
		for (MeshChunk tile : ((CloudMeshGeneratorChunks) generator).bsc$chunks()) {
			boolean draw = true;
			// recover from stale fades — a tile unseen for a while restarts its fade
			if (recoverFade && now - pipeline.lastSeenNanos(i) > FADE_RESET_NANOS) {
				tile.resetAlpha();
				// Fading stays off until the tile is drawn again, when it is re-enabled.
				tile.setFadeEnabled(false);
			}
			if (nearReach >= 0)
				draw = distanceSquared(tile, nearX, nearY, nearZ) <= nearReach * nearReach;
			if (draw && frustum != null)
				draw = ((MixinFrustumAccessor) frustum).simpleclouds$cubeInFrustum(
						tile.getBoundsMinX(), tile.getBoundsMinY(), tile.getBoundsMinZ(),
						tile.getBoundsMaxX(), tile.getBoundsMaxY(), tile.getBoundsMaxZ());
			if (draw && cullDistance > 0) {
				AABB bounds = tile.getChunkInfo().bounds();
				// This is the X/Z distance from the origin to the tile's bounds, and Y is
				// ignored. Bounds 100..200 on X and -50..50 on Z give dx = 100, dz = 0, so the
				// distance is 100.
				double dx = Math.max(Math.max(bounds.minX, -bounds.maxX), 0);
				double dz = Math.max(Math.max(bounds.minZ, -bounds.maxZ), 0);
				draw = Math.sqrt(dx * dx + dz * dz) < cullDistance;
			}
			// The shadow pass passes false, so it never enables fades or updates last-seen times.
			if (draw && recoverFade) { // shadow pass accumulates no fade state
				tile.setFadeEnabled(true);
				pipeline.noteSeen(i, now);
			}
			// Entries follow the chunk-list order, so the scratch buffer must hold at least as
			// many entries as there are tiles.
			visible[i++] = draw;
		}
		return visible;
	}

	/** Opaque cloud pass. */
	public static void renderOpaque(CloudMeshGenerator generator, BscMeshPipeline pipeline, PoseStack poseStack, Matrix4f projMat,
	                                float fogStart, float fogEnd, float tickDelta, float r, float g, float b, Frustum frustum,
	                                boolean fadeActive) {
		RenderSystem.assertOnRenderThread();
		// This runs even when nothing is drawn, so vanilla's record of the bound vertex buffer is
		// always cleared before direct VAO binding.
		BufferUploader.reset();
		if (!generator.canRender()) return;

		RenderSystem.disableBlend();
		RenderSystem.enableDepthTest();
		RenderSystem.disableCull();

		SingleSSBOShaderInstance shader = SimpleCloudsShaders.getCloudsShader();
		RenderSystem.setShader(() -> shader);
		AbstractTexture dither = Minecraft.getInstance().getTextureManager().getTexture(DITHER_TEXTURE);
		shader.setSampler("BayerMatrixSampler", dither);
		shader.safeGetUniform("DitherScale").set(0.05F);
		CloudPassUniforms.feedOpaque(shader, tickDelta, fogEnd);
		SimpleCloudsRenderer.prepareShader(shader, poseStack.last().pose(), projMat, fogStart, fogEnd);
		RenderSystem.setShaderColor(r, g, b, 1.0F);
		shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
		// The uniform is set before apply() so that apply uploads it.
		shader.safeGetUniform("BscMultiDraw").set(pipeline.usesMultiDraw() ? 1 : 0);
		shader.apply();
		drawPass(generator, pipeline, shader, frustum, false, fadeActive, tickDelta, r, g, b);
		shader.clear();
		GL30.glBindVertexArray(0);

		// The colour is reset to white so that later renders are not tinted by the cloud colour.
		RenderSystem.setShaderColor(1, 1, 1, 1);
		RenderSystem.enableCull();
	}

	/** Transparent cloud pass, drawn from the cube mesh with per-attachment blending. */
	public static void renderTransparent(CloudMeshGenerator generator, BscMeshPipeline pipeline, PoseStack poseStack, Matrix4f projMat,
	                                     float fogStart, float fogEnd, float tickDelta, float r, float g, float b, Frustum frustum,
	                                     boolean fadeActive) {
		RenderSystem.assertOnRenderThread();
		BufferUploader.reset();
		if (!generator.canRender()) return;
		if (!generator.transparencyEnabled()) return;

		RenderSystem.enableDepthTest();
		// Transparent tiles test depth but do not write it. The mask is restored at the end.
		RenderSystem.depthMask(false);

		SingleSSBOShaderInstance shader = SimpleCloudsShaders.getCloudsTransparencyShader();
		RenderSystem.setShader(() -> shader);
		AbstractTexture dither = Minecraft.getInstance().getTextureManager().getTexture(DITHER_TEXTURE);
		shader.setSampler("BayerMatrixSampler", dither);
		shader.safeGetUniform("DitherScale").set(0.05F);
		CloudPassUniforms.feedTransparent(shader, tickDelta, fogEnd);
		SimpleCloudsRenderer.prepareShader(shader, poseStack.last().pose(), projMat, fogStart, fogEnd);
		RenderSystem.setShaderColor(r, g, b, 1.0F);
		shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
		shader.safeGetUniform("BscMultiDraw").set(pipeline.usesMultiDraw() ? 1 : 0);
		shader.apply();
		// Per-attachment blending is set after apply(), because apply() applies the shader's own
		// blend mode. Attachment 0 adds; attachment 1 scales the destination by one minus the
		// source colour.
		GL30.glEnablei(GL_BLEND, 0);
		GL30.glEnablei(GL_BLEND, 1);
		GL40.glBlendEquationi(0, GL_FUNC_ADD);
		GL40.glBlendEquationi(1, GL_FUNC_ADD);
		GL40.glBlendFunci(0, GL_ONE, GL_ONE);
		GL40.glBlendFunci(1, GL_ZERO, GL_ONE_MINUS_SRC_COLOR);

		drawPass(generator, pipeline, shader, frustum, true, fadeActive, tickDelta, r, g, b);
		shader.clear();
		GL30.glDisablei(GL_BLEND, 0);
		GL30.glDisablei(GL_BLEND, 1);
		// Both attachments are returned to standard alpha blending for later renders.
		GL40.glBlendFuncSeparatei(0, GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ZERO);
		GL40.glBlendFuncSeparatei(1, GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ZERO);

		GL30.glBindVertexArray(0);
		RenderSystem.depthMask(true);
		RenderSystem.setShaderColor(1, 1, 1, 1);
	}

	/** Cloud-shadow pass with the caller's shader; no fade, full colour. */
	public static void renderShadow(CloudMeshGenerator generator, BscMeshPipeline pipeline,
	                                SingleSSBOShaderInstance shader, Frustum frustum) {
		if (!generator.canRender()) return;
		// With fading off, the tickDelta and colour arguments are unused.
		drawPass(generator, pipeline, shader, frustum, false, false, 1, 1, 1, 1);
	}

	/**
	 * One draw pass: per-tile visibility, per-tile fade alpha, command building, then
	 * submission — with the tile's faded colour uploaded before each tile's draw when fading.
	 */
	private static void drawPass(CloudMeshGenerator generator, BscMeshPipeline pipeline, SingleSSBOShaderInstance shader, Frustum frustum, boolean transparent, boolean recoverFade, float tickDelta, float r, float g, float b) {
		float cullDistance = ((CloudMeshGeneratorChunks) generator).bsc$cullDistance();
		// reconcile a relinked shader's storage block binding before the draw reads it
		if (shader instanceof BscSsboShader ssboShader) ssboShader.bsc$rebindIfRelinked();
		boolean[] visible = visibility(generator, pipeline, frustum, cullDistance, recoverFade);
		List<MeshChunk> tiles = ((CloudMeshGeneratorChunks) generator).bsc$chunks();
		// per-tile alpha: faded when fading, otherwise a uniform 1.0
		float[] alpha = pipeline.alphaScratch();
		// Every slot reads tiles.get(i), so the alpha scratch must not be longer than the tile
		// list.
		for (int i = 0; i < alpha.length; i++) alpha[i] = recoverFade ? tiles.get(i).getAlpha(tickDelta) : 1.0F;
		// Index counts must be set before buildCommands, which builds from them.
		pipeline.setIndexCounts(((InstanceableMeshAccessor) generator.getSideMesh()).bsc$totalIndices(),
				((InstanceableMeshAccessor) generator.getCubeMesh()).bsc$totalIndices());
		MeshGpuTimers.begin(MeshGpuTimers.Stage.COMMANDS);
		pipeline.buildCommands(i -> visible[i], alpha);
		MeshGpuTimers.end();

		// The program is bound here because the shadow pass applies no shader in this class.
		GL20.glUseProgram(shader.getId());
		InstanceableMesh mesh = transparent ? generator.getCubeMesh() : generator.getSideMesh();
		InstanceableMeshAccessor access = (InstanceableMeshAccessor) mesh;
		// the shader's BscChunkParams block, only used for multi-draw; -1 otherwise
		int params = pipeline.usesMultiDraw() ? paramsBinding(shader) : -1;
		// Passes that are not transparent are told apart by recoverFade: only the opaque pass
		// fades.
		MeshGpuTimers.begin(transparent ? MeshGpuTimers.Stage.DRAW_TRANSPARENT
				: recoverFade ? MeshGpuTimers.Stage.DRAW_OPAQUE : MeshGpuTimers.Stage.DRAW_SHADOW);
		pipeline.draw(transparent, access.bsc$vao(), shader.getShaderStorageBinding(), params, i -> visible[i],
				recoverFade ? tile -> {
					// The program is already in use, so each tile's modulator is uploaded directly
					// before that tile draws.
					RenderSystem.setShaderColor(r, g, b, alpha[tile]);
					shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
					shader.COLOR_MODULATOR.upload();
				} : null);
		MeshGpuTimers.end();
	}

	/** Access to {@link CloudMeshGenerator}'s chunk list and cull distance. */
	public interface CloudMeshGeneratorChunks {
		List<MeshChunk> bsc$chunks();

		float bsc$cullDistance();
	}

}
