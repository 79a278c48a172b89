// Stand-in for Minecraft's ServerLevel class (not the real product): only what the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
}
