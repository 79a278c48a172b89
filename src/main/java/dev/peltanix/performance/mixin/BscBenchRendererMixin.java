package dev.peltanix.performance.mixin;

import dev.peltanix.bench.BscBench;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the phase entry points of {@link SimpleCloudsRenderer} in {@link BscBench} sections so their cost
 * can be measured separately. Every hook does nothing unless {@code BscBench.ENABLED} is set.
 *
 * <p>{@code require = 0} makes each hook best-effort: if an entry point is missing or renamed, the
 * injection is skipped rather than crashing.
 *
 * <p>{@code renderShadowMaps} closes the {@code before_level} section before opening {@code shadow_maps}
 * and opens {@code before_level_tail} after it returns, so the sections do not overlap. The end of
 * {@code renderBeforeLevel} closes all three.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class BscBenchRendererMixin {

    /**
     * Mixin RETURN hooks fire on normal returns only, so if the method throws, the section opened
     * here stays open.
     */
    @Inject(method = "renderBeforeLevel", at = @At("HEAD"), require = 0)
    private void bsc$beginBeforeLevel(CallbackInfo ci) {
        // The flag is checked at each call site, so nothing in BscBench is called while
        // benchmarking is off.
        if (BscBench.ENABLED) BscBench.beginSection("before_level");
    }

    @Inject(method = "renderBeforeLevel", at = @At("RETURN"), require = 0)
    private void bsc$endBeforeLevel(CallbackInfo ci) {
        // Which section is open here depends on whether renderShadowMaps ran during this call, so
        // all three names are ended.
        if (BscBench.ENABLED) { BscBench.endSection("before_level"); BscBench.endSection("shadow_maps"); BscBench.endSection("before_level_tail"); }
    }

    // Splits shadow-map rendering out of the enclosing before_level section so the sections stay disjoint.
    @Inject(method = "renderShadowMaps", at = @At("HEAD"), require = 0)
    private void bsc$beginShadowMaps(double camX, double camY, double camZ, float partialTick, CallbackInfo ci) {
        // Ending before_level first keeps shadow-map time from being counted in both sections.
        if (BscBench.ENABLED) { BscBench.endSection("before_level"); BscBench.beginSection("shadow_maps"); }
    }

    @Inject(method = "renderShadowMaps", at = @At("RETURN"), require = 0)
    private void bsc$endShadowMaps(double camX, double camY, double camZ, float partialTick, CallbackInfo ci) {
        // before_level_tail times the rest of renderBeforeLevel after shadow maps and is closed by
        // its RETURN hook.
        if (BscBench.ENABLED) { BscBench.endSection("shadow_maps"); BscBench.beginSection("before_level_tail"); }
    }

    @Inject(method = "renderAfterSky", at = @At("HEAD"), require = 0)
    private void bsc$beginAfterSky(CallbackInfo ci) {
        if (BscBench.ENABLED) BscBench.beginSection("after_sky");
    }

    @Inject(method = "renderAfterSky", at = @At("RETURN"), require = 0)
    private void bsc$endAfterSky(CallbackInfo ci) {
        if (BscBench.ENABLED) BscBench.endSection("after_sky");
    }

    @Inject(method = "renderBeforeWeather", at = @At("HEAD"), require = 0)
    private void bsc$beginBeforeWeather(CallbackInfo ci) {
        if (BscBench.ENABLED) BscBench.beginSection("before_weather");
    }

    @Inject(method = "renderBeforeWeather", at = @At("RETURN"), require = 0)
    private void bsc$endBeforeWeather(CallbackInfo ci) {
        if (BscBench.ENABLED) BscBench.endSection("before_weather");
    }

    @Inject(method = "renderAfterLevel", at = @At("HEAD"), require = 0)
    private void bsc$beginAfterLevel(CallbackInfo ci) {
        if (BscBench.ENABLED) BscBench.beginSection("after_level");
    }

    @Inject(method = "renderAfterLevel", at = @At("RETURN"), require = 0)
    private void bsc$endAfterLevel(CallbackInfo ci) {
        if (BscBench.ENABLED) BscBench.endSection("after_level");
    }

    @Inject(method = "renderWeather", at = @At("HEAD"), require = 0)
    private void bsc$beginWeather(CallbackInfo ci) {
        if (BscBench.ENABLED) BscBench.beginSection("weather");
    }

    @Inject(method = "renderWeather", at = @At("RETURN"), require = 0)
    private void bsc$endWeather(CallbackInfo ci) {
        if (BscBench.ENABLED) BscBench.endSection("weather");
    }
}
