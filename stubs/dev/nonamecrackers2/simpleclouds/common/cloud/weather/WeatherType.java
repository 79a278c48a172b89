// Stand-in for Simple Clouds' cloud weather type (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.cloud.weather;

public enum WeatherType {
    NONE(false, false, false),
    RAIN(true, false, true),
    THUNDERSTORM(true, true, true);

    private final boolean rain;
    private final boolean thunder;
    private final boolean darkening;

    WeatherType(boolean rain, boolean thunder, boolean darkening) {
        this.rain = rain;
        this.thunder = thunder;
        this.darkening = darkening;
    }

    public boolean includesRain() {
        return this.rain;
    }

    public boolean includesThunder() {
        return this.thunder;
    }

    public boolean causesDarkening() {
        return this.darkening;
    }
}
