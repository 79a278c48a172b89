// Stand-in for Simple Clouds' SyncType (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.common.world;

public enum SyncType {
    BASE_PROPERTIES,
    CLOUD_FORMATIONS
}
