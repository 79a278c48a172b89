/*
 * Splits cloud drawing between a near pass drawn after the level and Distant Horizons' own cloud
 * pass, so clouds inside Distant Horizons' near clip plane are not lost. For each new Distant
 * Horizons frame, splitForDhPass picks a split distance from that frame's projection and sets
 * pending when the split is positive. The AFTER_LEVEL stage handler then draws the clouds up to
 * the split into its own targets and clears pending. feed sends each cloud shader a depth window
 * built from the split and from whether the near pass is drawing. The static state links the
 * shader callback and the event handler; the instance owns the near render targets.
 */
package dev.peltanix.dh;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.peltanix.bench.BscBench;
import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.dh.mixin.SimpleCloudsRendererTargetsAccessor;
import dev.peltanix.immersion.BscDeferredPipeline;
import dev.peltanix.immersion.CloudDepthFormat;
import dev.peltanix.immersion.CloudGlass;
import dev.peltanix.immersion.InCloudImmersionPatch;
import dev.peltanix.immersion.InteriorFillState;
import dev.peltanix.performance.mesh.BscMeshAccess;
import dev.peltanix.performance.mesh.BscMeshDraw;
import dev.peltanix.performance.mesh.BscMeshPipeline;
import dev.peltanix.rain.RainHaze;
import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.CloudRenderTarget;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.WeightedBlendingTarget;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

public final class CloudNearPass {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * On unless the bsc.nearPass system property is exactly "false".
    */
   private static final boolean ENABLED = !"false".equals(System.getProperty("bsc.nearPass"));
   /**
    * Widens the near-plane corner distance by 3% to give the split.
    */
   private static final float REACH_MARGIN = 1.03f;
   /**
    * The near pass's far bound goes 0.2% (opaque) or 0.4% (transparent) past the split, so the two
    * passes' windows overlap.
    */
   private static final float OPAQUE_OVERLAP = 1.002f;
   private static final float TRANSPARENT_OVERLAP = 1.004f;
   /**
    * Cells added to the interior view distance while the camera is enveloped in cloud.
    */
   private static final float INTERIOR_EXTRA_CELLS = 4.5f;
   /**
    * Count of new Distant Horizons frames at which the previous split was still pending; only
    * onStage resets it.
    */
   private static final int MISSED_FRAMES_BEFORE_OFF = 30;
   private static final int CHECKED_BLITS = 8;
   /**
    * Split distance; 0 means no near pass for the current frame.
    */
   private static float split;
   /**
    * Distant Horizons render stamp the split was last decided for; a split is decided at most once
    * per stamp.
    */
   private static long decidedStamp;
   private static boolean pending;
   private static boolean drawing;
   private static int missed;
   /**
    * Once set, nothing here clears it, so feed sends (0, 0) from then on.
    */
   private static boolean givenUp;
   private static boolean logged;
   private static int passes;
   /**
    * Near plane of the last decided projection, kept for debugLine and the one-time log.
    */
   private static float lastNearPlane;
   /**
    * Near targets are sized to the main target and rebuilt by prepareTargets when it changes.
    */
   private RenderTarget nearClouds;
   private WeightedBlendingTarget nearTransparency;
   private int checkedBlits;
   private boolean blitRefused;

   public static boolean drawing() {
      return drawing;
   }

   public static boolean pending() {
      return pending;
   }

   /**
    * The window is (0, split × overlap) while the near pass draws and (split, 0) for other draws;
    * with split 200 that gives to = 200.4 opaque or 200.8 transparent. It is (0, 0) when disabled,
    * without Distant Horizons, or after giving up.
    */
   public static void feed(SingleSSBOShaderInstance shader, boolean transparent) {
      float from = 0.0F;
      float to = 0.0F;
      if (ENABLED && CloudDhDepth.dhLoaded() && !givenUp) {
         // The near pass draws up to the split, Distant Horizons' pass draws from it on
         if (drawing) {
            to = transparent ? split * TRANSPARENT_OVERLAP : split * OPAQUE_OVERLAP;
         } else {
            from = splitForDhPass();
         }
      }

      shader.safeGetUniform("MicDepthWindow").set(from, to);
   }

