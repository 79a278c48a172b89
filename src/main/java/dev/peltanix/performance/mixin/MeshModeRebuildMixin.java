package dev.peltanix.performance.mixin;

import com.mojang.logging.LogUtils;

import dev.peltanix.performance.mesh.MeshPathGate;
import dev.peltanix.shader.CubeMeshShaderPatcher;
import dev.nonamecrackers2.simpleclouds.client.mesh.RendererInitializeResult;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.shader.buffer.BindingManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes sure that Simple Clouds ends up initialised in a mesh-generator mode that fits the state of the
 * cloud mesh shaders.
 *
 * <p>At the start of a reload the number of rejections {@link CubeMeshShaderPatcher} has recorded, and
 * whether the mesh pipeline has failed, are remembered. When the reload ends and either has changed, Simple
 * Clouds is initialised once more so its mesh generator is built in Simple Clouds' own mode. The crash
 * report of the superseded pass is dropped.
 */
@Mixin(value = SimpleCloudsRenderer.class, remap = false)
public abstract class MeshModeRebuildMixin {
    private static final Logger BSC_LOGGER = LogUtils.getLogger();

    /**
     * CubeMeshShaderPatcher.rejections() when the watched reload began, or -1 when no reload is being
     * watched.
     */
    @Unique
    private static int bsc$rejectionsAtStart = -1;
    /** Set for the duration of the extra pass. */
    @Unique
    private static boolean bsc$secondPass;
    /** MeshPathGate.pipelineFailed() when the watched pass began. */
    @Unique
    private static boolean bsc$pipelineFailedAtStart;

    @Shadow
    private CloudMeshGenerator meshGenerator;

    /** Record the shader patcher's state so we can tell, at the end, whether this reload changed it. */
    @Inject(method = "onResourceManagerReload", at = @At("HEAD"), require = 0)
    private void bsc$noteMeshShaderState(final ResourceManager manager, final CallbackInfo ci) {
        // The nested reload below runs this HEAD hook again. Skipping it during the second pass
        // keeps the baseline taken at the start of the outer reload.
        if (!bsc$secondPass) {
            bsc$rejectionsAtStart = CubeMeshShaderPatcher.rejections();
            bsc$pipelineFailedAtStart = MeshPathGate.pipelineFailed();
        }
    }

    /**
     * The pass that is about to be repeated is superseded, so its crash report is not printed.
     */
    @Inject(method = "saveAndPrintCrashReports", at = @At("HEAD"), cancellable = true, require = 0)
    private static void bsc$dropSupersededReport(final Minecraft mc, final RendererInitializeResult result,
        final CallbackInfo ci) {
        // The report is cancelled only when a second pass will follow. Otherwise it prints as
        // usual.
        if (bsc$secondPassDue()) {
            ci.cancel();
        }
    }

    /**
     * At the end of a watched reload, if the shader patcher recorded a new rejection or the mesh pipeline
     * failed during it, initialise Simple Clouds once more in its own mode.
     *
     * <p>The try/finally clears the second-pass flag even if that initialisation throws.
     */
    @Inject(method = "onResourceManagerReload", at = @At("RETURN"), require = 0)
    private void bsc$initialiseAgainInStockMode(final ResourceManager manager, final CallbackInfo ci) {
        // This is read before the reset below, because secondPassDue() needs rejectionsAtStart to
        // still be 0 or more.
        final boolean due = bsc$secondPassDue();
        // The nested call reaches this RETURN hook with the flag set. It leaves the watch state
        // alone and logs nothing, because the outer call does both after its finally block.
        if (!bsc$secondPass) {
            // Stop watching this reload.
            bsc$rejectionsAtStart = -1;
        }
        if (!due) {
            // No second pass needed: log the bindings in use.
            if (!bsc$secondPass) {
                bsc$logBindingsForTest();
            }
            return;
        }
        // This is taken before the flag is set and before the nested reload, so the message and
        // the generator close follow the state this pass ended in.
        final boolean pipelineFailed = bsc$pipelineFailedNow();
        bsc$secondPass = true;
        try {
            if (pipelineFailed) {
                BSC_LOGGER.info("[Better Simple Clouds] the sync-free mesh path could not be set up: "
                    + "initialising Simple Clouds once more so its mesh generator is rebuilt in Simple Clouds' own mode.");
                // Close the generator left by the failed pass before initialising again.
                if (meshGenerator != null) {
                    // The generator is closed before the field is cleared, so the instance from
                    // the failed pass is released and not just dropped.
                    meshGenerator.close();
                    meshGenerator = null;
                }
            } else {
                BSC_LOGGER.info("[Better Simple Clouds] the cloud mesh shader is not one this mod can patch: "
                    + "initialising Simple Clouds once more so its mesh generator is built in Simple Clouds' own mode, "
                    + "not the one the sync-free mesh path needs.");
            }
            ((ResourceManagerReloadListener) (Object) this).onResourceManagerReload(manager);
        } finally {
            bsc$secondPass = false;
        }
        bsc$logBindingsForTest();
    }

    @Unique
    private static boolean bsc$secondPassDue() {
        // A rejectionsAtStart of -1 means no reload is watched, so a call outside
        // onResourceManagerReload always gets false.
        return !bsc$secondPass
            && bsc$rejectionsAtStart >= 0
            && (CubeMeshShaderPatcher.rejections() != bsc$rejectionsAtStart
            || bsc$pipelineFailedNow());
    }

    /**
     * Went false to true during the watched pass.
     */
    @Unique
    private static boolean bsc$pipelineFailedNow() {
        // Only a change from false to true during the pass counts. A pipeline that had already
        // failed when the reload began does not force a second pass on every later reload.
        return !bsc$pipelineFailedAtStart && MeshPathGate.pipelineFailed();
    }

    /**
     * Test log: the shader-storage bindings Simple Clouds uses below the reserved range, and whether the
     * mesh path failed. Runs only when a range is reserved or bsc.failMeshPipeline is set.
     */
    @Unique
    private static void bsc$logBindingsForTest() {
        if (MeshPathGate.RESERVE_FROM <= 0 && !Boolean.getBoolean("bsc.failMeshPipeline")) {
            return; // no reserved range and no forced failure: nothing to measure.
        }
        try {
            // The list is read through reflection. Any failure is caught below and only logged, so
            // this test log can never break initialisation.
            final Field f = BindingManager.class.getDeclaredField("ALL_SHADER_STORAGE_BINDINGS");
            f.setAccessible(true);
            final List<?> all = (List<?>) f.get(null);
            final List<Integer> below = new ArrayList<>();
            for (final Object o : all) {
                final int b = ((Number) o).intValue();
                // With no reserved range, every binding is listed.
                if (MeshPathGate.RESERVE_FROM <= 0 || b < MeshPathGate.RESERVE_FROM) below.add(b);
            }
            Collections.sort(below);
            BSC_LOGGER.info("[BSC binding test] after initialisation: {} shader-storage bindings in use{}: {} (path failed: {})",
                    below.size(),
                    MeshPathGate.RESERVE_FROM > 0 ? " below the reserved range " + MeshPathGate.RESERVE_FROM : "",
                    below, MeshPathGate.pipelineFailed());
        } catch (final ReflectiveOperationException | RuntimeException e) {
            BSC_LOGGER.info("[BSC binding test] could not read Simple Clouds' binding list: {}", e.toString());
        }
    }
}
