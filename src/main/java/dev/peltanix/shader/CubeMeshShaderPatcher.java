/*
 * Rewrites the GLSL text of the cube-mesh compute shader at load time by splicing fixed GLSL
 * blocks around exact text anchors, and reports which groups of hunks applied. patch() works
 * through one string in a fixed order. The uniforms go in first, and without them the input is
 * returned unchanged. Then come the capacity clamps, LOD softening and filtering, the createCube
 * rewrites, the interior fill, the refine queue and a shared-memory noise cache, with later steps
 * gated on the features flag that earlier ones clear. Most failed hunks add a name to the skipped
 * list and leave that part of the text as it was. The same patched text can become a second,
 * refine-pass program through toRefinePass, and names recorded by reject() make later patch()
 * calls return the source untouched.
 */
package dev.peltanix.shader;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Load-time GLSL patch for Simple Clouds' {@code :cube_mesh} mesh shaders.
 *
 * <p>Adds a per-chunk capacity clamp on the mesh counters (a chunk that outgrows its slot stops writing instead of
 * spilling into the next chunk's slot), the in-cloud interior fill, far-cloud LOD options, LOD noise filtering,
 * small-cloud refinement and a shared-memory noise cache. A hunk whose anchor is not found is skipped and reported;
 * the uniforms the patch adds are inert at their defaults.</p>
 */
public final class CubeMeshShaderPatcher {

    /**
     * Used for the one summary line each patch() call logs at its end, and for the warning when
     * the uniform anchor is missing.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /** {@code -Dbsc.noSmallDetail=true} leaves the refinement hunk out. */
    private static final boolean NO_SMALL_DETAIL = Boolean.getBoolean("bsc.noSmallDetail");

    /**
     * No instances: every member is static, and the rejection set is shared by all callers in the
     * process.
     */
    private CubeMeshShaderPatcher() {}

    /**
     * capacityClamp is true only when both the opaque and the transparent clamp went in. features
     * is cleared by the first failing hunk among steps 3, 3c, 3d and 3e; the fringe gate in 3f
     * only adds a skipped entry. lodFilter and smallDetail track steps 3b and 4. skipped names the
     * hunks left out, in the order patch() tried them. source is the input exactly as given on the
     * two early returns, and LF-normalized text otherwise.
     */
    public record Result(String source, boolean capacityClamp, boolean features, boolean lodFilter,
            boolean smallDetail, List<String> skipped) {}

    /** Shaders whose patched source failed to compile; they are served unpatched from then on. */
    private static final Set<String> REJECTED = ConcurrentHashMap.newKeySet();

    /** Records that {@code shaderName}'s patched GLSL did not compile. */
    public static void reject(String shaderName) {
        // A null name is ignored. The set is concurrent, so loads on different threads may record
        // and query rejections at the same time, and adding a name twice has no effect.
        if (shaderName != null) REJECTED.add(shaderName);
    }

    /** How many shaders have been rejected (each one degrades to its unpatched fallback). */
    public static int rejections() {
        // Counts distinct names, since repeated reject() calls for one shader collapse into one
        // set entry.
        return REJECTED.size();
    }

    /** True if {@code shaderName} must be loaded unpatched (its GLSL failed to compile earlier). */
    public static boolean rejected(String shaderName) {
        // patch() checks this first. A null name is never rejected, so patching still goes ahead
        // for it.
        return shaderName != null && REJECTED.contains(shaderName);
    }

    /** True for Simple Clouds' cube-mesh mesh program. */
    public static boolean isCubeMeshShader(String shaderName) {
        // A plain suffix test on the resource name: any name ending in ':cube_mesh' matches, and
        // null does not.
        return shaderName != null && shaderName.endsWith(":cube_mesh");
    }

    /** Patches the mesh program itself (no refine pass). */
    public static Result patch(String shaderName, String original) {
        // Builds only the mesh program, so REFINE_FUNCTIONS is left out and toRefinePass never
        // runs.
        return patch(shaderName, original, false);
    }

    /**
     * Returns the patched GLSL source plus which hunks applied. {@code refinePass} builds the refine pass's
     * program from the same patched source (see {@link #toRefinePass}); that only happens when the refinement
     * hunk (smallDetail) applied.
     */
    public static Result patch(String shaderName, String original, boolean refinePass) {
        // A shader whose patched text already failed to compile is handed back exactly as given,
        // with every flag false and no log line, so every later load of it gets the stock program.
        if (rejected(shaderName)) {
            return new Result(original, false, false, false, false, List.of("everything: the patched shader did not compile"));
        }
        // Collects the name of each hunk that does not apply. The list ends up in the Result and,
        // when it is not empty, in one warning at the end.
        List<String> skipped = new ArrayList<>();
        // Work on an LF-normalized copy so the anchors match regardless of line endings.
        String s = original.replace("\r\n", "\n");

        // 1) Uniform declarations, spliced right after the ChunkIndex line (inert at their defaults).
        String withUniforms = insertAfterLine(s, "uniform int ChunkIndex;", UNIFORMS);
        // Every later block refers to declarations made here: the capacity uniforms, the Mic*
        // settings, micCellScale and micFilterScale, MIC_DIRS, and the end marker that
        // toRefinePass looks for. A missing ChunkIndex line therefore stops the whole patch.
        if (withUniforms == null) {
            // Nothing below works without the uniforms: leave the shader unpatched instead of failing the load.
            LOGGER.warn("[Better Simple Clouds] {}: anchor 'uniform int ChunkIndex;' not found; the cloud mesh shader is left unpatched (in-cloud fill, far-cloud LOD options and the mesh capacity clamp are inactive).", shaderName);
            // Returns the original text, CRLF endings included, rather than the normalized copy.
            return new Result(original, false, false, false, false, List.of("uniforms"));
        }
        s = withUniforms;

        // main() samples its cells at the chunk's own cell size.
        Matcher ms = MAIN_START.matcher(s);
        // MAIN_START matches 'void main()' at the start of a line, then optional whitespace, then
        // the opening brace on its own line, and the assignment goes straight after that brace
        // line. Steps 4 and 5 later insert at the same spot. When they apply, the final order at
        // the top of main() is micCacheInit, then the task write, then this line.
        if (ms.find()) {
            s = s.substring(0, ms.end()) + "\tmicCellScale = Scale; micFilterScale = Scale; // Better Simple Clouds\n" + s.substring(ms.end());
        } else {
            // Without this line, micCellScale and micFilterScale keep their global initial value
            // 1.0 inside main(), and the LOD filter and the sample centring then treat every cell
            // as full detail.
            skipped.add("cell scale (main)");
        }

        // 2) atomicAdd clamps in the opaque + transparent mesh paths.
        boolean clamp = true;
        // The test goes right after the atomicAdd line, so the counter is still incremented for a
        // cell that overflows and only its write is dropped. At the default capacity of
        // 2147483647, a counter would need over two billion faces to reach the limit, so the clamp
        // stays inert until the capacity uniform is set.
        String clampOpaque = insertAfterLine(s, "uint currentFace = atomicAdd(sidesPerChunk.data[ChunkIndex], 1u);",
                "\tif (currentFace >= uint(OpaqueMeshDataCapacity))\n\t\treturn;");
        // A missing clamp clears capacityClamp, but a clamp that did apply stays in the source, so
        // one path can be clamped while the other is not.
        if (clampOpaque != null) s = clampOpaque; else { clamp = false; skipped.add("capacity clamp (opaque)"); }
        String clampTransparent = insertAfterLine(s, "uint currentCube = atomicAdd(transparentCubesPerChunk.data[ChunkIndex], 1u);",
                "\tif (currentCube >= uint(TransparentMeshDataCapacity))\n\t\treturn;");
        if (clampTransparent != null) s = clampTransparent; else { clamp = false; skipped.add("capacity clamp (transparent)"); }

        // 3) Per-cloud-type LOD softening and the far small-cloud cull: extra negative fade added before both the
        //    isPosValid neighbour test and main()'s own noise line.
        boolean features = true;
        // The functions go in ahead of getNoiseForLayer, which step 3b makes call
        // micLayerLodWeight, and whose sample line it makes call micSampleOffset. GLSL needs a
        // function defined before its first call.
        String withSoften = insertBeforeLine(s, "float getNoiseForLayer(NoiseLayer layer", LOD_SOFTEN_FUNCTION);
        // Without these functions, every later hunk that calls micLodSoften, micIsSmallCloud,
        // micSampleOffset or micLayerLodWeight would not compile. So features is cleared here, and
        // 3b skips itself through its own withSoften check.
        if (withSoften == null) {
            features = false; skipped.add("lod soften function");
        } else {
            s = withSoften;
            // Matches the neighbour test's return line with or without the trailing hurricaneIndex
            // argument. Group 1 captures the indentation so the inserted line lines up with it.
            // Only the first such line in the source is patched.
            Pattern retValid = Pattern.compile("(?m)^(\\s*)return isPosValid\\(x, y, z, group, fade(, hurricaneIndex)?\\);");
            Matcher m = retValid.matcher(s);
            if (m.find()) {
                // The fade line goes in at m.start(), the start of the matched line, so fade is
                // already lowered when isPosValid receives it. Soften values are zero or negative.
                // The far small-cloud cull returns -100000, which sits far below the solid
                // threshold of 0.
                s = s.substring(0, m.start()) + m.group(1) + "fade += micLodSoften(group, x, z); // Better Simple Clouds\n" + s.substring(m.start());
            } else { features = false; skipped.add("lod soften (isPosValid)"); }
            // Accepts either y or sampleY as the height argument. Only the first matching line is
            // patched, and step 5 finds this same line again through an equivalent pattern that
            // includes the trailing newline.
            Pattern noiseLine = Pattern.compile("(?m)^(\\s*)float noise = getNoiseForLayerGroup\\(group, x, (y|sampleY), z, gradient\\) \\+ fade;");
            Matcher m2 = noiseLine.matcher(s);
            if (m2.find()) {
                // Both soften insertions must apply for features to stay true. A miss in one still
                // leaves the other in the source.
                s = s.substring(0, m2.start()) + m2.group(1) + "fade += micLodSoften(group, x, z); // Better Simple Clouds\n" + s.substring(m2.start());
            } else { features = false; skipped.add("lod soften (main)"); }
        }

        // 3b) LOD noise filtering: sample coarse cells at their centre and fade out the noise layers a cell is too
        //     coarse to represent (see LOD_FILTER_NOISE). Inert at MicLodFilter = 0.
        boolean lodFilter = false;
        // The exact stock noise line inside getNoiseForLayer. Both it and the samplePos line must
        // be present before anything in this step is changed, so the filter is applied whole or
        // not at all.
        String noiseAnchor = "float noise = psrdnoise(samplePos, TILE_PERIOD, Wiggle, gradient) * layer.ValueScale + layer.ValueOffset;";
        // Gated on withSoften rather than on features, so the filter can still apply when a later
        // features hunk such as createCube fails.
        if (withSoften != null && s.contains(noiseAnchor) && s.contains("vec3 samplePos = vec3(x, y, z) / scale + scrollScaled;")) {
            // micSampleOffset comes from LOD_SOFTEN_FUNCTION, so this step needs it in. At
            // micCellScale 4 it shifts the sample by 0.5 * (4 - 1) = 1.5 on each axis; at full
            // detail (1) it is 0.
            s = s.replace("vec3 samplePos = vec3(x, y, z) / scale + scrollScaled;",
                    "vec3 samplePos = (vec3(x, y, z) + micSampleOffset()) / scale + scrollScaled; // Better Simple Clouds: centre coarse cells");
            // String.replace swaps every occurrence of the noise line for LOD_FILTER_NOISE.
            // Example with micFilterScale 4: a layer whose smaller horizontal scale is 8 has
            // featureCells 2, so smoothstep(1, 2, 2) gives weight 1 and the layer is kept whole. A
            // layer of scale 4 has featureCells 1 and weight 0, so psrdnoise is not evaluated and
            // the layer contributes only its ValueOffset. Its gradient becomes zero.
            s = s.replace(noiseAnchor, LOD_FILTER_NOISE);
            lodFilter = true;
        } else {
            // This step never looks at features, so a failure recorded here means only that the
            // anchors or the soften functions were missing.
            skipped.add("lod noise filter");
        }

        // 3c) Cluster / pocket helpers, inserted before createCube().
        if (features) {
            // The helpers call isPosValid and read Scale, and createCube's prologue and rewritten
            // face tests call them. They must therefore be defined before createCube.
            String withHelpers = insertBeforeLine(s, "void createCube(",
                    CLUSTER_POCKET_HELPERS);
            if (withHelpers == null) { features = false; skipped.add("cluster/pocket helpers"); } else s = withHelpers;
        }
        // 3d) createCube(): away-facing faces only near the camera (with a slack for a moving camera), the
        //     small-floater cull, and every occlusion test additionally requires the empty neighbour to be open
        //     (micNeighborOpen), so enclosed pockets are not meshed. Then micHasOpaqueFace and createSolidCube
        //     are appended after it.
        if (features) {
            // The leading newline makes the search match only a definition at the start of a line,
            // not a call, and cubeStart points at that newline.
            int cubeStart = s.indexOf("\nvoid createCube(");
            // The first '\n}\n' after the definition is taken as createCube's closing brace. This
            // holds as long as every inner closing brace is indented.
            int cubeEnd = cubeStart >= 0 ? s.indexOf("\n}\n", cubeStart) : -1;
            if (cubeStart < 0 || cubeEnd < 0) { features = false; skipped.add("createCube"); }
            else {
                // cube runs from that newline through the closing brace and its newline, which is
                // the +3. Every edit below works on this copy, and s changes only once all of them
                // succeed.
                String cube = s.substring(cubeStart, cubeEnd + 3);
                String centerLine = "\tvec3 center = pos + cubeRadius;";
                // The prologue goes after the line that computes center. pos is already defined
                // there, and bscSolidFaces and bscFacingSlack must exist before the face tests
                // that read them.
                String cubeWithGate = insertAfterLine(cube, centerLine, CREATE_CUBE_PROLOGUE);
                if (cubeWithGate == null) { features = false; skipped.add("createCube prologue"); }
                else {
                    cube = cubeWithGate;
                    // FACE_TEST captures each stock face test's normal, isPosValid arguments, side
                    // digit and the optional hurricane clause, and reuses them word for word in
                    // the rewritten test.
                    Matcher fm = FACE_TEST.matcher(cube);
                    StringBuilder out = new StringBuilder();
                    int faces = 0;
                    // appendReplacement copies the text between matches into out, followed by the
                    // rewritten test, so all face tests are rewritten in place in one pass over
                    // cube.
                    while (fm.find()) {
                        // side is the face index, which picks the matching neighbour offset in
                        // DIRS and stays as the shouldNotOcclude argument. Example: side 2 yields
                        // micNeighborOpen(x, y, z, 0, -1, 0), the pocket test for the cell below.
                        int side = Integer.parseInt(fm.group("side"));
                        // hurricane is either empty or " || hurricaneIndex >= 0". It is appended to
                        // bscSolidFaces, so the stock hurricane exception to camera-facing culling
                        // is carried over.
                        String hurricane = fm.group("hurricane") == null ? "" : fm.group("hurricane");
                        // bscSolidFaces / bscFacingSlack come from the prologue.
                        String replacement = "((bscSolidFaces" + hurricane + " || dot(norm, vec3(" + fm.group("n") + ")) <= bscFacingSlack)"
                                + " && ((!isPosValid(" + fm.group("args") + ") && micNeighborOpen(x, y, z, " + DIRS[side] + "))"
                                + " || shouldNotOcclude(" + side + ")))";
                        // quoteReplacement keeps a '$' or a backslash in the GLSL text from being
                        // read as a group reference or an escape.
                        fm.appendReplacement(out, Matcher.quoteReplacement(replacement));
                        faces++;
                    }
                    // Copies whatever follows the last match, which is the rest of createCube.
                    fm.appendTail(out);
                    // Exactly six face tests must match. With any other count, the prologue and
                    // every rewritten test are discarded along with this copy, and createCube
                    // stays stock.
                    if (faces != 6) { features = false; skipped.add("createCube face tests (" + faces + "/6)"); }
                    else {
                        // The mirror drops the cluster cull by exact text. In cube, the prologue's
                        // stripTrailing() copy of CREATE_CUBE_CLUSTER_RETURN is followed by the
                        // newline that originally ended the center line, so the full constant,
                        // trailing newline included, appears there verbatim and replace() finds
                        // it.
                        cube = out.toString();
                        // micHasOpaqueFace: generated from the patched createCube() itself, without the cluster
                        // cull, with every createFace turned into "return true".
                        String mirror = cube.replaceFirst("\nvoid createCube\\(", "\nbool micHasOpaqueFace(")
                                .replace(CREATE_CUBE_CLUSTER_RETURN, "")
                                .replaceAll("createFace\\(center, cubeRadius, \\d, brightness\\);", "return true;");
                        // lastIndexOf finds the copy's own closing brace. Cutting there and
                        // appending 'return false;' makes micHasOpaqueFace return false when no
                        // face branch fired.
                        mirror = mirror.substring(0, mirror.lastIndexOf("\n}\n")) + "\n\treturn false;\n}\n";
                        // createCube is replaced by its patched copy, and the note,
                        // micHasOpaqueFace and createSolidCube follow directly after it. This
                        // keeps them ahead of main(), which calls createCube, so the fill and
                        // refine code can call them too.
                        s = s.substring(0, cubeStart) + cube + MIRROR_NOTE + mirror + SOLID_CUBE_FUNCTION + s.substring(cubeEnd + 3);
                    }
                }
            }
        }

        // The refine pass has no hurricane index: where createCube takes one it passes -1 (none) to micHasOpaqueFace.
        String refineHurricane = "";
        // Both hunks here call micHasOpaqueFace, createSolidCube or micNeighborOpen, which exist
        // only when every earlier features hunk applied.
        if (features) {
            // 3e) In-cloud interior fill after main()'s createCube call (see FILL_BLOCK). Off at MicFillStrength = 0.
            Pattern fillPat = Pattern.compile("(?m)^(\\s*)createCube\\(x, y, z, Scale / 2\\.0, brightness, fade, group(, hurricaneIndex)?\\);");
            // Only the first createCube call that matches this exact argument list is used. Group
            // 2 captures the optional hurricane argument.
            Matcher mf = fillPat.matcher(s);
            if (mf.find()) {
                String indent = mf.group(1);
                String hurricane = mf.group(2) == null ? "" : mf.group(2);
                // The refine pass reads no hurricane index. When main() passes one,
                // REFINE_FUNCTIONS gets ', -1' in its micHasOpaqueFace call so the argument count
                // still matches the generated signature. Without a hurricane argument both stay
                // empty.
                refineHurricane = hurricane.isEmpty() ? "" : ", -1";
                String fill = FILL_BLOCK.replace("${HURRICANE}", hurricane).replace("\n", "\n" + indent);
                // Inserted at mf.end(), right after the call's semicolon, on a new line. The
                // newline that ended the call line now ends the block, so the fill runs only after
                // createCube has handled the cell.
                s = s.substring(0, mf.end()) + "\n" + indent + fill.strip() + s.substring(mf.end());
            } else { features = false; skipped.add("createCube call site"); }

            // 3f) No translucent fringe cubes for cavities fully inside the cloud. Inert at MicPocketDepth = 0.
            Pattern fringe = Pattern.compile(
                "(?m)^(\\s*)float alpha = 1\\.0 / group\\.TransparencyFade \\* \\(noise \\+ group\\.TransparencyFade\\);\\n\\s*createTransparentCube\\(x, y, z, Scale / 2\\.0, brightness, alpha\\);");
            // The pattern spans the alpha line and the createTransparentCube line after it, so
            // both are replaced together.
            Matcher fr = fringe.matcher(s);
            if (fr.find()) {
                String indent = fr.group(1);
                // The offset 0, 0, 0 runs the pocket test on the current non-solid cell itself, so
                // a fringe cube is made only when this cell escapes to MicPocketDepth cells of
                // clear air along some axis. At MicPocketDepth 0, micNeighborOpen returns true and
                // the stock two lines run unchanged inside the block.
                String block = indent + "// Better Simple Clouds: no fringe cubes for cavities fully inside the cloud (MicPocketDepth)\n"
                        + indent + "if (micNeighborOpen(x, y, z, 0, 0, 0))\n" + indent + "{\n"
                        + indent + "\tfloat alpha = 1.0 / group.TransparencyFade * (noise + group.TransparencyFade);\n"
                        + indent + "\tcreateTransparentCube(x, y, z, Scale / 2.0, brightness, alpha);\n"
                        + indent + "}";
                s = s.substring(0, fr.start()) + block + s.substring(fr.end());
            } else {
                // Unlike the other hunks in this branch, this miss leaves features true, since
                // nothing after it depends on the gate.
                skipped.add("transparent fringe pocket gate");
            }
        }

        // 3g) normalize() of a zero gradient is NaN: keep a zero-length gradient zero instead.
        s = s.replace("\tgradient = normalize(gradient);\n",
                "\tgradient = length(gradient) > 1.0e-6 ? normalize(gradient) : vec3(0.0); // Better Simple Clouds: never NaN\n");

        // 4) Cloud refinement: main() queues the cells to refine (near-cloud smoothing, far small-cloud detail) in
        //    front of its solid test and records its dispatch's per-chunk uniforms as a task; the refinement itself
        //    (REFINE_FUNCTIONS) only goes into the refine pass program.
        boolean smallDetail = false;
        // Read once, when the class is initialised, from the JVM system property, so changing the
        // property later has no effect.
        if (NO_SMALL_DETAIL) {
            skipped.add("refinement (disabled by bsc.noSmallDetail)");
        } else if (features) {
            // The refine code samples through getNoiseForLayerGroup with this exact signature and
            // recomputes storminess with the same formula, so both are confirmed as text before
            // any queue code goes in.
            boolean noiseSignature = s.contains("float getNoiseForLayerGroup(LayerGroup group, float x, float y, float z, out vec3 gradient)");
            boolean stormLine = s.contains("float storminess = clamp(group.Storminess + fade * 0.1, 0.0, 1.0);");
            // SOLID_TEST looks only at its first match. If that match lies before main(), the
            // whole step is skipped rather than searching further.
            int mainAt = s.indexOf("\nvoid main()");
            Matcher solid = SOLID_TEST.matcher(s);
            if (!noiseSignature || !stormLine || mainAt < 0 || !solid.find() || solid.start() <= mainAt) {
                skipped.add("refinement");
            } else {
                String indent = solid.group(1);
                // The hook goes in front of the solid test, at its indentation, so a queued cell
                // returns before the stock code meshes it. When micQueueRefine reports a full
                // queue, execution falls through and the cell is meshed the stock way. The whole
                // hook does nothing at runtime while MicRefineEnabled is 0.
                s = s.substring(0, solid.start())
                        + indent + "// Better Simple Clouds: cells to refine (near-cloud smoothing, far small-cloud detail) go to the refine pass.\n"
                        + indent + "if (MicRefineEnabled > 0.5)\n" + indent + "{\n"
                        + indent + "\tint micDetail = micDetailLevelsFor(group);\n"
                        + indent + "\tint micLevels = micLevelsAt(vec3(x, y, z), micDetail);\n"
                        + indent + "\tif (micLevels > 0 && micNeedsRefine(x, y, z, noise, group) && micQueueRefine(micLevels, micDetail, noise, fade))\n"
                        + indent + "\t\treturn;\n"
                        + indent + "}\n"
                        + s.substring(solid.start());

                // Invocation 0 of each chunk dispatch writes the dispatch's task for the refine pass.
                Matcher head = MAIN_START.matcher(s);
                // Only the invocation whose global id is (0, 0, 0) writes, so each chunk dispatch
                // fills its task slot exactly once. A miss here adds no skipped entry.
                if (head.find()) {
                    s = s.substring(0, head.end())
                            + "\tif (MicRefineEnabled > 0.5 && all(equal(gl_GlobalInvocationID, uvec3(0u))))\n"
                            + "\t\tmicWriteTask(); // Better Simple Clouds: this dispatch's task, for the refine pass\n"
                            + s.substring(head.end());
                }

                // Searched again because the insertions above shifted every index. The queue code
                // goes immediately before main(), after the stock helpers and the createCube
                // additions it calls.
                int functionsAt = s.indexOf("\nvoid main()");
                // LEVEL_FUNCTIONS and QUEUE_FUNCTIONS go into both programs, because the mesh
                // program's main() now calls micDetailLevelsFor, micLevelsAt, micNeedsRefine,
                // micQueueRefine and micWriteTask. REFINE_FUNCTIONS goes in only for the
                // refine-pass build, with ${HURRICANE} filled from refineHurricane.
                s = s.substring(0, functionsAt + 1) + LEVEL_FUNCTIONS + QUEUE_FUNCTIONS
                        + (refinePass ? REFINE_FUNCTIONS.replace("${HURRICANE}", refineHurricane) : "") + s.substring(functionsAt + 1);
                // smallDetail is what allows toRefinePass to run further down.
                smallDetail = true;
            }
        }

        // 5) Shared-memory noise cache: both isPosValid overloads are renamed isPosValidDirect, noise-returning
        //    copies (micNoiseDirect / micNoiseAt) are derived from their bodies, and new isPosValid overloads read
        //    the cache first (see NOISE_CACHE).
        boolean noiseCache = false;
        // The cache rewrites isPosValid, which the patched face tests and micSolidAt call, so it
        // also waits for features.
        if (features) {
            // Group 1 captures the whole parameter list, starting with the five fixed parameters.
            // Group 2 captures the body between the brace lines, and the lazy match stops at the
            // first '\n}\n'.
            Pattern groupDef = Pattern.compile("(?ms)^bool isPosValid\\((float x, float y, float z, LayerGroup group, float fade[^)]*)\\)\\s*\\n\\{\\n(.*?)\\n\\}\\n");
            // The overload that takes integer column offsets nx and nz, which micSolidAt and the
            // cache's region wrapper go through.
            Pattern regionDef = Pattern.compile("(?ms)^bool isPosValid\\((float x, float y, float z, int nx, int nz[^)]*)\\)\\s*\\n\\{\\n(.*?)\\n\\}\\n");
            // The same line as the main() noise pattern in step 3, but including its newline so
            // the share call can go on the next line.
            Pattern noiseLine = Pattern.compile("(?m)^(\\s*)float noise = getNoiseForLayerGroup\\(group, x, (y|sampleY), z, gradient\\) \\+ fade;\\n");
            Matcher groupMatch = groupDef.matcher(s), regionMatch = regionDef.matcher(s);
            // The splice below assumes the group overload ends before the region overload starts.
            // In any other order, or with either one missing, the cache is left out.
            if (!groupMatch.find() || !regionMatch.find() || groupMatch.end() > regionMatch.start()) {
                skipped.add("noise cache (isPosValid)");
            } else {
                String groupParams = groupMatch.group(1), groupBody = groupMatch.group(2), regionParams = regionMatch.group(1), regionBody = regionMatch.group(2);
                // "return <expr> > 0.0;" becomes "return <expr>;" to get the noise itself; no match, no cache.
                String groupNoiseBody = groupBody.replaceAll("(return [^;]*?) > 0\\.0;", "$1;");
                // Both derivations are textual. The group body must have changed under the return
                // rewrite, and the region body must delegate with 'return isPosValid(', which is
                // redirected below. Either miss leaves the whole cache out.
                boolean noiseOk = !groupNoiseBody.equals(groupBody) && regionBody.contains("return isPosValid(");
                if (!noiseOk) {
                    skipped.add("noise cache (isPosValid bodies)");
                } else {
                    // The stock group body is kept under the name isPosValidDirect, so the
                    // uncached path evaluates exactly as before.
                    String groupDirect = "bool isPosValidDirect(" + groupParams + ")\n{\n" + groupBody + "\n}\n";
                    // The region copy delegates to isPosValidDirect, so a cache miss never loops
                    // back into the cached wrapper.
                    String regionDirect = "bool isPosValidDirect(" + regionParams + ")\n{\n" + regionBody.replace("return isPosValid(", "return isPosValidDirect(") + "\n}\n";
                    String groupNoise = "float micNoiseDirect(" + groupParams + ")\n{\n" + groupNoiseBody + "\n}\n";
                    // micNoiseAt reuses the region body, with its delegating return pointed at
                    // micNoiseDirect, giving the float noise for a column offset. micHaloNoise
                    // relies on it to fill the halo with the same values a face test would
                    // compute.
                    String regionNoise = "float micNoiseAt(" + regionParams + ")\n{\n" + regionBody.replace("return isPosValid(", "return micNoiseDirect(") + "\n}\n";
                    // argNames turns each parameter list into the argument list the wrappers
                    // forward on a miss. The ${LOCAL_SIZE_*} placeholders in the block are not
                    // replaced here.
                    String cache = NOISE_CACHE.replace("${GROUP_PARAMS}", groupParams).replace("${GROUP_ARGS}", argNames(groupParams))
                            .replace("${REGION_PARAMS}", regionParams).replace("${REGION_ARGS}", argNames(regionParams));
                    // Built into g rather than s, so that if the main() hooks cannot be placed,
                    // the renamed functions and the cache are all dropped together. The direct,
                    // noise and cache functions take the region definition's place, which puts the
                    // new isPosValid wrappers after the functions they fall back to.
                    String g = s.substring(0, groupMatch.start()) + groupDirect
                            + s.substring(groupMatch.end(), regionMatch.start()) + regionDirect
                            + groupNoise + regionNoise + cache + s.substring(regionMatch.end());

                    // Init at the top of main(), share right after main()'s noise line.
                    Matcher ms1 = MAIN_START.matcher(g);
                    // micCacheInit barriers, so every invocation has to reach it. Putting it first
                    // in main() places it ahead of any early return.
                    boolean mainOk = ms1.find();
                    if (mainOk) g = g.substring(0, ms1.end())
                            + "\tmicCacheInit(); // Better Simple Clouds: shared noise cache\n"
                            + g.substring(ms1.end());
                    Matcher nl = noiseLine.matcher(g);
                    // The share call needs both hooks. With either one missing, g is dropped and s
                    // keeps the uncached source.
                    if (mainOk && nl.find()) {
                        // Placed right after the noise is computed, at that line's indentation, so
                        // every invocation stores its own value, and its solid cells their halo,
                        // before any face test reads the cache.
                        g = g.substring(0, nl.end()) + nl.group(1)
                                + "micCacheShare(noise); // Better Simple Clouds: shared noise cache\n"
                                + g.substring(nl.end());
                        s = g;
                        noiseCache = true;
                    } else {
                        skipped.add("noise cache (main)");
                    }
                }
            }
        }

        // The refine pass is derived from the final mesh text, cache included, so its helpers
        // match the mesh program's exactly. It needs the refinement functions, which only step 4
        // inserts.
        if (refinePass) {
            String pass = smallDetail ? toRefinePass(s) : null;
            // When the refine pass cannot be built, source is still the mesh program text, and the
            // caller sees this only through the 'refine pass' entry in skipped.
            if (pass == null) {
                skipped.add("refine pass");
            } else {
                s = pass;
            }
        }
        // One log line per patch: a warning listing every skipped hunk, or an info line when all
        // of them applied.
        if (!skipped.isEmpty()) {
            LOGGER.warn("[Better Simple Clouds] {}: some shader hunks did not apply and their features stay inert: {}", shaderName, skipped);
        } else {
            LOGGER.info("[Better Simple Clouds] patched {} (capacity clamp, in-cloud fill, far-cloud LOD, LOD noise filter, small-cloud detail, noise cache={}).", shaderName, noiseCache);
        }
        // The noise-cache outcome appears only in the info log and in skipped; Result has no field
        // for it.
        return new Result(s, clamp, features, lodFilter, smallDetail, skipped);
    }

    /** The per-chunk uniforms the refine pass restores from the task table instead (declared as plain globals there). */
    private static final Pattern PER_CHUNK_UNIFORM = Pattern.compile(
            "(?m)^uniform (int|float|vec2|vec3) (LodLevel|RenderOffset|Scale|DoNotOccludeSide|ChunkIndex"
                    + "|OpaqueMeshDataCapacity|TransparentMeshDataCapacity|OpaqueMeshDataOffset|TransparentMeshDataOffset"
                    + "|RegionSampleOffset)\\b");

    /**
     * Derives the refine pass program from the patched source: every helper before the mesh program's main(), the
     * per-chunk uniforms turned into globals, no shared cache, and its own main(). Returns null if the source lacks
     * the markers it is built against.
     */
    private static String toRefinePass(String s) {
        // The last line of UNIFORMS. The refine-only globals are declared right after it, and its
        // absence means the uniform block is not in this text.
        final String anchor = "// === end Better Simple Clouds uniforms ===";
        // lastIndexOf takes the final main(), the mesh program's entry point, which every inserted
        // helper precedes.
        int mainAt = s.lastIndexOf("\nvoid main()");
        if (!s.contains(anchor) || mainAt < 0) return null;

        // Keeps everything up to and including the newline before main(), so the new main() can be
        // appended cleanly.
        s = s.substring(0, mainAt + 1); // every helper - drop the mesh program's main()
        // 'uniform float Scale' becomes 'float Scale', a writable global that REFINE_MAIN sets
        // from the task table. The \b keeps longer names that merely start with a listed name,
        // such as ScaleX, from matching.
        s = PER_CHUNK_UNIFORM.matcher(s).replaceAll("$1 $2");
        // The chunk size and the cell id come from the queue item and its task instead.
        s = s.replace("gl_NumWorkGroups * LOCAL_SIZE", "micChunkSize")
                .replace("gl_GlobalInvocationID", "micGID");
        // No shared cache in the refine pass: every lookup misses.
        String cacheHead = "float micCacheNoise(float x, float y, float z)\n{\n";
        // The early return makes every lookup miss, so micCacheState reports -1 and the new
        // isPosValid overloads always evaluate directly. REFINE_MAIN calls neither micCacheInit
        // nor micCacheShare, so the shared array is never filled here. The value is MIC_UNKNOWN's,
        // spelled out because the fallback micCacheNoise also gets it where no cache defines it.
        s = s.replace(cacheHead, cacheHead + "\treturn -3.0e38; // refine pass: no shared cache\n");
        // The two globals get initial values only. REFINE_MAIN overwrites both for every queued
        // item before any helper reads them.
        s = s.replace(anchor, anchor
                + "\nuvec3 micGID = uvec3(0u);  // refine pass: the queued cell's invocation id"
                + "\nvec3 micChunkSize = vec3(32.0); // refine pass: its chunk dispatch's size in cells");

        // REFINE_MAIN undoes micQueueRefine's packing. The low 16 bits of q.x are the task, bits
        // 16-17 the levels and bits 18-19 the detail. q.y holds x | z << 6 | y << 12. Example: id
        // (3, 5, 2) packs to 3 + 128 + 20480 = 20611, and decoding gives 20611 & 63 = 3, 20611 >>
        // 12 = 5 and (20611 >> 6) & 63 = 322 & 63 = 2.
        return s + REFINE_MAIN;
    }

    /** Refine pass main(): one queued cell per invocation, with its dispatch's uniforms restored from the task table. */
    private static final String REFINE_MAIN = """
            // === Better Simple Clouds: refine pass main() - one queued cell per invocation ===
            void main()
            {
            \tuint item = gl_WorkGroupID.x * uint(MIC_REFINE_GROUP) + gl_LocalInvocationID.x;
            \tif (item >= min(micQueue.count, uint(MicRefineCapacity)))
            \t\treturn;
            \tuvec4 q = micQueue.items[item];
            \tint t = int(q.x & 0xFFFFu) * MIC_TASK_VEC4S;
            \tvec4 t0 = micTasks.data[t];
            \tivec4 t1 = floatBitsToInt(micTasks.data[t + 1]);
            \tivec4 t2 = floatBitsToInt(micTasks.data[t + 2]);
            \tRenderOffset = t0.xyz;
            \tScale = t0.w;
            \tLodLevel = t1.x;
            \tChunkIndex = t1.y;
            \tDoNotOccludeSide = t1.z;
            \tOpaqueMeshDataCapacity = t2.x;
            \tTransparentMeshDataCapacity = t2.z;
            #if FIXED_SECTION_SIZE == 1
            \tOpaqueMeshDataOffset = t1.w;
            \tTransparentMeshDataOffset = t2.y;
            #endif
            #if TYPE == 0
            \tRegionSampleOffset = micTasks.data[t + 3].xy;
            #endif
            \tmicChunkSize = micTasks.data[t + 4].xyz;
            \tmicGID = uvec3(q.y & 63u, q.y >> 12, (q.y >> 6) & 63u);
            \tmicCellScale = Scale;
            \tmicFilterScale = Scale;
            \tfloat x = float(micGID.x) * Scale + RenderOffset.x;
            \tfloat y = float(micGID.y) * Scale + RenderOffset.y;
            \tfloat z = float(micGID.z) * Scale + RenderOffset.z;
            #if TYPE == 0
            \tvec2 texelCoord = vec2(micGID.xz) + RegionSampleOffset;
            \tvec4 info = texture(RegionsSampler, vec3(texelCoord / RegionsTexSize, float(LodLevel)));
            \tLayerGroup group = layerGroupings.data[uint(info.r)];
            #else
            \tLayerGroup group = layerGroupings.data[0];
            #endif
            \tfloat noise = uintBitsToFloat(q.z);
            \tfloat fade = uintBitsToFloat(q.w);
            \tfloat storminess = clamp(group.Storminess + fade * 0.1, 0.0, 1.0);
            \tmicRefineCell(x, y, z, noise, fade, group, storminess, int((q.x >> 16) & 3u), int((q.x >> 18) & 3u));
            }
            """;

    /**
     * Neighbour offsets in face-index order (-x, +x, -y, +y, -z, +z), the order createFace's sides
     * and micDir use. MIC_DIRS in UNIFORMS lists + before - instead, but it only drives loops over
     * all six directions.
     */
    private static final String[] DIRS = {"-1, 0, 0", "1, 0, 0", "0, -1, 0", "0, 1, 0", "0, 0, -1", "0, 0, 1"};

    /**
     * Requires the opening brace on the line after 'void main()'. A brace on the same line would
     * not match, and every hook that relies on this pattern would be skipped.
     */
    private static final Pattern MAIN_START = Pattern.compile("(?m)^void main\\(\\)\\s*\\n\\{\\n");

    /** main()'s solid-cell test; the refine queue hook goes in front of it. */
    private static final Pattern SOLID_TEST = Pattern.compile("(?m)^(\\s*)if \\(noise > 0\\.0\\)\\s*$");

    /**
     * Matches a stock createCube face test and captures its pieces:
     * {@code ((TestFacesFacingAway || dot(norm, vec3(<n>)) <= 0.0) && (!isPosValid(<args>) || shouldNotOcclude(<side>)))},
     * optionally with {@code || hurricaneIndex >= 0} after TestFacesFacingAway.
     */
    private static final Pattern FACE_TEST = Pattern.compile(
        "\\(\\(TestFacesFacingAway(?<hurricane> \\|\\| hurricaneIndex >= 0)? \\|\\| dot\\(norm, vec3\\((?<n>[^)]*)\\)\\) <= 0\\.0\\) && "
            + "\\(!isPosValid\\((?<args>[^;]*?)\\) \\|\\| shouldNotOcclude\\((?<side>\\d)\\)\\)\\)");

    // ---------------------------------------------------------------------------------------------
    // Patch blocks (GLSL inserted into Simple Clouds' mesh shaders at load time).
    // ---------------------------------------------------------------------------------------------

    private static final String UNIFORMS =
        "// === Better Simple Clouds (patched in at load time by CubeMeshShaderPatcher) ===\n"
        + "// Per-chunk slot capacity for the fixed-section mesh path: a chunk that outgrows its slot stops writing instead of\n"
        + "// spilling into the next chunk's slot. The Java side notices the overflow from its async count readback and gives\n"
        + "// the chunk a bigger slot on the next cycle, so the clamp is a safety net, not a steady state.\n"
        + "uniform int OpaqueMeshDataCapacity = 2147483647;\n"
        + "uniform int TransparentMeshDataCapacity = 2147483647;\n"
        + "// In-cloud interior fill + view limiting (see InteriorFillState): while the camera is inside a cloud, the\n"
        + "// otherwise-hollow interior near it is filled with translucent haze that ramps to a solid opaque shell at the\n"
        + "// view distance, so you genuinely cannot see across a huge cloud. Inert at MicFillStrength = 0.\n"
        + "uniform float MicFillStrength = 0.0; // 0 = off; otherwise [0,1] envelopment (how deep inside the cloud)\n"
        + "uniform float MicViewDist = 0.0;     // view distance in cell units: haze within, opaque shell beyond\n"
        + "uniform float MicHazeOpacity = 0.0;  // per-cell opacity of the translucent interior haze\n"
        + "uniform float MicShell = 0.0;        // > 0.5 to draw the opaque view-distance shell\n"
        + "// Away-facing (solid) faces are only worth generating near the camera; past this radius (cell units) the\n"
        + "// shader falls back to camera-facing culling so far clouds do not turn into giant low-LOD cubes.\n"
        + "uniform float MicSolidNearCells = 16.0;\n"
        + "// Slack of the camera-facing test, in cells: a face is kept while its plane lies less than this far behind the\n"
        + "// camera - the distance the camera can travel before the chunk is meshed again. Without it a moving camera\n"
        + "// sees faces that were still facing away when their chunk was last meshed: see-through gaps in the cloud\n"
        + "// that close a moment later (Robin, 2026-10-11, \"clouds sometimes have transparent faces\").\n"
        + "uniform float MicFacingSlackCells = 4.0;\n"
        + "#define MIC_SHELL_CELLS 2.5\n"
        + "// Remove small isolated floating clusters at LOD-coarsened rings: a cube goes only if its whole 6-connected\n"
        + "// cluster is at most this many cells (0 = off).\n"
        + "uniform float MicMaxClusterCells = 0.0;\n"
        + "// Per-cloud-type LOD softening (big = high storminess, small = low).\n"
        + "uniform float MicBigLodStrength = 0.0;\n"
        + "uniform float MicSmallLodStrength = 0.0;\n"
        + "#define MIC_LOD_SOFTEN_MAX 2.0\n"
        + "// Small clouds: a cloud type whose dominant horizontal noise feature (its biggest layer scale) is below this\n"
        + "// many full-detail cells is \"small\" - cumulus and small cumulus; the stratus and storm types run to hundreds.\n"
        + "uniform float MicSmallFeatureCells = 64.0;\n"
        + "// Beyond this many cells from the camera small clouds are not meshed at all (0 = off); they thin out over the\n"
        + "// last tenth of that distance so there is no hard line where they stop.\n"
        + "uniform float MicSmallCullDist = 0.0;\n"
        + "// Small-cloud detail: at LOD-coarsened rings the cell of a small cloud type is meshed as 2^levels sub-cells per\n"
        + "// axis (at most MicDetailLevels, never finer than a full-detail cell) until the type's dominant feature spans\n"
        + "// MicDetailTargetCells cubes, so it reads as a shaped blob instead of one or two giant cubes.\n"
        + "uniform float MicDetailLevels = 0.0;\n"
        + "uniform float MicDetailTargetCells = 12.0;\n"
        + "// Smoothing (see micSmoothLevelsAt): cells are refined by up to MicSmoothLevels halvings, toward cubes of\n"
        + "// MicSmoothCubeCells full-detail cells but never below MicSmoothMinPixels on screen; MicPixelsPerRadian turns a\n"
        + "// cell's angular size into pixels.\n"
        + "uniform float MicSmoothLevels = 0.0;\n"
        + "uniform float MicSmoothCubeCells = 0.5;\n"
        + "uniform float MicSmoothMinPixels = 3.0;\n"
        + "uniform float MicPixelsPerRadian = 0.0;\n"
        + "// The refine pass (BscRefinePass): cells to refine are queued instead of meshed (0 = no refine pass: nothing is\n"
        + "// refined); MicRefineTask is this chunk dispatch's slot in the frame's task table, MicRefineCapacity the queue size.\n"
        + "uniform float MicRefineEnabled = 0.0;\n"
        + "uniform int MicRefineTask = 0;\n"
        + "uniform int MicRefineCapacity = 0;\n"
        + "// The cell size the noise is currently being sampled for: Scale, or a sub-cell of it while refining (sample\n"
        + "// positions centre on it). The LOD noise filter keys off micFilterScale instead: equal to the cell size when a\n"
        + "// small cloud is refined for DETAIL (sub-cells pick the finer noise layers back up), but held at the coarse\n"
        + "// Scale when every cloud is refined for SMOOTHNESS - then the sub-cells sample the same low-pass field at\n"
        + "// finer positions, which rounds the staircase edges off without adding the speckle of the finer layers.\n"
        + "float micCellScale = 1.0;\n"
        + "float micFilterScale = 1.0;\n"
        + "bool micRefineSmooth = false;\n"
        + "// Enclosed-pocket face culling: march distance (cells) an empty cell must escape the cloud in for the faces\n"
        + "// bounding it to be meshed (0 = off).\n"
        + "uniform float MicPocketDepth = 0.0;\n"
        + "// LOD noise filtering: noise layers whose feature size is below the cell size cannot be represented by that\n"
        + "// cell and only alias into rough, speckled far clouds. 1 = fade such layers out (and skip their evaluation)\n"
        + "// as the LOD coarsens, and sample coarse cells at their centre; 0 = stock sampling.\n"
        + "uniform float MicLodFilter = 0.0;\n"
        + "const ivec3 MIC_DIRS[6] = ivec3[6](\n"
        + "\tivec3( 1, 0, 0), ivec3(-1, 0, 0),\n"
        + "\tivec3( 0, 1, 0), ivec3( 0, -1, 0),\n"
        + "\tivec3( 0, 0, 1), ivec3( 0, 0, -1));\n"
        + "// === end Better Simple Clouds uniforms ===";

    /**
     * Small-cloud classification, per-cloud-type LOD softening with the far small-cloud cull (extra negative fade),
     * and the LOD noise filtering helpers. Inserted before {@code getNoiseForLayer}.
     */
    private static final String LOD_SOFTEN_FUNCTION =
        """
            // === Better Simple Clouds: small-cloud classification ===
            // A cloud type's dominant horizontal feature size in full-detail cells: the biggest horizontal scale among its noise
            // layers, weighted down for layers that only modulate (ValueScale < 1). Small cumulus ~30, cumulus ~50; stratus,
            // nimbostratus and cumulonimbus 100-500.
            float micGroupFeature(LayerGroup group)
            {
            \tfloat f = 0.0;
            \tfor (int i = group.StartIndex; i < group.EndIndex; i++)
            \t{
            \t\tNoiseLayer l = layers.data[i];
            \t\tf = max(f, min(l.ScaleX, l.ScaleZ) * clamp(l.ValueScale, 0.0, 1.0));
            \t}
            \treturn f;
            }

            bool micIsSmallCloud(LayerGroup group)
            {
            \treturn micGroupFeature(group) < MicSmallFeatureCells;
            }

            // === Better Simple Clouds: per-cloud-type LOD softening and the far small-cloud cull ===
            // Extra NEGATIVE fade for the cell at (x, z). Small clouds past MicSmallCullDist are removed outright (thinning out
            // over the last tenth before it); the softening thins a cloud type's edges as the mesh LOD coarsens with distance,
            // separately for big ("huge connected", high storminess) and small (low storminess) clouds, capped at
            // MIC_LOD_SOFTEN_MAX so dense cores always survive. Everything off -> 0 -> stock.
            float micLodSoften(LayerGroup group, float x, float z)
            {
            \tfloat soften = 0.0;
            \tif (MicSmallCullDist > 0.0 && LodLevel > 0 && micIsSmallCloud(group))
            \t{
            \t\tfloat d = distance(vec2(x, z), Origin.xz);
            \t\tif (d >= MicSmallCullDist)
            \t\t\treturn -100000.0;
            \t\tsoften -= 6.0 * smoothstep(MicSmallCullDist * 0.9, MicSmallCullDist, d);
            \t}
            \tif (MicBigLodStrength > 0.0 || MicSmallLodStrength > 0.0)
            \t{
            \t\tfloat lodT = TotalLodLevels > 1 ? float(LodLevel) / float(TotalLodLevels - 1) : 0.0;
            \t\tif (lodT > 0.0)
            \t\t{
            \t\t\tfloat s = clamp(group.Storminess, 0.0, 1.0);
            \t\t\tfloat strength = mix(MicSmallLodStrength, MicBigLodStrength, smoothstep(0.35, 0.75, s));
            \t\t\tsoften -= MIC_LOD_SOFTEN_MAX * lodT * clamp(strength, 0.0, 1.0);
            \t\t}
            \t}
            \treturn soften;
            }

            // === Better Simple Clouds: LOD noise filtering helpers ===
            // Centre cells on their own volume instead of their corner (identical at full detail, where the cell is 1).
            vec3 micSampleOffset()
            {
            \treturn MicLodFilter > 0.0 ? vec3(0.5 * (micCellScale - 1.0)) : vec3(0.0);
            }
            // Weight of a noise layer at the current cell size: 1 when its features are at least two cells wide, falling to 0
            // once they are smaller than a cell (the Nyquist limit of this LOD). Below ~0 the layer is skipped entirely.
            float micLayerLodWeight(vec3 layerScale)
            {
            \tif (MicLodFilter <= 0.0)
            \t\treturn 1.0;
            \tfloat featureCells = min(layerScale.x, layerScale.z) / max(micFilterScale, 1.0);
            \treturn smoothstep(1.0, 2.0, featureCells);
            }
            """;

    /** Replacement for the {@code float noise = psrdnoise(...)} line in {@code getNoiseForLayer}. */
    private static final String LOD_FILTER_NOISE =
        """
            float micW = micLayerLodWeight(scale);
            \tvec3 micGradient = vec3(0.0);
            \tfloat noise = (micW > 0.001 ? psrdnoise(samplePos, TILE_PERIOD, Wiggle, micGradient) * micW : 0.0) * layer.ValueScale + layer.ValueOffset;
            \tgradient = micGradient * micW;""";

    /**
     * A 6-connected solid-cluster test (small-floater cull) and an open-neighbour test (enclosed-pocket gate),
     * inserted before {@code createCube}.
     */
    private static final String CLUSTER_POCKET_HELPERS =
        """
            // === Better Simple Clouds: cluster / pocket helpers ===
            // "Solid" test for the cell at integer cell-offset (dx,dy,dz) from the current cell, through the region-sampling
            // isPosValid overload so a cell and its neighbours are evaluated exactly as main() and the face tests do.
            bool micSolidAt(float x, float y, float z, int dx, int dy, int dz)
            {
            \treturn isPosValid(x + float(dx) * Scale, y + float(dy) * Scale, z + float(dz) * Scale, dx, dz);
            }

            // True iff the solid cell at (x,y,z) belongs to a 6-connected cluster of at most maxCells cells - a small floater
            // to remove. Bails the moment the cluster grows past the limit, so big formations cost almost nothing and are
            // never eroded; every cell of a component reaches the same verdict, so removal never punches holes.
            bool micInSmallCluster(float x, float y, float z, int maxCells)
            {
            \tmaxCells = clamp(maxCells, 1, 6);
            \tivec3 visited[6];
            \tint count = 0;
            \tint head = 0;
            \tvisited[count++] = ivec3(0, 0, 0);
            \twhile (head < count)
            \t{
            \t\tivec3 cur = visited[head++];
            \t\tfor (int i = 0; i < 6; i++)
            \t\t{
            \t\t\tivec3 nb = cur + MIC_DIRS[i];
            \t\t\tbool seen = false;
            \t\t\tfor (int j = 0; j < count; j++)
            \t\t\t{
            \t\t\t\tif (visited[j] == nb)
            \t\t\t\t{
            \t\t\t\t\tseen = true;
            \t\t\t\t\tbreak;
            \t\t\t\t}
            \t\t\t}
            \t\t\tif (seen)
            \t\t\t\tcontinue;
            \t\t\tif (!micSolidAt(x, y, z, nb.x, nb.y, nb.z))
            \t\t\t\tcontinue;
            \t\t\tif (count >= maxCells)
            \t\t\t\treturn false;
            \t\t\tvisited[count++] = nb;
            \t\t}
            \t}
            \treturn true;
            }

            // True when the EMPTY cell at cell-offset (nx,ny,nz) can escape the cloud: marching from it along at least one
            // of the six axes reaches MicPocketDepth cells of clear air. Open sky always escapes; only a cavity walled in on
            // all six axes fails, and its walls are the faces that are not meshed. Off (true) at MicPocketDepth = 0.
            bool micNeighborOpen(float x, float y, float z, int nx, int ny, int nz)
            {
            \tint depth = int(MicPocketDepth + 0.5);
            \tif (depth <= 0)
            \t\treturn true;
            \tfor (int d = 0; d < 6; d++)
            \t{
            \t\tivec3 dir = MIC_DIRS[d];
            \t\tbool open = true;
            \t\tfor (int i = 1; i <= depth; i++)
            \t\t{
            \t\t\tivec3 c = ivec3(nx, ny, nz) + dir * i;
            \t\t\tif (micSolidAt(x, y, z, c.x, c.y, c.z))
            \t\t\t{
            \t\t\t\topen = false;
            \t\t\t\tbreak;
            \t\t\t}
            \t\t}
            \t\tif (open)
            \t\t\treturn true;
            \t}
            \treturn false;
            }
            """;

    /** The small-floater cull line of the prologue; removed again from the generated micHasOpaqueFace. */
    private static final String CREATE_CUBE_CLUSTER_RETURN =
        """
            \tif (MicMaxClusterCells >= 1.0 && LodLevel >= 1 && micInSmallCluster(x, y, z, int(MicMaxClusterCells + 0.5)))
            \t\treturn;
            """;

    /** Inserted after createCube's center line: the face-test inputs and the small-floater cull. */
    private static final String CREATE_CUBE_PROLOGUE =
        """
            \t// Better Simple Clouds: away-facing faces only near the camera; drop small floating clusters at LOD rings.
            \tbool bscSolidFaces = TestFacesFacingAway && distance(pos, Origin) < MicSolidNearCells;
            \t// norm is the unit vector from the camera: dot(norm, side) * distance is how far the side's plane lies behind it
            \tfloat bscFacingSlack = MicFacingSlackCells / max(distance(pos, Origin), 1.0);
            """ + CREATE_CUBE_CLUSTER_RETURN.stripTrailing();

    /** Header of the generated micHasOpaqueFace. */
    private static final String MIRROR_NOTE =
        """

            // === Better Simple Clouds: true if createCube() above would emit at least one opaque face for this cell. Generated
            // from createCube's own text at load time so the two can never disagree about what is solid. The interior fill
            // must skip such cells: a haze cube or shell at the same position as a real face z-fights with it. ===""";

    /** Opaque cube that bypasses occlusion (for the view-distance shell): only camera-facing faces, all six would z-fight. */
    private static final String SOLID_CUBE_FUNCTION =
        """

            // === Better Simple Clouds: opaque cube for the in-cloud view-distance shell. Bypasses neighbour occlusion (the
            // shell must be solid between cloud cells) but still emits only camera-facing faces (with the same slack as
            // createCube, for a camera that moves before the next mesh); all six would z-fight. ===
            void createSolidCube(float x, float y, float z, float cubeRadius, float brightness)
            {
            \tvec3 pos = vec3(x, y, z);
            \tvec3 norm = normalize(pos - Origin);
            \tfloat slack = MicFacingSlackCells / max(distance(pos, Origin), 1.0);
            \tvec3 center = pos + cubeRadius;
            \tif (dot(norm, vec3(-1.0, 0.0, 0.0)) <= slack) createFace(center, cubeRadius, 0, brightness);
            \tif (dot(norm, vec3(1.0, 0.0, 0.0)) <= slack) createFace(center, cubeRadius, 1, brightness);
            \tif (dot(norm, vec3(0.0, -1.0, 0.0)) <= slack) createFace(center, cubeRadius, 2, brightness);
            \tif (dot(norm, vec3(0.0, 1.0, 0.0)) <= slack) createFace(center, cubeRadius, 3, brightness);
            \tif (dot(norm, vec3(0.0, 0.0, -1.0)) <= slack) createFace(center, cubeRadius, 4, brightness);
            \tif (dot(norm, vec3(0.0, 0.0, 1.0)) <= slack) createFace(center, cubeRadius, 5, brightness);
            }
            """;

    /** Refinement levels (smoothing and small-cloud detail) and the noise bounds that decide whether a cell needs it. */
    private static final String LEVEL_FUNCTIONS =
        """
            // === Better Simple Clouds: cloud refinement (sub-cell meshing) ===
            // A cell can be meshed as 2x2x2 sub-cells, once or twice over, each sampling the noise at its own position (the real
            // shape at a finer resolution, not an interpolation). Two things ask for it:
            //  - smoothing: a cell whose cubes are big on screen is refined until its cubes are about MicSmoothPixels again, so
            //    clouds seen up close or from just above lose their 8-block staircase. Cubes already small on screen are left
            //    alone, so far clouds and high-up views cost nothing extra;
            //  - small-cloud detail: at LOD-coarsened rings a small cloud type's cells are refined until the type's dominant
            //    feature spans MicDetailTargetCells cubes, so distant cumulus read as shaped blobs instead of one or two cubes.
            // This program only picks the cells: those with anything to refine are queued (micQueueRefine) and meshed by the
            // refine pass, a second program built from this same source and dispatched once per frame over the queue.
            //
            // Loop bounds go through MIC_RT (a uniform-derived term) so loops whose bodies hold noise evaluations stay loops
            // instead of being unrolled into copies.
            #define MIC_RT(n) ((n) + min(ChunkIndex, 0))

            // Smoothing levels for a cell of `size` cells centred at p: the halvings that bring its cubes down to
            // MicSmoothCubeCells - a fraction of a full-detail cell, so the look follows the cloud size setting - but never
            // below MicSmoothMinPixels on screen, and at most MicSmoothLevels. Near clouds stop at the cube size (half a cell by
            // default, not finer); the coarse far rings, whose cells are several full-detail cells wide, are refined as far as
            // the pixel floor allows, which is what takes the staircase off distant clouds and keeps the cost bounded: far
            // enough out every cell is already a few pixels and nothing is refined.
            int micSmoothLevelsAt(vec3 p, float size)
            {
            \tif (MicSmoothLevels < 0.5 || MicPixelsPerRadian <= 0.0 || MicSmoothMinPixels <= 0.0 || MicSmoothCubeCells <= 0.0)
            \t\treturn 0;
            \tfloat world = ceil(log2(max(size / MicSmoothCubeCells, 1.0)) - 0.001);
            \tfloat px = size * MicPixelsPerRadian / max(distance(p, Origin), 0.25);
            \tfloat screen = floor(log2(max(px / MicSmoothMinPixels, 1.0)));
            \treturn int(min(min(world, screen), floor(MicSmoothLevels + 0.5)));
            }

            // Small-cloud detail levels of a cloud type at this LOD: as many as its feature size asks for, at most
            // MicDetailLevels and never finer than a full-detail cell; none for big types or at full detail.
            int micDetailLevelsFor(LayerGroup group)
            {
            \tint maxSmall = min(int(MicDetailLevels + 0.5), 2);
            \tif (maxSmall <= 0 || LodLevel <= 0 || Scale < 2.0 || !micIsSmallCloud(group))
            \t\treturn 0;
            \tfloat featureCells = micGroupFeature(group) / Scale;
            \tfloat sub = Scale;
            \tint small = 0;
            \twhile (small < maxSmall && featureCells < MicDetailTargetCells && sub >= 2.0)
            \t{
            \t\tsmall++;
            \t\tsub *= 0.5;
            \t\tfeatureCells *= 2.0;
            \t}
            \treturn small;
            }

            // Levels the cell with this corner is meshed at, for a cloud type with `detail` small-cloud levels. Neighbours are
            // taken to share the type: region edges fade clouds out, so solid cells of two types do not meet.
            int micLevelsAt(vec3 corner, int detail)
            {
            \treturn min(max(micSmoothLevelsAt(corner + vec3(Scale * 0.5), Scale), detail), 2);
            }

            // Unit vector of direction d, in createFace's side order (-x, +x, -y, +y, -z, +z).
            vec3 micDir(int d)
            {
            \treturn vec3(equal(ivec3(d >> 1), ivec3(0, 1, 2))) * ((d & 1) == 1 ? 1.0 : -1.0);
            }

            // Conservative bound on how far the noise can move within a cell of the given size: the steepest slope its layers can
            // have across the cell's diagonal, plus a layer's vertical fade where the cell overlaps its fade band. A sample further
            // from zero than this decides the whole cell without sampling anything more.
            float micRefineBand(LayerGroup group, float y, float size)
            {
            \tfloat band = 0.0;
            \tfloat halfDiagonal = size * 0.87;
            \tfor (int i = group.StartIndex; i < group.EndIndex; i++)
            \t{
            \t\tNoiseLayer l = layers.data[i];
            \t\tfloat minScale = max(min(min(l.ScaleX, l.ScaleY), l.ScaleZ), 0.001);
            \t\tband += abs(l.ValueScale) * 3.0 * halfDiagonal / minScale;
            \t\tfloat top = l.HeightOffset + l.Height;
            \t\tif ((y < l.HeightOffset + l.FadeDistance && y + size > l.HeightOffset) || (y < top && y + size > top - l.FadeDistance))
            \t\t\tband += size / max(l.FadeDistance, 0.001);
            \t}
            \treturn band;
            }

            // True when a cell of the given size straddles the bottom or top of one of its layers: its sample may then sit outside
            // the layer (where the noise is -10000) while sub-cells inside it are solid, so the sample proves nothing.
            bool micCellStraddlesLayer(LayerGroup group, float y, float size)
            {
            \tfor (int i = group.StartIndex; i < group.EndIndex; i++)
            \t{
            \t\tNoiseLayer l = layers.data[i];
            \t\tfloat top = l.HeightOffset + l.Height;
            \t\tif ((y < l.HeightOffset && y + size > l.HeightOffset) || (y < top && y + size > top))
            \t\t\treturn true;
            \t}
            \treturn false;
            }
            """;

    /**
     * The refine queue: main() appends the cells to refine, and invocation 0 of each chunk dispatch writes that
     * dispatch's per-chunk uniforms as a task for the refine pass.
     */
    private static final String QUEUE_FUNCTIONS =
        """
            // === Better Simple Clouds: the refine queue ===
            // Refining here, inline, would make this program size its registers for the refinement's working state at every
            // cell of every chunk: past the GPU's occupancy cliff that halved how many cells run at once - a bigger cost than
            // the refinement itself - and the refined cells, scattered one per warp, would have kept the other 31 lanes idle.
            // So each cell to refine is queued instead (one item: its task, levels, invocation id, noise and fade), and each
            // chunk dispatch records the per-chunk uniforms the refine pass needs as a task (micWriteTask).
            layout(std430) restrict buffer BscRefineQueue {
            \tuint count;
            \tuint groupsX; // the refine pass's indirect dispatch size: groupsX, groupsY, groupsZ
            \tuint groupsY;
            \tuint groupsZ;
            \tuvec4 items[];
            } micQueue;

            layout(std430) restrict buffer BscRefineTasks {
            \tvec4 data[];
            } micTasks;

            #define MIC_TASK_VEC4S 5
            #define MIC_REFINE_GROUP 64

            #ifndef MIC_HAS_CACHE
            float micCacheNoise(float x, float y, float z)
            {
            \treturn -3.0e38;
            }
            #endif

            // Appends this invocation's cell to the queue; false when the queue is full (the cell is then meshed the stock way).
            bool micQueueRefine(int levels, int detail, float noise, float fade)
            {
            \tuint i = atomicAdd(micQueue.count, 1u);
            \tif (i >= uint(MicRefineCapacity))
            \t\treturn false;
            \tatomicMax(micQueue.groupsX, i / uint(MIC_REFINE_GROUP) + 1u);
            \tuvec3 id = gl_GlobalInvocationID;
            \tmicQueue.items[i] = uvec4(uint(MicRefineTask) | (uint(levels) << 16) | (uint(detail) << 18),
            \t\tid.x | (id.z << 6) | (id.y << 12), floatBitsToUint(noise), floatBitsToUint(fade));
            \treturn true;
            }

            // This chunk dispatch's uniforms, for the refine pass (written once per dispatch, by invocation 0).
            void micWriteTask()
            {
            \tint t = MicRefineTask * MIC_TASK_VEC4S;
            \tmicTasks.data[t] = vec4(RenderOffset, Scale);
            #if FIXED_SECTION_SIZE == 1
            \tmicTasks.data[t + 1] = intBitsToFloat(ivec4(LodLevel, ChunkIndex, DoNotOccludeSide, OpaqueMeshDataOffset));
            \tmicTasks.data[t + 2] = intBitsToFloat(ivec4(OpaqueMeshDataCapacity, TransparentMeshDataOffset, TransparentMeshDataCapacity, 0));
            #else
            \tmicTasks.data[t + 1] = intBitsToFloat(ivec4(LodLevel, ChunkIndex, DoNotOccludeSide, 0));
            \tmicTasks.data[t + 2] = intBitsToFloat(ivec4(OpaqueMeshDataCapacity, 0, TransparentMeshDataCapacity, 0));
            #endif
            #if TYPE == 0
            \tmicTasks.data[t + 3] = vec4(RegionSampleOffset, 0.0, 0.0);
            #endif
            \tmicTasks.data[t + 4] = vec4(vec3(gl_NumWorkGroups) * LOCAL_SIZE, 0.0);
            }

            // Whether a cell that is refined at all has anything to refine. Not when it is empty throughout (fringe included),
            // nor when it and its six neighbours are solid throughout (no face anywhere): main() then meshes it the stock way,
            // which comes out the same - nothing. The neighbours' noise comes from the shared cache, which holds every
            // neighbour of a solid cell; one it does not hold counts as not solid, which only ever queues a cell needlessly.
            bool micNeedsRefine(float x, float y, float z, float noise, LayerGroup group)
            {
            \tif (micCellStraddlesLayer(group, y, Scale))
            \t\treturn true;
            \tfloat band = micRefineBand(group, y, Scale);
            \tbool fringe = false;
            #if TRANSPARENCY == 1
            \tfringe = group.TransparencyFade > 0.01 && distance(vec2(x, z), Origin.xz) < float(TransparencyDistance);
            #endif
            \t// the fringe is refined in the nearest ring only (micRefineCell), so further out it never needs the queue
            \tif (noise + band < (fringe && LodLevel == 0 ? -group.TransparencyFade : 0.0))
            \t\treturn false;
            \tif (noise <= band)
            \t\treturn true;
            \tfor (int d = 0; d < MIC_RT(6); d++)
            \t{
            \t\tvec3 n = vec3(x, y, z) + micDir(d) * Scale;
            \t\tif (micCacheNoise(n.x, n.y, n.z) <= ((d >> 1) == 1 ? micRefineBand(group, n.y, Scale) : band))
            \t\t\treturn true;
            \t}
            \treturn false;
            }
            """;

    /** The refinement itself; only in the refine pass program. */
    private static final String REFINE_FUNCTIONS =
        """
            // === Better Simple Clouds: refine pass - the refinement itself ===
            // REGISTER PRESSURE matters even in this program: it is what limits how many cells refine at once. Hence the flat
            // loop over packed bit fields and the per-direction values recomputed rather than kept.

            // The stock per-cell brightness (storm darkening by height, plus the shaded-clouds gradient term), for a sub-cell.
            // A sample outside every layer leaves its gradient unset, and a zero gradient cannot be normalised: either turned
            // faces BLACK (a NaN colour) - empty sub-cells lend their brightness to carried faces - so the shading term falls
            // back to its average whenever the gradient is not a usable direction.
            float micSubBrightness(float sy, vec3 gradient, bool valid, LayerGroup group, float storminess)
            {
            \tfloat b = clamp(1.0 - storminess * (1.0 - clamp((sy - group.StormStart) / group.StormFadeDistance, 0.0, 1.0)), 0.0, 1.0);
            #if STYLE == 1
            \tfloat len = valid ? length(gradient) : 0.0;
            \tfloat shade = len > 1.0e-6 && len < 1.0e30 ? dot(gradient / len, SHADE_DIRECTION) * 0.5 + 0.5 : 0.5;
            \tb = clamp(b - shade * 0.1, 0.0, 1.0);
            #endif
            \treturn b;
            }

            // Noise at the corner of a sub-cell of `cellSize`, sampled as that sub-cell (the LOD filter and the centring key off
            // the cell size, so callers set their own sub-cell size again before their next sample).
            float micSampleSized(vec3 p, float cellSize, LayerGroup group, float fade)
            {
            \tmicCellScale = cellSize;
            \tmicFilterScale = micRefineSmooth ? Scale : cellSize;
            \tvec3 g = vec3(0.0);
            \treturn getNoiseForLayerGroup(group, p.x, p.y, p.z, g) + fade;
            }

            // The cloud type (region id) and fade of the column nx, nz cells from this one, derived exactly as Simple Clouds' own
            // neighbour test (isPosValid) derives them. A sample inside a neighbour cell must use the neighbour's values: with
            // this cell's fade instead, the two sides of a face disagree wherever the fade changes from column to column
            // (towards a region's edge), and the face falls through the gap between them.
            uint micColumnRegion(int nx, int nz, float x, float z, out float fade)
            {
            #if TYPE == 0
            \tvec2 texelCoord = micGID.xz + RegionSampleOffset + vec2(nx, nz);
            \tvec4 info = texture(RegionsSampler, vec3(texelCoord / RegionsTexSize, float(LodLevel)));
            \tuint regionId = uint(info.r);
            \tfloat f = -5.0 * pow(1.0 - info.g, 10.0);
            #if FADE_NEAR_ORIGIN == 1
            \tfloat len = distance(vec2(x, z), Origin.xz);
            \tf = min(f, -5.0 * (1.0 - min(max(len - FadeStart, 0.0) / (FadeEnd - FadeStart), 1.0)));
            #endif
            #else
            \tuint regionId = 0u;
            \tfloat len = distance(vec2(x, z), Origin.xz);
            \tfloat f = -5.0 * min(max(len - FadeStart, 0.0) / (FadeEnd - FadeStart), 1.0);
            #endif
            \tfade = f + micLodSoften(layerGroupings.data[regionId], x, z);
            \treturn regionId;
            }

            // One 2x2x2 pass over the block with corner c (the whole cell, or an octant of it at two levels; `cell` is the cell's
            // corner): samples its eight sub-cells, then meshes each against its six neighbours in one flat loop.
            //  - A neighbour inside the block is one of this pass's samples; any other inside the cell, or in a neighbour cell
            //    meshed at least as finely, is sampled at this resolution.
            //  - A neighbour cell meshed COARSER is tested as the cube it shows there: its own solid state when it is not refined
            //    at all, else its half-size sub-cell. Where it shows a solid cube but emitted no face (it saw this side as solid),
            //    an empty sub-cell here carries that face, or it would be a hole looking into the neighbour.
            // nb: 4 bits per direction d - bits 0-1 the neighbour cell's levels, bit 2 its solid state when unrefined, bit 3 the
            // chunk side is always meshed (the inner ring's open side, see shouldNotOcclude). bnd: bit d set when the block's
            // side d lies on the cell's boundary. flags: 1 = mesh away-facing faces too, 2 = translucent fringe, 4 = an unrefined
            // solid neighbour meshed no face toward this cell (see micRefineCell). nRegion/nFade: the cloud type and fade of the -x, +x, -z, +z neighbour columns, used
            // for every sample that falls in those neighbours (see micColumnRegion).
            void micRefine2(vec3 c, float size, int levels, vec3 cell, LayerGroup group, float fade, float storminess, int flags,
            \tint nb, int bnd, uvec4 nRegion, vec4 nFade)
            {
            \tfloat h = size * 0.5;
            \tfloat hn = Scale * 0.5;
            \tfloat v[8];
            \tfloat b[8];
            \tfor (int s = 0; s < MIC_RT(8); s++)
            \t{
            \t\tvec3 p = c + vec3(float(s >> 2), float((s >> 1) & 1), float(s & 1)) * h;
            \t\tmicCellScale = h;
            \t\tmicFilterScale = micRefineSmooth ? Scale : h;
            \t\tvec3 g = vec3(0.0);
            \t\tv[s] = getNoiseForLayerGroup(group, p.x, p.y, p.z, g) + fade;
            \t\tb[s] = micSubBrightness(p.y, g, v[s] > -100.0, group, storminess);
            \t}
            \tfor (int k = 0; k < MIC_RT(48); k++)
            \t{
            \t\tint s = k / 6;
            \t\tint d = k - s * 6;
            \t\tint bit = 4 >> (d >> 1);
            \t\tbool inside = ((s & bit) != 0) != ((d & 1) == 1);
            \t\tfloat own = v[s];
            \t\tvec3 dir = micDir(d);
            \t\tvec3 center = c + (vec3(float(s >> 2), float((s >> 1) & 1), float(s & 1)) + 0.5) * h;
            \t\tint info = (nb >> (4 * d)) & 15;
            \t\tbool onCell = !inside && ((bnd >> d) & 1) != 0;
            \t\tbool forced = onCell && (info & 8) != 0;
            \t\tbool coarser = onCell && (info & 3) < levels;
            \t\tbool solidFaces = (flags & 1) != 0;
            \t\t// a sample across the cell's side lies in the neighbour's column (vertical neighbours share this one)
            \t\tbool otherColumn = onCell && (d >> 1) != 1;
            \t\tint column = d < 2 ? d : d - 2;
            \t\tLayerGroup nGroup = otherColumn ? layerGroupings.data[nRegion[column]] : group;
            \t\tfloat nFadeHere = otherColumn ? nFade[column] : fade;
            \t\tif (own > 0.0)
            \t\t{
            \t\t\tfloat nv;
            \t\t\tif (inside)
            \t\t\t\tnv = v[s ^ bit];
            \t\t\telse if (!coarser)
            \t\t\t\tnv = micSampleSized(center + (dir - 0.5) * h, h, nGroup, nFadeHere);
            \t\t\telse if ((info & 3) == 0)
            \t\t\t\tnv = (info & 4) != 0 ? 1.0 : -1.0;
            \t\t\telse
            \t\t\t{
            \t\t\t\tvec3 nCorner = cell + dir * Scale;
            \t\t\t\tnv = micSampleSized(nCorner + floor((center + dir * h - nCorner) / hn) * hn, hn, nGroup, nFadeHere);
            \t\t\t}
            \t\t\t// camera-facing test per sub-cell (not per cell), so it holds for cubes right next to the camera
            \t\t\tif ((nv <= 0.0 || forced) && (solidFaces || dot(center - Origin, dir) <= 0.0))
            \t\t\t\tcreateFace(center, h * 0.5, d, b[s]);
            \t\t}
            \t\telse if (coarser && !forced)
            \t\t{
            \t\t\tbool carry;
            \t\t\tif ((info & 3) == 0)
            \t\t\t{
            \t\t\t\t// the unrefined neighbour shows a solid cube; flag 4: its createCube meshed no face toward this cell
            \t\t\t\tcarry = (info & 4) != 0 && (flags & 4) != 0;
            \t\t\t}
            \t\t\telse
            \t\t\t{
            \t\t\t\t// its sub-cell's face test samples, at its own resolution, the sub-cell next to it on this side
            \t\t\t\tvec3 nCorner = cell + dir * Scale;
            \t\t\t\tvec3 sub = nCorner + floor((center + dir * h - nCorner) / hn) * hn;
            \t\t\t\tcarry = micSampleSized(sub, hn, nGroup, nFadeHere) > 0.0 && micSampleSized(sub - dir * hn, hn, group, fade) > 0.0;
            \t\t\t}
            \t\t\tvec3 across = center + dir * h; // one sub-cell of the neighbour's cube; its face looks back here
            \t\t\tif (carry && (solidFaces || dot(across - Origin, -dir) <= 0.0))
            \t\t\t\tcreateFace(across, h * 0.5, d ^ 1, b[s]);
            \t\t}
            \t}
            #if TRANSPARENCY == 1
            \t// the translucent fringe per sub-cell at one level; a two-level cell meshes its fringe per octant (micRefineCell)
            \tif ((flags & 2) != 0 && levels < 2 && LodLevel == 0)
            \t{
            \t\tfor (int s = 0; s < MIC_RT(8); s++)
            \t\t{
            \t\t\tfloat own = v[s];
            \t\t\tif (own <= 0.0 && own > -group.TransparencyFade)
            \t\t\t{
            \t\t\t\tvec3 corner = c + vec3(float(s >> 2), float((s >> 1) & 1), float(s & 1)) * h;
            \t\t\t\tcreateTransparentCube(corner.x, corner.y, corner.z, h * 0.5, b[s], 1.0 / group.TransparencyFade * (own + group.TransparencyFade));
            \t\t\t}
            \t\t}
            \t}
            #endif
            }

            // Meshes the queued cell with corner (x,y,z) as sub-cells, `levels` deep. The main program already left out cells
            // with nothing to refine (micNeedsRefine).
            void micRefineCell(float x, float y, float z, float noise, float fade, LayerGroup group, float storminess, int levels,
            \tint detail)
            {
            \tvec3 cell = vec3(x, y, z);
            \tbool fringe = false;
            #if TRANSPARENCY == 1
            \tfringe = group.TransparencyFade > 0.01 && distance(vec2(x, z), Origin.xz) < float(TransparencyDistance);
            #endif
            \t// nothing is meshed below this: zero, or the bottom of the translucent fringe band
            \t// The translucent fringe is refined in the nearest ring only: it is a volume, so refining it multiplies its cubes
            \t// by 8 per level, and further out its cubes are a few pixels anyway. A far cell keeps Simple Clouds' one fringe
            \t// cube (below), and a cell that only has fringe there is not queued at all (micNeedsRefine).
            \tbool fineFringe = fringe && LodLevel == 0;
            \tfloat floorNoise = fineFringe ? -group.TransparencyFade : 0.0;
            \t// Small clouds are refined for detail (their finer noise layers come back); everything else for smoothness.
            \tmicRefineSmooth = detail == 0;
            \t// Flag 4: an unrefined solid neighbour meshed no face toward this cell. Its createCube meshes that face only when
            \t// this cell's (coarse) sample is empty AND the empty cell is not an enclosed pocket - and that pocket test, run
            \t// from the neighbour toward this cell, marches the very cells micNeighborOpen marches from here.
            \tint flags = (TestFacesFacingAway && distance(cell, Origin) < MicSolidNearCells ? 1 : 0) | (fringe ? 2 : 0)
            \t\t| (noise > 0.0 || !micNeighborOpen(x, y, z, 0, 0, 0) ? 4 : 0);
            \t// The six neighbour cells: their levels, open chunk sides, and the solid state of those not refined at all, as
            \t// Simple Clouds' own face tests sample it.
            \tint nb = 0;
            \tfor (int d = 0; d < MIC_RT(6); d++)
            \t{
            \t\tvec3 n = cell + micDir(d) * Scale;
            \t\tint nl = micLevelsAt(n, detail);
            \t\tint info = nl | (shouldNotOcclude(d) ? 8 : 0);
            \t\tif (nl == 0)
            \t\t{
            \t\t\tint axis = d >> 1;
            \t\t\tint sign = (d & 1) == 1 ? 1 : -1;
            \t\t\tbool solid = axis == 1 ? isPosValid(n.x, n.y, n.z, group, fade)
            \t\t\t\t: isPosValid(n.x, n.y, n.z, axis == 0 ? sign : 0, axis == 2 ? sign : 0);
            \t\t\tinfo |= solid ? 4 : 0;
            \t\t}
            \t\tnb |= info << (4 * d);
            \t}
            \t// The four horizontal neighbours' columns: cloud type and fade.
            \tuvec4 nRegion = uvec4(0u);
            \tvec4 nFade = vec4(0.0);
            \tfor (int k = 0; k < MIC_RT(4); k++)
            \t{
            \t\tint d = k < 2 ? k : k + 2;
            \t\tint sign = (d & 1) == 1 ? 1 : -1;
            \t\tvec3 n = cell + micDir(d) * Scale;
            \t\tfloat f;
            \t\tnRegion[k] = micColumnRegion(d < 2 ? sign : 0, d >= 4 ? sign : 0, n.x, n.z, f);
            \t\tnFade[k] = f;
            \t}
            \t// One pass over the whole cell for one level; for two, a pass over each octant that is not empty throughout.
            \tint passes = levels >= 2 ? 8 : 1;
            \tfloat size = levels >= 2 ? Scale * 0.5 : Scale;
            \tfor (int s = 0; s < passes; s++)
            \t{
            \t\tint bnd = 63;
            \t\tvec3 sc = cell;
            \t\tif (passes > 1)
            \t\t{
            \t\t\tivec3 ijk = ivec3(s >> 2, (s >> 1) & 1, s & 1);
            \t\t\tsc = cell + vec3(ijk) * size;
            \t\t\tbnd = (ijk.x == 0 ? 1 : 2) | (ijk.y == 0 ? 4 : 8) | (ijk.z == 0 ? 16 : 32);
            \t\t\t// An octant empty throughout is skipped, unless it lies against an unrefined neighbour showing a solid
            \t\t\t// cube that meshed no face toward this cell: its empty sub-cells carry that face.
            \t\t\tbool carries = false;
            \t\t\tif ((flags & 4) != 0)
            \t\t\t\tfor (int d = 0; d < 6; d++)
            \t\t\t\t\tcarries = carries || (((bnd >> d) & 1) != 0 && ((nb >> (4 * d)) & 7) == 4);
            \t\t\tfloat vo = micSampleSized(sc, size, group, fade);
            #if TRANSPARENCY == 1
            \t\t\t// A two-level cell's translucent fringe is meshed per octant (half-cell cubes), not per quarter-cell: the
            \t\t\t// fringe is a volume, and at the finer level it came to 64 cubes for each one the stock mesh has -
            \t\t\t// enough to overflow the translucent mesh buffer, for no visible gain.
            \t\t\tif ((flags & 2) != 0 && LodLevel == 0 && vo <= 0.0 && vo > -group.TransparencyFade)
            \t\t\t\tcreateTransparentCube(sc.x, sc.y, sc.z, size * 0.5, micSubBrightness(sc.y, vec3(0.0), false, group, storminess),
            \t\t\t\t\t1.0 / group.TransparencyFade * (vo + group.TransparencyFade));
            #endif
            \t\t\tif (!carries && vo + micRefineBand(group, sc.y, size) < floorNoise && !micCellStraddlesLayer(group, sc.y, size))
            \t\t\t\tcontinue;
            \t\t}
            \t\tmicRefine2(sc, size, levels, cell, group, fade, storminess, flags, nb, bnd, nRegion, nFade);
            \t}
            \tmicCellScale = Scale;
            \tmicFilterScale = Scale;
            #if TRANSPARENCY == 1
            \t// Further out, the cell's own fringe cube, as main() would have meshed it.
            \tif (fringe && LodLevel > 0 && noise <= 0.0 && noise > -group.TransparencyFade)
            \t\tcreateTransparentCube(x, y, z, Scale * 0.5, micSubBrightness(y, vec3(0.0), false, group, storminess),
            \t\t\t1.0 / group.TransparencyFade * (noise + group.TransparencyFade));
            #endif
            \t// The in-cloud fill main() adds to a solid cell it left hollow (FILL_BLOCK), added here for the cells refined
            \t// instead: translucent haze within the view distance, the opaque view shell right at it.
            \tif (MicFillStrength > 0.0 && noise > 0.0)
            \t{
            \t\tfloat micDist = distance(cell, Origin);
            \t\tbool haze = micDist < MicViewDist;
            \t\tif ((haze || (MicShell > 0.5 && micDist < MicViewDist + MIC_SHELL_CELLS))
            \t\t\t&& !micHasOpaqueFace(x, y, z, Scale / 2.0, 1.0, fade, group${HURRICANE}))
            \t\t{
            \t\t\t// the stock brightness, with the shading term at its average (the cell's gradient is not at hand here)
            \t\t\tfloat b = clamp(1.0 - storminess * (1.0 - clamp((y - group.StormStart) / group.StormFadeDistance, 0.0, 1.0)), 0.0, 1.0);
            #if STYLE == 1
            \t\t\tb = clamp(b - 0.05, 0.0, 1.0);
            #endif
            \t\t\tif (!haze)
            \t\t\t\tcreateSolidCube(x, y, z, Scale / 2.0, b);
            #if TRANSPARENCY == 1
            \t\t\telse if (MicFillStrength * MicHazeOpacity > 0.003)
            \t\t\t\tcreateTransparentCube(x, y, z, Scale / 2.0, b, MicFillStrength * MicHazeOpacity);
            #endif
            \t\t}
            \t}
            }
            """;

    /** In-cloud interior fill + view limiting, inserted after main()'s createCube call. */
    private static final String FILL_BLOCK =
        """
            // === Better Simple Clouds: fill the (otherwise hollow) interior while the camera is inside a cloud. Only solid
            // cells are touched, and only cells createCube left hollow (see micHasOpaqueFace). Translucent haze within the
            // view distance, then a SOLID opaque shell right at it so you cannot see across a huge cloud. ===
            if (MicFillStrength > 0.0 && !micHasOpaqueFace(x, y, z, Scale / 2.0, brightness, fade, group${HURRICANE}))
            {
            \tfloat micDist = distance(vec3(x, y, z), Origin);
            \tif (micDist < MicViewDist)
            \t{
            #if TRANSPARENCY == 1
            \t\tfloat micA = MicFillStrength * MicHazeOpacity;
            \t\tif (micA > 0.003)
            \t\t\tcreateTransparentCube(x, y, z, Scale / 2.0, brightness, micA);
            #endif
            \t}
            \telse if (MicShell > 0.5 && micDist < MicViewDist + MIC_SHELL_CELLS)
            \t{
            \t\tcreateSolidCube(x, y, z, Scale / 2.0, brightness);
            \t}
            }""";

    /**
     * Shared-memory noise cache: each workgroup keeps the noise of its cells plus a one-cell halo, and the new
     * isPosValid overloads read it before falling back to isPosValidDirect. {@code ${GROUP_PARAMS}}/{@code ${REGION_PARAMS}}
     * and {@code ${GROUP_ARGS}}/{@code ${REGION_ARGS}} are filled with the two overloads' parameters and argument names.
     */
    private static final String NOISE_CACHE =
        """

            // === Better Simple Clouds: shared-memory noise cache (see CubeMeshShaderPatcher.NOISE_CACHE) ===
            // Sized from the workgroup dimensions Simple Clouds substitutes into this file (plain macros: NVIDIA's compiler
            // has crashed on gl_WorkGroupSize-derived array sizes).
            #define MIC_CX (${LOCAL_SIZE_X} + 2)
            #define MIC_CY (${LOCAL_SIZE_Y} + 2)
            #define MIC_CZ (${LOCAL_SIZE_Z} + 2)
            #define MIC_CACHE_SIZE (MIC_CX * MIC_CY * MIC_CZ)
            #define MIC_THREADS (${LOCAL_SIZE_X} * ${LOCAL_SIZE_Y} * ${LOCAL_SIZE_Z})
            #define MIC_UNKNOWN -3.0e38
            #define MIC_HAS_CACHE
            shared float micCache[MIC_CACHE_SIZE];

            int micCacheIndex(int lx, int ly, int lz)
            {
            \treturn ((lx + 1) * MIC_CY + (ly + 1)) * MIC_CZ + (lz + 1);
            }

            // Every entry starts unknown; called first thing in main(), by every thread (it barriers).
            void micCacheInit()
            {
            \tfor (int i = int(gl_LocalInvocationIndex); i < MIC_CACHE_SIZE; i += MIC_THREADS)
            \t\tmicCache[i] = MIC_UNKNOWN;
            \tbarrier();
            \tmemoryBarrierShared();
            }

            // The noise at the cell (lx,ly,lz) of this workgroup's grid (halo allowed), evaluated exactly as a face test would.
            float micHaloNoise(int lx, int ly, int lz)
            {
            \tint gx = int(gl_WorkGroupID.x) * ${LOCAL_SIZE_X} + lx;
            \tint gy = int(gl_WorkGroupID.y) * ${LOCAL_SIZE_Y} + ly;
            \tint gz = int(gl_WorkGroupID.z) * ${LOCAL_SIZE_Z} + lz;
            \tfloat wx = float(gx) * Scale + RenderOffset.x;
            \tfloat wy = float(gy) * Scale + RenderOffset.y;
            \tfloat wz = float(gz) * Scale + RenderOffset.z;
            \treturn micNoiseAt(wx, wy, wz, lx - int(gl_LocalInvocationID.x), lz - int(gl_LocalInvocationID.z));
            }

            // Stores this thread's own cell, then the halo cells beyond its outward faces if it is solid (only solid cells
            // run face tests, so only their halo is ever read); called by every thread right after main() has the cell's
            // noise (it barriers).
            void micCacheShare(float ownNoise)
            {
            \tint lx = int(gl_LocalInvocationID.x);
            \tint ly = int(gl_LocalInvocationID.y);
            \tint lz = int(gl_LocalInvocationID.z);
            \tmicCache[micCacheIndex(lx, ly, lz)] = ownNoise;
            \tbarrier();
            \tmemoryBarrierShared();
            \tif (ownNoise > 0.0)
            \t{
            \t\tif (lx == 0)
            \t\t\tmicCache[micCacheIndex(-1, ly, lz)] = micHaloNoise(-1, ly, lz);
            \t\tif (lx == ${LOCAL_SIZE_X} - 1)
            \t\t\tmicCache[micCacheIndex(${LOCAL_SIZE_X}, ly, lz)] = micHaloNoise(${LOCAL_SIZE_X}, ly, lz);
            \t\tif (ly == 0)
            \t\t\tmicCache[micCacheIndex(lx, -1, lz)] = micHaloNoise(lx, -1, lz);
            \t\tif (ly == ${LOCAL_SIZE_Y} - 1)
            \t\t\tmicCache[micCacheIndex(lx, ${LOCAL_SIZE_Y}, lz)] = micHaloNoise(lx, ${LOCAL_SIZE_Y}, lz);
            \t\tif (lz == 0)
            \t\t\tmicCache[micCacheIndex(lx, ly, -1)] = micHaloNoise(lx, ly, -1);
            \t\tif (lz == ${LOCAL_SIZE_Z} - 1)
            \t\t\tmicCache[micCacheIndex(lx, ly, ${LOCAL_SIZE_Z})] = micHaloNoise(lx, ly, ${LOCAL_SIZE_Z});
            \t}
            \tbarrier();
            \tmemoryBarrierShared();
            }

            // The cached noise of the cell at (x,y,z): MIC_UNKNOWN when it is outside this workgroup's halo or never filled.
            float micCacheNoise(float x, float y, float z)
            {
            \tint lx = int(floor((x - RenderOffset.x) / Scale + 0.5)) - int(gl_WorkGroupID.x) * ${LOCAL_SIZE_X};
            \tint ly = int(floor((y - RenderOffset.y) / Scale + 0.5)) - int(gl_WorkGroupID.y) * ${LOCAL_SIZE_Y};
            \tint lz = int(floor((z - RenderOffset.z) / Scale + 0.5)) - int(gl_WorkGroupID.z) * ${LOCAL_SIZE_Z};
            \tif (lx < -1 || ly < -1 || lz < -1 || lx > ${LOCAL_SIZE_X} || ly > ${LOCAL_SIZE_Y} || lz > ${LOCAL_SIZE_Z})
            \t\treturn MIC_UNKNOWN;
            \treturn micCache[micCacheIndex(lx, ly, lz)];
            }

            // -1 = not cached (outside this workgroup's halo, or never filled); 0 = cached empty; 1 = cached solid.
            int micCacheState(float x, float y, float z)
            {
            \tfloat v = micCacheNoise(x, y, z);
            \tif (v <= MIC_UNKNOWN * 0.5)
            \t\treturn -1;
            \treturn v > 0.0 ? 1 : 0;
            }

            bool isPosValid(${GROUP_PARAMS})
            {
            \tint state = micCacheState(x, y, z);
            \treturn state < 0 ? isPosValidDirect(${GROUP_ARGS}) : state == 1;
            }

            bool isPosValid(${REGION_PARAMS})
            {
            \tint state = micCacheState(x, y, z);
            \treturn state < 0 ? isPosValidDirect(${REGION_ARGS}) : state == 1;
            }
            // === end Better Simple Clouds noise cache ===

            """;

    /** The parameter names of a GLSL parameter list, comma-separated. */
    private static String argNames(String params) {
        // Builds the call argument list a wrapper forwards to isPosValidDirect.
        StringBuilder sb = new StringBuilder();
        // Splits on commas and keeps the last whitespace-separated word of each parameter, so
        // qualifiers and types drop away. Example: 'float x, float y, float z, int nx, int nz'
        // becomes 'x, y, z, nx, nz'.
        for (String p : params.split(",")) {
            String[] words = p.trim().split("\\s+");
            // The separator goes in only before the second and later names, so there is no leading
            // comma.
            if (sb.length() > 0) sb.append(", ");
            sb.append(words[words.length - 1]);
        }
        return sb.toString();
    }

    /** Inserts {@code block} on a new line after the line holding {@code anchor}; null if the anchor is missing. */
    private static String insertAfterLine(String s, String anchor, String block) {
        // Uses the first occurrence of the anchor, so an anchor that appears more than once is
        // patched only where it first appears.
        int at = s.indexOf(anchor);
        if (at < 0) return null;
        // When the anchor sits on the last line with no newline after it, the cut is the end of
        // the string and the block is appended there after a newline.
        int eol = s.indexOf('\n', at);
        int cut = eol < 0 ? s.length() : eol;
        // Example: for 'a\nuniform int ChunkIndex;\nb', the block lands between the declaration
        // and 'b', and the original newline now ends the block.
        return s.substring(0, cut) + "\n" + block + s.substring(cut);
    }

    /** Inserts {@code block} on its own line before the line holding {@code anchor}; null if the anchor is missing. */
    private static String insertBeforeLine(String s, String anchor, String block) {
        int at = s.indexOf(anchor);
        if (at < 0) return null;
        // lastIndexOf returns -1 for an anchor on the first line, so bol becomes 0 and the block
        // goes at the very start.
        int bol = s.lastIndexOf('\n', at) + 1;
        // The block gets its own trailing newline, so the anchor line keeps its original start and
        // indentation.
        return s.substring(0, bol) + block + "\n" + s.substring(bol);
    }
}