   /**
    * Empty without Distant Horizons; Locale.ROOT keeps the decimal point a dot.
    */
   public static String debugLine() {
      if (!CloudDhDepth.dhLoaded()) {
         return "";
      } else {
         return String.format(
            Locale.ROOT,
            " dhNear=%.1f split=%.1f nearPasses=%d%s",
            lastNearPlane,
            split,
            passes,
            givenUp ? " (given up)" : ""
         );
      }
   }

   /**
    * Returns 0 without touching any state unless the renderer runs the Distant Horizons pipeline
    * and that mod rendered recently; otherwise returns the split decided for the current stamp.
    */
   private static float splitForDhPass() {
      SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
      if (renderer != null
         && DhStormFogEvents.isDhPipeline(renderer)
         && DhCompat.renderedRecently()) {
         long stamp = DhCompat.lastRenderStamp();
         if (stamp != decidedStamp) {
            decidedStamp = stamp;
            // Still pending at a new stamp means onStage did not run since the last decision;
            // after 30 such stamps the near pass is abandoned.
            if (pending && ++missed >= MISSED_FRAMES_BEFORE_OFF) {
               givenUp = true;
               pending = false;
               split = 0.0F;
               LOGGER.warn(
                  "[Better Simple Clouds] the level stage the near cloud pass draws at is not reached: clouds are drawn in Distant Horizons' pass alone again (the ones nearest the camera can be cut away)."
               );
               return 0.0F;
            }

            split = decide(renderer);
            pending = split > 0.0F;
         }

         return split;
      } else {
         return 0.0F;
      }
   }

   /**
    * Returns 0 when the near plane is not positive or the projection's scale terms are near zero.
    */
   private static float decide(SimpleCloudsRenderer renderer) {
      Matrix4f projection = DhCompat.projection();
      float near = DhCompat.projectionNearPlane();
      lastNearPlane = near;
      float m00 = Math.abs(projection.m00());
      float m11 = Math.abs(projection.m11());
      if (near > 0.0F && m00 > 1.0E-6F && m11 > 1.0E-6F) {
         // Distance from the camera to a corner of the near plane
         float corner = (float)Math.sqrt(1.0 + 1.0 / (m00 * m00) + 1.0 / (m11 * m11));
         float reach = near * corner * REACH_MARGIN;
         // Inside cloud the split covers at least the interior view distance plus 4.5 cells, e.g.
         // (10 + 4.5) × cellBlocks() of 8 = 116, skipping the clouds test; otherwise the split is
         // reach only when cloudsWithin finds clouds.
         return PeltaNixConfig.inCloudEnabled() && InteriorFillState.envelopment > 0.02F
            ? Math.max(reach, (InteriorFillState.viewDistCells + INTERIOR_EXTRA_CELLS) * CloudScale.cellBlocks())
            : (cloudsWithin(renderer, reach) ? reach : 0.0F);
      } else {
         return 0.0F;
      }
   }

