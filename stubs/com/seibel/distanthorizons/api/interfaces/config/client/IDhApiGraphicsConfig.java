// Stand-in for the Distant Horizons API's IDhApiGraphicsConfig (not the real product): only what the mod calls.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiGraphicsConfig {
    /** LOD draw distance, in chunks. */
    IDhApiConfigValue<Integer> chunkRenderDistance();

    IDhApiConfigValue<Boolean> renderingEnabled();

    IDhApiFogConfig fog();
}
