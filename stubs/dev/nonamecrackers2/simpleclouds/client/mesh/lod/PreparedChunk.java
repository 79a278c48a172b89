// Stand-in for Simple Clouds' PreparedChunk (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh.lod;

import net.minecraft.world.phys.AABB;

/** One mesh chunk of a level-of-detail layout; bounds are in cloud cells. */
public record PreparedChunk(int lodLevel, int lodScale, int x, int z, int noOcclusionDirectionIndex, AABB bounds) {
}
