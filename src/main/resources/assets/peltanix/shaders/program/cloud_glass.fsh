#version 150

// Clouds behind translucent blocks (CloudGlass).
// Mode 0: the sky around the glass, into the downscaled sky target: the scene where nothing (no
//         block, no glass, no LOD) covers the sky, premultiplied so the mip chain averages it.
// Mode 1: the glass filter against the captured frame (Behind = the frame before translucent
//         blocks): where glass lies in front of the opaque depth, the filter is the colour the
//         glass lets through, scene / behind, per channel.
// Mode 2: the same against the sky target (shader packs): Behind is searched from the finest mip
//         up to SkyLevels for the sky around the pixel; only glass over open sky is filtered.
// Output: rgb the transmittance (1 where no glass), alpha 1 where glass filters.

uniform sampler2D Scene;
uniform sampler2D GlassDepth;
uniform sampler2D OpaqueDepth;
uniform sampler2D LodDepth;
uniform sampler2D Behind;

uniform float LodOn;
uniform float LodReverse;
uniform float Mode;
uniform float SkyLevels;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 scene = texture(Scene, texCoord).rgb;
    float glassDepth = texture(GlassDepth, texCoord).r;
    float opaqueDepth = texture(OpaqueDepth, texCoord).r;

    bool lodHit = false;
    if (LodOn > 0.5) {
        float lod = texture(LodDepth, texCoord).r;
        // Reverse-Z puts the far plane at 0.
        lodHit = LodReverse > 0.5 ? lod > 0.0 : lod < 1.0;
    }
    bool open = opaqueDepth >= 1.0 && !lodHit;

    if (Mode < 0.5) {
        fragColor = open && glassDepth >= 1.0 ? vec4(scene, 1.0) : vec4(0.0);
        return;
    }

    bool glass = glassDepth < opaqueDepth;
    vec3 behind = vec3(0.0);
    bool found = false;
    if (Mode < 1.5) {
        behind = texture(Behind, texCoord).rgb;
        found = true;
    } else if (open) {
        for (int level = 0; level <= int(SkyLevels); level++) {
            vec4 sky = textureLod(Behind, texCoord, float(level));
            if (sky.a > 0.01) {
                behind = sky.rgb / sky.a;
                found = true;
                break;
            }
        }
    }

    if (glass && found) {
        fragColor = vec4(clamp(scene / max(behind, vec3(0.001)), 0.0, 1.0), 1.0);
    } else {
        fragColor = vec4(1.0, 1.0, 1.0, 0.0);
    }
}
