// Stand-in for Simple Clouds' CloudType (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.cloud;

import dev.nonamecrackers2.simpleclouds.common.cloud.weather.WeatherType;
import dev.nonamecrackers2.simpleclouds.common.noise.NoiseSettings;

import net.minecraft.resources.ResourceLocation;

/** A cloud type as a host builds it; stormStart is in cells above the cloud height. */
public record CloudType(ResourceLocation id, WeatherType weatherType, float storminess, float stormStart, NoiseSettings noiseConfig) {
}
