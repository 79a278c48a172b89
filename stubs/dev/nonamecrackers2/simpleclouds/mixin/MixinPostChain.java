// Stand-in for Simple Clouds' MixinPostChain (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostPass;

/**
 * In Simple Clouds this is an accessor mixed into Minecraft's PostChain. Here it is a plain
 * interface: a host that wants the cast to succeed passes a PostChain subclass implementing it.
 */
public interface MixinPostChain {
    List<PostPass> simpleclouds$getPostPasses();
}
