// Stand-in for the Distant Horizons API's 4x4 matrix (not the real product): 16 values, row-major.
package com.seibel.distanthorizons.api.objects.math;

public class DhApiMat4f {
    private final float[] values;

    /** values: 16 floats, row-major (values[row * 4 + column]). */
    public DhApiMat4f(float[] values) {
        if (values.length != 16) {
            throw new IllegalArgumentException("a 4x4 matrix needs 16 values");
        }
        this.values = values.clone();
    }

    /** A copy of the 16 values, row-major. */
    public float[] getValuesAsArray() {
        return values.clone();
    }
}
