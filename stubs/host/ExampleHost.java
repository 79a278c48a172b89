// Host example (not part of the mod, not a real product): does NeoForge's part of starting the mod in the
// stand-in game, then drives some ticks of the game loop and prints what the mod did. No OpenGL, no mixins.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiFogConfig;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

import dev.peltanix.immersion.CloudFieldShaping;
import dev.peltanix.immersion.mixin.SimpleCloudsRendererGeneratorAccessor;
import dev.nonamecrackers2.simpleclouds.api.client.event.ModifyCloudRenderDistanceEvent;
import dev.nonamecrackers2.simpleclouds.client.event.impl.DetermineCloudRenderPipelineEvent;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.CloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.mesh.generator.MultiRegionCloudMeshGenerator;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;
import dev.nonamecrackers2.simpleclouds.client.renderer.pipeline.CloudsRenderPipeline;
import dev.nonamecrackers2.simpleclouds.common.cloud.SimpleCloudsConstants;
import dev.nonamecrackers2.simpleclouds.common.config.SimpleCloudsConfig;
import dev.nonamecrackers2.simpleclouds.common.world.CloudManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.embeddedt.embeddium.api.options.structure.Option;
import org.embeddedt.embeddium.api.options.structure.OptionPage;
import org.embeddedt.embeddium.impl.gui.EmbeddiumVideoOptionsScreen;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Usage: {@code ExampleHost [--no-dh] [--no-embeddium] [configName=value ...]}; a config name is an option's
 * path in the mod's config (e.g. {@code cloudSpawnRadiusPercent=150}), as the config file would set it.
 */
public final class ExampleHost {
    private static final String MOD_ID = "peltanix";
    private static final int TICKS = 40;

    public static void main(String[] args) throws Exception {
        List<String> mods = new ArrayList<>(List.of("simpleclouds", MOD_ID));
        List<String> settings = new ArrayList<>();
        boolean dh = true;
        boolean embeddium = true;
        for (String arg : args) {
            if (arg.equals("--no-dh")) dh = false;
            else if (arg.equals("--no-embeddium")) embeddium = false;
            else settings.add(arg);
        }
        if (dh) mods.add("distanthorizons");
        if (embeddium) mods.add("embeddium");
        ModList.setLoaded(mods.toArray(String[]::new));
        LoadingModList.get().setModIds(mods.toArray(String[]::new));
        System.out.println("installed mods: " + mods);

        // The game as FML finds it: a client with a level, a player and an integrated server.
        Minecraft mc = new Minecraft();
        Minecraft.setInstance(mc);
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer();
        IntegratedServer server = new IntegratedServer();
        server.levels.add(new ServerLevel());
        mc.setSingleplayerServer(server);
        SimpleCloudsConfig.CLIENT_SPEC.setLoaded(true);
        if (dh) {
            DhApi.apiMajorVersion = 7;
            DhApi.apiMinorVersion = 2;
            DhApi.Delayed.configs = () -> new DhGraphics(256);
        }

        // FML: the mod bus, the entry class found by its @Mod annotation and constructed with its bus and container.
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(MOD_ID);
        Class<?> entry = findEntryClass(MOD_ID);
        System.out.println("entry class: " + entry.getName());
        construct(entry, modBus, container);
        for (var config : container.getConfigs().entrySet()) {
            ModConfigSpec spec = (ModConfigSpec) config.getKey();
            load(spec, settings);
            spec.setLoaded(true);
            System.out.println("loaded " + config.getValue() + " config (" + spec.getValues().size() + " values)");
        }

        // Simple Clouds' renderer, and the mesh generator its reload builds over the client level's clouds. The host
        // applies no mixins: the renderer has the setter the mod's accessor mixin adds, and the preset passes through
        // the mod's shaping as its mixin on the generator's constructor does.
        SimpleCloudsRenderer renderer = new Renderer(mc);
        renderer.setMeshGeneratorFactory(() -> {
            MultiRegionCloudMeshGenerator made = new MultiRegionCloudMeshGenerator(CloudManager.get(mc.level),
                    ResourceLocation.fromNamespaceAndPath("simpleclouds", "cube_mesh"), 0, false, true,
                    CloudFieldShaping.shape(SimpleCloudsConfig.CLIENT.levelOfDetail.get().getConfig()), true, false, () -> 5);
            made.setCloudAreaMaxRadius(1280);
            return made;
        });
        renderer.onResourceManagerReload(mc.getResourceManager());
        SimpleCloudsRenderer.setInstance(renderer);

        // The game loop: ticks on both sides, and each frame Simple Clouds' distance and pipeline events.
        float stockDistance = renderer.getMeshGenerator().getCloudAreaMaxRadius() * 8.0F;
        ModifyCloudRenderDistanceEvent distance = null;
        DetermineCloudRenderPipelineEvent pipeline = null;
        for (int tick = 0; tick < TICKS; tick++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            distance = NeoForge.EVENT_BUS.post(new ModifyCloudRenderDistanceEvent(stockDistance));
            pipeline = NeoForge.EVENT_BUS.post(new DetermineCloudRenderPipelineEvent(CloudsRenderPipeline.DEFAULT));
            renderer.setRenderPipeline(pipeline.getPipeline());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
        }
        System.out.println("after " + TICKS + " ticks:");
        System.out.println("  cloud spawn radius: " + SimpleCloudsConstants.SPAWN_RADIUS + " blocks");
        System.out.println("  cloud render distance: " + distance.getRenderDistance() + " blocks (stock "
                + stockDistance + ")");
        System.out.println("  render pipeline: " + pipeline.getPipeline().getClass().getSimpleName());

        if (embeddium) {
            // Embeddium gathers the pages (the mod adds its own), then builds its screen from them.
            List<OptionPage> pages = EmbeddiumVideoOptionsScreen.makePages();
            new EmbeddiumVideoOptionsScreen(null, pages);
            System.out.println("Embeddium options screen: " + pages.size() + " pages");
            for (OptionPage page : pages) {
                System.out.println("  " + page.getName().getString() + ":");
                for (Option<?> option : page.getOptions()) {
                    System.out.println("    " + option.getName().getString() + " = " + option.getValue());
                }
            }
        }
    }

