package dev.peltanix.immersion;

import dev.peltanix.core.PeltaNixConfig;
import dev.nonamecrackers2.simpleclouds.client.shader.SingleSSBOShaderInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * "Match Clouds to Shaders": the clouds take on the scene's sky colour with distance (up to the fog end) and the
 * chosen exposure and saturation. {@code MicSceneGrade} is 0 while the option is off.
 */
public final class CloudSceneGrade {

    private CloudSceneGrade() {
    }

    public static void feed(SingleSSBOShaderInstance shader, float partialTick, float fogEnd) {
        Minecraft mc = Minecraft.getInstance();
        if (!PeltaNixConfig.inCloudShaderMatch() || mc.level == null || mc.gameRenderer == null) {
            shader.safeGetUniform("MicSceneGrade").set(0.0F);
            return;
        }
        Vec3 sky = mc.level.getSkyColor(mc.gameRenderer.getMainCamera().getPosition(), partialTick);
        shader.safeGetUniform("MicSceneGrade").set(1.0F);
        shader.safeGetUniform("MicSkyTint").set(new float[] {(float) sky.x, (float) sky.y, (float) sky.z,
                PeltaNixConfig.inCloudShaderSkyTintPercent() / 100.0F});
        shader.safeGetUniform("MicSkyTintRange").set(fogEnd);
        shader.safeGetUniform("MicExposure").set(PeltaNixConfig.inCloudShaderBrightnessPercent() / 100.0F);
        shader.safeGetUniform("MicSaturation").set(PeltaNixConfig.inCloudShaderSaturationPercent() / 100.0F);
    }
}
