// Stand-in for Minecraft's Minecraft client class (not the real product): only what the mod calls.
package net.minecraft.client;

import java.io.File;

import javax.annotation.Nullable;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public class Minecraft {
    /**
     * Fixed false here, whereas Minecraft sets it from the detected platform.
     */
    public static final boolean ON_OSX = false;

    @Nullable
    private static Minecraft instance;

    /** Host/test state: everything below is set by whoever builds the client. */
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    public Options options = new Options();
    public File gameDirectory = new File(".");
    public GameRenderer gameRenderer = new GameRenderer();
    public LevelRenderer levelRenderer = new LevelRenderer();
    public MouseHandler mouseHandler = new MouseHandler();
    /** What useShaderTransparency() reports ("Fabulous" graphics). */
    public boolean shaderTransparency;
    public boolean paused;

    private RenderTarget mainRenderTarget;
    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    @Nullable
    private IntegratedServer singleplayerServer;

    public Minecraft() {
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Host/test hook: the instance getInstance() returns. */
    public static void setInstance(@Nullable Minecraft minecraft) {
        instance = minecraft;
    }

    /**
     * Reads a plain flag and gives false with no instance; Minecraft instead checks that the
     * graphics mode is Fabulous.
     */
    public static boolean useShaderTransparency() {
        return instance != null && instance.shaderTransparency;
    }

    public RenderTarget getMainRenderTarget() {
        return this.mainRenderTarget;
    }

    public void setMainRenderTarget(RenderTarget target) {
        this.mainRenderTarget = target;
    }

    public Window getWindow() {
        return this.window;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    /** No resources are loaded here. */
    @Nullable
    public ResourceManager getResourceManager() {
        return null;
    }

    public ProfilerFiller getProfiler() {
        return ProfilerFiller.INACTIVE;
    }

    public boolean hasSingleplayerServer() {
        return this.singleplayerServer != null;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Only stores the screen; Minecraft also removes the old screen and initialises the new one.
     */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
    }

    /** There is no render thread here, so the task runs at once. */
    public void execute(Runnable task) {
        task.run();
    }

    /**
     * Does nothing here, whereas Minecraft ends its game loop.
     */
    public void stop() {
    }
}
