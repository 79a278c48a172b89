// Stand-in for the Distant Horizons API's EDhApiDepthDirection (not the real product).
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiDepthDirection {
    REVERSE_Z
}
