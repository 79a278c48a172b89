package dev.peltanix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PeltaNixConfigTest {

	@Test
	void settersClampToTheOptionRange() {
		PeltaNixConfig.setRainRadius(500);
		assertEquals(48, PeltaNixConfig.rainRadius());
		PeltaNixConfig.setRainRadius(-3);
		assertEquals(12, PeltaNixConfig.rainRadius());
	}

	@Test
	void cloudScaleFollowsTheWorldSetting() {
		PeltaNixConfig.SERVER_SPEC.setLoaded(true);
		PeltaNixConfig.setCloudScale(3);
		assertEquals(3.0f, PeltaNixConfig.cloudScale());
		PeltaNixConfig.setCloudScale(0);
		assertEquals(1.0f, PeltaNixConfig.cloudScale());
	}

	@Test
	void worldValuesKeepTheirDefaultsUntilTheWorldConfigLoads() {
		PeltaNixConfig.SERVER_SPEC.setLoaded(true);
		PeltaNixConfig.setCloudDensityPercent(400);
		PeltaNixConfig.SERVER_SPEC.setLoaded(false);
		assertEquals(100, PeltaNixConfig.cloudDensityPercent());
		PeltaNixConfig.SERVER_SPEC.setLoaded(true);
		assertEquals(400, PeltaNixConfig.cloudDensityPercent());
		PeltaNixConfig.setCloudDensityPercent(100);
	}

	@Test
	void rainDensityIsThePercentAsAMultiplier() {
		PeltaNixConfig.setRainDensityPercent(250);
		assertEquals(2.5f, PeltaNixConfig.rainDensity(), 1e-6f);
		PeltaNixConfig.setRainDensityPercent(100);
	}

	@Test
	void edgeFlattenNeedsTheFixAndFollowsItsSmoothing() {
		PeltaNixConfig.setTransparentEdgeSmoothingPercent(70);
		PeltaNixConfig.setFixTransparentCloudEdges(false);
		assertEquals(0.0f, PeltaNixConfig.transparentEdgeWeightFlatten());
		PeltaNixConfig.setFixTransparentCloudEdges(true);
		assertEquals(0.7f, PeltaNixConfig.transparentEdgeWeightFlatten(), 1e-6f);
		PeltaNixConfig.setFixTransparentCloudEdges(false);
	}
}
