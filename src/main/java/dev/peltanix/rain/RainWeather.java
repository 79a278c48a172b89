/*
 * Keeps one shared set of rain values on the client and eases each one toward a target on every
 * call to tick, then hands them to rendering code through getters. Severity is how stormy it is
 * and rainLevel is how much rain falls at the camera. Intensity eases toward their product, and
 * haze, wetness, spray, fall speed and visibility all follow from these. Wind direction and slant
 * add slow sine drift and random gusts on top of the cloud wind. slant keeps the previous call's
 * value so that slant(partialTick) can interpolate. rainStrengthAt applies the same strength rule
 * at any position without touching this state.
 */
package dev.peltanix.rain;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.WorldEffects;
import dev.nonamecrackers2.simpleclouds.common.cloud.CloudType;
import dev.nonamecrackers2.simpleclouds.common.cloud.region.CloudRegion;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

import org.apache.commons.lang3.tuple.Pair;
import org.joml.Vector2f;

public final class RainWeather {

    private static final RainWeather INSTANCE = new RainWeather();

    /**
     * Each ease is the fraction of the remaining gap closed per tick call; at 0.015, severity
     * covers half of a step change after about 46 calls (0.985^46 ≈ 0.5).
     */
    private static final float SEVERITY_EASE = 0.015f;
    private static final float INTENSITY_EASE = 0.06f;
    private static final float HAZE_EASE = 0.03f;
    private static final float SLANT_EASE = 0.15f;
    /**
     * Upper bound on the target slant after gust and ripple, however large the base slant gets.
     */
    private static final float MAX_SLANT = 1.7f;
    // Distance outside a storm's footprint over which it still counts as nearby.
    private static final float STORM_REACH = 2400.0f;

    private final Random random = new Random();
    /**
     * Random offsets in [0, 2π) for the sine drifts: indices 0–2 are severity drift, 3–4 are wind
     * veer and 5 is slant ripple.
     */
    private final float[] phase = new float[6];

    /**
     * Call counter; t = tick / 20 advances 0.05 per call and is the time input for every sine
     * wave.
     */
    private int tick;

    private float severity;
    private float rainLevel;
    private float intensity;
    private float haze;
    private float wetness;
    private float windDirX = 1.0f;
    private float windDirZ = 0.0f;

    private float slant;
    private float slantO;
    private float gust = 1.0f;

    /**
     * gustTo is the peak multiplier, gustTicks the calls left in the current gust, gustLength its
     * total length and gustRest the calls left before the next gust is drawn.
     */
    private float gustTo = 1.0f;
    private int gustTicks;
    private int gustLength = 1;
    private int gustRest = 100;

    private boolean thunder;

    /**
     * Only written when the camera's cloud type rains, so it shows the last rainy type seen; "-"
     * until then.
     */
    private String typeName = "-";

    /**
     * Used until the first tick replaces it.
     */
    private float ceiling = 192.0f;

    private RainWeather() {
        for (int i = 0; i < this.phase.length; ++i) {
            this.phase[i] = this.random.nextFloat() * 6.2832f;
        }
    }

    public static RainWeather get() {

        return INSTANCE;
    }

    public static boolean enabled() {

        return PeltaNixConfig.rainWeather();
    }

    public float ceiling() {

        return this.ceiling;
    }