   /**
    * A coarse test over cloud regions, then a test over mesh chunks; false when the level, game
    * renderer or generator is missing.
    */
   private static boolean cloudsWithin(SimpleCloudsRenderer renderer, float reach) {
      Minecraft mc = Minecraft.getInstance();
      CloudMeshGenerator generator = renderer.getMeshGenerator();
      if (mc.level != null && mc.gameRenderer != null && generator != null) {
         Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
         float cell = CloudScale.cellBlocks();
         CloudManager<ClientLevel> manager = CloudManager.get(mc.level);
         int base = manager.getCloudHeight();
         boolean formations = false;
         boolean near = false;

         for (CloudRegion region : manager.getClouds()) {
            formations = true;
            CloudType type = manager.getCloudTypeForId(region.getCloudTypeId());
            if (type != null) {
               // The cloud type's vertical band, from its start and end heights in cells above the
               // cloud base height.
               float bottom = base + type.noiseConfig().getStartHeight() * cell;
               float top = base + type.noiseConfig().getEndHeight() * cell;
               // Vertical gap to the band, 0 while the camera is inside it.
               double vertical = Math.max(Math.max(bottom - cam.y, cam.y - top), 0.0);
               // Skips empty or inverted bands and bands that lie farther than reach vertically.
               if (!(top <= bottom) && !(vertical > reach)) {
                  // Stretch below 1 widens the radius by 1/stretch (stretch clamped at 0.01), plus
                  // a margin of 200 cells: radius 1000 with stretch 0.5 gives 2000 + 200 × cell.
                  float extent = region.getWorldRadius() * Math.max(1.0F, 1.0F / Math.max(0.01F, region.getStretch())) + 200.0F * cell;
                  double dx = region.getWorldX() - cam.x;
                  double dz = region.getWorldZ() - cam.z;
                  // Horizontal gap to the widened region edge, 0 inside it.
                  double horizontal = Math.max(Math.sqrt(dx * dx + dz * dz) - extent, 0.0);
                  if (horizontal * horizontal + vertical * vertical <= (double)reach * reach) {
                     near = true;
                     break;
                  }
               }
            }
         }

         // With no regions at all, the chunk test below still decides.
         if (formations && !near) {
            return false;
         } else if (generator instanceof BscMeshDraw.CloudMeshGeneratorChunks) {
            // Without pipeline data, every chunk within range counts.
            BscMeshPipeline pipeline = generator instanceof BscMeshAccess access ? access.bsc$pipeline() : null;
            double x = cam.x / cell;
            double y = (cam.y - base) / cell;
            double z = cam.z / cell;
            // Reach is converted to cells measured from the cloud base, plus one cell.
            double reachCells = reach / cell + 1.0;
            int i = 0;

            for (MeshChunk chunk : ((BscMeshDraw.CloudMeshGeneratorChunks)generator).bsc$chunks()) {
               int index = i++;
               // A chunk counts when it is within reachCells and either lies past the pipeline's
               // chunk count or has a positive opaque peak, or a positive transparent peak while
               // transparency is on.
               if (!(BscMeshDraw.distanceSquared(chunk, x, y, z) > reachCells * reachCells)
                  && (
                     pipeline == null
                        || index >= pipeline.chunkCount()
                        || pipeline.opaqueSlots().peak(index) > 0
                        || pipeline.transparency() && pipeline.transparentSlots().peak(index) > 0
                  )) {
                  return true;
               }
            }

            return false;
         } else {
            // Generators without chunk access are treated as having clouds near.
            return true;
         }
      } else {
         return false;
      }
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public void onStage(RenderLevelStageEvent event) {
      // pending and missed are cleared before the remaining checks, so a frame skipped for a
      // missing renderer or target does not count toward giving up.
      if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL && pending) {
         pending = false;
         missed = 0;
         Minecraft mc = Minecraft.getInstance();
         SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
         if (renderer != null
            && mc.level != null
            && SimpleCloudsRenderer.canRenderInDimension(mc.level)
            && renderer.getCloudTarget() != null
            && renderer.getCloudTransparencyTarget() != null) {
            RenderTarget main = mc.getMainRenderTarget();
            // A null or zero-size main target skips the pass for this frame.
            if (!this.prepareTargets(main)) {
               return;
            }

            Vec3 cam = event.getCamera().getPosition();
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            float cell = CloudScale.cellBlocks();
            RenderTarget farClouds = renderer.getCloudTarget();
            WeightedBlendingTarget farTransparency = renderer.getCloudTransparencyTarget();
            SimpleCloudsRendererTargetsAccessor targets = (SimpleCloudsRendererTargetsAccessor)renderer;
            mc.getProfiler().push("bsc_near_clouds");
            if (BscBench.ENABLED) {
               BscBench.beginSection("near_clouds");
            }

            // Swap in the near targets for this pass; the far ones are restored below
            targets.bsc$setCloudTarget(this.nearClouds);
            targets.bsc$setCloudTransparencyTarget(this.nearTransparency);
            // Limits mesh drawing to chunks within split × 1.002 / cell + 1 cells of the camera,
            // in cell coordinates relative to the cloud height.
            BscMeshDraw.limitToNear(cam.x / cell, (cam.y - CloudManager.get(mc.level).getCloudHeight()) / cell, cam.z / cell, split * OPAQUE_OVERLAP / cell + 1.0);
            // Set only once the near targets are in place, so feed hands out the near window just
            // for this draw.
            drawing = true;

            try {
               this.nearClouds.clear(Minecraft.ON_OSX);
               CloudGlass.beforeClouds();
               // Starts the near target from the level's depth, so the GL_LEQUAL test below hides
               // clouds behind level geometry.
               this.copyDepth(this.nearClouds, CloudGlass.depthSource(main));
               RenderSystem.depthMask(true);
               GL11.glDepthMask(true);
               // GL_LEQUAL is set through RenderSystem so the cache agrees, and set
               // directly because the cache skips calls it thinks are redundant.
               RenderSystem.depthFunc(GL11.GL_LEQUAL);
               GL11.glDepthFunc(GL11.GL_LEQUAL);
               BscDeferredPipeline.INSTANCE.drawAndComposite(mc, renderer, event.getModelViewMatrix(), event.getProjectionMatrix(), partialTick, cam.x, cam.y, cam.z, renderer.getCullFrustum());
               RainHaze.coverHoles(this.nearClouds.getDepthTextureId(), partialTick);
               InCloudImmersionPatch.renderMotesAfterNearClouds(event.getModelViewMatrix(), event.getProjectionMatrix(), partialTick);
               passes++;
            } finally {
               // Runs even when drawing throws, so the far targets, the near limit and the
               // profiler section are always restored.
               drawing = false;
               CloudGlass.afterClouds();
               BscMeshDraw.clearNearLimit();
               targets.bsc$setCloudTarget(farClouds);
               targets.bsc$setCloudTransparencyTarget(farTransparency);
               // Leaves the main target bound for whatever draws next.
               main.bindWrite(false);
               if (BscBench.ENABLED) {
                  BscBench.endSection("near_clouds");
               }

               mc.getProfiler().pop();
            }

            // Logged once per run, after the first completed pass.
            if (!logged) {
               logged = true;
               LOGGER.info(
                  "[Better Simple Clouds] Distant Horizons' near clip plane is {} blocks out: clouds within {} blocks of the camera are drawn after the level, with the game's own projection.",
                  Math.round(lastNearPlane),
                  Math.round(split)
               );
            }
         }
      }
   }

