/*
 * Runs the mixin's handler for the storm-fog ShadowMapBuffer arguments on an Args subclass and
 * checks the span and texel size it writes for several cloud scales and configured map sizes.
 */
package dev.peltanix.scale.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.peltanix.TestClient;
import dev.peltanix.core.PeltaNixConfig;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

class SimpleCloudsRendererScaleMixinTest {

    /** The handler run on the storm-fog ShadowMapBuffer's arguments; the span and texel ones after it. */
    private static List<Object> size(int span) throws Exception {
        // set writes straight into the values array, so get returns what the handler wrote; setAll
        // does nothing.
        Args args = new Args(new Object[] {span, span, 1024, 1024, 0F, 0F, false, false}) {
            @Override
            public <T> void set(int index, T value) {
                values[index] = value;
            }

            @Override
            public void setAll(Object... all) {
            }
        };
        Method handler = SimpleCloudsRendererScaleMixin.class.getDeclaredMethod("bsc$sizeStormFogShadowMap", Args.class);
        handler.setAccessible(true);
        handler.invoke(new SimpleCloudsRendererScaleMixin() { }, args);
        return List.of(args.get(0), args.get(1), args.get(2), args.get(3));
    }

    @Test
    void stormFogShadowMapSpanStretchesWithTheScaleUpToTheFogReach() throws Exception {
        TestClient.defaults();
        PeltaNixConfig.setStormFogShadowMapSize(2048);
        PeltaNixConfig.setCloudScale(2);
        // At scale 2 the 4096 span doubles to 8192, and both texel sizes become the configured
        // 2048.
        assertEquals(List.of(8192, 8192, 2048, 2048), size(4096));
        // 32768 at scale 8, capped to the fog's reach at the fallback slope 0.2 and base 128.
        PeltaNixConfig.setCloudScale(8);
        assertEquals(List.of(18944, 18944, 2048, 2048), size(4096));
        // A span of 0 stays 0, and the texel sizes are left at 1024.
        assertEquals(List.of(0, 0, 1024, 1024), size(0));
        PeltaNixConfig.setCloudScale(1);
        // At scale 1 the span written is 4096 even though 1000 was passed in.
        assertEquals(List.of(4096, 4096, 2048, 2048), size(1000));
    }
}
