package dev.peltanix.performance.mixin;

import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.ShaderStorageBufferObject;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the buffer write in {@code doStormPostProcessing} so it always invalidates the
 * buffer before uploading its data.
 *
 * No-op if renamed upstream (require=0).
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class StormLightningBufferOrphanMixin {

	@Redirect(method = "doStormPostProcessing",
			at = @At(value = "INVOKE",
					target = "Ldev/nonamecrackers2/simpleclouds/client/shader/buffer/ShaderStorageBufferObject;writeData(Ljava/util/function/Consumer;IZ)V"),
			require = 0)
	private void bsc$orphanLightningWrite(ShaderStorageBufferObject buffer,
			Consumer<ByteBuffer> consumer, int size, boolean invalidate) {
		// The caller's invalidate flag is ignored. The consumer and size pass through unchanged,
		// so the invalidation is the only difference from the original call.
		buffer.writeData(consumer, size, true);
	}
}
