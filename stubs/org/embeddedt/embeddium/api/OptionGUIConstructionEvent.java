// Stand-in for Embeddium's OptionGUIConstructionEvent (not the real product): listeners add pages to the options screen.
package org.embeddedt.embeddium.api;

import java.util.List;

import org.embeddedt.embeddium.api.eventbus.EmbeddiumEvent;
import org.embeddedt.embeddium.api.eventbus.EventHandlerRegistrar;
import org.embeddedt.embeddium.api.options.structure.OptionPage;

public class OptionGUIConstructionEvent extends EmbeddiumEvent {
    public static final EventHandlerRegistrar<OptionGUIConstructionEvent> BUS = new EventHandlerRegistrar<>();

    private final List<OptionPage> pages;

    /** pages: the screen's page list (mutable); addPage appends to it. */
    public OptionGUIConstructionEvent(List<OptionPage> pages) {
        this.pages = pages;
    }

    public void addPage(OptionPage page) {
        pages.add(page);
    }
}
