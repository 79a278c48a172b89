// Stand-in for Simple Clouds' SimpleCloudsShaders (not the real product): only what the mod calls.
package dev.nonamecrackers2.simpleclouds.client.shader;

/** The cloud shaders, as a host sets them (null until then). */
public class SimpleCloudsShaders {
    public static SingleSSBOShaderInstance cloudsShader;
    public static SingleSSBOShaderInstance cloudsTransparencyShader;

    private SimpleCloudsShaders() {
    }

    public static SingleSSBOShaderInstance getCloudsShader() {
        return cloudsShader;
    }

    public static SingleSSBOShaderInstance getCloudsTransparencyShader() {
        return cloudsTransparencyShader;
    }
}
