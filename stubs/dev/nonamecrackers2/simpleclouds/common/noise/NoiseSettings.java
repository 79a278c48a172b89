// Stand-in for Simple Clouds' cloud noise settings (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.noise;

/** The vertical extent of a cloud type's layers, in cells above the cloud height. */
public record NoiseSettings(float startHeight, float endHeight) {
    public float getStartHeight() {
        return this.startHeight;
    }

    public float getEndHeight() {
        return this.endHeight;
    }
}
