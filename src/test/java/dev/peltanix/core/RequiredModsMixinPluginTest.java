/*
 * Checks that the Distant Horizons mixin plugin applies its mixins while both simpleclouds and
 * distanthorizons are in the loading mod list, and declines once distanthorizons is dropped.
 */
package dev.peltanix.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.dh.DhMixinPlugin;

import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.Test;

class RequiredModsMixinPluginTest {

	@Test
	void appliesOnlyWhileEveryRequiredModIsInstalled() {
		LoadingModList.get().setModIds("simpleclouds", "distanthorizons");
		assertTrue(new DhMixinPlugin().shouldApplyMixin("Target", "Mixin"));

		// A fresh plugin is built after each change to the mod list.
		LoadingModList.get().setModIds("simpleclouds");
		assertFalse(new DhMixinPlugin().shouldApplyMixin("Target", "Mixin"));
	}
}
