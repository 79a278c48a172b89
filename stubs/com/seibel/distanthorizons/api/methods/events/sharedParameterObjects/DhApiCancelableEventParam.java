// Stand-in for the Distant Horizons API's DhApiCancelableEventParam (not the real product): the value handed to a handler.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiCancelableEventParam<T> {
    public final T value;

    public DhApiCancelableEventParam(T value) {
        this.value = value;
    }
}
