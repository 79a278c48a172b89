// Stand-in for the Distant Horizons API's IDhApiConfigValue (not the real product): only getValue().
package com.seibel.distanthorizons.api.interfaces.config;

@FunctionalInterface
public interface IDhApiConfigValue<T> {
    T getValue();
}
