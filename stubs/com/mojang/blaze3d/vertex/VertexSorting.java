// Stand-in for Blaze3D's VertexSorting interface (not the real product): only what the mod calls.
package com.mojang.blaze3d.vertex;

/** The stand-in sorts nothing. */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {
    };
}