    public void tick(ClientLevel level, CloudManager<ClientLevel> clouds, float camX, float camY, float camZ, float scRainLevel) {
        ++this.tick;
        float t = this.tick / 20.0f;

        // Without the renderer, effects and type stay null, typeHasRain is false and the ceiling
        // takes the fallback.
        SimpleCloudsRenderer scr = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        WorldEffects effects = scr == null ? null : scr.getWorldEffectsManager();
        CloudType type = effects == null ? null : effects.getCloudTypeAtCamera();
        boolean typeHasRain = type != null && type.weatherType().includesRain();

        // stormStart is counted in cloud cells (8 blocks at scale 1) above the cloud height.
        // Without a type at the camera the ceiling falls back to 64 blocks above it.
        this.ceiling = type != null
                ? type.stormStart() * CloudScale.scaleCellLiteral(8.0f) + clouds.getCloudHeight()
                : clouds.getCloudHeight() + 64.0f;

        // Strongest nearness over all thunder regions. It is 1 inside a footprint and falls
        // linearly to 0 at STORM_REACH outside it; 1200 blocks outside gives 0.5.
        float stormNear = 0.0f;
        for (CloudRegion region : clouds.getClouds()) {
            CloudType st = clouds.getCloudTypeForId(region.getCloudTypeId());
            if (st == null || !st.weatherType().includesThunder()) {
                continue;
            }
            // A stretch below 1 widens the footprint, so 0.5 doubles the radius; the 0.01 floor
            // avoids dividing by zero.
            float size = region.getWorldRadius() * Math.max(1.0f, 1.0f / Math.max(0.01f, region.getStretch()));
            double dx = region.getWorldX() - camX;
            double dz = region.getWorldZ() - camZ;
            float outside = (float) Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - size);
            stormNear = Math.max(stormNear, 1.0f - Mth.clamp(outside / STORM_REACH, 0.0f, 1.0f));
        }

        // Severity and thunder only change inside this block, so away from rain and storms they
        // keep their last values.
        if (typeHasRain || stormNear > 0.0f) {
            float baseIntensity = 0.0f;
            float swing = 0.12f;

            if (typeHasRain) {
                this.thunder = type.weatherType().includesThunder();
                this.typeName = type.id().getPath();
                // Non-thunder rain scales with storminess; storminess 0.5 gives a base of 0.5.
                baseIntensity = this.thunder ? 0.9f : 0.2f + 0.6f * type.storminess();
                swing = this.thunder ? 0.35f : 0.12f;
            }

            if (stormNear > 0.0f) {
                // A nearby storm can raise the base and swing; at stormNear 0.5 that is 0.45 and
                // 0.175. Thunder turns on only past 0.5.
                baseIntensity = Math.max(baseIntensity, 0.9f * stormNear);
                swing = Math.max(swing, 0.35f * stormNear);
                if (stormNear > 0.5f) {
                    this.thunder = true;
                }
            }

            // The weights sum to 1, so drift stays in [-1, 1]. Thunder at 0.9 ± 0.35 clamps its
            // upper half to 1.
            float drift = 0.5f * Mth.sin(t / 37.0f + this.phase[0])
                    + 0.3f * Mth.sin(t / 91.0f + this.phase[1])
                    + 0.2f * Mth.sin(t / 13.7f + this.phase[2]);
            float target = Mth.clamp(baseIntensity + swing * drift, 0.05f, 1.0f);
            this.severity += (target - this.severity) * SEVERITY_EASE;
        }

        // The external level is a floor; inside rainy clouds the local strength can only raise it.
        float scExternal = Mth.clamp(scRainLevel, 0.0f, 1.0f);
        float baseRain = scExternal;
        if (typeHasRain) {
            // A fade of 0 at the camera means full presence.
            float presence = 1.0f - Mth.clamp(effects.getFadeRegionAtCamera(), 0.0f, 1.0f);
            baseRain = Math.max(scExternal, strength(clouds, type, presence, camY));
        }

        this.rainLevel += (baseRain - this.rainLevel) * INTENSITY_EASE;
        // Intensity eases toward severity × rainLevel, so it lags both of its inputs.
        this.intensity += (this.severity * this.rainLevel - this.intensity) * INTENSITY_EASE;

        // Haze target is 0 up to intensity 0.15 and 1 from 0.70; intensity 0.425 gives 0.5.
        float hazeTarget = Mth.clamp((this.intensity - 0.15f) / 0.55f, 0.0f, 1.0f);
        this.haze += (hazeTarget - this.haze) * HAZE_EASE;

