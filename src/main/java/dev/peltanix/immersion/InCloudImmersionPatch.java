package dev.peltanix.immersion;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.dh.CloudNearPass;
import dev.peltanix.rain.RainFog;
import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.apache.commons.lang3.tuple.Pair;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * The in-cloud immersion: keeps {@link InteriorFillState} current each frame from the camera's
 * {@link CloudEnvelopment}, gives the mesh shader its in-cloud uniforms, pulls the terrain fog in while inside a
 * cloud (and for the rain fog), and draws the drifting motes that fill a cloud's interior.
 */
public final class InCloudImmersionPatch {

    private static final ResourceLocation MOTE_TEXTURE = ResourceLocation.fromNamespaceAndPath("peltanix", "textures/environment/cloud_mote.png");
    /** Time for the smoothed envelopment to close about two thirds of the gap. */
    private static final float SMOOTHING_SECONDS = 0.35F;
    /** Share of the far plane the rain fog takes away at full strength. */
    private static final float RAIN_FAR_CUT = 0.75F;
    /** Blocks between mote lattice points; at 100% density up to one mote each, three at 300%. */
    private static final float MOTE_SPACING = 3.0F;
    private static final float MOTE_REACH = 24.0F;
    private static final float MOTE_SIZE = 0.12F;
    /** Enclosed-pocket march distance in cells while the interior is filled. */
    private static final float POCKET_CELLS = 4.0F;

    private long lastFrameNanos;

    @SubscribeEvent
    public void onFrame(RenderFrameEvent.Pre event) {
        long now = System.nanoTime();
        float seconds = this.lastFrameNanos == 0L ? 0.0F : Math.min(1.0F, (now - this.lastFrameNanos) / 1.0e9F);
        this.lastFrameNanos = now;
        update(seconds);
    }

    /** Moves the in-cloud state on by the given frame time. */
    static void update(float seconds) {
        Minecraft mc = Minecraft.getInstance();
        float target = 0.0F;
        if (mc.level != null && mc.gameRenderer != null) {
            Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
            target = CloudEnvelopment.instantaneousAt(cam.x, cam.y, cam.z);
        }
        InteriorFillState.envelopment += (target - InteriorFillState.envelopment)
                * (1.0F - (float) Math.exp(-seconds / SMOOTHING_SECONDS));
        InteriorFillState.strength = PeltaNixConfig.inCloudEnabled() && PeltaNixConfig.inCloudInteriorFillEnabled()
                ? InteriorFillState.envelopment : 0.0F;
        InteriorFillState.viewDistCells = PeltaNixConfig.inCloudViewDistanceBlocks() / CloudScale.cellBlocks();
    }

    /** The in-cloud uniforms of the patched mesh shader, by name; all inert while the fill strength is 0. */
    public static Map<String, Float> meshUniforms() {
        boolean inCloud = PeltaNixConfig.inCloudEnabled();
        Map<String, Float> uniforms = new LinkedHashMap<>();
        uniforms.put("MicFillStrength", InteriorFillState.strength);
        uniforms.put("MicViewDist", InteriorFillState.viewDistCells);
        uniforms.put("MicHazeOpacity", PeltaNixConfig.inCloudHazePercent() / 100.0F);
        uniforms.put("MicShell", PeltaNixConfig.inCloudSolidViewShell() ? 1.0F : 0.0F);
        // Away-facing faces out to the view distance with solid faces on, none with them off (camera-facing culling
        // only); the shader's own 16 cells while the immersion is off.
        uniforms.put("MicSolidNearCells", !inCloud ? 16.0F
                : PeltaNixConfig.inCloudSolidFaces() ? Math.max(16.0F, InteriorFillState.viewDistCells) : 0.0F);
        // Cavities walled in by the cloud are left unmeshed while its interior is filled instead.
        uniforms.put("MicPocketDepth", InteriorFillState.strength > 0.0F ? POCKET_CELLS : 0.0F);
        return uniforms;
    }

    /**
     * The terrain fog's far plane wanted by the rain fog and, inside a cloud, by the in-cloud fog (at the in-cloud
     * view distance when fully inside); NaN when neither wants one. Never past {@code fogEnd}.
     */
    public static float fogFarPlane(float fogEnd) {
        float far = Float.NaN;
        float rain = RainFog.rainFogStrength();
        if (rain > 0.0F) {
            far = fogEnd * (1.0F - RAIN_FAR_CUT * rain);
        }
        float envelopment = InteriorFillState.envelopment;
        if (PeltaNixConfig.inCloudEnabled() && PeltaNixConfig.inCloudFogEnabled() && envelopment > 0.02F) {
            float cloud = Mth.lerp(envelopment, fogEnd, Math.min(fogEnd, PeltaNixConfig.inCloudViewDistanceBlocks()));
            far = Float.isNaN(far) ? cloud : Math.min(far, cloud);
        }
        return far;
    }

