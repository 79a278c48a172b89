// Stand-in for Simple Clouds' ShaderStorageBufferObject (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.shader.buffer;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * No GL buffer: writeData hands the writer a heap buffer of the given size and keeps it, with the
 * flag it was called with, so a host can read what was written.
 */
public class ShaderStorageBufferObject {
    private final int id;
    private final int binding;
    private ByteBuffer lastData;
    private boolean lastInvalidate;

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
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(0, size));
        writer.accept(buffer);
        this.lastData = buffer;
        this.lastInvalidate = invalidate;
    }

    public ByteBuffer getLastData() {
        return this.lastData;
    }

    public boolean wasLastWriteInvalidating() {
        return this.lastInvalidate;
    }
}
