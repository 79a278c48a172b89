// Stand-in for Simple Clouds' MixinFrustumAccessor (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.mixin;

/**
 * In Simple Clouds this is an accessor mixed into Minecraft's Frustum. Here it is a plain
 * interface: a host that wants the cast to succeed passes a Frustum subclass implementing it.
 */
public interface MixinFrustumAccessor {
    boolean simpleclouds$cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
}
