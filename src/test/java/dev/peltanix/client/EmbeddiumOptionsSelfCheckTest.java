/*
 * Arms the options self check through a system property, then counts client ticks. The video
 * options screen must still be closed after 159 ticks and be open on the 160th. Fifty more ticks
 * must close it and print the success line to standard error, which the test captures.
 */
package dev.peltanix.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.embeddedt.embeddium.impl.gui.EmbeddiumVideoOptionsScreen;
import org.junit.jupiter.api.Test;

class EmbeddiumOptionsSelfCheckTest {

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    @Test
    void armedCheckOpensTheScreenAfterItsTicksThenReportsAndClosesIt() {
        // System properties persist for the rest of the JVM, so the check stays armed for later
        // tests in the same run.
        System.setProperty("bsc.optionsSelfCheck", "true");
        Minecraft mc = TestClient.start();
        mc.player = new LocalPlayer();
        EmbeddiumConfigIntegration.register();
        ticks(159);
        assertNull(mc.screen);
        ticks(1);
        assertInstanceOf(EmbeddiumVideoOptionsScreen.class, mc.screen);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for an autoflushing buffer and restored in finally, so a failing
        // tick does not leave later tests writing into the buffer.
        System.setErr(new PrintStream(log, true));
        try {
            ticks(50);
        } finally {
            System.setErr(err);
        }
        assertNull(mc.screen);
        assertTrue(log.toString().contains("OK: Embeddium was given 10 pages"), log.toString());
    }
}
