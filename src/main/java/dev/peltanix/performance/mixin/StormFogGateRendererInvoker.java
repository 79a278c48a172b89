/*
 * Mixin invoker that lets code call renderShadowMap on SimpleCloudsRenderer from outside;
 * StormFogGateRendererMixin casts the renderer to it to render the storm-fog shadow map with a
 * null frustum.
 */
package dev.peltanix.performance.mixin;

import dev.nonamecrackers2.simpleclouds.client.framebuffer.ShadowMapBuffer;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public interface StormFogGateRendererInvoker {

	/**
	 * With remapping off, the name and parameter types must match the target method exactly.
	 */
	@Invoker("renderShadowMap")
	void bsc$renderShadowMap(ShadowMapBuffer shadowMap, Matrix4f mat,
			SingleSSBOShaderInstance shader, Frustum frustum);
}