    /** FML's scan: the class of the mod's own classes annotated {@code @Mod(modId)}, read without loading any. */
    private static Class<?> findEntryClass(String modId) throws IOException, ClassNotFoundException {
        Path root = Path.of(ExampleHost.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        String descriptor = "Lnet/neoforged/fml/common/Mod;";
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String[] found = new String[1];
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                            if (!desc.equals(descriptor)) return null;
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String name, Object value) {
                                    if (modId.equals(value)) found[0] = "yes";
                                }
                            };
                        }
                    }, ClassReader.SKIP_CODE);
                }
                if (found[0] != null) {
                    String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.');
                    return Class.forName(name.substring(0, name.length() - ".class".length()));
                }
            }
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class");
    }

    /** FML's construction: each constructor parameter is handed the bus, the container or the side by its type. */
    private static void construct(Class<?> entry, IEventBus modBus, ModContainer container) throws Exception {
        Constructor<?> constructor = entry.getConstructors()[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = types[i] == IEventBus.class ? modBus : types[i] == ModContainer.class ? container
                    : types[i] == Dist.class ? Dist.CLIENT : null;
        }
        constructor.newInstance(values);
    }

    /**
     * The config file's part: sets the named values, parsed as the type of each default. As NeoForge does when it
     * loads the file, a value of the wrong type or outside its range is corrected to the default, and said.
     */
    @SuppressWarnings("unchecked")
    private static void load(ModConfigSpec spec, List<String> settings) {
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                if (!value.getPath().equals(pair[0])) continue;
                Object parsed = parse(value, pair[1]);
                if (parsed == null) {
                    parsed = value.getDefault();
                    System.out.println("corrected " + setting + " to the default " + parsed);
                }
                ((ModConfigSpec.ConfigValue<Object>) value).set(parsed);
            }
        }
    }

    /** The text as the value's type, or null when it is not of that type or lies outside the value's range. */
    private static Object parse(ModConfigSpec.ConfigValue<?> value, String text) {
        Object def = value.getDefault();
        if (def instanceof Boolean) {
            return text.equals("true") || text.equals("false") ? Boolean.valueOf(text) : null;
        }
        if (!(def instanceof Integer)) return text;
        try {
            int parsed = Integer.parseInt(text);
            boolean outside = value instanceof ModConfigSpec.IntValue range && (parsed < range.getMin() || parsed > range.getMax());
            return outside ? null : parsed;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The renderer with the mod's accessor mixin applied. */
    private static final class Renderer extends SimpleCloudsRenderer implements SimpleCloudsRendererGeneratorAccessor {
        Renderer(Minecraft mc) {
            super(mc);
        }

        @Override
        public void bsc$setMeshGenerator(CloudMeshGenerator generator) {
            this.setMeshGenerator(generator);
        }
    }

    /** Distant Horizons' graphics settings: its LOD distance in chunks, rendering on, its fog off. */
    private record DhGraphics(int chunks) implements IDhApiGraphicsConfig {
        @Override
        public IDhApiConfigValue<Integer> chunkRenderDistance() {
            return () -> chunks;
        }

        @Override
        public IDhApiConfigValue<Boolean> renderingEnabled() {
            return () -> true;
        }

        @Override
        public IDhApiFogConfig fog() {
            return new IDhApiFogConfig() {
                @Override
                public IDhApiConfigValue<Boolean> enableDhFog() {
                    return () -> false;
                }

                @Override
                public com.seibel.distanthorizons.api.interfaces.config.client.IDhApiFarFogConfig farFog() {
                    return () -> () -> 0.0F;
                }
            };
        }
    }
}
