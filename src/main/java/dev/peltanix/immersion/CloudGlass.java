package dev.peltanix.immersion;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.peltanix.core.IrisBridge;
import dev.peltanix.dh.CloudDepthCopy;
import dev.peltanix.dh.CloudDhDepth;
import dev.peltanix.dh.CloudNearPass;
import dev.peltanix.dh.DhStormFogEvents;
import dev.peltanix.immersion.mixin.SimpleCloudsRendererDepthCopyInvoker;
import dev.peltanix.performance.BscStormGate;
import dev.peltanix.rain.RainHaze;
import dev.nonamecrackers2.simpleclouds.client.compat.SimpleCloudsCompatHelper;
import dev.nonamecrackers2.simpleclouds.client.framebuffer.CloudRenderTarget;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.ShaderSupportPipeline;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Clouds behind translucent blocks.
 *
 * <p>At {@code AFTER_SKY} the frame is marked uncaptured. At {@code AFTER_BLOCK_ENTITIES}, when
 * something is drawn after the level, the main target's depth (and colour, without a shader pack)
 * is copied into {@code opaque}. Before the clouds are drawn a post pass builds a filter texture
 * from that capture and the translucent depth; with a shader pack a downscaled, mipmapped sky
 * target is rendered first and used as what lies behind the glass.
 *
 * <p>Disabled with {@code -Dbsc.glass=false}.
 */
public final class CloudGlass
{
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Only the exact value "false" turns the feature off; an absent or any other value leaves it
     * on.
     */
    private static final boolean ENABLED = !"false".equals(System.getProperty("bsc.glass"));
    private static final String PROGRAM = "peltanix:cloud_glass";

    /**
     * Example: a 1920 x 1080 frame gives a 240 x 135 sky target.
     */
    private static final int SKY_DIVISOR = 8;
    /* Number of first blits checked for GL errors before the direct depth blit is trusted. */
    private static final int CHECKED_BLITS = 8;

    private static RenderTarget opaque;
    private static TextureTarget filter;
    private static TextureTarget sky;
    private static PostPass filterPass;
    private static PostPass skyPass;

    private static boolean captured;
    private static boolean filterReady;
    private static boolean active;
    private static boolean failed;
    private static boolean logged;
    private static int checkedBlits;
    private static boolean blitRefused;

    /** The passes are rebuilt after a resource reload. */
    public static void onResourceReload()
    {
        // Passes are closed so they are reloaded against the new resources, and clearing failed
        // allows one more load attempt.
        closePasses();
        failed = false;
    }

    /**
     * The depth source for this frame: the capture once taken, otherwise the main target.
     */
    public static RenderTarget depthSource(RenderTarget main)
    {
        return captured ? opaque : main;
    }

    /**
     * The depth texture of {@link #depthSource}.
     */
    public static int depthTexture(RenderTarget main)
    {
        return depthSource(main).getDepthTextureId();
    }

    /**
     * Copies depth into the cloud target: from the capture when there is one, otherwise from the
     * main target.
     */
    public static void copyDepthToClouds(SimpleCloudsRenderer renderer)
    {
        if (captured)
        {
            ((SimpleCloudsRendererDepthCopyInvoker) renderer).bsc$copyDepthSafe(renderer.getCloudTarget(), opaque);
        }
        else
        {
            renderer.copyDepthFromMainToClouds();
        }
    }

    public static void feed(ShaderInstance shader)
    {
        if (!active)
        {
            shader.safeGetUniform("MicGlass").set(0.0F);
            return;
        }
        /* Depth of the translucent geometry and the filter built this frame. */
        shader.setSampler("MicGlassDepth", glassDepthTexture(SimpleCloudsCompatHelper.getMainRenderTarget()));
        // Safe to dereference: active is only true after prepareFilter succeeded, which created
        // the filter target.
        shader.setSampler("MicGlassFilter", filter.getColorTextureId());
        shader.safeGetUniform("MicGlass").set(1.0F);
    }

    @SubscribeEvent
    public void onStage(RenderLevelStageEvent event)
    {
        // Runs even when the feature is disabled, so depthSource falls back to the main target
        // every frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY)
        {
            /* A new frame: the previous capture and filter are stale. */
            captured = false;
            filterReady = false;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || !ENABLED)
        {
            return;
        }

        SimpleCloudsRenderer renderer = SimpleCloudsRenderer.getOptionalInstance().orElse(null);
        if (renderer == null
            || !SimpleCloudsRenderer.canRenderInDimension(Minecraft.getInstance().level)
            || !drawnAfterLevel(renderer))
        {
            return;
        }

        RenderTarget main = SimpleCloudsCompatHelper.getMainRenderTarget();
        if (main == null || main.width <= 0 || main.height <= 0)
        {
            return;
        }

        capture(main);
    }

