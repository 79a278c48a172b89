// Stand-in for Blaze3D's VertexSorting interface (not the real product): only what the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexSorting {
    /** Keeps the given order: the stand-in sorts nothing. */
    VertexSorting DISTANCE_TO_ORIGIN = centroids -> {
        int[] order = new int[centroids.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    };

    int[] sort(Vector3f[] centroids);
}
