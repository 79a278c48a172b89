package dev.peltanix.immersion;

/**
 * The in-cloud state of the current frame, shared by the mesh path, the near pass, the rain haze and the cloud
 * pass uniforms.
 */
public final class InteriorFillState {

    /** How deep the camera is inside a cloud, 0..1, smoothed over frames. */
    public static float envelopment;
    /** Interior-fill strength, 0..1; 0 while the fill is off. */
    public static float strength;
    /** The in-cloud view distance in cloud cells. */
    public static float viewDistCells;

    private InteriorFillState() {
    }
}
