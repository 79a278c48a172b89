// Stand-in for NeoForge's RenderFrameEvent (not the real product): the Pre and Post frame events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    protected RenderFrameEvent() {
    }

    public static class Pre extends RenderFrameEvent {
        public Pre() {
        }
    }

    public static class Post extends RenderFrameEvent {
        public Post() {
        }
    }
}
