/*
 * Keeps the spawn reach's clear-sky cloud distance in step with the cloud mesh each time the cloud
 * render distance is resolved. The distance is the mesh generator's maximum area radius times the
 * scaled cell size, raised to a fixed floor. When the constructor flag is set it is further capped
 * by the Distant Horizons distance. With no renderer or generator, the event's own distance is
 * passed on.
 */
package dev.peltanix.client;

import dev.peltanix.dh.DhCloudDistance;
import dev.peltanix.scale.CloudScale;
import dev.peltanix.spawning.CloudSpawnReach;
import dev.nonamecrackers2.simpleclouds.api.client.event.ModifyCloudRenderDistanceEvent;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;

public final class CloudDistanceTracker {
   /**
    * Floor for the radius-based distance: a product of 2000 becomes 2867, while 4000 stays 4000.
    */
   private static final float STOCK_MIN_DISTANCE = 2867.0f;
   private final boolean distantHorizons;

   public CloudDistanceTracker(boolean distantHorizons) {
      this.distantHorizons = distantHorizons;
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public void onDistance(ModifyCloudRenderDistanceEvent event) {
      // Lowest priority runs after the other listeners, so the fallback is the distance they left
      // on the event.
      CloudSpawnReach.setClientCloudDistance(this.clearSkyDistance(event.getRenderDistance()));
   }

   private float clearSkyDistance(float fallback) {
      SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
      CloudMeshGenerator generator = renderer == null ? null : renderer.getMeshGenerator();
      if (generator == null) {
         return fallback;
      } else {
         float field = Math.max(STOCK_MIN_DISTANCE, generator.getCloudAreaMaxRadius() * CloudScale.scaleCellLiteral(8.0f));
         return this.distantHorizons ? DhCloudDistance.clearSkyDistance(field) : field;
      }
   }
}
