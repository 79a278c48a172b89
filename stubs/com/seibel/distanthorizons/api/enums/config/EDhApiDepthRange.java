// Stand-in for the Distant Horizons API's EDhApiDepthRange (not the real product).
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiDepthRange {
    NEG_ONE_TO_POS_ONE,
    ZERO_TO_POS_ONE
}
