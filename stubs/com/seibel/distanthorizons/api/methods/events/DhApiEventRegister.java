// Stand-in for the Distant Horizons API's DhApiEventRegister (not the real product): keeps the handlers for a host.
package com.seibel.distanthorizons.api.methods.events;

import com.seibel.distanthorizons.api.objects.DhApiResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DhApiEventRegister {
    private static final Map<Class<?>, List<Object>> HANDLERS = new LinkedHashMap<>();

    /** Host side: when non-null, registrations fail with this message. */
    public static String failMessage;

    private DhApiEventRegister() {
    }

    public static synchronized <T> DhApiResult<Void> on(Class<T> eventClass, T handler) {
        if (failMessage != null) {
            return DhApiResult.createFail(failMessage);
        }
        HANDLERS.computeIfAbsent(eventClass, k -> new ArrayList<>()).add(handler);
        return DhApiResult.createSuccess(null);
    }

    /** Host side: the handlers registered for an event class, in registration order. */
    public static synchronized <T> List<T> handlers(Class<T> eventClass) {
        List<T> list = new ArrayList<>();
        for (Object handler : HANDLERS.getOrDefault(eventClass, List.of())) {
            list.add(eventClass.cast(handler));
        }
        return list;
    }
}