    /** Motes after the weather, unless the Distant Horizons near pass draws its clouds later (it draws them then). */
    @SubscribeEvent
    public void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || CloudNearPass.pending()) return;
        renderMotes(event.getModelViewMatrix(), event.getProjectionMatrix(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /** The motes, drawn over the clouds the near pass has just drawn. */
    public static void renderMotesAfterNearClouds(Matrix4f modelView, Matrix4f projection, float partialTick) {
        renderMotes(modelView, projection, partialTick);
    }

    /** Motes per lattice point (0..3): the density option, scaled down in calm clouds and by the envelopment. */
    static float moteShare(float storminess) {
        return PeltaNixConfig.inCloudDensityPercent() / 100.0F * (0.25F + 0.75F * Mth.clamp(storminess, 0.0F, 1.0F))
                * InteriorFillState.envelopment;
    }

    private static void renderMotes(Matrix4f modelView, Matrix4f projection, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (!PeltaNixConfig.inCloudEnabled() || InteriorFillState.envelopment <= 0.02F || mc.level == null) return;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Pair<CloudType, Float> at = CloudManager.get(mc.level).getCloudTypeAtWorldPos((float) cam.x, (float) cam.z);
        float share = moteShare(at == null || at.getLeft() == null ? 0.0F : at.getLeft().storminess());
        if (share <= 0.0F) return;
        float reach = Math.min(MOTE_REACH, PeltaNixConfig.inCloudViewDistanceBlocks());
        float time = (mc.level.getGameTime() + partialTick) / 20.0F;
        // Billboard axes: the view's right and up directions in world space.
        float rx = modelView.m00() * MOTE_SIZE, ry = modelView.m10() * MOTE_SIZE, rz = modelView.m20() * MOTE_SIZE;
        float ux = modelView.m01() * MOTE_SIZE, uy = modelView.m11() * MOTE_SIZE, uz = modelView.m21() * MOTE_SIZE;

        Matrix4f oldProjection = RenderSystem.getProjectionMatrix();
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        stack.set(modelView);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getParticleShader);
        RenderSystem.setShaderTexture(0, MOTE_TEXTURE);
        try {
            BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
            Matrix4f identity = new Matrix4f();
            int cells = Mth.ceil(reach / MOTE_SPACING);
            int baseX = Mth.floor(cam.x / MOTE_SPACING), baseY = Mth.floor(cam.y / MOTE_SPACING), baseZ = Mth.floor(cam.z / MOTE_SPACING);
            for (int dx = -cells; dx <= cells; dx++) {
                for (int dy = -cells; dy <= cells; dy++) {
                    for (int dz = -cells; dz <= cells; dz++) {
                        for (int k = 0; k < 3 && hash(baseX + dx, baseY + dy, baseZ + dz, k, 0) < share - k; k++) {
                            int cx = baseX + dx, cy = baseY + dy, cz = baseZ + dz;
                            // Each mote drifts slowly around its lattice point.
                            float fx = (float) ((cx + hash(cx, cy, cz, k, 1)) * MOTE_SPACING + Mth.sin(time * 0.3F + k) * 0.8F - cam.x);
                            float fy = (float) ((cy + hash(cx, cy, cz, k, 2)) * MOTE_SPACING + Mth.sin(time * 0.2F + cx) * 0.5F - cam.y);
                            float fz = (float) ((cz + hash(cx, cy, cz, k, 3)) * MOTE_SPACING + Mth.cos(time * 0.3F + cz) * 0.8F - cam.z);
                            float dist = Mth.sqrt(fx * fx + fy * fy + fz * fz);
                            float alpha = 0.6F * InteriorFillState.envelopment * Mth.clamp(1.0F - dist / reach, 0.0F, 1.0F)
                                    * Mth.clamp(dist - 0.5F, 0.0F, 1.0F);
                            if (alpha <= 0.01F) continue;
                            builder.addVertex(identity, fx - rx - ux, fy - ry - uy, fz - rz - uz).setUv(0.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, alpha).setLight(0xF000F0);
                            builder.addVertex(identity, fx - rx + ux, fy - ry + uy, fz - rz + uz).setUv(0.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, alpha).setLight(0xF000F0);
                            builder.addVertex(identity, fx + rx + ux, fy + ry + uy, fz + rz + uz).setUv(1.0F, 0.0F).setColor(1.0F, 1.0F, 1.0F, alpha).setLight(0xF000F0);
                            builder.addVertex(identity, fx + rx - ux, fy + ry - uy, fz + rz - uz).setUv(1.0F, 1.0F).setColor(1.0F, 1.0F, 1.0F, alpha).setLight(0xF000F0);
                        }
                    }
                }
            }
            MeshData mesh = builder.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** A fixed pseudo-random 0..1 for a lattice point, a mote and a use. */
    private static float hash(int x, int y, int z, int k, int use) {
        long h = x * 73856093L ^ y * 19349663L ^ z * 83492791L ^ k * 2654435761L ^ use * 40503L;
        h = (h ^ (h >>> 13)) * 0x5bd1e995L;
        return ((h ^ (h >>> 15)) & 0xFFFFFFL) / (float) 0x1000000;
    }
}
