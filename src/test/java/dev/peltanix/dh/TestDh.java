/*
 * Supplies the Distant Horizons side of the tests. configs installs a graphics config on
 * DhApi.Delayed, and render builds a render parameter and hands it to every before-apply-shader
 * handler registered with DhApiEventRegister. The config reads the rendering field on each query,
 * so tests can flip it after configs has run.
 */
package dev.peltanix.dh;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiRenderPass;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiFarFogConfig;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiFogConfig;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeApplyShaderRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.api.objects.math.DhApiMat4f;

import org.joml.Matrix4f;

/** Distant Horizons' side for the tests: its graphics config and its render event. */
final class TestDh {

    /**
     * Read through the renderingEnabled lambda on every query, so a change takes effect without
     * calling configs again; being static, it carries over between tests unless reset.
     */
    static boolean rendering = true;

    private TestDh() {
    }

    /** DH ready with the given LOD distance, rendering as the field says, its fog off. */
    static void configs(int chunks) {
        // Built once per configs call, and fog() returns this same object each time.
        IDhApiFogConfig fogConfig = new IDhApiFogConfig() {
            public IDhApiConfigValue<Boolean> enableDhFog() {
                return () -> false;
            }

            public IDhApiFarFogConfig farFog() {
                // Nested lambdas: the far fog config yields a value object whose getter returns
                // 0.4.
                return () -> () -> 0.4F;
            }
        };
        DhApi.Delayed.configs = () -> new IDhApiGraphicsConfig() {
            public IDhApiConfigValue<Integer> chunkRenderDistance() {
                // Captures the chunks argument, so each configs call installs a new LOD distance.
                return () -> chunks;
            }

            public IDhApiConfigValue<Boolean> renderingEnabled() {
                return () -> rendering;
            }

            public IDhApiFogConfig fog() {
                return fogConfig;
            }
        };
    }

    /** DH renders a pass with this projection, handed over row-major to the handlers DhCompat.init() hooked. */
    static void render(EDhApiRenderPass pass, Matrix4f projection) {
        // JOML matrices are column-major, so a copy is transposed before get fills the array; the
        // copy leaves the caller's projection untouched.
        DhApiMat4f rowMajor = new DhApiMat4f(new Matrix4f(projection).transpose().get(new float[16]));
        // Only the pass and the projection carry data; the second matrix is all zeros.
        DhApiRenderParam param = new DhApiRenderParam(pass, rowMajor, new DhApiMat4f(new float[16]), 0, 0);
        for (var handler : DhApiEventRegister.handlers(DhApiBeforeApplyShaderRenderEvent.class)) {
            handler.beforeRender(new DhApiCancelableEventParam<>(param));
        }
    }
}
