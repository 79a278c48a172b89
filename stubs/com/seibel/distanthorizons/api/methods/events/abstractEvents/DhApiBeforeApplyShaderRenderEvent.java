// Stand-in for the Distant Horizons API's DhApiBeforeApplyShaderRenderEvent (not the real product).
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

public abstract class DhApiBeforeApplyShaderRenderEvent {
    /** Called by the host (Distant Horizons) before it applies its shader, once per render pass. */
    public abstract void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> event);
}
