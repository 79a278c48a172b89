package dev.peltanix.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;
import dev.peltanix.performance.mesh.MeshGpuTimers;
import dev.peltanix.performance.mesh.TestPipeline;
import dev.nonamecrackers2.simpleclouds.client.renderer.SimpleCloudsRenderer;

import java.lang.reflect.Constructor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class BscBenchTest {

    static {
        // Read once, when BscBench loads.
        System.setProperty("bsc.bench.warmup", "0");
        System.setProperty("bsc.bench.camera", "10,150,-20,90,-30");
        System.setProperty("bsc.bench.cloudHeight", "-1");
        System.setProperty("bsc.bench.clouds", "simpleclouds:cumulus,1,2,3;short,1,2; simpleclouds:nimbus,4,5,6,0.5");
        System.setProperty("bsc.bench.move", "40,0,-20");
        // As a bare -Dbsc.bench sets it.
        System.setProperty("bsc.bench", "");
        System.setProperty("bsc.bench.trace", "true");
    }

    @Test
    void optionsScriptTheSceneAndTheCamera() {
        Minecraft mc = TestClient.start();
        LocalPlayer player = new LocalPlayer();
        mc.player = player;
        BscBench.register();
        // 40 ticks waiting for the world, one a command, one to finish the setup, one of warmup.
        for (int i = 0; i < 40 + 9 + 2; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        // No height command, the short cloud entry skipped, a missing fifth field 1.0.
        List<String> sent = player.connection.sentCommands;
        assertEquals(List.of("simpleclouds clouds clear all",
                "simpleclouds clouds spawn simpleclouds:cumulus 1 2 3 1.0 0 1000000 0 1 0 0 0",
                "simpleclouds clouds spawn simpleclouds:nimbus 4 5 6 0.5 0 1000000 0 1 0 0 0",
                "tp @s 10 150 -20 90 -30"), sent.subList(5, sent.size()));
        // One warmup tick moved by a twentieth of the per-second move, the view pinned.
        assertEquals(List.of(2.0, 0.0, -1.0, 90.0F, -30.0F),
                List.of(player.getX(), player.getY(), player.getZ(), player.yRotO, player.xRotO));
    }

    @Test
    void theTraceLeavesTheGpuTimesToTheReport() throws ReflectiveOperationException {
        Minecraft mc = TestClient.start();
        mc.player = new LocalPlayer();
        SimpleCloudsRenderer renderer = new SimpleCloudsRenderer(mc);
        TestPipeline.Generator generator = new TestPipeline.Generator();
        generator.pipeline = TestPipeline.of(List.of(TestPipeline.chunk(0)));
        renderer.setMeshGenerator(generator);
        SimpleCloudsRenderer.setInstance(renderer);
        // A bench off the event bus, so it and the one the other test registers do not share ticks.
        Constructor<BscBench> constructor = BscBench.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        BscBench bench = constructor.newInstance();
        // The world, the setup and the warmup as in optionsScriptTheSceneAndTheCamera: measuring from here.
        for (int i = 0; i < 40 + 9 + 2; i++) {
            bench.onTick(new ClientTickEvent.Post());
        }
        MeshGpuTimers.frame();
        // The trace line of the 20th tick since the warmup began.
        for (int i = 0; i < 20; i++) {
            bench.onTick(new ClientTickEvent.Post());
        }
        assertTrue(MeshGpuTimers.summary(false).contains("frames=1"), MeshGpuTimers.summary(false));
    }
}
