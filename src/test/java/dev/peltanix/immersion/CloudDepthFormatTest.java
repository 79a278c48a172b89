package dev.peltanix.immersion;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.pipeline.TextureTarget;

import dev.peltanix.TestClient;

import org.junit.jupiter.api.Test;

class CloudDepthFormatTest {

    /** Only this choice runs without GL: reading a depth texture's format binds it. */
    @Test
    void mainTargetWithoutADepthTextureGetsTheStockSpec() {
        TestClient.start().setMainRenderTarget(new TextureTarget(854, 480, false, false));
        assertSame(CloudDepthFormat.STOCK, CloudDepthFormat.ofMain());
    }
}