    /**
     * Whether the clouds, the rain haze or the storm fog are drawn after the level this frame, so
     * that the capture is needed.
     */
    private static boolean drawnAfterLevel(SimpleCloudsRenderer renderer)
    {
        return BscDeferredPipeline.current(renderer) instanceof ShaderSupportPipeline
            || CloudNearPass.pending()
            || RainHaze.hazeNeeded()
            || (CloudDhDepth.dhLoaded()
                && DhStormFogEvents.isDhPipeline(renderer)
                && SimpleCloudsConfig.CLIENT.renderStormFog.get()
                && BscStormGate.stormFogNeeded());
    }

    private static void capture(RenderTarget main)
    {
        // The current bindings are saved here and restored after the copy.
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);

        // True when opaque is created or resized; the viewport is then reset below.
        boolean made = opaque == null || opaque.width != main.width || opaque.height != main.height;
        if (opaque == null)
        {
            opaque = new CloudRenderTarget(main.width, main.height, Minecraft.ON_OSX, false);
            opaque.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        }
        else if (made)
        {
            opaque.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        else
        {
            CloudDepthFormat.keepUp(opaque);
        }

        /* Check the first blits for GL errors; if the driver refuses the depth blit, copy the depth
         * with a conversion instead. */
        boolean check = !blitRefused && checkedBlits < CHECKED_BLITS;
        if (check)
        {
            // Drains errors left by earlier calls so the check after the blit reads only the
            // blit's own error.
            while (GL11.glGetError() != GL11.GL_NO_ERROR)
            {
            }
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, opaque.frameBufferId);
        /* Depth is always copied; colour only when no shader pack is running. */
        int colour = IrisBridge.shadersRunning() ? 0 : GL11.GL_COLOR_BUFFER_BIT;
        if (!blitRefused)
        {
            // Depth blits require GL_NEAREST.
            GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, opaque.width, opaque.height,
                colour | GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        }
        if (check)
        {
            checkedBlits++;
            // A single failure switches to the conversion copy for the rest of the session. After
            // CHECKED_BLITS clean blits, no more errors are read.
            if (GL11.glGetError() != GL11.GL_NO_ERROR)
            {
                blitRefused = true;
                LOGGER.info("[Better Simple Clouds] the main depth buffer cannot be blitted for the clouds behind glass (another format): "
                    + "copying it with a conversion instead.");
            }
        }
        if (blitRefused)
        {
            // Colour can still be blitted on its own; only depth goes through the conversion.
            if (colour != 0)
            {
                GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, opaque.width, opaque.height,
                    colour, GL11.GL_NEAREST);
            }
            CloudDepthCopy.convert(opaque, main);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);

