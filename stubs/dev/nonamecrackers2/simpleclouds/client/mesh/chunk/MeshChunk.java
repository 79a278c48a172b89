// Stand-in for Simple Clouds' MeshChunk (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh.chunk;

import java.util.Optional;

import dev.nonamecrackers2.simpleclouds.client.mesh.lod.PreparedChunk;

import net.minecraft.world.phys.AABB;

/** One mesh chunk: its layout entry, its bounds (cells) and plain element counters; no GL. */
public class MeshChunk {
    private final PreparedChunk chunkInfo;
    private final BufferSet opaqueBuffers;
    private final Optional<BufferSet> transparentBuffers;
    private final float minX, minY, minZ, maxX, maxY, maxZ;

    public MeshChunk(PreparedChunk chunkInfo, int opaqueCapacity, int opaqueOffset, int opaqueStride,
            int transparentCapacity, int transparentOffset, int transparentStride, boolean transparency) {
        this.chunkInfo = chunkInfo;
        this.opaqueBuffers = new BufferSet(opaqueCapacity);
        this.transparentBuffers = transparency ? Optional.of(new BufferSet(transparentCapacity)) : Optional.empty();
        AABB b = chunkInfo.bounds();
        this.minX = (float) b.minX;
        this.minY = (float) b.minY;
        this.minZ = (float) b.minZ;
        this.maxX = (float) b.maxX;
        this.maxY = (float) b.maxY;
        this.maxZ = (float) b.maxZ;
    }

    public PreparedChunk getChunkInfo() {
        return this.chunkInfo;
    }

    public BufferSet getOpaqueBuffers() {
        return this.opaqueBuffers;
    }

    public Optional<BufferSet> getTransparentBuffers() {
        return this.transparentBuffers;
    }

    public float getBoundsMinX() {
        return this.minX;
    }

    public float getBoundsMinY() {
        return this.minY;
    }

    public float getBoundsMinZ() {
        return this.minZ;
    }

    public float getBoundsMaxX() {
        return this.maxX;
    }

    public float getBoundsMaxY() {
        return this.maxY;
    }

    public float getBoundsMaxZ() {
        return this.maxZ;
    }

    /** Plain: there is no fade animation to restart. */
    public void resetAlpha() {
    }

    /** Plain: there is no fade animation to switch. */
    public void setFadeEnabled(boolean fadeEnabled) {
    }

    /** Plain: fully opaque, no fade animation. */
    public float getAlpha(float partialTick) {
        return 1.0F;
    }

    /** Element counters of one buffer section. */
    public static class BufferSet {
        private int elementCount;

        public BufferSet(int capacity) {
        }

        public int getElementCount() {
            return this.elementCount;
        }

        public void setTotalElementCount(int elementCount) {
            this.elementCount = elementCount;
        }
    }
}
