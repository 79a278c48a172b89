// Stand-in for Minecraft's Camera class (not the real product): only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public Vec3 getPosition() {
        return this.position;
    }

    /** Host/test hook. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vector3f getUpVector() {
        return this.up;
    }

    public Vector3f getLeftVector() {
        return this.left;
    }

    public FogType getFluidInCamera() {
        return FogType.NONE;
    }
}