        if (made)
        {
            // Sets the viewport back to the main target's size after opaque was created or
            // resized, so later passes cover the full frame.
            GlStateManager._viewport(0, 0, main.width, main.height);
        }
        captured = true;
    }

    /** The glass uniforms are fed only between this call and {@link #afterClouds}. */
    public static void beforeClouds()
    {
        active = prepareFilter();
    }

    public static void afterClouds()
    {
        active = false;
    }

    /** Colour texture of the filter target. */
    public static int filterTexture()
    {
        return filter.getColorTextureId();
    }

    public static boolean prepareFilter()
    {
        // The filter is built at most once per frame; AFTER_SKY clears this flag.
        if (filterReady)
        {
            return true;
        }
        RenderTarget main = SimpleCloudsCompatHelper.getMainRenderTarget();
        // Without a capture this frame there is nothing to filter. Once loading has failed,
        // nothing is tried again until a resource reload.
        if (!captured || failed || main == null || !ensurePasses(main))
        {
            return false;
        }

        // The full-screen passes neither test nor write depth; both are switched back on after
        // them.
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.resetTextureMatrix();
        RenderSystem.depthMask(false);

        boolean shaderPack = IrisBridge.shadersRunning();
        int glassDepth = glassDepthTexture(main);
        int lodDepth = shaderPack ? CloudDhDepth.lodDepthTexture() : 0;

        if (shaderPack)
        {
            /* With a shader pack, render the surrounding sky into the downscaled target and build
             * its mip chain first. */
            EffectInstance effect = skyPass.getEffect();
            setSamplers(effect, main, glassDepth, lodDepth);
            effect.safeGetUniform("Mode").set(0.0F);
            skyPass.process(0.0F);
            GlStateManager._bindTexture(sky.getColorTextureId());
            // The sky texture is sampled with mipmap filtering, so its chain is rebuilt after
            // every render.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            GlStateManager._bindTexture(0);
        }

        EffectInstance effect = filterPass.getEffect();
        setSamplers(effect, main, glassDepth, lodDepth);
        int behind = shaderPack ? sky.getColorTextureId() : opaque.getColorTextureId();
        effect.setSampler("Behind", () -> behind);
        // Mode 0 renders the sky, 1 filters against the captured frame, 2 filters against the sky
        // target.
        effect.safeGetUniform("Mode").set(shaderPack ? 2.0F : 1.0F);
        // Example: a 240 x 135 sky target gives floor(log2 240) = 7.
        effect.safeGetUniform("SkyLevels").set((float) skyLevels());
        filterPass.process(0.0F);

        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();

        // The sky pass drew at one-eighth size, so the viewport goes back to the full frame.
        GlStateManager._viewport(0, 0, main.width, main.height);
        filterReady = true;

        if (!logged)
        {
            logged = true;
            LOGGER.info("[Better Simple Clouds] what is drawn after the level goes behind translucent blocks ({}).",
                shaderPack
                    ? "shader pack: glass worked out against the sky around it"
                    : "glass worked out against the frame before it");
        }
        return true;
    }

    /* Inputs shared by the sky and filter passes. */
    private static void setSamplers(EffectInstance effect, RenderTarget main, int glassDepth, int lodDepth)
    {
        int scene = main.getColorTextureId();
        int depth = opaque.getDepthTextureId();
        effect.setSampler("Scene", () -> scene);
        effect.setSampler("GlassDepth", () -> glassDepth);
        effect.setSampler("OpaqueDepth", () -> depth);
        effect.setSampler("LodDepth", () -> lodDepth);
        // LodReverse is only set when a LOD depth texture exists; otherwise LodOn is 0.
        effect.safeGetUniform("LodOn").set(lodDepth > 0 ? 1.0F : 0.0F);
        if (lodDepth > 0)
        {
            effect.safeGetUniform("LodReverse").set(CloudDhDepth.lodDepthConvention()[0]);
        }
    }

    /* Depth including translucent blocks: the translucent target's when there is one and no shader
     * pack runs, otherwise the main target's. */
    private static int glassDepthTexture(RenderTarget main)
    {
        RenderTarget translucent = IrisBridge.shadersRunning()
            ? null
            : Minecraft.getInstance().levelRenderer.getTranslucentTarget();
        return translucent != null ? translucent.getDepthTextureId() : main.getDepthTextureId();
    }

    /** Highest mip level of the sky target. */
    private static int skyLevels()
    {
        return 31 - Integer.numberOfLeadingZeros(Math.max(Math.max(sky.width, sky.height), 1));
    }

    /** Creates or resizes the targets and loads the passes; false if the shader could not be loaded. */
    private static boolean ensurePasses(RenderTarget main)
    {
        Minecraft mc = Minecraft.getInstance();
        // At least 1 pixel, so a window narrower than 8 pixels still gets a sky target.
        int skyWidth = Math.max(main.width / SKY_DIVISOR, 1);
        int skyHeight = Math.max(main.height / SKY_DIVISOR, 1);

        if (filter == null)
        {
            filter = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
            filter.setClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            sky = new TextureTarget(skyWidth, skyHeight, false, Minecraft.ON_OSX);
            sky.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            // Creating or resizing the sky target replaces its colour texture, so the 16-bit float
            // format and mip filtering are applied again.
            makeSkyTexture();
        }
        else if (filter.width != main.width || filter.height != main.height)
        {
            filter.resize(main.width, main.height, Minecraft.ON_OSX);
            sky.resize(skyWidth, skyHeight, Minecraft.ON_OSX);
            makeSkyTexture();
            // The passes were built for the old sizes; they are reloaded below.
            closePasses();
        }
        if (filterPass != null)
        {
            return true;
        }

        try
        {
            filterPass = pass(mc, main, filter);
            skyPass = pass(mc, main, sky);
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            // Stays set until the next resource reload, so a broken shader is not reloaded every
            // frame.
            failed = true;
            closePasses();
            LOGGER.error("[Better Simple Clouds] the shader for clouds behind glass could not be loaded; translucent blocks hide the clouds behind them.", e);
            return false;
        }
    }

    private static PostPass pass(Minecraft mc, RenderTarget main, RenderTarget out) throws IOException
    {
        PostPass pass = new PostPass(mc.getResourceManager(), PROGRAM, main, out, false);
        // The projection spans the output target's size, so the pass fills it. Example: 240 x 135
        // for the sky target.
        pass.setOrthoMatrix(new Matrix4f().setOrtho(0.0F, out.width, 0.0F, out.height, 0.1F, 1000.0F));
        return pass;
    }

    private static void makeSkyTexture()
    {
        GlStateManager._bindTexture(sky.getColorTextureId());
        // Null data allocates uninitialised half-float storage in place of the target's own colour
        // texture.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, sky.width, sky.height, 0,
            GL11.GL_RGBA, GL11.GL_FLOAT, (ByteBuffer) null);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Allocates the full mip chain up front so the texture is complete for mipmap sampling
        // before its first render.
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GlStateManager._bindTexture(0);
    }

    private static void closePasses()
    {
        if (filterPass != null)
        {
            filterPass.close();
        }
        if (skyPass != null)
        {
            skyPass.close();
        }
        filterPass = null;
        skyPass = null;
    }

}
