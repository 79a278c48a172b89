#version 150

// Distant-rain storm fog: the storm post chain's second pass, fed by StormFogPostChainMixin. The fog
// that Simple Clouds' storm_fog pass ray-marched (DiffuseSampler) is kept only in the distance: its
// alpha is scaled by a window rising from FogStart to FogEnd (from MicShaderFogStart to
// MicShaderFogEnd while a shader pack's fog applies) over the distance to the scene, or to the
// cloud / LOD depth where that is nearer (MicCloudEnabled). Open sky counts as far, so the fog
// stays full there.

uniform sampler2D DiffuseSampler;
uniform sampler2D DepthSampler;
uniform sampler2D MicCloudDepth;

uniform float FogStart;
uniform float FogEnd;
uniform float MicShaderFog;
uniform float MicShaderFogStart;
uniform float MicShaderFogEnd;
uniform float MicDepthReverse;
uniform float MicDepthRange;
uniform float MicCloudEnabled;
uniform mat4 MicCloudInvProj;
uniform float MicCloudReverse;
uniform float MicCloudRange;

in vec2 texCoord;

out vec4 fragColor;

const float FAR = 1.0e6;
// Minecraft's near plane. No projection comes with DepthSampler, so its depth is turned into a
// distance along the view axis by a perspective with this near plane and the far plane at infinity.
const float NEAR = 0.05;

float sceneDistance(float raw) {
    // 0 at the near plane, 1 at the far plane, whatever the convention.
    float d = MicDepthReverse > 0.5 ? 1.0 - raw : raw;
    if (d >= 1.0) {
        return FAR;
    }
    float ndc = MicDepthRange > 0.5 ? d : d * 2.0 - 1.0;
    return (MicDepthRange > 0.5 ? NEAR : 2.0 * NEAR) / (1.0 - ndc);
}

void main() {
    vec4 fog = texture(DiffuseSampler, texCoord);
    float dist = sceneDistance(texture(DepthSampler, texCoord).r);
    if (MicCloudEnabled > 0.5) {
        float cloud = texture(MicCloudDepth, texCoord).r;
        // Reverse-Z puts the far plane at 0.
        if (MicCloudReverse > 0.5 ? cloud > 0.0 : cloud < 1.0) {
            float ndc = MicCloudRange > 0.5 ? cloud : cloud * 2.0 - 1.0;
            vec4 p = MicCloudInvProj * vec4(texCoord * 2.0 - 1.0, ndc, 1.0);
            dist = min(dist, length(p.xyz / p.w));
        }
    }
    bool shaderFog = MicShaderFog > 0.5;
    float start = shaderFog ? MicShaderFogStart : FogStart;
    float end = shaderFog ? MicShaderFogEnd : FogEnd;
    float window = clamp((dist - start) / max(end - start, 0.001), 0.0, 1.0);
    fragColor = vec4(fog.rgb, fog.a * window);
}
