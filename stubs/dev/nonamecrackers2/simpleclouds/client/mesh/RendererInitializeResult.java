// Stand-in for Simple Clouds' RendererInitializeResult (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh;

public class RendererInitializeResult {
    private RendererInitializeResult() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public RendererInitializeResult build() {
            return new RendererInitializeResult();
        }
    }
}