        // With full saturation, wetness goes from 0 to 1 in 700 calls; drying from 1 back to 0
        // takes 3600 calls.
        float saturation = this.rainLevel * (0.25f + 0.75f * this.severity);
        if (saturation > 0.02f) {
            this.wetness = Math.min(1.0f, this.wetness + saturation / 700.0f);
        } else {
            this.wetness = Math.max(0.0f, this.wetness - 1.0f / 3600.0f);
        }

        Vector2f prevailing = clouds.calculateWindDirection();
        // Veer is at most 0.65 rad and is scaled from 30% to 100% by severity. The prevailing wind
        // is then rotated by that angle with a 2D rotation.
        float veer = 0.45f * Mth.sin(t / 53.0f + this.phase[3]) + 0.2f * Mth.sin(t / 17.0f + this.phase[4]);
        veer *= 0.3f + 0.7f * this.severity;
        float cos = Mth.cos(veer);
        float sin = Mth.sin(veer);
        this.windDirX = prevailing.x * cos - prevailing.y * sin;
        this.windDirZ = prevailing.x * sin + prevailing.y * cos;

        // The configured angle is in degrees, clamped to 1.2 rad. At 45°, severity 1 and 100%
        // wind, base is 3.0 and the target is capped at MAX_SLANT.
        float angle = Mth.clamp((float) Math.toRadians(SimpleCloudsConfig.CLIENT.rainAngle.get()), 0.0f, 1.2f);
        float windScale = PeltaNixConfig.rainWindPercent() / 100.0f;
        float base = (float) Math.tan(angle) * (0.2f + 2.8f * (float) Math.pow(this.severity, 2.2)) * windScale;
        // Must run before targetSlant so that gust holds this call's value.
        tickGust();
        // Ripple scales the slant by up to ±10% at severity 1.
        float rippleScale = 1.0f + (0.06f * Mth.sin(t * 1.7f + this.phase[5]) + 0.04f * Mth.sin(t * 2.9f)) * this.severity;
        float targetSlant = Math.min(MAX_SLANT, base * this.gust * rippleScale);
        // The previous slant is saved before the update so that slant(partialTick) can
        // interpolate.
        this.slantO = this.slant;
        this.slant += (targetSlant - this.slant) * SLANT_EASE;
    }

    /**
     * During a gust, p runs from near 0 to 1 over gustLength calls. The envelope smoothsteps up
     * over the first quarter and back down over the rest, reaching 0 as the gust ends. Between
     * gusts the multiplier is 1 and gustRest counts down. At zero a new gust is drawn, but the
     * multiplier only rises from the next call.
     */
    private void tickGust() {

        if (this.gustTicks > 0) {
            --this.gustTicks;
            float p = 1.0f - (float) this.gustTicks / this.gustLength;
            float env = p < 0.25f ? smooth(p / 0.25f) : 1.0f - smooth((p - 0.25f) / 0.75f);
            this.gust = 1.0f + (this.gustTo - 1.0f) * env;
            return;
        }
        this.gust = 1.0f;
        if (--this.gustRest > 0) {
            return;
        }

        // The peak is 1 + mag × (0.4–1.0), with mag between 0.4 and 2.0 by severity. Length is
        // 40–119 calls. Rest is (60–459) × (1.6 − severity), so harder storms gust more often; at
        // severity 1 that is 36–275 calls.
        float mag = 0.4f + 1.6f * this.severity;
        this.gustTo = 1.0f + mag * (0.4f + 0.6f * this.random.nextFloat());
        this.gustLength = 40 + this.random.nextInt(80);
        this.gustTicks = this.gustLength;
        this.gustRest = (int) ((60 + this.random.nextInt(400)) * (1.6f - this.severity));
    }

    /**
     * Smoothstep 3t² − 2t³ on input clamped to [0, 1].
     */
    private static float smooth(float x) {

        float t = Mth.clamp(x, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Returns 0 where the cloud type at (x, z) has no rain. Otherwise it uses the fade returned
     * with that type in the same way tick uses the camera fade.
     */
    public static float rainStrengthAt(CloudManager<ClientLevel> clouds, float x, float y, float z) {
        Pair<CloudType, Float> at = clouds.getCloudTypeAtWorldPos(x, z);
        CloudType type = at.getLeft();
        if (type == null || !type.weatherType().includesRain()) {
            return 0.0f;
        }
        float presence = 1.0f - Mth.clamp(at.getRight(), 0.0f, 1.0f);
        return strength(clouds, type, presence, y);
    }

    /**
     * Presence counts from 0.15 and is full at 0.45, so presence 0.3 gives 0.5. Sixteen blocks
     * above the start at scale 1 gives depth 0.5, for a result of 0.25.
     */
    private static float strength(CloudManager<ClientLevel> clouds, CloudType type, float presence, float y) {
        float start = type.stormStart() * CloudScale.scaleCellLiteral(8.0f) + clouds.getCloudHeight();
        // Full strength at or below the storm start, fading to 0 at 32 blocks (at scale 1) above it.
        float depth = 1.0f - Mth.clamp((y - start) / CloudScale.scaleCellLiteral(32.0f), 0.0f, 1.0f);
        return Mth.clamp((presence - 0.15f) / 0.3f, 0.0f, 1.0f) * depth;
    }

    public float severity() {

        return this.severity;
    }

    public float rainLevel() {

        return this.rainLevel;
    }

    public float intensity() {

        return this.intensity;
    }

    public float haze() {

        return this.haze;
    }

    public float wetness() {

        return this.wetness;
    }

    /**
     * Wind, gust state, thunder, type name and ceiling keep their values.
     */
    public void reset() {

        this.severity = 0.0f;
        this.rainLevel = 0.0f;
        this.intensity = 0.0f;
        this.haze = 0.0f;
        this.wetness = 0.0f;
        this.slant = 0.0f;
        this.slantO = 0.0f;
    }

    /**
     * Zero until severity passes 0.55; severity 0.775 with intensity 0.25 gives 0.5 × 0.5 = 0.25.
     */
    public float spray() {

        float severe = Mth.clamp((this.severity - 0.55f) / 0.45f, 0.0f, 1.0f);
        float heavy = Mth.clamp(this.intensity / 0.5f, 0.0f, 1.0f);
        return severe * heavy;
    }

    public float slant(float partialTick) {

        return Mth.lerp(partialTick, this.slantO, this.slant);
    }

    public float windDirX() {

        return this.windDirX;
    }

    public float windDirZ() {

        return this.windDirZ;
    }

    public float gust() {

        return this.gust;
    }

    /**
     * Ranges from 9 at severity 0 to 29 at severity 1.
     */
    public float fallSpeed() {

        return 9.0f + 20.0f * this.severity;
    }

    public float visibilityBlocks() {

        // Gives 480 blocks at severity 0, about 212 at 0.5 and 80 at 1.
        return 80.0f + 400.0f * (float) Math.pow(1.0f - this.severity, 1.6);
    }

    public boolean thunder() {

        return this.thunder;
    }

    /**
     * Locale.ROOT keeps the decimal point the same in every locale. The slant shown is this call's
     * value, not an interpolated one.
     */
    public String debugLine() {

        return String.format(
                Locale.ROOT,
                "weather: type=%s severity=%.2f level=%.2f intensity=%.2f haze=%.2f wet=%.2f spray=%.2f slant=%.2f gust=%.2f wind=%.2f,%.2f fall=%.0f",
                this.typeName,
                this.severity,
                this.rainLevel,
                this.intensity,
                this.haze,
                this.wetness,
                this.spray(),
                this.slant,
                this.gust,
                this.windDirX,
                this.windDirZ,
                this.fallSpeed()
        );
    }
}
