/*
 * Ties the cloud render distance to Distant Horizons' render distance. The instance listens twice
 * to the same event: at highest priority it records the stock distance before others change it. At
 * lowest priority it sets the final distance to the configured percent of Distant Horizons'
 * distance, capped by that stock value, and publishes the target to CloudFieldTarget. While
 * Distant Horizons is not rendering, the target is cleared instead. The static clearSkyDistance
 * applies the same percent to an outside distance.
 */
package dev.peltanix.dh;

import com.mojang.logging.LogUtils;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.core.CloudFieldTarget;
import dev.nonamecrackers2.simpleclouds.api.client.event.ModifyCloudRenderDistanceEvent;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;

import org.slf4j.Logger;

public final class DhCloudDistance {
   private static final Logger LOGGER = LogUtils.getLogger();
   private float stockDistance;
   private int loggedPercent = Integer.MIN_VALUE;

   /**
    * With 4096 Distant Horizons blocks at 50%, a field of 3000 becomes 2048; with that mod's
    * rendering off the field is only capped at 4096, and without a distance it is returned
    * unchanged.
    */
   public static float clearSkyDistance(float field) {
      int dhBlocks = DhCompat.renderDistanceBlocks();
      if (dhBlocks <= 0) {
         return field;
      } else {
         return !DhCompat.renderingEnabled() ? Math.min(field, dhBlocks) : Math.min(dhBlocks * (PeltaNixConfig.dhCloudDistancePercent() / 100.0F), field);
      }
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public void onStockDistance(ModifyCloudRenderDistanceEvent event) {
      this.stockDistance = event.getRenderDistance();
   }

   @SubscribeEvent(priority = EventPriority.LOWEST)
   public void onFinalDistance(ModifyCloudRenderDistanceEvent event) {
      int dhBlocks = DhCompat.renderDistanceBlocks();
      if (dhBlocks > 0 && DhCompat.renderingEnabled()) {
         int percent = PeltaNixConfig.dhCloudDistancePercent();
         float target = dhBlocks * (percent / 100.0F);
         CloudFieldTarget.set(target);
         // With a stock distance of 1500 and a target of 2048, the event gets 1500; before any
         // stock value is recorded, the target is used as the cap.
         float cap = this.stockDistance > 0.0F ? this.stockDistance : target;
         event.setRenderDistance(Math.min(target, cap));
         // Logs again only when the percent changes; the depth line is added the first time only.
         if (this.loggedPercent != percent) {
            boolean first = this.loggedPercent == Integer.MIN_VALUE;
            this.loggedPercent = percent;
            LOGGER.info(
               "[Better Simple Clouds] cloud distance = {}% of Distant Horizons' {} blocks -> {} blocks (mesh covers {}).",
               percent,
               dhBlocks,
               Math.round(Math.min(target, cap)),
               Math.round(cap)
            );
            if (first) {
               LOGGER.info(
                  "[Better Simple Clouds] Distant Horizons depth: {} Z, {} clip range; fog {}.",
                  DhCompat.reverseZ() ? "reversed" : "standard",
                  DhCompat.zeroToOneDepth() ? "0..1" : "-1..1",
                  Float.isInfinite(DhCompat.fogStartBlocks()) ? "off" : "starts at " + Math.round(DhCompat.fogStartBlocks()) + " blocks"
               );
            }
         }
      } else {
         CloudFieldTarget.clear();
      }
   }
}
