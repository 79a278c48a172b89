// Stand-in for the Distant Horizons API's IDhApiConfig (not the real product): only the graphics group.
package com.seibel.distanthorizons.api.interfaces.config;

import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;

@FunctionalInterface
public interface IDhApiConfig {
    IDhApiGraphicsConfig graphics();
}
