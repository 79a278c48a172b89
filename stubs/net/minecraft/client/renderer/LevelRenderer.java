// Stand-in for Minecraft's LevelRenderer class (not the real product): only what the mod calls.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class LevelRenderer {
    /** Host/test state: set only with shader transparency ("Fabulous"). */
    @Nullable
    public RenderTarget translucentTarget;

    @Nullable
    public RenderTarget getTranslucentTarget() {
        return this.translucentTarget;
    }
}
