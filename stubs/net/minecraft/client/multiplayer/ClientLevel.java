// Stand-in for Minecraft's ClientLevel class (not the real product): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    /** Host/test state. */
    public Vec3 skyColor = new Vec3(0.5, 0.7, 1.0);
    public float skyDarken = 1.0F;

    public Vec3 getSkyColor(Vec3 position, float partialTick) {
        return this.skyColor;
    }

    public float getSkyDarken(float partialTick) {
        return this.skyDarken;
    }
}
