// Stand-in for Simple Clouds' ShaderStorageBufferObject (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.shader.buffer;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/** No GL buffer: an id and a binding point; writeData uploads nothing. */
public class ShaderStorageBufferObject {
    private final int id;
    private final int binding;

    public ShaderStorageBufferObject(int id, int binding) {
        this.id = id;
        this.binding = binding;
    }

    public int getId() {
        return this.id;
    }

    public int getBinding() {
        return this.binding;
    }

    public void writeData(Consumer<ByteBuffer> writer, int size, boolean invalidate) {
    }
}
