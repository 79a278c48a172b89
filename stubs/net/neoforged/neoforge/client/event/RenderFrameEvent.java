// Stand-in for NeoForge's RenderFrameEvent (not the real product): the Pre frame event.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    protected RenderFrameEvent() {
    }

    public static class Pre extends RenderFrameEvent {
        public Pre() {
        }
    }
}
