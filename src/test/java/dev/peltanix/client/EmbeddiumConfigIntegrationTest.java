/*
 * Drives Embeddium's video options screen after registering the integration once for the whole
 * class. It checks the page count, the slider ranges, a write and read of every option, and that
 * lastBuilt tracks the most recent build, emptied when a build fails. Slider bounds are private,
 * so range reads them through reflection. Every test starts a client first, because the
 * registration and config state are shared.
 */
package dev.peltanix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.server.IntegratedServer;

import org.embeddedt.embeddium.api.OptionGUIConstructionEvent;
import org.embeddedt.embeddium.api.options.control.SliderControl;
import org.embeddedt.embeddium.api.options.structure.Option;
import org.embeddedt.embeddium.api.options.structure.OptionPage;
import org.embeddedt.embeddium.impl.gui.EmbeddiumVideoOptionsScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EmbeddiumConfigIntegrationTest {

    @BeforeAll
    static void register() {
        // Registered once before all tests, so each screen build in the class goes through the
        // same listener.
        EmbeddiumConfigIntegration.register();
    }

    private static List<Option<?>> options(List<OptionPage> pages) {
        // Keeps page and option order, so indices line up between the two loops of the write test.
        return pages.stream().<Option<?>>flatMap(page -> page.getOptions().stream()).toList();
    }

    /** A slider's min, max or interval: Embeddium's SliderControl keeps them in private fields, with no getters. */
    private static int range(SliderControl slider, String field) throws ReflectiveOperationException {
        Field value = SliderControl.class.getDeclaredField(field);
        value.setAccessible(true);
        // getDeclaredField finds only fields declared on SliderControl itself, and getInt needs
        // the field to hold an int.
        return value.getInt(slider);
    }

    @Test
    void constructingTheScreenAddsThePagesWithValidSliders() throws ReflectiveOperationException {
        TestClient.start();
        List<OptionPage> pages = EmbeddiumVideoOptionsScreen.makePages();
        // The count covers every page built, Embeddium's and the mod's, so adding a page means
        // changing it.
        assertEquals(10, pages.size());
        assertEquals(pages, EmbeddiumConfigIntegration.lastBuilt());
        for (Option<?> option : options(pages)) {
            if (option.getControl() instanceof SliderControl s) {
                int value = (Integer) option.getValue();
                int min = range(s, "min");
                int max = range(s, "max");
                // A slider is valid when its range is non-empty, divides evenly by its step and
                // holds the current value. For example, min 12, max 48 and step 4 pass, since 36
                // is a multiple of 4.
                assertTrue(min < max && (max - min) % range(s, "interval") == 0
                        && value >= min && value <= max, option.getId().toString());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void everyOptionWritesAndReadsItsOwnSetting() throws ReflectiveOperationException {
        // A singleplayer server is set so the world options accept writes here.
        TestClient.start().setSingleplayerServer(new IntegratedServer());
        List<Option<?>> options = options(EmbeddiumVideoOptionsScreen.makePages());
        List<Object> written = new ArrayList<>();
        for (Option<?> option : options) {
            Object value = option.getValue();
            // A slider moves to whichever end it is not at, to min if it sits at max and to max
            // otherwise; a boolean flips. Every write therefore changes the value, e.g. 20 in
            // 10..50 becomes 50.
            Object target = option.getControl() instanceof SliderControl s
                    ? (Object) (value.equals(range(s, "max")) ? range(s, "min") : range(s, "max"))
                    : (Object) !(Boolean) value;
            ((Option<Object>) option).setValue(target);
            written.add(target);
        }
        // Read back after all writes: an option bound to another's setting reads that one's value.
        for (int i = 0; i < options.size(); i++) {
            assertEquals(written.get(i), options.get(i).getValue(), options.get(i).getId().toString());
        }
    }

    @Test
    void aFailedBuildEmptiesLastBuilt() {
        TestClient.start();
        EmbeddiumVideoOptionsScreen.makePages();
        assertFalse(EmbeddiumConfigIntegration.lastBuilt().isEmpty());
        // A screen whose page list refuses pages: the hand-over throws inside the mod's listener.
        OptionGUIConstructionEvent.BUS.post(new OptionGUIConstructionEvent(List.of()));
        // The failed build must leave lastBuilt empty rather than still holding the pages of the
        // build before it.
        assertTrue(EmbeddiumConfigIntegration.lastBuilt().isEmpty());
    }
}
