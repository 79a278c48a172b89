// Stand-in for Embeddium's OptionGUIConstructionEvent (not the real product): listeners add pages to the options screen.
package org.embeddedt.embeddium.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import me.jellysquid.mods.sodium.client.gui.options.OptionPage;

public class OptionGUIConstructionEvent {
    public static final Bus BUS = new Bus();

    private final List<OptionPage> pages;

    /** pages: the screen's page list (mutable); addPage appends to it. */
    public OptionGUIConstructionEvent(List<OptionPage> pages) {
        this.pages = pages;
    }

    public void addPage(OptionPage page) {
        pages.add(page);
    }

    /** The pages of the screen under construction, including those the listeners added. */
    public List<OptionPage> getPages() {
        return pages;
    }

    /** The listeners of the event. */
    public static final class Bus {
        private final List<Consumer<OptionGUIConstructionEvent>> listeners = new CopyOnWriteArrayList<>();

        private Bus() {
        }

        public void addListener(Consumer<OptionGUIConstructionEvent> listener) {
            listeners.add(listener);
        }

        /** Calls each listener in the order added. */
        public OptionGUIConstructionEvent post(OptionGUIConstructionEvent event) {
            for (Consumer<OptionGUIConstructionEvent> listener : listeners) {
                listener.accept(event);
            }
            return event;
        }

        /** Host side: forgets every listener. */
        public void clearListeners() {
            listeners.clear();
        }
    }
}
