// Stand-in for Embeddium's EmbeddiumEvent (not the real product): the base class of its events, nothing more.
package org.embeddedt.embeddium.api.eventbus;

public abstract class EmbeddiumEvent {
}
