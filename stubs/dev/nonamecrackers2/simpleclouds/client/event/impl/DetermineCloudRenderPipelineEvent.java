// Stand-in for Simple Clouds' DetermineCloudRenderPipelineEvent (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.event.impl;

import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;

import net.neoforged.bus.api.Event;

/** Posted by a host on a real bus; listeners override the pipeline, the host reads it back. */
public class DetermineCloudRenderPipelineEvent extends Event {
    private CloudsRenderPipeline pipeline;

    public DetermineCloudRenderPipelineEvent(CloudsRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void overridePipeline(CloudsRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public CloudsRenderPipeline getPipeline() {
        return this.pipeline;
    }
}
