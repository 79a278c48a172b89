// Stand-in for Simple Clouds' ModifyCloudRenderDistanceEvent (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.api.client.event;

import net.neoforged.bus.api.Event;

/** Posted by a host on a real bus; listeners read and replace the cloud render distance (blocks). */
public class ModifyCloudRenderDistanceEvent extends Event {
    private float renderDistance;

    public ModifyCloudRenderDistanceEvent(float renderDistance) {
        this.renderDistance = renderDistance;
    }

    public float getRenderDistance() {
        return this.renderDistance;
    }

    public void setRenderDistance(float renderDistance) {
        this.renderDistance = renderDistance;
    }
}
