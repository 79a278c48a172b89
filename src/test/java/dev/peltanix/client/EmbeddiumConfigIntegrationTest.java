package dev.peltanix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;

import java.util.ArrayList;
import java.util.List;

import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;
import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.control.SliderControl;

import net.minecraft.client.server.IntegratedServer;

import org.embeddedt.embeddium.api.OptionGUIConstructionEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EmbeddiumConfigIntegrationTest {

    @BeforeAll
    static void register() {
        EmbeddiumConfigIntegration.register();
    }

    private static List<Option<?>> options(List<OptionPage> pages) {
        return pages.stream().<Option<?>>flatMap(page -> page.getOptions().stream()).toList();
    }

    @Test
    void constructingTheScreenAddsThePagesWithValidSliders() {
        TestClient.start();
        List<OptionPage> pages = new SodiumOptionsGUI(null).getPages();
        assertEquals(10, pages.size());
        assertEquals(pages, EmbeddiumConfigIntegration.lastBuilt());
        for (Option<?> option : options(pages)) {
            if (option.getControl() instanceof SliderControl s) {
                int value = (Integer) option.getValue();
                assertTrue(s.getMin() < s.getMax() && (s.getMax() - s.getMin()) % s.getInterval() == 0
                        && value >= s.getMin() && value <= s.getMax(), option.getId().toString());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void everyOptionWritesAndReadsItsOwnSetting() {
        TestClient.start().setSingleplayerServer(new IntegratedServer());
        List<Option<?>> options = options(new SodiumOptionsGUI(null).getPages());
        List<Object> written = new ArrayList<>();
        for (Option<?> option : options) {
            Object value = option.getValue();
            Object target = option.getControl() instanceof SliderControl s
                    ? (Object) (value.equals(s.getMax()) ? s.getMin() : s.getMax()) : (Object) !(Boolean) value;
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
        new SodiumOptionsGUI(null);
        assertEquals(10, EmbeddiumConfigIntegration.lastBuilt().size());
        // A screen whose page list refuses pages: the hand-over throws inside the mod's listener.
        OptionGUIConstructionEvent.BUS.post(new OptionGUIConstructionEvent(List.of()));
        assertTrue(EmbeddiumConfigIntegration.lastBuilt().isEmpty());
    }
}
