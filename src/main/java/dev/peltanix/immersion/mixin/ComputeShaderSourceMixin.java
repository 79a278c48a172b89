/*
 * Loads the cloud mod's cube mesh compute shader with source rewritten by CubeMeshShaderPatcher,
 * and falls back to the unpatched source when the patched build fails. The loadShader injection
 * calls loadShader again with BSC_LOADING set, so the nested call runs normally. Its compileShader
 * reads the source through the redirect, which patches it and sets BSC_PATCHED if the text
 * changed. If that load throws after patching, the name is rejected and a second load adds
 * BSC_UNPATCHED=1, which the redirect finds in the shader id and answers with unpatched text. The
 * thread-locals carry this state between the two hooks on one thread.
 */
package dev.peltanix.immersion.mixin;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.preprocessor.GlslPreprocessor;
import com.mojang.logging.LogUtils;

import dev.peltanix.shader.CubeMeshShaderPatcher;
import dev.peltanix.shader.MeshShaderPolicy;
import dev.nonamecrackers2.simpleclouds.client.shader.compute.ComputeShader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ComputeShader.class, remap = false)
public abstract class ComputeShaderSourceMixin {
    private static final Logger BSC_LOGGER = LogUtils.getLogger();

    /**
     * This is true only during this injection's own nested loads on the current thread, so those
     * loads skip past it instead of recursing.
     */
    @Unique
    private static final ThreadLocal<Boolean> BSC_LOADING = ThreadLocal.withInitial(() -> false);

    /**
     * The source redirect sets this when patching changed the text, which separates a failed
     * patched load from a failure of source this code left alone.
     */
    @Unique
    private static final ThreadLocal<Boolean> BSC_PATCHED = ThreadLocal.withInitial(() -> false);

    @Unique
    private static final String BSC_UNPATCHED = "BSC_UNPATCHED";

    @Unique
    private static final Pattern MAIN_OPEN = Pattern.compile("(?m)^void\\s+main\\s*\\(\\s*\\)\\s*\\{");

