/*
 * Checks WorldCloudOptions against Simple Clouds' cloud managers. The scale test puts one Region
 * on a server level's manager and one on the client level's. It shows the setters are ignored
 * without a singleplayer server, then checks positions, radii and the queued sync after scale 4.
 * The height test clamps the requested height into the config and pushes it to every server level.
 * Region writes CloudRegion's private floats by reflection so the accessor methods work on it.
 */
package dev.peltanix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltanix.TestClient;
import dev.peltanix.scale.mixin.CloudRegionRescaleAccessor;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;
import dev.nonamecrackers2.simpleclouds.common.world.ServerCloudManager;
import dev.nonamecrackers2.simpleclouds.common.world.SyncType;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class WorldCloudOptionsTest {

    /** A formation with the writable sizes the rescale accessor mixin gives it: it writes the region's fields. */
    static final class Region extends CloudRegion implements CloudRegionRescaleAccessor {
        Region(CloudManager<?> manager) {
            // 400, -80 and 100 are the values scale 4 divides into the 100, -20 and 25 checked
            // later.
            super(ResourceLocation.fromNamespaceAndPath("simpleclouds", "test"), 400, -80, 100, 1);
            // Adding itself to the manager's clouds lets the rescale find it on that side.
            manager.getClouds().add(this);
        }

        public void bsc$setInitialRadius(float radius) { write("initialRadius", radius); }

        public void bsc$setRadiusO(float radius) { write("radiusO", radius); }

        private void write(String name, float value) {
            try {
                // The field is looked up on CloudRegion, not on Region, because getDeclaredField
                // sees only the declaring class.
                Field field = CloudRegion.class.getDeclaredField(name);
                field.setAccessible(true);
                field.setFloat(this, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ServerCloudManager serverLevel(IntegratedServer server) {
        ServerLevel level = new ServerLevel();
        server.levels.add(level);
        return (ServerCloudManager) CloudManager.get(level);
    }

    @Test
    void scaleChangeRescalesFormationsOnBothSidesInSingleplayerOnly() {
        Minecraft mc = TestClient.start();
        IntegratedServer server = new IntegratedServer();
        ServerCloudManager manager = serverLevel(server);
        List<Region> regions = List.of(new Region(manager), new Region(CloudManager.get(mc.level)));
        WorldCloudOptions.setCloudScale(4);
        WorldCloudOptions.setSpawnRadiusPercent(200);
        WorldCloudOptions.setDensityPercent(300);
        // With no singleplayer server, all three setters are ignored and the getters return 1, 0
        // and 100.
        assertEquals(List.of(1, 0, 100), List.of(WorldCloudOptions.cloudScale(),
                WorldCloudOptions.spawnRadiusPercent(), WorldCloudOptions.densityPercent()));

        mc.setSingleplayerServer(server);
        WorldCloudOptions.setCloudScale(4);
        // Called twice with the same scale, yet positions end at a quarter, not a sixteenth, so
        // repeating an unchanged scale does not rescale again.
        WorldCloudOptions.setCloudScale(4);
        assertEquals(4, WorldCloudOptions.cloudScale());
        for (Region r : regions) {
            // 400/4 = 100, -80/4 = -20 and 100/4 = 25. The current, initial and interpolated
            // radius all agree, so the previous radius was rewritten too.
            assertEquals(List.of(100f, -20f, 25f, 25f, 25f),
                    List.of(r.getPosX(), r.getPosZ(), r.getRadius(), r.getInitialRadius(), r.getRadius(0.0F)));
        }
        // Only the server manager queues a sync, and only once, although setCloudScale ran twice.
        assertEquals(List.of(SyncType.CLOUD_FORMATIONS), manager.queuedSyncs);
    }

    @Test
    void cloudHeightIsClampedAndAppliedToEveryLevel() {
        Minecraft mc = TestClient.start();
        SimpleCloudsConfig.CLIENT_SPEC.setLoaded(true);
        IntegratedServer server = new IntegratedServer();
        mc.setSingleplayerServer(server);
        List<ServerCloudManager> managers = List.of(serverLevel(server), serverLevel(server));
        WorldCloudOptions.setCloudHeight(5000);
        // The requested 5000 is clamped to 2048 before it reaches Simple Clouds' client config.
        assertEquals(2048, SimpleCloudsConfig.CLIENT.cloudHeight.get());
        assertEquals(2048, WorldCloudOptions.cloudHeight());
        for (ServerCloudManager manager : managers) {
            assertEquals(2048, manager.getCloudHeight());
            // Each server level gets the height and exactly one base-properties sync.
            assertEquals(List.of(SyncType.BASE_PROPERTIES), manager.queuedSyncs);
        }
        // Without a server only the config takes the height.
        mc.setSingleplayerServer(null);
        WorldCloudOptions.setCloudHeight(-3);
        // The config clamps -3 to 0, yet cloudHeight() still returns 2048, so the getter does not
        // follow the config alone once the server is gone.
        assertEquals(0, SimpleCloudsConfig.CLIENT.cloudHeight.get());
        assertEquals(2048, WorldCloudOptions.cloudHeight());
    }
}
