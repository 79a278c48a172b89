/*
 * Cross-checks the shader resources against the Java sources and the glslangValidator tool. The
 * first test walks the rain_haze and storm_post chains, requires each peltanix pass to have a
 * program JSON, and collects the names the passes supply. It then requires each program's declared
 * samplers and uniforms, minus those names, to equal the names its Java user sets. The second test
 * pins the storm chain's two passes. The third compiles every shader stage, keeps each file's
 * reflection output, and requires every declared name, and every binding of the mesh finalize
 * compute shader, to appear in it. glslangValidator must be on the PATH.
 */
package dev.peltanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ShaderResourcesTest {

    private static final Path SHADERS = Path.of("src/main/resources/assets/peltanix/shaders");
    private static final Path JAVA = Path.of("src/main/java/dev/peltanix");
    /** Each post program and the source that sets its samplers and uniforms. */
    private static final Map<String, String> USERS = Map.of(
            "rain_haze", "rain/RainHaze.java",
            "storm_post", "immersion/mixin/StormFogPostChainMixin.java",
            "cloud_glass", "immersion/CloudGlass.java");
    /** Sampler and uniform names a post program gets from the pass itself (auxtargets add theirs). */
    private static final Set<String> FROM_PASS = Set.of("DiffuseSampler", "ProjMat", "InSize", "OutSize");
    /**
     * Captures the quoted name in calls such as effect.setSampler("Name" or
     * fx.safeGetUniform("Name". The name must be word characters directly after the opening quote,
     * so a name built at runtime or passed as a variable is not seen.
     */
    private static final Pattern EFFECT_SETS = Pattern.compile("\\b(?:effect|fx)\\.(?:setSampler|safeGetUniform)\\(\"(\\w+)\"");
    /**
     * Same capture for the finalize program's buffer and uniform bindings in the mesh pipeline
     * source.
     */
    private static final Pattern FINALIZE_BINDS = Pattern.compile("\\bfinalize\\.(?:findAndUseSSBOBinding|forUniform)\\(\"(\\w+)\"");
    /**
     * Maps a file extension to glslangValidator's -S stage name; files with any other extension
     * are never compiled.
     */
    private static final Map<String, String> STAGES = Map.of("vsh", "vert", "fsh", "frag", "comp", "comp");

    @Test
    void programsDeclareWhatTheirJavaSideSetsAndChainsNameExistingPrograms() throws IOException {
        // A mutable copy, since auxtargets from both chains are added to it and FROM_PASS itself
        // is immutable.
        Set<String> fromPass = new HashSet<>(FROM_PASS);
        for (String chain : List.of("rain_haze", "storm_post")) {
            for (JsonElement element : parse(SHADERS.resolve("post/" + chain + ".json")).getAsJsonArray("passes")) {
                JsonObject pass = element.getAsJsonObject();
                String name = pass.get("name").getAsString();
                // Passes outside the peltanix namespace, such as simpleclouds:storm_fog, are not
                // checked, since their programs are not in these resources.
                assertTrue(!name.startsWith("peltanix:") || Files.exists(program(name)), chain + ": " + name);
                if (pass.has("auxtargets")) {
                    // Auxtarget names from either chain are excused in every program, not only in
                    // the chain that declares them.
                    fromPass.addAll(names(pass, "auxtargets"));
                }
            }
        }
        for (Map.Entry<String, String> user : USERS.entrySet()) {
            JsonObject json = parse(program("peltanix:" + user.getKey()));
            Set<String> declared = new TreeSet<>(names(json, "samplers"));
            declared.addAll(names(json, "uniforms"));
            // What remains is what Java must set. For example, a program declaring DiffuseSampler,
            // ProjMat and one custom uniform must match a source that sets just that uniform.
            declared.removeAll(fromPass);
            // The comparison is exact both ways: a name Java sets but the program lacks fails, and
            // so does a name the program declares but Java never sets.
            assertEquals(matches(EFFECT_SETS, JAVA.resolve(user.getValue())), declared, user.getKey());
        }
    }

    @Test
    void theStormChainRunsSimpleCloudsStormProgramThenOursOnItsOutput() throws IOException {
        JsonArray passes = parse(SHADERS.resolve("post/storm_post.json")).getAsJsonArray("passes");
        assertEquals(2, passes.size());
        JsonObject storm = passes.get(0).getAsJsonObject();
        JsonObject ours = passes.get(1).getAsJsonObject();
        assertEquals("simpleclouds:storm_fog", storm.get("name").getAsString());
        assertEquals("peltanix:storm_post", ours.get("name").getAsString());
        // The raw JSON elements are compared, so the intermediate target may have any name as long
        // as both passes use it.
        assertEquals(storm.get("outtarget"), ours.get("intarget"));
        assertEquals("minecraft:main", ours.get("outtarget").getAsString());
    }

    @Test
    void everyShaderCompilesAndUsesEveryNameItIsGiven() throws IOException, InterruptedException {
        Map<String, String> reflection = new HashMap<>();
        List<Path> shaders;
        try (Stream<Path> files = Files.walk(SHADERS)) {
            shaders = files.filter(f -> STAGES.containsKey(extension(f))).collect(Collectors.toList());
        }
        for (Path shader : shaders) {
            // -l links the single stage, -q prints the reflection of active names, and -S forces
            // the stage from the extension. Merging stderr puts compile errors into the assertion
            // message.
            Process process = new ProcessBuilder("glslangValidator", "-l", "-q", "-S", STAGES.get(extension(shader)),
                    shader.toString()).redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, process.waitFor(), out);
            // Keys are relative to SHADERS, e.g. program/rain_haze.fsh, the same form shaderFile
            // and the finalize lookup use.
            reflection.put(SHADERS.relativize(shader).toString(), out);
        }
        for (String name : USERS.keySet()) {
            JsonObject json = parse(program("peltanix:" + name));
            // The vertex and fragment outputs are joined, so a name counts as used if either stage
            // keeps it active.
            String active = reflection.get(shaderFile(json, "vertex", ".vsh")) + reflection.get(shaderFile(json, "fragment", ".fsh"));
            Set<String> declared = new TreeSet<>(names(json, "samplers"));
            declared.addAll(names(json, "uniforms"));
            // The name must open a reflection line and be followed by a colon, so only names the
            // linked stages actually use are found, and a prefix of a longer name does not match.
            declared.forEach(d -> assertTrue(active.contains("\n" + d + ":"), name + " does not use " + d));
        }
        String finalize = reflection.get("compute/bsc_mesh_finalize.comp");
        Set<String> bound = matches(FINALIZE_BINDS, JAVA.resolve("performance/mesh/BscMeshPipeline.java"));
        // Pins the number of bindings found in the pipeline source, so adding or removing one
        // there means changing this count.
        assertEquals(13, bound.size());
        bound.forEach(b -> assertTrue(finalize.contains("\n" + b + ":"), "finalize does not use " + b));
    }

    private static Path program(String name) {
        // The name is assumed to start with peltanix:, e.g. peltanix:rain_haze maps to
        // program/rain_haze.json under SHADERS.
        return SHADERS.resolve("program/" + name.substring("peltanix:".length()) + ".json");
    }

    private static String shaderFile(JsonObject program, String key, String extension) {
        // Strips the prefix from the program's vertex or fragment entry in the same way, giving
        // the reflection map key.
        return "program/" + program.get(key).getAsString().substring("peltanix:".length()) + extension;
    }

    private static JsonObject parse(Path file) throws IOException {
        return new JsonParser().parse(Files.readString(file)).getAsJsonObject();
    }

    private static Set<String> names(JsonObject json, String key) {
        Set<String> names = new TreeSet<>();
        // Every entry must be an object with a name. If the array key is missing, getAsJsonArray
        // returns null and forEach throws.
        json.getAsJsonArray(key).forEach(e -> names.add(e.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    private static Set<String> matches(Pattern pattern, Path source) throws IOException {
        Set<String> found = new TreeSet<>();
        Matcher matcher = pattern.matcher(Files.readString(source));
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        // A name without a dot yields the whole name, which STAGES does not contain, so such files
        // are skipped.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
