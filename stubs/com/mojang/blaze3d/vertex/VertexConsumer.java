// Stand-in for Blaze3D's VertexConsumer interface (not the real product): only what the mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setLight(int packedLight);
}
