// Stand-in for Simple Clouds' SimpleCloudsCompatHelper (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.nonamecrackers2.simpleclouds.client.mesh.RendererInitializeResult;

import net.minecraft.client.Minecraft;

public class SimpleCloudsCompatHelper {
    private SimpleCloudsCompatHelper() {
    }

    /** The stand-in finds no compatibility errors. */
    public static RendererInitializeResult findCompatErrors() {
        return RendererInitializeResult.builder().build();
    }

    public static RenderTarget getMainRenderTarget() {
        return Minecraft.getInstance().getMainRenderTarget();
    }
}
