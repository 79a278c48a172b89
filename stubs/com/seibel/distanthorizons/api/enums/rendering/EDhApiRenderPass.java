// Stand-in for the Distant Horizons API's EDhApiRenderPass (not the real product).
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiRenderPass {
    OPAQUE,
    TRANSPARENT
}
