// Stand-in for Simple Clouds' MultiRegionCloudMeshGenerator (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh.generator;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.ShaderStorageBufferObject;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudGetter;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The generator over the formations of a cloud getter. Plain stand-in bodies: no region data is
 * laid out and no chunk settings are made. They hold what the mod's hooks look for: the cloud-type
 * lookup, the region buffer's write (a plain object, no GL), its 320-byte size and the cap of 10
 * uploaded formations - the literals the mod's @ModifyConstant hooks raise.
 */
public class MultiRegionCloudMeshGenerator extends CloudMeshGenerator {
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

    /** Makes the 320-byte region buffer (no binding point is reserved). */
    protected void initExtra(ResourceManager manager) {
        this.cloudRegionBufferBytes = 320;
        this.cloudRegionBuffer = new ShaderStorageBufferObject(0, -1);
    }

    @Override
    protected void onOffGen() {
    }

    @Override
    protected int prepareMeshGen(double originX, double originY, double originZ, float meshGenOffsetX, float meshGenOffsetZ,
            @Nullable Frustum frustum, int genInterval, float partialTick) {
        return 0;
    }

    /** Writes nothing into the region buffer; holds the cap of 10 uploaded formations. */
    protected void uploadCloudRegionData(float partialTick) {
        int maxRegions = 10;
        this.cloudRegionBuffer.writeData(buffer -> {
        }, this.cloudRegionBufferBytes, false);
    }

    /** Looks the cloud type up at the chunk's corner; makes no settings. */
    @Nullable
    @Override
    protected ChunkGenSettings determineChunkGenSettings(float minX, float minZ, float maxX, float maxZ) {
        this.cloudGetter.getCloudTypeAtPosition(minX, minZ);
        return null;
    }

    /** No GL texture: 0. */
    public int getCloudRegionTextureId() {
        return this.cloudRegionTextureId;
    }
}
