// Stand-in for Simple Clouds' LevelOfDetailOptions (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.mesh;

import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetail;
import dev.nonamecrackers2.simpleclouds.client.mesh.lod.LevelOfDetailConfig;

/** Preset constants of the stand-in; each holds a plain config a host may fill or replace. */
public enum LevelOfDetailOptions {
    LOW(new LevelOfDetailConfig(4, new LevelOfDetail(2, 2))),
    MEDIUM(new LevelOfDetailConfig(6, new LevelOfDetail(2, 2))),
    HIGH(new LevelOfDetailConfig(8, new LevelOfDetail(2, 2)));

    private LevelOfDetailConfig config;

    LevelOfDetailOptions(LevelOfDetailConfig config) {
        this.config = config;
    }

    public LevelOfDetailConfig getConfig() {
        return this.config;
    }

    public void setConfig(LevelOfDetailConfig config) {
        this.config = config;
    }
}