    /**
     * With require = 0 the game still starts when this signature is absent; the fallback then does
     * not exist.
     */
    @Inject(
            method = "loadShader(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/server/packs/resources/ResourceProvider;IIILcom/google/common/collect/ImmutableMap;)Ldev/nonamecrackers2/simpleclouds/client/shader/compute/ComputeShader;",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void bsc$fallBackToUnpatched(ResourceLocation loc, ResourceProvider provider, int localX, int localY,
                                                int localZ, ImmutableMap<String, String> parameters,
                                                CallbackInfoReturnable<ComputeShader> cir) throws IOException {
        if (BSC_LOADING.get() || loc == null || parameters == null
                || MeshShaderPolicy.foreignOwner()) {
            return;
        }
        String name = loc.toString();
        if (!CubeMeshShaderPatcher.isCubeMeshShader(name)) {
            return;
        }
        // Loads that already name a pass or carry the unpatched marker run exactly as called.
        if (parameters.containsKey("BSC_PASS")
                || parameters.containsKey(BSC_UNPATCHED)) {
            return;
        }
        BSC_LOADING.set(true);
        BSC_PATCHED.set(false);
        try {
            if (!CubeMeshShaderPatcher.rejected(name)) {
                try {
                    // The nested call re-enters this method but returns at the BSC_LOADING check,
                    // so it performs the ordinary load.
                    cir.setReturnValue(ComputeShader.loadShader(loc, provider, localX, localY, localZ, parameters));
                    return;
                } catch (IOException | RuntimeException e) {
                    // a failure of the unpatched source is not ours to handle
                    if (!BSC_PATCHED.get()) {
                        throw e;
                    }
                    // Rejection is recorded per name, so later loads of this shader skip the
                    // patched attempt at the check above.
                    CubeMeshShaderPatcher.reject(name);
                    BSC_LOGGER.error("[Better Simple Clouds] the cloud mesh shader {} does not build with Better Simple Clouds' additions - another mod (Project Atmosphere, for one) replaces that shader in a form they do not fit. It is used as that mod wrote it instead: the in-cloud fill, cloud smoothing, the far-cloud detail options and the sync-free mesh path are off for this session; everything else works. The error: {}", name, e.getMessage());
                }
            }
            // This is reached after an earlier or a fresh rejection. The early return for an
            // existing BSC_UNPATCHED key keeps this put from duplicating a key, which
            // ImmutableMap's builder refuses at build().
            cir.setReturnValue(ComputeShader.loadShader(loc, provider, localX, localY, localZ,
                    ImmutableMap.<String, String>builder().putAll(parameters).put(BSC_UNPATCHED, "1").build()));
        } finally {
            // Both flags are cleared even when an exception leaves, so the next load on this
            // thread starts clean.
            BSC_LOADING.set(false);
            BSC_PATCHED.set(false);
        }
    }

    @Redirect(method = "compileShader",
            at = @At(value = "INVOKE", target = "Lorg/apache/commons/io/IOUtils;toString(Ljava/io/InputStream;Ljava/nio/charset/Charset;)Ljava/lang/String;"),
            require = 0)
    private static String bsc$readAndPatchSource(InputStream input, Charset charset,
                                                 String loc, String id,
                                                 InputStream loadedShader,
                                                 String packId,
                                                 GlslPreprocessor preprocessor) throws IOException {
        String read = IOUtils.toString(input, charset);
        if (read == null || !CubeMeshShaderPatcher.isCubeMeshShader(loc)) {
            return read;
        }
        // This is a debug switch. The value "fixed" appends an #error guarded by
        // FIXED_SECTION_SIZE == 1 to the base text, so even the fallback fails under that define.
        // The values "compile" and "link" are applied further down.
        String breakPatch = System.getProperty("bsc.breakShaderPatch");
        String unpatched = "fixed".equals(breakPatch)
                ? read + "\n#if FIXED_SECTION_SIZE == 1\n#error bsc.breakShaderPatch=fixed\n#endif\n"
                : read;
        if (MeshShaderPolicy.foreignOwner()) {
            MeshShaderPolicy.announceForeignOwner(loc);
            return unpatched;
        }
        if (id != null && id.contains(BSC_UNPATCHED + "=1")) {
            return unpatched;
        }
        boolean refinePass = id != null && id.contains("BSC_PASS=refine");
        String override = System.getProperty("bsc.shaderOverride");
        // The override file replaces every non-refine pass, and a read error propagates. Because
        // BSC_PATCHED stays false, a failing override is rethrown rather than falling back.
        if (override != null && !override.isBlank() && !refinePass) {
            BSC_LOGGER.warn("[Better Simple Clouds] cube mesh shader replaced by {} (bsc.shaderOverride)", override);
            return Files.readString(Path.of(override));
        }
        CubeMeshShaderPatcher.Result result = CubeMeshShaderPatcher.patch(loc, unpatched, refinePass);
        // An unchanged result leaves BSC_PATCHED false, so a failure of that result is rethrown.
        if (!result.source().equals(unpatched)) {
            BSC_PATCHED.set(true);
        }
        // Both breaks act only on changed non-refine source, where BSC_PATCHED is already set, so
        // the failure they cause takes the reject-and-fall-back path.
        boolean breakable = !refinePass && !result.source().equals(unpatched);
        if (breakable && "compile".equals(breakPatch)) {
            return result.source() + "\n#error bsc.breakShaderPatch\n";
        }
        if (breakable && "link".equals(breakPatch)) {
            // This declares a function with no body and calls it first thing in main, so "void
            // main() {" becomes the declaration, that same line, then the call. If nothing
            // matches, the text is left unchanged.
            return MAIN_OPEN.matcher(result.source())
                    .replaceFirst("void bscBreakShaderPatch();\n$0\n\tbscBreakShaderPatch();");
        }
        // The dump goes to bsc-debug in the game directory with ':' turned into '_'; for example
        // "a:b" gives a_b.patched.comp or a_b.refine.patched.comp. A write failure is only logged.
        if (System.getProperty("bsc.dumpShaders") != null) {
            try {
                Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("bsc-debug");
                Files.createDirectories(dir);
                Files.writeString(dir.resolve(loc.replace(':', '_') + (refinePass ? ".refine" : "") + ".patched.comp"),
                        result.source());
            } catch (IOException e) {
                BSC_LOGGER.warn("[Better Simple Clouds] could not dump the patched shader", e);
            }
        }
        return result.source();
    }
}
