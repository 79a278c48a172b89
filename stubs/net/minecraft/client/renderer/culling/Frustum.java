// Stand-in for Minecraft's Frustum class (not the real product): only what the mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