   /**
    * Rebuilds both near targets when the main target's size or depth format no longer matches; new
    * targets restart the blit checks.
    */
   private boolean prepareTargets(RenderTarget main) {
      if (main != null && main.width > 0 && main.height > 0) {
         if (this.nearClouds != null
            && (this.nearClouds.width != main.width || this.nearClouds.height != main.height || !CloudDepthFormat.followsMain(this.nearClouds))) {
            this.nearClouds.destroyBuffers();
            this.nearTransparency.destroyBuffers();
            this.nearClouds = null;
            this.nearTransparency = null;
         }

         if (this.nearClouds == null) {
            this.nearClouds = new CloudRenderTarget(main.width, main.height, Minecraft.ON_OSX, false);
            this.nearClouds.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            this.nearTransparency = new WeightedBlendingTarget(main.width, main.height, Minecraft.ON_OSX, false);
            this.checkedBlits = 0;
            this.blitRefused = false;
         }

         return true;
      } else {
         return false;
      }
   }

   private void copyDepth(RenderTarget to, RenderTarget from) {
      if (!this.blitRefused) {
         // The first few blits are checked for GL errors; a refused blit switches to the converting copy
         boolean check = this.checkedBlits < CHECKED_BLITS;
         if (check) {
            // Drains earlier GL errors so the check below sees only the blit's own error.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            }
         }

         to.copyDepthFrom(from);
         if (check) {
            this.checkedBlits++;
            // After eight clean checks, blits are no longer checked; a refusal lasts until
            // prepareTargets builds new targets.
            if (GL11.glGetError() != GL11.GL_NO_ERROR) {
               this.blitRefused = true;
               LOGGER.info(
                  "[Better Simple Clouds] the main depth buffer cannot be blitted into the near cloud pass' (another format): copying it with a conversion instead."
               );
            }
         }
      }

      if (this.blitRefused) {
         // Also runs on the frame whose blit was refused, so that frame still gets depth.
         CloudDepthCopy.convert(to, from);
      }
   }
}
