/*
 * Checks that DhCompat reports no recent render until a DH pass arrives, and that its near plane
 * comes from the opaque pass's projection.
 */
package dev.peltanix.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class DhCompatTest {

    @Test
    void nearPlaneFromTheCapturedOpaqueProjection() {
        DhCompat.init();
        assertFalse(DhCompat.renderedRecently());
        TestDh.render(EDhApiRenderPass.OPAQUE, new Matrix4f().perspective(1.5F, 1.6F, 10.0F, 5000.0F));
        // A near plane of 99 here shows that the transparent pass does not replace the captured
        // value of 10.
        TestDh.render(EDhApiRenderPass.TRANSPARENT, new Matrix4f().perspective(1.5F, 1.6F, 99.0F, 5000.0F));
        assertTrue(DhCompat.renderedRecently());
        assertEquals(10.0F, DhCompat.projectionNearPlane(), 0.01F);
    }
}
