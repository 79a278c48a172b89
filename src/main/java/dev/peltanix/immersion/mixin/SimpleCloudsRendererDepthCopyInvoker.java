/*
 * Exposes the renderer's private _copyDepthSafe as an interface method; code casts a
 * SimpleCloudsRenderer to this interface to call it.
 */
package dev.peltanix.immersion.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls Simple Clouds' guarded depth copy between two targets.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public interface SimpleCloudsRendererDepthCopyInvoker
{
	/**
	 * Mixin requires these parameter types to match the target method.
	 */
	@Invoker("_copyDepthSafe")
	void bsc$copyDepthSafe(RenderTarget to, RenderTarget from);
}
