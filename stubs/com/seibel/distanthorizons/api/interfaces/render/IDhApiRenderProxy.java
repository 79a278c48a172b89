// Stand-in for the Distant Horizons API's IDhApiRenderProxy (not the real product): only what the mod calls.
package com.seibel.distanthorizons.api.interfaces.render;

import com.seibel.distanthorizons.api.enums.config.EDhApiDepthDirection;
import com.seibel.distanthorizons.api.enums.config.EDhApiDepthRange;
import com.seibel.distanthorizons.api.objects.DhApiResult;

public interface IDhApiRenderProxy {
    DhApiResult<Integer> getDhDepthTextureGlId();

    /** May throw IllegalStateException while not settled yet. */
    EDhApiDepthDirection getDepthDirection();

    /** May throw IllegalStateException while not settled yet. */
    EDhApiDepthRange getDepthRange();
}
