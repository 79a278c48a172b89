// Stand-in for Minecraft's LocalPlayer class (not the real product): only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public ClientPacketListener connection = new ClientPacketListener();
    public float xRotO;
    public float yRotO;
    private double x;
    private double y;
    private double z;

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * This, setYRot and setDeltaMovement store nothing here; Minecraft's player keeps its rotation
     * and motion.
     */
    public void setXRot(float xRot) {
    }

    public void setYRot(float yRot) {
    }

    public void setDeltaMovement(double x, double y, double z) {
    }

    public void displayClientMessage(Component message, boolean overlay) {
    }
}
