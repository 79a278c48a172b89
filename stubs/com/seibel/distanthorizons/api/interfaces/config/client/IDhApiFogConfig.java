// Stand-in for the Distant Horizons API's IDhApiFogConfig (not the real product): only what the mod calls.
package com.seibel.distanthorizons.api.interfaces.config.client;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

public interface IDhApiFogConfig {
    IDhApiConfigValue<Boolean> enableDhFog();

    IDhApiFarFogConfig farFog();
}
