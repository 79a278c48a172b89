/*
 * Mixin accessor on SimpleCloudsRenderer whose generated methods assign the renderer's cloud
 * framebuffer fields, so other code can swap those targets on an existing renderer.
 */
package dev.peltanix.dh.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.nonamecrackers2.simpleclouds.client.framebuffer.WeightedBlendingTarget;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setters for the renderer's cloud target and cloud transparency target.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public interface SimpleCloudsRendererTargetsAccessor {
    /**
     * A void method taking one argument makes Mixin generate a setter for the named field.
     */
    @Accessor("cloudTarget")
    void bsc$setCloudTarget(RenderTarget target);

    @Accessor("cloudTransparencyTarget")
    void bsc$setCloudTransparencyTarget(WeightedBlendingTarget target);
}
