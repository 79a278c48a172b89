// Stand-in for Minecraft's Frustum class (not the real product): only what the mod calls.
package net.minecraft.client.renderer.culling;

import org.joml.Matrix4f;

public class Frustum {
    public Frustum(Matrix4f frustum, Matrix4f projection) {
    }
}
