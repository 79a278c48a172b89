// Stand-in for Simple Clouds' SimpleCloudsRenderer (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.renderer;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.nonamecrackers2.simpleclouds.client.compat.SimpleCloudsCompatHelper;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.ShadowMapBuffer;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.WeightedBlendingTarget;
import dev.nonamecrackers2.simpleclouds.client.mesh.RendererInitializeResult;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;
import dev.nonamecrackers2.simpleclouds.client.shader.SimpleCloudsShaders;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.ShaderStorageBufferObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cloud renderer, reduced to plain state a host sets (instance, mesh generator or a factory a
 * reload builds one with, targets, post chains, pipeline, frustum, fog end, cloud colour) and stage
 * methods that hand on to the mesh generator, the pipeline and the world effects. No GL: nothing is drawn, no target or post chain
 * is made (createPostChain returns null; a host subclass may override it). The members the mod's
 * mixins target keep their names, descriptors and modifiers, and each body holds the call, field
 * or literal the mixin looks for.
 */
public class SimpleCloudsRenderer implements ResourceManagerReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleCloudsRenderer");
    private static final ResourceLocation STORM_POST_PROCESSING = ResourceLocation.fromNamespaceAndPath("simpleclouds",
            "shaders/post/storm_post.json");
    @Nullable
    private static SimpleCloudsRenderer instance;

    @Nullable
    private final Minecraft mc;
    private final WorldEffects worldEffects = new WorldEffects();
    private final ShaderStorageBufferObject lightningBoltPositions = new ShaderStorageBufferObject(0, -1);
    private final float[] cloudColor = {1.0F, 1.0F, 1.0F};
    @Nullable
    private CloudMeshGenerator meshGenerator;
    private Supplier<CloudMeshGenerator> meshGeneratorFactory = () -> null;
    private CloudsRenderPipeline renderPipeline = CloudsRenderPipeline.DEFAULT;
    @Nullable
    private RenderTarget cloudTarget;
    @Nullable
    private WeightedBlendingTarget cloudTransparencyTarget;
    @Nullable
    private RenderTarget stormFogTarget;
    @Nullable
    private RenderTarget blurTarget;
    @Nullable
    private PostChain stormPostProcessing;
    @Nullable
    private PostChain blurPostProcessing;
    @Nullable
    private ShadowMapBuffer stormFogShadowMap;
    @Nullable
    private Matrix4f stormFogShadowMapMatrix;
    private boolean failedToCopyDepthBuffer;
    @Nullable
    private Frustum cullFrustum;
    private float fogStart;
    private float fogEnd;
    private int shadowMapRenderCount;

    public SimpleCloudsRenderer(@Nullable Minecraft mc) {
        this.mc = mc;
    }

    public static Optional<SimpleCloudsRenderer> getOptionalInstance() {
        return Optional.ofNullable(instance);
    }

    /** Host side: the renderer getOptionalInstance() returns (null = none). */
    public static void setInstance(@Nullable SimpleCloudsRenderer renderer) {
        instance = renderer;
    }

    public static boolean canRenderInDimension(@Nullable ClientLevel level) {
        return level != null;
    }

    /** Would set the cloud shader's matrices and fog uniforms; no GL here. */
    public static void prepareShader(ShaderInstance shader, Matrix4f modelView, Matrix4f projection, float fogStart, float fogEnd) {
    }

    private static void saveAndPrintCrashReports(@Nullable Minecraft mc, RendererInitializeResult result) {
        for (String error : result.getErrors()) {
            LOGGER.error("Simple Clouds renderer initialisation: {}", error);
        }
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        this.stormFogShadowMap = new ShadowMapBuffer(4096, 4096, 1024, 1024, 0.0F, 10000.0F, true, true);
        this.stormPostProcessing = this.createPostChain(manager, STORM_POST_PROCESSING, this.stormFogTarget, chain -> {
        });
        RendererInitializeResult result = SimpleCloudsCompatHelper.findCompatErrors();
        if (result.getErrors().isEmpty()) {
            if (this.meshGenerator == null) {
                this.meshGenerator = this.meshGeneratorFactory.get();
            }
            if (this.meshGenerator != null) {
                result = this.meshGenerator.init(manager);
            }
        }
        saveAndPrintCrashReports(this.mc, result);
    }

    /** The stand-in builds no post chain (that needs GL) and returns null; a host subclass may. */
    @Nullable
    protected PostChain createPostChain(ResourceManager manager, ResourceLocation location, @Nullable RenderTarget target,
            Consumer<PostChain> setup) {
        return null;
    }

    /** Moves the pose to the camera and scales it to 8-block cells. */
    public void translateClouds(PoseStack stack, double camX, double camY, double camZ) {
        stack.last().pose().translate((float) -camX, (float) -camY, (float) -camZ).scale(8.0F);
    }

    public void renderBeforeLevel(Matrix4f projMat, Matrix4f camMat, float partialTick, double camX, double camY, double camZ) {
        float cell = 8.0F;
        if (this.meshGenerator != null) {
            this.meshGenerator.genTick(camX / cell, camY / cell, camZ / cell, 0.0F, 0.0F, this.cullFrustum, partialTick);
        }
        this.renderShadowMaps(camX, camY, camZ, partialTick);
    }

    private void renderShadowMaps(double camX, double camY, double camZ, float partialTick) {
        if (this.stormFogShadowMap != null) {
            this.stormFogShadowMapMatrix = this.createShadowMapMatrix(this.stormFogShadowMap, camX, camY, camZ);
            this.renderShadowMap(this.stormFogShadowMap, this.stormFogShadowMapMatrix, SimpleCloudsShaders.getCloudsShader(),
                    this.cullFrustum);
        }
    }

    /** An orthographic view over the map's span, its centre snapped to 256-block steps. */
    private Matrix4f createShadowMapMatrix(ShadowMapBuffer shadowMap, double camX, double camY, double camZ) {
        float step = 256.0F;
        float x = (float) Math.floor(camX / step) * step;
        float z = (float) Math.floor(camZ / step) * step;
        float half = shadowMap.getViewWidth() / 2.0F;
        return new Matrix4f().setOrtho(-half, half, -half, half, -10000.0F, 10000.0F).rotateX((float) Math.PI / 2.0F)
                .translate(-x, (float) -camY, -z);
    }

    /** Counts the calls and runs the mesh generator's chunk loop (no GL here). */
    private void renderShadowMap(ShadowMapBuffer shadowMap, Matrix4f mat, @Nullable SingleSSBOShaderInstance shader,
            @Nullable Frustum frustum) {
        this.shadowMapRenderCount++;
        if (this.meshGenerator != null && shader != null) {
            this.meshGenerator.forRenderableMeshChunks(frustum, MeshChunk::getOpaqueBuffers, (chunk, opaqueBuffers) -> {
            });
        }
    }

    /** The opaque cloud draw into the bound target; draws nothing here (no GL). */
    public static void renderCloudsOpaque(CloudMeshGenerator generator, PoseStack stack, Matrix4f projMat, float fogStart,
            float fogEnd, float partialTick, float r, float g, float b, @Nullable Frustum frustum, boolean ditherFade) {
    }

    /** The transparent cloud draw into the bound target; draws nothing here (no GL). */
    public static void renderCloudsTransparency(CloudMeshGenerator generator, PoseStack stack, Matrix4f projMat, float fogStart,
            float fogEnd, float partialTick, float r, float g, float b, @Nullable Frustum frustum, boolean ditherFade) {
    }

    /** Would composite the cloud targets onto the main target; no GL here. */
    public void doFinalCompositePass(Matrix4f camMat, float partialTick, Matrix4f projMat) {
    }

    public void renderAfterSky(Matrix4f camMat, Matrix4f projMat, float partialTick, double camX, double camY, double camZ) {
        this.renderPipeline.afterSky(this.mc, this, camMat, projMat, partialTick, camX, camY, camZ, this.cullFrustum);
    }

    public void renderBeforeWeather(Matrix4f camMat, Matrix4f projMat, float partialTick, double camX, double camY, double camZ) {
    }

    public void renderAfterLevel(Matrix4f camMat, Matrix4f projMat, float partialTick, double camX, double camY, double camZ) {
        this.renderPipeline.afterLevel(this.mc, this, camMat, projMat, partialTick, camX, camY, camZ, this.cullFrustum);
    }

    public void renderWeather(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {
        this.worldEffects.renderRain(lightTexture, partialTick, camX, camY, camZ);
    }

    public void doStormPostProcessing(Matrix4f camMat, float partialTick, Matrix4f projMat, double camX, double camY, double camZ,
            float r, float g, float b) {
        if (this.stormPostProcessing == null) {
            return;
        }
        this.lightningBoltPositions.writeData(buffer -> buffer.putInt(0), 16, false);
        this.stormPostProcessing.process(partialTick);
    }

    public void doBlurPostProcessing(float partialTick) {
        if (this.blurPostProcessing != null) {
            this.blurPostProcessing.process(partialTick);
        }
    }

    public void copyDepthFromMainToClouds() {
        this._copyDepthSafe(this.cloudTarget, SimpleCloudsCompatHelper.getMainRenderTarget());
    }

    public void copyDepthFromCloudsToTransparency() {
        this._copyDepthSafe(this.cloudTransparencyTarget, this.cloudTarget);
    }

    /** Copies depth when both targets exist; the failure flag is left as it is (a host sets it). */
    private void _copyDepthSafe(RenderTarget to, RenderTarget from) {
        if (to != null && from != null) {
            to.copyDepthFrom(from);
        }
    }

    @Nullable
    public CloudMeshGenerator getMeshGenerator() {
        return this.meshGenerator;
    }

    public void setMeshGenerator(@Nullable CloudMeshGenerator meshGenerator) {
        this.meshGenerator = meshGenerator;
    }

    /** Host side: makes the generator a reload builds when there is none (the default makes none). */
    public void setMeshGeneratorFactory(Supplier<CloudMeshGenerator> meshGeneratorFactory) {
        this.meshGeneratorFactory = meshGeneratorFactory;
    }

    public CloudsRenderPipeline getRenderPipeline() {
        return this.renderPipeline;
    }

    public void setRenderPipeline(CloudsRenderPipeline renderPipeline) {
        this.renderPipeline = renderPipeline;
    }

    public WorldEffects getWorldEffectsManager() {
        return this.worldEffects;
    }

    @Nullable
    public RenderTarget getCloudTarget() {
        return this.cloudTarget;
    }

    public void setCloudTarget(@Nullable RenderTarget cloudTarget) {
        this.cloudTarget = cloudTarget;
    }

    @Nullable
    public WeightedBlendingTarget getCloudTransparencyTarget() {
        return this.cloudTransparencyTarget;
    }

    public void setCloudTransparencyTarget(@Nullable WeightedBlendingTarget cloudTransparencyTarget) {
        this.cloudTransparencyTarget = cloudTransparencyTarget;
    }

    @Nullable
    public RenderTarget getStormFogTarget() {
        return this.stormFogTarget;
    }

    public void setStormFogTarget(@Nullable RenderTarget stormFogTarget) {
        this.stormFogTarget = stormFogTarget;
    }

    @Nullable
    public RenderTarget getBlurTarget() {
        return this.blurTarget;
    }

    public void setBlurTarget(@Nullable RenderTarget blurTarget) {
        this.blurTarget = blurTarget;
    }

    public void setStormPostProcessing(@Nullable PostChain stormPostProcessing) {
        this.stormPostProcessing = stormPostProcessing;
    }

    public void setBlurPostProcessing(@Nullable PostChain blurPostProcessing) {
        this.blurPostProcessing = blurPostProcessing;
    }

    @Nullable
    public ShadowMapBuffer getStormFogShadowMap() {
        return this.stormFogShadowMap;
    }

    public void setFailedToCopyDepthBuffer(boolean failedToCopyDepthBuffer) {
        this.failedToCopyDepthBuffer = failedToCopyDepthBuffer;
    }

    @Nullable
    public Frustum getCullFrustum() {
        return this.cullFrustum;
    }

    public void setCullFrustum(@Nullable Frustum cullFrustum) {
        this.cullFrustum = cullFrustum;
    }

    public float getFogStart() {
        return this.fogStart;
    }

    public float getFogEnd() {
        return this.fogEnd;
    }

    public void setFogEnd(float fogEnd) {
        this.fogEnd = fogEnd;
    }

    public float[] getCloudColor(float partialTick) {
        return this.cloudColor.clone();
    }

    public void setCloudColor(float r, float g, float b) {
        this.cloudColor[0] = r;
        this.cloudColor[1] = g;
        this.cloudColor[2] = b;
    }

    public ShaderStorageBufferObject getLightningBoltPositions() {
        return this.lightningBoltPositions;
    }

    public int getShadowMapRenderCount() {
        return this.shadowMapRenderCount;
    }
}
