package dev.peltanix.performance.mesh;

/**
 * Mixed into Simple Clouds' compute shader type.
 */
public interface BscSsboShader {
    /** Rebinds the shader's storage blocks if its program was relinked. */
    void bsc$rebindIfRelinked();
}
