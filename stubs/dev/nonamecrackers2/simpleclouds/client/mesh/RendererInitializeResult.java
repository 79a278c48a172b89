// Stand-in for Simple Clouds' RendererInitializeResult (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh;

import java.util.ArrayList;
import java.util.List;

public class RendererInitializeResult {
    private final List<String> errors;

    private RendererInitializeResult(List<String> errors) {
        this.errors = List.copyOf(errors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getErrors() {
        return this.errors;
    }

    public static class Builder {
        private final List<String> errors = new ArrayList<>();

        public Builder addError(String error) {
            this.errors.add(error);
            return this;
        }

        public RendererInitializeResult build() {
            return new RendererInitializeResult(this.errors);
        }
    }
}
