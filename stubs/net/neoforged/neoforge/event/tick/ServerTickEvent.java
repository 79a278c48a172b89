// Stand-in for NeoForge's ServerTickEvent (not the real product): the Pre and Post server tick events.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    protected ServerTickEvent() {
    }

    public static class Pre extends ServerTickEvent {
        public Pre() {
        }
    }

    public static class Post extends ServerTickEvent {
        public Post() {
        }
    }
}
