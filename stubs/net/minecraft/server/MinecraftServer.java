// Stand-in for Minecraft's MinecraftServer class (not the real product): only what the mod calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

public abstract class MinecraftServer {
    /** Host/test state. */
    public final List<ServerLevel> levels = new ArrayList<>();

    public Iterable<ServerLevel> getAllLevels() {
        return this.levels;
    }

    /** There is no server thread here, so the task runs at once. */
    public void execute(Runnable task) {
        task.run();
    }
}
