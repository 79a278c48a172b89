// Stand-in for Simple Clouds' SimpleCloudsRenderer (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.renderer;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;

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

/**
 * The cloud renderer, reduced to plain state a host sets (instance, mesh generator or a factory a
 * reload builds one with, pipeline); the targets the mod's accessor mixin sets stay as fields. No
 * GL: nothing is drawn, no target or post chain is made (createPostChain returns null; a host
 * subclass may override it), and the stage methods hand nothing on. The members the mod's mixins
 * target keep their names, descriptors and modifiers, and each body holds only the call, field or
 * literal the mixin looks for.
 */
public class SimpleCloudsRenderer implements ResourceManagerReloadListener {
    private static final ResourceLocation STORM_POST_PROCESSING = ResourceLocation.fromNamespaceAndPath("simpleclouds",
            "shaders/post/storm_post.json");
    @Nullable
    private static SimpleCloudsRenderer instance;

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
    private ShadowMapBuffer stormFogShadowMap;
    @Nullable
    private Matrix4f stormFogShadowMapMatrix;
    private boolean failedToCopyDepthBuffer;
    @Nullable
    private Frustum cullFrustum;
    private float fogStart;
    private float fogEnd;

    public SimpleCloudsRenderer(@Nullable Minecraft mc) {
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

    /** Would print the crash reports of a failed initialisation; there are none here. */
    private static void saveAndPrintCrashReports(@Nullable Minecraft mc, RendererInitializeResult result) {
    }

    /** Makes the storm-fog shadow map and post chain, and the mesh generator when there is none. */
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        this.stormFogShadowMap = new ShadowMapBuffer(4096, 4096, 1024, 1024, 0.0F, 10000.0F, true, true);
        this.stormPostProcessing = this.createPostChain(manager, STORM_POST_PROCESSING, this.stormFogTarget, chain -> {
        });
        if (this.meshGenerator == null) {
            this.meshGenerator = this.meshGeneratorFactory.get();
        }
    }

    /** The stand-in builds no post chain (that needs GL) and returns null; a host subclass may. */
    @Nullable
    protected PostChain createPostChain(ResourceManager manager, ResourceLocation location, @Nullable RenderTarget target,
            Consumer<PostChain> setup) {
        return null;
    }

    /** Would move the pose to the camera in cells; holds the 8-block cell literal the mod's hook scales. */
    public void translateClouds(PoseStack stack, double camX, double camY, double camZ) {
        float cell = 8.0F;
    }

    /** Holds the 8-block cell literal the mod's hook scales; generates and draws nothing. */
    public void renderBeforeLevel(Matrix4f projMat, Matrix4f camMat, float partialTick, double camX, double camY, double camZ) {
        float cell = 8.0F;
    }

    /** The storm-fog shadow map's draw, the call the mod's redirect gates. */
    private void renderShadowMaps(double camX, double camY, double camZ, float partialTick) {
        this.renderShadowMap(this.stormFogShadowMap, this.stormFogShadowMapMatrix, SimpleCloudsShaders.getCloudsShader(),
                this.cullFrustum);
    }

    /** Plain: identity; holds the 256-block step the view's centre snaps to, the literal the mod's hook scales. */
    private Matrix4f createShadowMapMatrix(ShadowMapBuffer shadowMap, double camX, double camY, double camZ) {
        float step = 256.0F;
        return new Matrix4f();
    }

    /** Runs the mesh generator's chunk loop (no GL here). */
    private void renderShadowMap(ShadowMapBuffer shadowMap, Matrix4f mat, @Nullable SingleSSBOShaderInstance shader,
            @Nullable Frustum frustum) {
        this.meshGenerator.forRenderableMeshChunks(frustum, MeshChunk::getOpaqueBuffers, (chunk, opaqueBuffers) -> {
        });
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
    }

    public void renderBeforeWeather(Matrix4f camMat, Matrix4f projMat, float partialTick, double camX, double camY, double camZ) {
    }

    public void renderAfterLevel(Matrix4f camMat, Matrix4f projMat, float partialTick, double camX, double camY, double camZ) {
    }

    public void renderWeather(LightTexture lightTexture, float partialTick, double camX, double camY, double camZ) {
    }

    /** Writes the lightning buffer and runs the storm chain when there is one (the stand-in makes none). */
    public void doStormPostProcessing(Matrix4f camMat, float partialTick, Matrix4f projMat, double camX, double camY, double camZ,
            float r, float g, float b) {
        if (this.stormPostProcessing == null) {
            return;
        }
        this.lightningBoltPositions.writeData(buffer -> {
        }, 16, false);
        this.stormPostProcessing.process(partialTick);
    }

    /** No blur chain is made here: nothing to run. */
    public void doBlurPostProcessing(float partialTick) {
    }

    /** Would copy the main target's depth into the cloud target; no GL here. */
    public void copyDepthFromMainToClouds() {
    }

    /** Would copy the cloud target's depth into the transparency target; no GL here. */
    public void copyDepthFromCloudsToTransparency() {
    }

    /** Would copy depth between the targets; no GL here, and the failure flag stays unset. */
    private void _copyDepthSafe(RenderTarget to, RenderTarget from) {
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

    @Nullable
    public WeightedBlendingTarget getCloudTransparencyTarget() {
        return this.cloudTransparencyTarget;
    }

    @Nullable
    public RenderTarget getStormFogTarget() {
        return this.stormFogTarget;
    }

    @Nullable
    public RenderTarget getBlurTarget() {
        return this.blurTarget;
    }

    @Nullable
    public Frustum getCullFrustum() {
        return this.cullFrustum;
    }

    public float getFogStart() {
        return this.fogStart;
    }

    public float getFogEnd() {
        return this.fogEnd;
    }

    public float[] getCloudColor(float partialTick) {
        return this.cloudColor.clone();
    }
}
