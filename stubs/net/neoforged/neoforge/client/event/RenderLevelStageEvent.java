// Stand-in for NeoForge's RenderLevelStageEvent (not the real product): only the getters the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private Stage stage;
    private Matrix4f modelViewMatrix;
    private Matrix4f projectionMatrix;
    private DeltaTracker partialTick;
    private Camera camera;

    public Stage getStage() {
        return stage;
    }

    public Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public DeltaTracker getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    /** A stage of level rendering; a class with constants, not an enum. */
    public static class Stage {
        public static final Stage AFTER_SKY = new Stage();
        public static final Stage AFTER_BLOCK_ENTITIES = new Stage();
        public static final Stage AFTER_PARTICLES = new Stage();
        public static final Stage AFTER_WEATHER = new Stage();
        public static final Stage AFTER_LEVEL = new Stage();

        private Stage() {
        }
    }
}
