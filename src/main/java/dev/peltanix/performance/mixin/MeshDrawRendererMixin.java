/*
 * Routes Simple Clouds' opaque, transparent and shadow-map cloud draws to BscMeshDraw whenever the
 * mesh generator in use returns a non-null pipeline from bsc$pipeline(). Each hook looks the
 * pipeline up afresh on every call, so a generator can switch between the two paths from frame to
 * frame. The opaque and transparent hooks run at the head of their methods and cancel them. The
 * shadow hook replaces only the chunk-loop call, so whatever Simple Clouds does before and after
 * that call still runs.
 */
package dev.peltanix.performance.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.peltanix.performance.mesh.BscMeshAccess;
import dev.peltanix.performance.mesh.BscMeshDraw;
import dev.peltanix.performance.mesh.BscMeshPipeline;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.ShadowMapBuffer;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the generator carries the sync-free mesh pipeline, Simple Clouds' cloud draws go through
 * {@link BscMeshDraw}: the opaque and transparent draws are replaced, and so is the chunk loop of the
 * shadow-map draw (its shader already bound, its map cleared). Without a pipeline they run as before.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class MeshDrawRendererMixin {

	/**
	 * The descriptor pins one overload; the handler takes the target's parameters in the same
	 * order, followed by CallbackInfo.
	 */
	@Inject(method = "renderCloudsOpaque(Ldev/nonamecrackers2/simpleclouds/client/mesh/generator/CloudMeshGenerator;Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;FFFFFFLnet/minecraft/client/renderer/culling/Frustum;Z)V",
			at = @At("HEAD"), cancellable = true)
	private static void bsc$drawOpaque(CloudMeshGenerator generator, PoseStack stack, Matrix4f projMat, float fogStart,
			float fogEnd, float partialTick, float r, float g, float b, Frustum frustum, boolean ditherFade, CallbackInfo ci) {
		// The cast relies on CloudMeshGenerator implementing BscMeshAccess at runtime.
		BscMeshPipeline pipeline = ((BscMeshAccess) generator).bsc$pipeline();
		// A null pipeline returns without cancelling, so Simple Clouds' own opaque draw runs
		// unchanged.
		if (pipeline != null) {
			// Every argument is passed through as received, so fog, colour, frustum culling and
			// dither fade keep the values Simple Clouds computed.
			BscMeshDraw.renderOpaque(generator, pipeline, stack, projMat, fogStart, fogEnd, partialTick, r, g, b, frustum, ditherFade);
			// Cancelling after the draw stops the original body from running, which would
			// otherwise draw the same clouds a second time.
			ci.cancel();
		}
	}

	/**
	 * This is the transparency counterpart of the opaque hook, with the same HEAD injection and
	 * cancel-on-pipeline rule.
	 */
	@Inject(method = "renderCloudsTransparency(Ldev/nonamecrackers2/simpleclouds/client/mesh/generator/CloudMeshGenerator;Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;FFFFFFLnet/minecraft/client/renderer/culling/Frustum;Z)V",
			at = @At("HEAD"), cancellable = true)
	private static void bsc$drawTransparent(CloudMeshGenerator generator, PoseStack stack, Matrix4f projMat, float fogStart,
			float fogEnd, float partialTick, float r, float g, float b, Frustum frustum, boolean ditherFade, CallbackInfo ci) {
		// The pipeline is read again rather than shared with the opaque hook, so each pass checks
		// the generator's current state.
		BscMeshPipeline pipeline = ((BscMeshAccess) generator).bsc$pipeline();
		if (pipeline != null) {
			// The transparent draw gets the same fog range and colour arguments as the opaque one.
			BscMeshDraw.renderTransparent(generator, pipeline, stack, projMat, fogStart, fogEnd, partialTick, r, g, b, frustum, ditherFade);
			// Without this cancel, the transparent clouds would be drawn by both paths.
			ci.cancel();
		}
	}

	/** The shadow map's chunk loop, with the shader the map was prepared with. */
	@Redirect(method = "renderShadowMap",
			at = @At(value = "INVOKE",
					target = "Ldev/nonamecrackers2/simpleclouds/client/mesh/generator/CloudMeshGenerator;forRenderableMeshChunks(Lnet/minecraft/client/renderer/culling/Frustum;Ljava/util/function/Function;Ljava/util/function/BiConsumer;)V"))
	private void bsc$drawShadow(CloudMeshGenerator generator, Frustum frustum, Function<MeshChunk, MeshChunk.BufferSet> buffers,
			BiConsumer<MeshChunk, MeshChunk.BufferSet> draw, ShadowMapBuffer shadowMap, Matrix4f mat,
			SingleSSBOShaderInstance shader, Frustum cullFrustum) {
		// The handler receives the redirected call's receiver and arguments first, then
		// renderShadowMap's own parameters, from which it takes the already prepared shader.
		BscMeshPipeline pipeline = ((BscMeshAccess) generator).bsc$pipeline();
		// The else branch repeats the original call with its original arguments, leaving the
		// shadow map exactly as before.
		if (pipeline != null)
			BscMeshDraw.renderShadow(generator, pipeline, shader, frustum);
		else
			generator.forRenderableMeshChunks(frustum, buffers, draw);
	}
}
