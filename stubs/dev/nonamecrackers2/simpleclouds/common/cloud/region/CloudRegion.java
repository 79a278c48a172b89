// Stand-in for Simple Clouds' CloudRegion (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.cloud.region;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix2f;

/**
 * A cloud formation: position and radius in cells, plain fields. The previous-tick values (the
 * "O" fields) start at the current ones. The 8-block cell literal in the world-space converters
 * and the 1600-block margin in intersects() are where the mod's @ModifyConstant hooks apply.
 */
public class CloudRegion {
    private final ResourceLocation cloudTypeId;
    private final float initialRadius;
    private float posX;
    private float posZ;
    private float posXO;
    private float posZO;
    private float radius;
    private float radiusO;
    private float stretch;

    public CloudRegion(ResourceLocation cloudTypeId, float posX, float posZ, float radius, float stretch) {
        this.cloudTypeId = cloudTypeId;
        this.posX = posX;
        this.posZ = posZ;
        this.posXO = posX;
        this.posZO = posZ;
        this.initialRadius = radius;
        this.radius = radius;
        this.radiusO = radius;
        this.stretch = stretch;
    }

    public ResourceLocation getCloudTypeId() {
        return this.cloudTypeId;
    }

    public float getPosX() {
        return this.posX;
    }

    public float getPosZ() {
        return this.posZ;
    }

    public float getPosX(float partialTick) {
        return this.posXO + (this.posX - this.posXO) * partialTick;
    }

    public float getPosZ(float partialTick) {
        return this.posZO + (this.posZ - this.posZO) * partialTick;
    }

    public void moveTo(float posX, float posZ) {
        this.posX = posX;
        this.posZ = posZ;
    }

    public float getRadius() {
        return this.radius;
    }

    public float getRadius(float partialTick) {
        return this.radiusO + (this.radius - this.radiusO) * partialTick;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getInitialRadius() {
        return this.initialRadius;
    }

    public float getStretch() {
        return this.stretch;
    }

    /** Plain: identity (no rotation or stretch applied). */
    public Matrix2f createTransform(float partialTick) {
        return new Matrix2f();
    }

    public float getWorldX() {
        return this.posX * 8.0F;
    }

    public float getWorldZ() {
        return this.posZ * 8.0F;
    }

    public float getWorldRadius() {
        return this.radius * 8.0F;
    }

    /** Plain stand-in: 0; holds the 8-block cell literal. */
    public float getInitialWorldRadius() {
        float cell = 8.0F;
        return 0.0F;
    }

    /** Plain stand-in: sets nothing; holds the 8-block cell literal. */
    public void setWorldRadius(float worldRadius) {
        float cell = 8.0F;
    }

    public void moveToWorldPos(float worldX, float worldZ) {
        this.posX = worldX / 8.0F;
        this.posZ = worldZ / 8.0F;
    }

    /** Plain stand-in: no overlap; holds the 1600-block margin literal. */
    public boolean intersects(CloudRegion other) {
        float margin = 1600.0F;
        return false;
    }
}
