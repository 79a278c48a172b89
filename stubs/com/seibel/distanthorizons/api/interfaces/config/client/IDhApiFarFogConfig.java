// Stand-in for the Distant Horizons API's IDhApiFarFogConfig (not the real product): only what the mod calls.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

@FunctionalInterface
public interface IDhApiFarFogConfig {
    /** Where the far fog starts, as a factor of the LOD draw distance. */
    IDhApiConfigValue<Float> farFogStartDistance();
}
