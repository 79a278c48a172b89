// Stand-in for Minecraft's MouseHandler class (not the real product): only what the mod calls.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;

    public boolean isMouseGrabbed() {
        return this.mouseGrabbed;
    }

    public void releaseMouse() {
        this.mouseGrabbed = false;
    }
}
