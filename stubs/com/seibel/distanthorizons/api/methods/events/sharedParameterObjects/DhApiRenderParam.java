// Stand-in for the Distant Horizons API's DhApiRenderParam (not the real product): only the fields the mod reads.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

public class DhApiRenderParam {
    public final EDhApiRenderPass renderPass;
    /** Distant Horizons' projection, row-major. */
    public final DhApiMat4f dhProjectionMatrix;
    /** The game's modelview, row-major. */
    public final DhApiMat4f mcModelViewMatrix;
    public final float nearClipPlane;
    public final float farClipPlane;

    public DhApiRenderParam(EDhApiRenderPass renderPass, DhApiMat4f dhProjectionMatrix, DhApiMat4f mcModelViewMatrix,
            float nearClipPlane, float farClipPlane) {
        this.renderPass = renderPass;
        this.dhProjectionMatrix = dhProjectionMatrix;
        this.mcModelViewMatrix = mcModelViewMatrix;
        this.nearClipPlane = nearClipPlane;
        this.farClipPlane = farClipPlane;
    }
}
