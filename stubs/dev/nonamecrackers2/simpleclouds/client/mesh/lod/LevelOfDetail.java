// Stand-in for Simple Clouds' LevelOfDetail (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh.lod;

public record LevelOfDetail(int chunkScale, int spread) {
}
