/*
 * Runs the mixin's generateChunk hook and its active check on an anonymous generator that queues
 * nothing, with a compute shader subclass that records uniform names instead of reaching GL. Each
 * test starts from the test client defaults with a fixed mesh-data section size.
 */
package dev.peltanix.performance.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.peltanix.TestClient;
import dev.peltanix.performance.mesh.MeshPathGate;
import dev.nonamecrackers2.simpleclouds.client.mesh.chunk.MeshChunk;
import dev.nonamecrackers2.simpleclouds.client.shader.compute.ComputeShader;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.culling.Frustum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class CloudMeshGeneratorPipelineMixinTest {

    /** A compiled mesh shader that records the uniforms set on it (no GL program here). */
    private static final class Shader extends ComputeShader {
        /**
         * Every name passed to forUniform, with no order kept.
         */
        final Set<String> uniforms = new HashSet<>();

        @Override
        public boolean isValid() {
            // Always valid, with no GL program behind it.
            return true;
        }

        @Override
        public void forUniform(String name, UniformSetter setter) {
            this.uniforms.add(name);
        }
    }

    private final Shader shader = new Shader();
    private CloudMeshGeneratorPipelineMixin generator;

    @BeforeEach
    void fixedSectionGeneratorWithoutAPipeline() {
        TestClient.defaults();
        // Returns false for every chunk, so no mesh task is queued.
        this.generator = new CloudMeshGeneratorPipelineMixin() {
            @Override
            protected boolean queueChunkMeshGenTaskOrClear(MeshChunk chunk, int drawCallIndex, float meshGenOffsetX,
                    float meshGenOffsetZ, Frustum frustum) {
                return false;
            }
        };
        this.generator.shader = this.shader;
        this.generator.useFixedMeshDataSectionSize = true;
    }

    @Test
    void theMeshUniformsAreSetOnSimpleCloudsOwnPathButNotTheRefinePassOnes() throws Exception {
        Method hook = CloudMeshGeneratorPipelineMixin.class.getDeclaredMethod("bsc$generateChunk", Object.class, CallbackInfo.class);
        hook.setAccessible(true);
        // Cancellable, so isCancelled afterwards shows whether the hook took the call over.
        CallbackInfo ci = new CallbackInfo("generateChunk", true);
        hook.invoke(this.generator, null, ci);
        // The four Mic uniforms must be set while the refine-pass MicSmoothLevels is not, and the
        // callback stays uncancelled.
        assertTrue(this.shader.uniforms.containsAll(List.of("MicFillStrength", "MicSolidNearCells", "MicSmallCullDist", "MicLodFilter")));
        assertFalse(this.shader.uniforms.contains("MicSmoothLevels"));
        assertFalse(ci.isCancelled(), "Simple Clouds' own generateChunk runs");
    }

    @Test
    void theMeshPathIsOffOnceItsPipelineFailed() throws Exception {
        // markFailed alone turns bsc$active false, with the config left at its defaults.
        MeshPathGate.markFailed();
        Method active = CloudMeshGeneratorPipelineMixin.class.getDeclaredMethod("bsc$active");
        active.setAccessible(true);
        assertFalse((Boolean) active.invoke(this.generator));
    }
}
