/*
 * Checks the mixin JSON configs in the main resources against the Java sources and the mod
 * metadata. configs() lists every file ending in ".mixins.json", sorted. The first test parses
 * each config, gathers the names under "mixins" and "client", and compares them with the sources
 * in the config's package directory that contain "@Mixin(". It then loads any named plugin class.
 * The second test requires each config's file name to appear in the mods TOML. All paths are
 * relative to the working directory, so the tests must run from the project root.
 */
package dev.peltanix;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MixinConfigsTest {

    private static final Path RESOURCES = Path.of("src/main/resources");

    @Test
    void eachConfigListsEveryMixinOfItsPackageOnceAndNamesAnExistingPlugin() throws IOException {
        List<Path> configs = configs();
        // The count pins the number of config files, so adding or removing one means changing it
        // here.
        assertEquals(7, configs.size());
        for (Path config : configs) {
            JsonObject json = new JsonParser().parse(Files.readString(config)).getAsJsonObject();
            String pkg = json.get("package").getAsString();
            List<String> listed = new ArrayList<>();
            // Both arrays are required: if either key is missing, iterating the null cast throws a
            // NullPointerException.
            for (String side : new String[] {"mixins", "client"}) {
                for (JsonElement name : (JsonArray) json.get(side)) {
                    listed.add(name.getAsString());
                }
            }
            // The package name becomes a source directory, e.g. "a.b" maps to src/main/java/a/b.
            Path dir = Path.of("src/main/java", pkg.split("\\."));
            List<String> mixins;
            try (Stream<Path> files = Files.list(dir)) {
                // Files.list does not recurse, so mixins in subpackages are not counted. A file
                // counts when "@Mixin(" appears anywhere in its text, and its expected entry is
                // the file name without ".java".
                mixins = files.filter(f -> read(f).contains("@Mixin("))
                        .map(f -> f.getFileName().toString().replace(".java", ""))
                        .sorted().collect(Collectors.toList());
            }
            // Sorted lists are compared rather than sets, so a mixin listed twice, within one
            // array or across both, makes the lengths differ and fails.
            assertEquals(mixins, listed.stream().sorted().collect(Collectors.toList()), config.toString());
            if (json.has("plugin")) {
                // Class.forName also initializes the plugin class, so a throwing static
                // initializer fails this check too.
                assertDoesNotThrow(() -> Class.forName(json.get("plugin").getAsString()));
            }
        }
    }

    @Test
    void modsTomlListsEveryMixinConfig() throws IOException {
        String toml = Files.readString(RESOURCES.resolve("META-INF/neoforge.mods.toml"));
        for (Path config : configs()) {
            // Only the exact text config = "name" matches, so an entry with other spacing is not
            // found.
            assertTrue(toml.contains("config = \"" + config.getFileName() + "\""), config.toString());
        }
    }

    private static List<Path> configs() throws IOException {
        try (Stream<Path> files = Files.list(RESOURCES)) {
            // Sorting keeps the order of checks and of failure messages the same from run to run.
            return files.filter(f -> f.getFileName().toString().endsWith(".mixins.json")).sorted()
                    .collect(Collectors.toList());
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            // read is called inside a stream lambda, which cannot throw a checked exception, so
            // the IOException is wrapped.
            throw new RuntimeException(e);
        }
    }
}
