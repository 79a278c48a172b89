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
 * types by id, the lookup answering getCloudTypeAtPosition (cells), the cloud height, the wind and
 * rain level, and whether vanilla weather is used. get(level) returns the manager a host put for
 * that level, else makes one (client or server by the level's class) on first use.
 */
public abstract class CloudManager<T extends Level> implements CloudGetter {
    private static final Map<Level, CloudManager<?>> MANAGERS = new WeakHashMap<>();

    protected final T level;
    private final CloudGenerator cloudGenerator = new CloudGenerator();
    private final Map<ResourceLocation, CloudType> cloudTypes = new HashMap<>();
    private BiFunction<Float, Float, Pair<CloudType, Float>> cloudTypeLookup = (x, z) -> Pair.of(null, 1.0F);
    private int cloudHeight = 128;
    private boolean useVanillaWeather;
    private final Vector2f windDirection = new Vector2f(1.0F, 0.0F);
    private float rainLevel;

    protected CloudManager(T level) {
        this.level = level;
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

    /** Host side: the manager get(level) returns for that level. */
    public static <T extends Level> void set(T level, CloudManager<T> manager) {
        synchronized (MANAGERS) {
            MANAGERS.put(level, manager);
        }
    }

    public T getLevel() {
        return this.level;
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

    public void setUseVanillaWeather(boolean useVanillaWeather) {
        this.useVanillaWeather = useVanillaWeather;
    }

    public Vector2f calculateWindDirection() {
        return new Vector2f(this.windDirection);
    }

    public void setWindDirection(float x, float z) {
        this.windDirection.set(x, z);
    }

    public void setRainLevel(float rainLevel) {
        this.rainLevel = rainLevel;
    }

    /**
     * Plain stand-in: the host's rain level, faded out above the cloud height plus an 8-block
     * start over a 32-block band (the literals the mod's hooks scale).
     */
    public float getRainLevel(float x, float y, float z) {
        float start = this.getCloudHeight() + 8.0F;
        float fade = 1.0F - Math.min(Math.max((y - start) / 32.0F, 0.0F), 1.0F);
        return this.rainLevel * fade;
    }

    /**
     * Plain stand-in: whether a raining cloud type covers the block position below a 128-block
     * base plus its storm start (8-block cells) - the literals the mod's hooks replace.
     */
    public boolean getPrecipitationAt(float x, float y, float z) {
        float cell = 8.0F;
        float cloudBase = 128.0F;
        Pair<CloudType, Float> at = this.getCloudTypeAtPosition(x / cell, z / cell);
        CloudType type = at.getLeft();
        return type != null && type.weatherType().includesRain() && at.getRight() < 1.0F
                && y < cloudBase + type.stormStart() * cell;
    }
}
