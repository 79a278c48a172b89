// Stand-in for the Distant Horizons API's EDhApiDepthRange (not the real product).
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiDepthRange {
    ZERO_TO_POS_ONE
}
