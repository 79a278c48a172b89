/*
 * Subclasses supply a label and the mod ids. shouldApplyMixin asks present, which checks each id
 * against FML's loading mod list on the first call, keeps the boolean and logs the label once if
 * an id is missing. Every other plugin hook is left empty or returns null.
 */
package dev.peltanix.core;

import java.util.List;
import java.util.Set;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies a mixin config's mixins only while every required mod is installed. Mixins apply before {@code ModList}
 * exists, so the check reads FML's loading mod list, once per config.
 */
public abstract class RequiredModsMixinPlugin implements IMixinConfigPlugin {

	private static final Logger LOGGER = LogUtils.getLogger();

	private final String label;
	private final String[] modIds;
	/**
	 * Null until the first check; the boxed Boolean is what marks the check as not yet run.
	 */
	private Boolean present;

	protected RequiredModsMixinPlugin(String label, String... modIds) {
		this.label = label;
		this.modIds = modIds;
	}

	private boolean present() {
		if (this.present == null) {
			boolean all = true;
			for (String id : this.modIds) {
				// The &= keeps looping after a miss, so every id is looked up; with no ids at all
				// the result stays true.
				all &= LoadingModList.get().getModFileById(id) != null;
			}
			this.present = all;
			if (!all) LOGGER.info("[Better Simple Clouds] {}: a required mod is missing, its mixins are skipped", this.label);
		}
		return this.present;
	}

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		// Null leaves the config's own refmap setting in place.
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		return present();
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Null adds no mixins beyond those the config lists itself.
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
