/*
 * Builds the mod at load time in a fixed order. Both config specs are registered with the
 * container first, so they exist before any handler runs. The spawn-reach handler then goes onto
 * the game bus on either side, and the early return leaves a dedicated server with only that one.
 * A client then adds the cloud, glass, immersion and rain handlers and two client-tick listeners,
 * plus the Distant Horizons, Embeddium and bench hooks when their checks pass.
 */
package dev.peltanix;

import dev.peltanix.bench.BscBench;
import dev.peltanix.client.CloudDistanceTracker;
import dev.peltanix.client.EmbeddiumConfigIntegration;
import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.dh.CloudNearPass;
import dev.peltanix.dh.DhCloudDistance;
import dev.peltanix.dh.DhCompat;
import dev.peltanix.dh.DhPipelineEvents;
import dev.peltanix.dh.DhStormFogEvents;
import dev.peltanix.immersion.BscDeferredPipelineEvents;
import dev.peltanix.immersion.CloudFieldShaping;
import dev.peltanix.immersion.CloudGlass;
import dev.peltanix.immersion.InCloudImmersionPatch;
import dev.peltanix.rain.DownpourRenderer;
import dev.peltanix.rain.RainHaze;
import dev.peltanix.spawning.CloudSpawnReach;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The mod's entry: registers the configs and every game-bus handler. A class of an optional mod's integration is
 * only touched while that mod is installed.
 */
@Mod(PeltaNix.MOD_ID)
public final class PeltaNix {

    public static final String MOD_ID = "peltanix";

    /**
     * The loader passes the mod bus, the container and the physical side; the mod bus goes unused,
     * since every handler here is put on NeoForge.EVENT_BUS.
     */
    public PeltaNix(IEventBus modBus, ModContainer container, Dist dist) {
        container.registerConfig(ModConfig.Type.CLIENT, PeltaNixConfig.CLIENT_SPEC);
        container.registerConfig(ModConfig.Type.SERVER, PeltaNixConfig.SERVER_SPEC);
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.register(new CloudSpawnReach());
        // A dedicated server returns here, so none of the client-side handlers below is
        // constructed there.
        if (!dist.isClient()) return;

        // Read once; the same flag configures the distance tracker and gates the Distant Horizons
        // block below.
        boolean distantHorizons = ModList.get().isLoaded("distanthorizons");
        bus.register(new CloudDistanceTracker(distantHorizons));
        bus.register(new BscDeferredPipelineEvents());
        bus.register(new CloudGlass());
        bus.register(new InCloudImmersionPatch());
        // Registered as a class rather than an instance, so the bus picks up its static handler
        // methods.
        bus.register(RainHaze.class);
        bus.addListener(ClientTickEvent.Post.class, event -> DownpourRenderer.get().tick());
        bus.addListener(ClientTickEvent.Post.class, event -> CloudFieldShaping.rebuildIfChanged());
        if (distantHorizons) {
            DhCompat.init();
            bus.register(new CloudNearPass());
            bus.register(new DhStormFogEvents());
            bus.register(new DhPipelineEvents());
            bus.register(new DhCloudDistance());
        }
        if (ModList.get().isLoaded("embeddium")) {
            EmbeddiumConfigIntegration.register();
        }
        if (BscBench.isEnabled()) {
            BscBench.register();
        }
    }
}
