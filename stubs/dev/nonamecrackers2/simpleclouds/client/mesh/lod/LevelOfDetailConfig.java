// Stand-in for Simple Clouds' LevelOfDetailConfig (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh.lod;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in does not lay chunks out: the prepared chunks are a plain list a host fills, and the
 * effective chunk span is the primary span.
 */
public class LevelOfDetailConfig {
    private final int primaryChunkSpan;
    private final LevelOfDetail[] lods;
    private final List<PreparedChunk> preparedChunks = new ArrayList<>();

    public LevelOfDetailConfig(int primaryChunkSpan, LevelOfDetail... lods) {
        this.primaryChunkSpan = primaryChunkSpan;
        this.lods = lods;
    }

    public int getPrimaryChunkSpan() {
        return this.primaryChunkSpan;
    }

    public LevelOfDetail[] getLods() {
        return this.lods;
    }

    public List<PreparedChunk> getPreparedChunks() {
        return this.preparedChunks;
    }

    public int getEffectiveChunkSpan() {
        return this.primaryChunkSpan;
    }
}
