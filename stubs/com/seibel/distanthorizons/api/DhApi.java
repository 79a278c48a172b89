// Stand-in for the Distant Horizons API's DhApi (not the real product): only what the mod calls.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;

public final class DhApi {
    /** Host side: the API version reported. */
    public static int apiMajorVersion;
    public static int apiMinorVersion;

    private DhApi() {
    }

    public static int getApiMajorVersion() {
        return apiMajorVersion;
    }

    public static int getApiMinorVersion() {
        return apiMinorVersion;
    }

    /** Objects Distant Horizons sets once it is ready; null until then (a host assigns them). */
    public static final class Delayed {
        public static IDhApiRenderProxy renderProxy;
        public static IDhApiConfig configs;

        private Delayed() {
        }
    }
}
