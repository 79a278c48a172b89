// Stand-in for Simple Clouds' InstanceableMesh (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh.instancing;

/** Holds the two fields the mod's accessor reads; no GL vertex array is made. */
public class InstanceableMesh {
    private int arrayObjectId;
    private int totalIndices;

    public InstanceableMesh(int arrayObjectId, int totalIndices) {
        this.arrayObjectId = arrayObjectId;
        this.totalIndices = totalIndices;
    }
}
