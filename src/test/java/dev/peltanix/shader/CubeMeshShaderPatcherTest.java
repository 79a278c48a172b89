/*
 * Feeds CubeMeshShaderPatcher a small cube_mesh source that holds the anchors the patch searches
 * for, then checks the patched text, the Result flags and the list of skipped hunks. Some tests
 * alter the source with string replacements to break single anchors. The hunks that depend on them
 * are then reported and skipped while the rest still apply. Other tests cover CRLF input, the
 * refine pass, a rejected shader name and a createCube signature with a hurricane index.
 */
package dev.peltanix.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CubeMeshShaderPatcherTest {

    /**
     * The shader name passed to every patch call except the rejected one.
     */
    static final String NAME = "simpleclouds:cube_mesh";

    /** A small cube_mesh source holding every anchor the patch looks for, LF line ends. */
    static String source() {
        // Six face tests, one per side, each with a normal that has -1 or 1 on a single axis.
        StringBuilder faces = new StringBuilder();
        for (int side = 0; side < 6; side++) {
            String[] n = {"0.0", "0.0", "0.0"};
            // side / 2 picks the axis and side % 2 the sign: side 0 gives (-1, 0, 0) and side 5
            // gives (0, 0, 1).
            n[side / 2] = side % 2 == 0 ? "-1.0" : "1.0";
            faces.append("\tif (((TestFacesFacingAway || dot(norm, vec3(" + String.join(", ", n) + ")) <= 0.0)"
                    + " && (!isPosValid(x, y, z, group, fade) || shouldNotOcclude(" + side + "))))\n"
                    + "\t\tcreateFace(center, cubeRadius, " + side + ", brightness);\n");
        }
        return """
            uniform int ChunkIndex;
            void emit()
            {
            \tuint currentFace = atomicAdd(sidesPerChunk.data[ChunkIndex], 1u);
            \tuint currentCube = atomicAdd(transparentCubesPerChunk.data[ChunkIndex], 1u);
            }
            float getNoiseForLayer(NoiseLayer layer, float x, float y, float z, float scale, out vec3 gradient)
            {
            \tvec3 samplePos = vec3(x, y, z) / scale + scrollScaled;
            \tfloat noise = psrdnoise(samplePos, TILE_PERIOD, Wiggle, gradient) * layer.ValueScale + layer.ValueOffset;
            \treturn noise;
            }
            float getNoiseForLayerGroup(LayerGroup group, float x, float y, float z, out vec3 gradient)
            {
            \treturn getNoiseForLayer(group.Layer, x, y, z, group.Scale, gradient);
            }
            bool isPosValid(float x, float y, float z, LayerGroup group, float fade)
            {
            \tvec3 gradient;
            \treturn getNoiseForLayerGroup(group, x, y, z, gradient) + fade > 0.0;
            }
            bool isPosValid(float x, float y, float z, int nx, int nz)
            {
            \tLayerGroup group = groupAt(nx, nz); float fade = fadeAt(nx, nz);
            \treturn isPosValid(x, y, z, group, fade);
            }
            void createCube(float x, float y, float z, float cubeRadius, float brightness, float fade, LayerGroup group)
            {
            \tvec3 pos = vec3(x, y, z);
            \tvec3 center = pos + cubeRadius;
            \tvec3 norm = normalize(center - Origin);
            """ + faces + """
            }
            void main()
            {
            \tvec3 gradient; float x = X, y = Y, z = Z, fade = 0.0; LayerGroup group = groupAt(0, 0);
            \tfloat noise = getNoiseForLayerGroup(group, x, y, z, gradient) + fade;
            \tfloat storminess = clamp(group.Storminess + fade * 0.1, 0.0, 1.0);
            \tgradient = normalize(gradient);
            \tif (noise > 0.0)
            \t\tcreateCube(x, y, z, Scale / 2.0, brightness, fade, group);
            \telse {
            \t\tfloat alpha = 1.0 / group.TransparencyFade * (noise + group.TransparencyFade);
            \t\tcreateTransparentCube(x, y, z, Scale / 2.0, brightness, alpha);
            \t}
            }
            """;
    }

    @Test
    void everyHunkAppliesToACrlfSource() {
        String lf = source();
        // The same source with CRLF line ends: nothing is skipped, all four flags are set, and the
        // output equals the patched LF source.
        CubeMeshShaderPatcher.Result result = CubeMeshShaderPatcher.patch(NAME, lf.replace("\n", "\r\n"));
        assertEquals(List.of(), result.skipped());
        assertTrue(result.capacityClamp() && result.features() && result.lodFilter() && result.smallDetail());
        assertEquals(CubeMeshShaderPatcher.patch(NAME, lf).source(), result.source());
        // true asks for the refine pass, whose output carries a refine pass main() marker and no
        // longer has the ChunkIndex uniform.
        String refine = CubeMeshShaderPatcher.patch(NAME, lf, true).source();
        assertTrue(refine.contains("refine pass main()") && !refine.contains("uniform int ChunkIndex;"));
    }

    @Test
    void missingAnchorsAreReportedAndTheirHunksSkipped() {
        String lf = source();
        // atomicExchange breaks the transparent capacity-clamp anchor, and the replaced
        // shouldNotOcclude(5) leaves five of six face tests, yet the lod filter still applies.
        CubeMeshShaderPatcher.Result partial = CubeMeshShaderPatcher.patch(NAME, lf
                .replace("uint currentCube = atomicAdd(", "uint currentCube = atomicExchange(")
                .replace("shouldNotOcclude(5)", "false"));
        assertTrue(!partial.capacityClamp() && !partial.features() && partial.lodFilter());
        assertEquals(List.of("capacity clamp (transparent)", "createCube face tests (5/6)"), partial.skipped());

        // Without the uniform line, patch returns the very same string and reports only the
        // uniforms hunk as skipped.
        String noUniforms = lf.replace("uniform int ChunkIndex;\n", "").replace("\n", "\r\n");
        CubeMeshShaderPatcher.Result none = CubeMeshShaderPatcher.patch(NAME, noUniforms);
        assertSame(noUniforms, none.source());
        assertEquals(List.of("uniforms"), none.skipped());
    }

    @Test
    void aRejectedShaderComesBackUnpatchedAndTheMeshShaderIsLeftAlone() {
        // The policy starts off hands-on; rejecting a name makes patch return that shader's source
        // unchanged with every flag false, and switches MeshShaderPolicy to hands-off.
        assertFalse(MeshShaderPolicy.handsOff());
        CubeMeshShaderPatcher.reject("othermod:cube_mesh");
        CubeMeshShaderPatcher.Result result = CubeMeshShaderPatcher.patch("othermod:cube_mesh", source());
        assertEquals(source(), result.source());
        assertFalse(result.capacityClamp() || result.features() || result.lodFilter() || result.smallDetail());
        assertTrue(MeshShaderPolicy.handsOff());
    }

    @Test
    void theLodNoiseFilterIsSkippedWhenItsHelpersAreMissing() {
        // Adding in to getNoiseForLayer's parameter breaks the anchor for both lod hunks, so the
        // filter flag stays false and no micSampleOffset() call is added.
        CubeMeshShaderPatcher.Result result = CubeMeshShaderPatcher.patch(NAME,
                source().replace("float getNoiseForLayer(NoiseLayer layer", "float getNoiseForLayer(in NoiseLayer layer"));
        assertEquals(List.of("lod soften function", "lod noise filter"), result.skipped());
        assertFalse(result.lodFilter() || result.source().contains("micSampleOffset()"));
    }

    @Test
    void theRefinePassNamesNothingUndefinedWithoutTheNoiseCacheOrWithAHurricaneIndex() {
        // Gives createCube a hurricaneIndex parameter, uses it in each face test and in the call,
        // and turns isPosValid's > into >=.
        String hurricane = source()
                .replace("LayerGroup group)\n{\n\tvec3 pos", "LayerGroup group, int hurricaneIndex)\n{\n\tvec3 pos")
                .replace("TestFacesFacingAway ||", "TestFacesFacingAway || hurricaneIndex >= 0 ||")
                .replace("fade, group);", "fade, group, hurricaneIndex);")
                .replace("+ fade > 0.0;", "+ fade >= 0.0;");
        // true runs the refine pass on the hurricane variant.
        CubeMeshShaderPatcher.Result result = CubeMeshShaderPatcher.patch(NAME, hurricane, true);
        assertEquals(List.of("noise cache (isPosValid bodies)"), result.skipped());
        // MIC_UNKNOWN comes with the noise cache.
        assertFalse(result.source().contains("MIC_UNKNOWN"));
        // The definition and every call of micHasOpaqueFace agree on the number of arguments.
        assertEquals(1, Pattern.compile("micHasOpaqueFace\\(([^()]*)\\)").matcher(result.source()).results()
                .map(call -> call.group(1).split(",").length).distinct().count());
    }
}
