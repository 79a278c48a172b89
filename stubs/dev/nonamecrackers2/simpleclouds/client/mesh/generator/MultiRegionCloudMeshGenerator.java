// Stand-in for Simple Clouds' MultiRegionCloudMeshGenerator (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh.generator;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.BindingManager;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.ShaderStorageBufferObject;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudGetter;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The generator over the formations of a cloud getter. Plain stand-in bodies: chunk settings come
 * from the cloud types at the chunk's four corners; the region buffer (a plain object, no GL)
 * receives 32 bytes per formation, up to 10 formations in 320 bytes - the literals the mod's
 * @ModifyConstant hooks raise.
 */
public class MultiRegionCloudMeshGenerator extends CloudMeshGenerator {
    private static final int BYTES_PER_REGION = 32;

    private final CloudGetter cloudGetter;
    @Nullable
    private ShaderStorageBufferObject cloudRegionBuffer;
    private int cloudRegionBufferBytes;
    private int cloudRegionTextureId;

    public MultiRegionCloudMeshGenerator(CloudGetter cloudGetter, ResourceLocation meshShaderLoc, int shaderType, boolean fadeNearOrigin,
            boolean shadedClouds, LevelOfDetailConfig lodConfig, boolean useTransparency, boolean useFixedMeshDataSectionSize,
            Supplier<Integer> meshGenInterval) {
        super(meshShaderLoc, shaderType, fadeNearOrigin, shadedClouds, lodConfig, useTransparency, useFixedMeshDataSectionSize,
                meshGenInterval);
        this.cloudGetter = cloudGetter;
    }

    @Override
    protected void initExtra(ResourceManager manager) {
        int binding = BindingManager.getAvailableShaderStorageBinding();
        BindingManager.useShaderStorageBinding(binding);
        this.cloudRegionBufferBytes = 320;
        this.cloudRegionBuffer = new ShaderStorageBufferObject(0, binding);
    }

    @Override
    protected void onOffGen() {
        super.onOffGen();
    }

    @Override
    protected int prepareMeshGen(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum, int genInterval, float partialTick) {
        this.uploadCloudRegionData(partialTick);
        return super.prepareMeshGen(originX, originY, originZ, meshGenOffsetX, meshGenOffsetZ, frustum, genInterval, partialTick);
    }

    /** Writes position, radius and stretch of up to 10 formations, 32 bytes each. */
    protected void uploadCloudRegionData(float partialTick) {
        if (this.cloudRegionBuffer == null) {
            return;
        }
        List<CloudRegion> regions = this.cloudGetter.getClouds();
        int count = Math.min(regions.size(), 10);
        this.cloudRegionBuffer.writeData(buffer -> writeRegions(buffer, regions, count, partialTick), this.cloudRegionBufferBytes, false);
    }

    private static void writeRegions(ByteBuffer buffer, List<CloudRegion> regions, int count, float partialTick) {
        for (int i = 0; i < count && (i + 1) * BYTES_PER_REGION <= buffer.capacity(); i++) {
            CloudRegion region = regions.get(i);
            buffer.position(i * BYTES_PER_REGION);
            buffer.putFloat(region.getPosX(partialTick));
            buffer.putFloat(region.getPosZ(partialTick));
            buffer.putFloat(region.getRadius(partialTick));
            buffer.putFloat(region.getStretch());
        }
        buffer.rewind();
    }

    @Nullable
    @Override
    protected ChunkGenSettings determineChunkGenSettings(float minX, float minZ, float maxX, float maxZ) {
        float[][] corners = {{minX, minZ}, {maxX, minZ}, {minX, maxZ}, {maxX, maxZ}};
        float start = Float.POSITIVE_INFINITY;
        float end = Float.NEGATIVE_INFINITY;
        for (float[] corner : corners) {
            CloudType type = this.cloudGetter.getCloudTypeAtPosition(corner[0], corner[1]).getLeft();
            if (type != null && type.noiseConfig() != null) {
                start = Math.min(start, type.noiseConfig().getStartHeight());
                end = Math.max(end, type.noiseConfig().getEndHeight());
            }
        }
        return start < end ? new ChunkGenSettings((int) Math.floor(start), (int) Math.ceil(end)) : null;
    }

    /** No GL texture: 0 unless a host sets one. */
    public int getCloudRegionTextureId() {
        return this.cloudRegionTextureId;
    }

    public void setCloudRegionTextureId(int cloudRegionTextureId) {
        this.cloudRegionTextureId = cloudRegionTextureId;
    }

    @Nullable
    public ShaderStorageBufferObject getCloudRegionBuffer() {
        return this.cloudRegionBuffer;
    }
}
