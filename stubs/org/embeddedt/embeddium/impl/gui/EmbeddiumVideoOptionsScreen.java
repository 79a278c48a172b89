// Stand-in for Embeddium's EmbeddiumVideoOptionsScreen (not the real product): the video settings screen, built from
// the page list that makePages() gathers through OptionGUIConstructionEvent.
package org.embeddedt.embeddium.impl.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.embeddedt.embeddium.api.OptionGUIConstructionEvent;
import org.embeddedt.embeddium.api.options.structure.OptionPage;

public class EmbeddiumVideoOptionsScreen extends Screen {
    /** The name of the tab the screen opens on; nothing here reads it. */
    private static final AtomicReference<Component> tabFrameSelectedTab = new AtomicReference<>(null);

    public EmbeddiumVideoOptionsScreen(Screen prev, List<OptionPage> pages) {
        super(Component.literal("Embeddium Options"));
    }

    /** Fires OptionGUIConstructionEvent on a list with none of Embeddium's own pages, so it holds the listeners' pages. */
    public static List<OptionPage> makePages() {
        List<OptionPage> pages = new ArrayList<>();
        OptionGUIConstructionEvent.BUS.post(new OptionGUIConstructionEvent(pages));
        return List.copyOf(pages);
    }
}
