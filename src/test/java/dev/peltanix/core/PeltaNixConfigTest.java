/*
 * Checks that config setters clamp into an option's range, 500 to 48 and -3 to 12 for the rain
 * radius. It also checks that world values read their default while the server spec is unloaded
 * and return to the stored value once it loads.
 */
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
	void worldValuesKeepTheirDefaultsUntilTheWorldConfigLoads() {
		PeltaNixConfig.SERVER_SPEC.setLoaded(true);
		PeltaNixConfig.setCloudDensityPercent(400);
		PeltaNixConfig.SERVER_SPEC.setLoaded(false);
		assertEquals(100, PeltaNixConfig.cloudDensityPercent());
		PeltaNixConfig.SERVER_SPEC.setLoaded(true);
		assertEquals(400, PeltaNixConfig.cloudDensityPercent());
		// Sets density back to 100 so later tests in the same JVM do not inherit 400.
		PeltaNixConfig.setCloudDensityPercent(100);
	}
}
