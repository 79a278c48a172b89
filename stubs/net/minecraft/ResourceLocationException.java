// Stand-in for Minecraft's ResourceLocationException class (not the real product): only what the mod calls.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
