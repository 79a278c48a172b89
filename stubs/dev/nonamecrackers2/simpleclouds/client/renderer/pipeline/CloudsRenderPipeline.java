// Stand-in for Simple Clouds' CloudsRenderPipeline (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.renderer.pipeline;

/** The renderer's pipeline; the stand-in's renderer hands it no stage, so it declares none. */
public interface CloudsRenderPipeline {
    CloudsRenderPipeline DEFAULT = new DefaultPipeline();
}
