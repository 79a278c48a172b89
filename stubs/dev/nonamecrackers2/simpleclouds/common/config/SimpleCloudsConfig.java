// Stand-in for Simple Clouds' SimpleCloudsConfig (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.config;

import dev.nonamecrackers2.simpleclouds.client.mesh.LevelOfDetailOptions;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The client config the mod reads, held in memory by NeoForge's config stand-in. CLIENT_SPEC is not
 * loaded until a host says so (CLIENT_SPEC.setLoaded(true)); values are set with set(...).
 */
public class SimpleCloudsConfig {
    private static final ModConfigSpec.Builder CLIENT_BUILDER = new ModConfigSpec.Builder();
    public static final Client CLIENT = new Client(CLIENT_BUILDER);
    public static final ModConfigSpec CLIENT_SPEC = CLIENT_BUILDER.build();

    private SimpleCloudsConfig() {
    }

    public static class Client {
        public final ModConfigSpec.ConfigValue<Integer> cloudHeight;
        public final ModConfigSpec.ConfigValue<Boolean> renderStormFog;
        public final ModConfigSpec.ConfigValue<Double> stormFogAngle;
        public final ModConfigSpec.ConfigValue<Double> rainAngle;
        public final ModConfigSpec.ConfigValue<Boolean> distantShadows;
        public final ModConfigSpec.ConfigValue<LevelOfDetailOptions> levelOfDetail;

        Client(ModConfigSpec.Builder builder) {
            builder.push("client");
            this.cloudHeight = builder.defineInRange("cloudHeight", 128, -64, 2048);
            this.renderStormFog = builder.define("renderStormFog", true);
            this.stormFogAngle = builder.defineInRange("stormFogAngle", 80.0, 0.0, 90.0);
            this.rainAngle = builder.defineInRange("rainAngle", 15.0, 0.0, 90.0);
            this.distantShadows = builder.define("distantShadows", true);
            this.levelOfDetail = builder.defineEnum("levelOfDetail", LevelOfDetailOptions.MEDIUM);
            builder.pop();
        }
    }
}
