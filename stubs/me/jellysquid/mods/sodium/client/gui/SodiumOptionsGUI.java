// Stand-in for Embeddium's SodiumOptionsGUI (not the real product): a screen whose pages come from the construction event.
package me.jellysquid.mods.sodium.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.embeddedt.embeddium.api.OptionGUIConstructionEvent;

public class SodiumOptionsGUI extends Screen {
    private final List<OptionPage> pages = new ArrayList<>();

    /** Builds the page list by firing OptionGUIConstructionEvent, so listeners add their pages. */
    public SodiumOptionsGUI(Screen prevScreen) {
        super(Component.literal("Video Settings"));
        OptionGUIConstructionEvent.BUS.post(new OptionGUIConstructionEvent(pages));
    }

    public List<OptionPage> getPages() {
        return Collections.unmodifiableList(pages);
    }
}
