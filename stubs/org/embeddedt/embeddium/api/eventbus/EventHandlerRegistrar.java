// Stand-in for Embeddium's EventHandlerRegistrar (not the real product): the listeners of one event.
package org.embeddedt.embeddium.api.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventHandlerRegistrar<T extends EmbeddiumEvent> {
    private final List<Handler<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Handler<T> listener) {
        listeners.add(listener);
    }

    /** Calls each listener in the order added; false, as no event here is ever canceled. */
    public boolean post(T event) {
        for (Handler<T> listener : listeners) {
            listener.acceptEvent(event);
        }
        return false;
    }

    @FunctionalInterface
    public interface Handler<T extends EmbeddiumEvent> {
        void acceptEvent(T event);
    }
}
