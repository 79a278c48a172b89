package dev.peltanix;

import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.mesh.LevelOfDetailOptions;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.weather.WeatherType;
import dev.nonamecrackers2.simpleclouds.common.noise.NoiseSettings;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** Puts the stand-in client into a plain state for a test: a level, a camera, and one cloud type over it all. */
public final class TestClient {

    private TestClient() {
    }

    /** A client with a level whose clouds start at height 128, and every option at its default. */
    public static Minecraft start() {
        defaults();
        Minecraft mc = new Minecraft();
        Minecraft.setInstance(mc);
        mc.level = new ClientLevel();
        CloudManager.get(mc.level).setCloudHeight(128);
        return mc;
    }

    /** Every option back to its default; the world options loaded. */
    @SuppressWarnings("unchecked")
    public static void defaults() {
        for (ModConfigSpec spec : new ModConfigSpec[] {PeltaNixConfig.CLIENT_SPEC, PeltaNixConfig.SERVER_SPEC}) {
            spec.setLoaded(true);
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                ((ModConfigSpec.ConfigValue<Object>) value).set(value.getDefault());
            }
        }
    }

    /** Simple Clouds' renderer over the level, its mesh generator's field reaching the given radius in cells. */
    public static MultiRegionCloudMeshGenerator cloudField(int radiusCells) {
        Minecraft mc = Minecraft.getInstance();
        SimpleCloudsRenderer renderer = new SimpleCloudsRenderer(mc);
        MultiRegionCloudMeshGenerator generator = new MultiRegionCloudMeshGenerator(CloudManager.get(mc.level), null, 0,
                false, true, LevelOfDetailOptions.HIGH.getConfig(), true, false, () -> 5);
        generator.setCloudAreaMaxRadius(radiusCells);
        renderer.setMeshGenerator(generator);
        SimpleCloudsRenderer.setInstance(renderer);
        return generator;
    }

    public static void camera(double x, double y, double z) {
        Minecraft.getInstance().gameRenderer.getMainCamera().setPosition(new Vec3(x, y, z));
    }

    /** Covers the level with one cloud type spanning the given cells above the cloud height, at the given fade. */
    public static CloudType cloud(float storminess, float startCells, float endCells, float fade) {
        CloudType type = new CloudType(ResourceLocation.fromNamespaceAndPath("simpleclouds", "test"), WeatherType.RAIN,
                storminess, startCells, new NoiseSettings(startCells, endCells));
        CloudManager.get(Minecraft.getInstance().level).setCloudTypeLookup((x, z) -> Pair.of(type, fade));
        return type;
    }
}
