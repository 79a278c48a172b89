package dev.peltanix.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.embeddedt.embeddium.api.options.structure.OptionPage;
import org.embeddedt.embeddium.impl.gui.EmbeddiumVideoOptionsScreen;
import org.slf4j.Logger;

/**
 * Opt-in automated check of the Embeddium video-options screen: once the world has settled it
 * opens the options screen, waits for it to render, screenshots it, and logs what Embeddium was
 * handed. Launch with -Dbsc.optionsSelfCheck=true.
 */
public final class EmbeddiumOptionsSelfCheck {

    /**
     * True only when the property's value is "true", case ignored.
     */
    static final boolean ENABLED = Boolean.getBoolean("bsc.optionsSelfCheck");

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int OPEN_AFTER_TICKS = 160;

    private static final int SHOT_AFTER_TICKS = 50;

    private int worldTicks;

    /** Ticks on the options screen; -1 while still waiting to open it. */
    private int openTicks = -1;

    private boolean done;

    private EmbeddiumOptionsSelfCheck() {
    }

    static void register() {
        NeoForge.EVENT_BUS.register(new EmbeddiumOptionsSelfCheck());
        LOGGER.info("[BSC options self-check] armed");
    }

    @SubscribeEvent
    public void onTick(ClientTickEvent.Post event) {
        // Only the end of each client tick is heard, so each tick counts once; done stops all work
        // after the single run.
        if (this.done) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        if (this.openTicks < 0) {
            // The world-tick count pauses while any screen is open and is never reset, so
            // OPEN_AFTER_TICKS (160 ticks, about 8 s at 20 ticks/s) means screen-free ticks.
            if (mc.screen != null) {
                return;
            }
            if (++this.worldTicks < OPEN_AFTER_TICKS) {
                return;
            }
            // Throwable also catches linkage errors from a missing Embeddium class; the check then
            // ends instead of failing on every tick.
            try {
                EmbeddiumVideoOptionsScreen options = new EmbeddiumVideoOptionsScreen(null, EmbeddiumVideoOptionsScreen.makePages());
                // Show a mod's page rather than Embeddium's own first tab.
                List<OptionPage> built = EmbeddiumConfigIntegration.lastBuilt();
                // Index 1 is the second page, so this needs at least two pages.
                if (built.size() > 1) {
                    preselect(built.get(1));
                }
                mc.setScreen(options);
            } catch (Throwable t) {
                LOGGER.error("[BSC options self-check] FAILED: Embeddium's video settings could not be opened", t);
                this.done = true;
                return;
            }
            this.openTicks = 0;
            return;
        }

        // Counted whether or not the screen stays open; the result check reports a closed screen.
        if (++this.openTicks < SHOT_AFTER_TICKS) {
            return;
        }
        // Set before the screenshot, so an exception from it or from logging cannot repeat the
        // check on later ticks.
        this.done = true;

        List<OptionPage> built = EmbeddiumConfigIntegration.lastBuilt();
        int options = 0;
        for (OptionPage page : built) {
            options += page.getOptions().size();
        }
        String screen = mc.screen == null ? "none" : mc.screen.getClass().getName();
        if (built.isEmpty() || mc.screen == null) {
            LOGGER.error("[BSC options self-check] FAILED: {} pages, {} options, screen on display: {}", built.size(), options, screen);
        } else {
            LOGGER.info("[BSC options self-check] OK: Embeddium was given {} pages with {} options; "
                    + "screen on display: {}", built.size(), options, screen);
        }

        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Screenshot.grab(mc.gameDirectory, "bsc-options-" + stamp + ".png", mc.getMainRenderTarget(),
                component -> LOGGER.info("[BSC options self-check] screenshot: {}", component.getString()));

        mc.setScreen(null);
    }

    /** Points Embeddium's GUI at a page by name through its static selected-tab field. */
    private static void preselect(OptionPage page) {
        try {
            Field selected = EmbeddiumVideoOptionsScreen.class.getDeclaredField("tabFrameSelectedTab");
            selected.setAccessible(true);
            @SuppressWarnings("unchecked")
            AtomicReference<Component> value = (AtomicReference<Component>) selected.get(null);
            value.set(page.getName());
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.info("[BSC options self-check] could not preselect a page ({}); the screenshot shows Embeddium's first", e.toString());
        }
    }
}
