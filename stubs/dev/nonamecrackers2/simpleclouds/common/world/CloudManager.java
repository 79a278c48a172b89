// Stand-in for Simple Clouds' CloudManager (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.world;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import dev.nonamecrackers2.simpleclouds.client.world.ClientCloudManager;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudGetter;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;
import dev.nonamecrackers2.simpleclouds.common.cloud.spawning.CloudGenerator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.joml.Vector2f;

/**
 * A level's clouds, as plain state a host sets: the formations (the generator's list), the cloud
 * types by id, the lookup answering getCloudTypeAtPosition (cells) and the cloud height; the wind,
 * the rain level and vanilla weather keep their defaults. get(level) makes a level's manager
 * (client or server by the level's class) on first use.
 */
public abstract class CloudManager<T extends Level> implements CloudGetter {
    private static final Map<Level, CloudManager<?>> MANAGERS = new WeakHashMap<>();

    private final CloudGenerator cloudGenerator = new CloudGenerator();
    private final Map<ResourceLocation, CloudType> cloudTypes = new HashMap<>();
    private BiFunction<Float, Float, Pair<CloudType, Float>> cloudTypeLookup = (x, z) -> Pair.of(null, 1.0F);
    private int cloudHeight = 128;
    private boolean useVanillaWeather;
    private final Vector2f windDirection = new Vector2f(1.0F, 0.0F);
    private float rainLevel;

    protected CloudManager(T level) {
    }

    @SuppressWarnings("unchecked")
    public static <T extends Level> CloudManager<T> get(T level) {
        synchronized (MANAGERS) {
            CloudManager<?> manager = MANAGERS.get(level);
            if (manager == null) {
                if (level instanceof ClientLevel client) {
                    manager = new ClientCloudManager(client);
                } else if (level instanceof ServerLevel server) {
                    manager = new ServerCloudManager(server);
                } else {
                    throw new IllegalArgumentException("No cloud manager for " + level);
                }
                MANAGERS.put(level, manager);
            }
            return (CloudManager<T>) manager;
        }
    }

    public CloudGenerator getCloudGenerator() {
        return this.cloudGenerator;
    }

    @Override
    public List<CloudRegion> getClouds() {
        return this.cloudGenerator.getClouds();
    }

    /** Host side: the cloud types by id. */
    public Map<ResourceLocation, CloudType> getCloudTypes() {
        return this.cloudTypes;
    }

    @Nullable
    @Override
    public CloudType getCloudTypeForId(ResourceLocation id) {
        return this.cloudTypes.get(id);
    }

    @Override
    public Pair<CloudType, Float> getCloudTypeAtPosition(float x, float z) {
        return this.cloudTypeLookup.apply(x, z);
    }

    /** Host side: what getCloudTypeAtPosition answers (position in cells). */
    public void setCloudTypeLookup(BiFunction<Float, Float, Pair<CloudType, Float>> cloudTypeLookup) {
        this.cloudTypeLookup = cloudTypeLookup;
    }

    public int getCloudHeight() {
        return this.cloudHeight;
    }

    public void setCloudHeight(int cloudHeight) {
        this.cloudHeight = cloudHeight;
    }

    public boolean shouldUseVanillaWeather() {
        return this.useVanillaWeather;
    }

    public Vector2f calculateWindDirection() {
        return new Vector2f(this.windDirection);
    }

    /**
     * Plain stand-in: the rain level, not faded. Holds the 8-block start and the 32-block fade band
     * above the cloud height, the literals the mod's hooks scale.
     */
    public float getRainLevel(float x, float y, float z) {
        float stormStart = 8.0F;
        float fadeBand = 32.0F;
        return this.rainLevel;
    }

    /**
     * Plain stand-in: no precipitation. Holds the 8-block cell and the 128-block base, the literals
     * the mod's hooks replace.
     */
    public boolean getPrecipitationAt(float x, float y, float z) {
        float cell = 8.0F;
        float cloudBase = 128.0F;
        return false;
    }
}
