package dev.peltanix.immersion.mixin;

import dev.peltanix.immersion.CloudGlass;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.ShaderSupportPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clouds behind glass with a shader pack: the shader-support pipeline draws the clouds after the level, so
 * {@link CloudGlass} captured the scene's depth before the translucent blocks. Its depth copy into the cloud
 * target reads that capture, and the glass filter is fed to the clouds it then draws.
 */
@Mixin(value = ShaderSupportPipeline.class, remap = false)
public abstract class ShaderSupportPipelineGlassMixin
{
	@Redirect(method = "afterLevel", at = @At(value = "INVOKE",
			target = "Ldev/nonamecrackers2/simpleclouds/client/renderer/SimpleCloudsRenderer;copyDepthFromMainToClouds()V"))
	private void bsc$copyDepthFromCapture(SimpleCloudsRenderer renderer)
	{
		CloudGlass.beforeClouds();
		CloudGlass.copyDepthToClouds(renderer);
	}

	@Inject(method = "afterLevel", at = @At("RETURN"))
	private void bsc$glassDone(Minecraft mc, SimpleCloudsRenderer renderer, Matrix4f camMat, Matrix4f projMat, float partialTick,
			double camX, double camY, double camZ, Frustum frustum, CallbackInfo ci)
	{
		CloudGlass.afterClouds();
	}
}
