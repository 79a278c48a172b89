package dev.peltanix.performance.mixin;

import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.ShaderStorageBufferObject;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Makes every cloud region data upload pass {@code true} as the last
 * {@code writeData} argument, so the region buffer is always orphaned on write.
 */
@Mixin(value = MultiRegionCloudMeshGenerator.class, remap = false)
public abstract class CloudRegionBufferOrphanMixin
{
	/**
	 * With require = 0, a missing call site leaves uploads unchanged instead of failing the mixin.
	 */
	@Redirect(method = "uploadCloudRegionData", at = @At(value = "INVOKE", target = "Ldev/nonamecrackers2/simpleclouds/client/shader/buffer/ShaderStorageBufferObject;writeData(Ljava/util/function/Consumer;IZ)V"), require = 0)
	private void bsc$orphanRegionWrite(ShaderStorageBufferObject buffer, Consumer<ByteBuffer> writer, int bytes, boolean invalidate)
	{
		// The caller's invalidate value is discarded, so true is passed even when the caller
		// asked for false.
		buffer.writeData(writer, bytes, true);
	}
}
