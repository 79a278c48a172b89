// Stand-in for Minecraft's ClientPacketListener class (not the real product): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class ClientPacketListener {
    /** Commands sent, in order (nothing goes over a network here). */
    public final List<String> sentCommands = new ArrayList<>();

    public void sendCommand(String command) {
        this.sentCommands.add(command);
    }
}
