package dev.peltanix.spawning;

import com.mojang.logging.LogUtils;

import dev.peltanix.core.PeltaNixConfig;
import dev.peltanix.scale.CloudScale;
import dev.nonamecrackers2.simpleclouds.common.cloud.SimpleCloudsConstants;

import java.util.Locale;

import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.IntProviderType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Spreads cloud-cell spawning out with the <em>cloud distance</em>, so the field's density stays constant.
 * <p>One ratio (the spawn radius against the stock radius, over the cloud scale, times the configured
 * density) stretches the formation count and the roll interval together with the radius.
 *
 * <p>The radius is recomputed on every server and client tick and pushed into SimpleClouds's own constant.
 */
public final class CloudSpawnReach {

    /** The radius SimpleClouds spawns clouds within by default. */
    public static final int STOCK_RADIUS = 10_000;

    /** Upper bound for a scaled formation count. */
    public static final int MAX_FORMATIONS = 256;

    /** Smallest reach a percent of the cloud distance can yield. */
    private static final int MIN_RADIUS = 2_000;

    /** Cloud distance in blocks as last set (0 = unknown). */
    private static volatile float clientCloudDistance;

    /** Stores the client's cloud distance; non-finite or non-positive values reset it to 0. */
    public static void setClientCloudDistance(float blocks) {
        // Infinity would pass the positive test on its own; storing 0 makes radius() fall back to
        // the configured or stock radius.
        clientCloudDistance = Float.isFinite(blocks) && blocks > 0F ? blocks : 0F;
    }

    /**
     * The radius cloud-cell spawns may reach, in blocks: a percent of the cloud distance when both are known,
     * otherwise the configured radius, otherwise the stock one.
     */
    public static int radius() {
        int percent = PeltaNixConfig.cloudSpawnRadiusPercent();
        float distance = clientCloudDistance;
        if (percent > 0 && distance > 0F) {
            // E.g. 150% of 4000 gives 6000, while 25% of 4000 gives 1000 and is raised to 2000;
            // only this branch has that floor.
            return Math.max(MIN_RADIUS, Math.round(distance * percent / 100F));
        }
        int configured = PeltaNixConfig.cloudSpawnRadiusBlocks();
        // A non-positive configured radius counts as unset.
        return configured > 0 ? configured : STOCK_RADIUS;
    }

    /** Writes {@link #radius()} into SimpleClouds's constant; idempotent, so safe at any writer. */
    public static void apply() {
        int radius = radius();
        // Writing only on a change keeps both tick handlers from rewriting the same value every
        // tick.
        if (SimpleCloudsConstants.SPAWN_RADIUS != radius) {
            SimpleCloudsConstants.SPAWN_RADIUS = radius;
        }
        // Logs the target radius on first use and whenever it changes by more than 5%.
        int logged = loggedRadius;
        // Integer division rounds the 5% down: from 10000 the threshold is 500, so 10501 logs and
        // 10500 does not.
        if (logged < 0 || Math.abs(radius - logged) > logged / 20) {
            loggedRadius = radius;
            LogUtils.getLogger().info(
                    "[Better Simple Clouds] cloud spawn radius {} blocks ({} of a {}-block cloud distance), formation count x{} of stock",
                    radius, PeltaNixConfig.cloudSpawnRadiusPercent() + "%", Math.round(clientCloudDistance),
                    String.format(Locale.ROOT, "%.2f", scale()));
        }
    }

    /** Last logged radius, so the line prints on first use and on ~5% changes only. */
    private static volatile int loggedRadius = -1;

    /**
     * The density ratio everything scales by: radius vs stock reach squared (cells tile a disc, so reached
     * area goes with the radius squared), over {@link CloudScale} squared (at least 1), times
     * {@link PeltaNixConfig#cloudDensityPercent()}.
     */
    public static double scale() {
        // E.g. radius 20000 with scale 2 and density 100: ratio 2, so 4 / 4 * 1 = 1.0. Density 0
        // gives 0.
        double ratio = radius() / (double) STOCK_RADIUS;
        // A cloud scale below 1 counts as 1, so it never raises the density.
        double size = Math.max(1D, CloudScale.get());
        return ratio * ratio / (size * size) * (PeltaNixConfig.cloudDensityPercent() / 100D);
    }

    /**
     * A formation count scaled by {@link #scale()}, kept between 1 and {@link #MAX_FORMATIONS};
     * non-positive counts are returned unchanged.
     */
    public static int scaledCount(int stock) {
        if (stock <= 0) {
            return stock;
        }
        // E.g. stock 8 at scale 4 gives 32; at scale 0.01 it rounds to 0 and is raised to 1.
        return Math.min(MAX_FORMATIONS, Math.max(1, (int) Math.round(stock * scale())));
    }

    /**
     * The formation cap: stock scaled by {@link #scale()}, but never below the given value.
     */
    public static int formationCap(int stock) {
        // This can only raise the cap: stock 8 at scale 0.5 scales to 4, but 8 is kept.
        return Math.max(stock, scaledCount(stock));
    }

    /**
     * The roll-interval twin of {@link #scaledCount}: divides the interval by {@link #scale()}, so a larger
     * ratio rolls more often. A non-positive scale leaves the interval unchanged.
     */
    public static int scaledInterval(int ticks) {
        double scale = scale();
        // Density 0 gives scale 0, which would otherwise divide by zero.
        if (scale <= 0D) {
            return ticks;
        }
        // Never shorter than 20 ticks.
        return Math.max(20, (int) Math.round(ticks / scale));
    }

    /** Server: fresh radius before each server tick. */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Pre event) {
        apply();
    }

    /** Client: fresh radius before each client tick. */
    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Pre event) {
        apply();
    }

    /**
     * An int provider that wraps another one and {@link CloudSpawnReach#scaledInterval scales} its samples
     * and bounds, reporting the wrapped provider's type.
     */
    public static final class ScaledInterval extends IntProvider {
        private final IntProvider stock;

        /**
         * The wrapped provider is dereferenced on every call, so it must not be null.
         */
        public ScaledInterval(IntProvider stock) {
            this.stock = stock;
        }

        @Override
        public int sample(RandomSource random) {
            return CloudSpawnReach.scaledInterval(this.stock.sample(random));
        }

        @Override
        public int getMinValue() {
            // Min, max and samples go through the same non-decreasing mapping, so for one scale
            // value the min stays at or below the max.
            return CloudSpawnReach.scaledInterval(this.stock.getMinValue());
        }

        @Override
        public int getMaxValue() {
            return CloudSpawnReach.scaledInterval(this.stock.getMaxValue());
        }

        @Override
        public IntProviderType<?> getType() {
            return this.stock.getType();
        }
    }
}
