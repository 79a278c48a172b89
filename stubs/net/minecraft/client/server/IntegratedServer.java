// Stand-in for Minecraft's IntegratedServer class (not the real product): only what the mod calls.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
