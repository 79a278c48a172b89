#version 150

// Rain surface pass (RainHaze).
// Mode 0: wet ground, then distance haze. Ground open to the sky (at the top of its block column
//         in the height map, facing up, within WetRange) darkens, reflects WetSkyColor and shows
//         ripple rings; then the haze blends toward FogColor from FogStart to FogEnd, at most
//         Strength. Sky pixels take the distance to a Distant Horizons LOD when there is one,
//         else along the view ray up to the cloud base. Behind glass (GlassOn), the haze between
//         the glass and the opaque surface behind it is tinted by the glass filter.
// Mode 1: in-cloud cover: a pixel with nothing in the near depth (a hole to the sky) takes the
//         average colour of the covered pixels around it at CoverRadius (of the screen height).

uniform sampler2D DiffuseSampler;
uniform sampler2D DiffuseDepthSampler;
uniform sampler2D OpaqueDepthSampler;
uniform sampler2D GlassFilterSampler;
uniform sampler2D DhDepthSampler;
uniform sampler2D HeightmapSampler;
uniform sampler2D NearDepthSampler;

uniform mat4 InverseProjMat;
uniform mat4 InverseModelViewMat;
uniform mat4 DhInverseProjMat;
uniform vec2 OutSize;
uniform float Mode;
uniform float GlassOn;
uniform float FogStart;
uniform float FogEnd;
uniform vec3 FogColor;
uniform float Strength;
uniform float DhEnabled;
uniform float DhReverse;
uniform float DhRange;
uniform float Wetness;
uniform float WetRange;
uniform vec3 CameraPos;
uniform vec3 UpView;
uniform vec3 WetSkyColor;
uniform ivec2 HeightmapOrigin;
uniform float HeightmapSize;
uniform float RainTime;
uniform float RainLevel;
uniform float CloudBase;
uniform float CoverRadius;

in vec2 texCoord;

out vec4 fragColor;

const float FAR = 1.0e6;

// View-space position of a main-camera depth sample (-1..1 depth range).
vec3 viewPos(vec2 uv, float depth) {
    vec4 p = InverseProjMat * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    return p.xyz / p.w;
}

// Haze distance of an open-sky pixel: along the ray up to the cloud base, or far.
float skyDistance(vec3 dir) {
    float up = dot(dir, UpView);
    return up > 0.001 ? CloudBase / up : FAR;
}

float haze(float dist) {
    return Strength * clamp((dist - FogStart) / max(FogEnd - FogStart, 0.001), 0.0, 1.0);
}

float hash(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec4 cover(vec3 scene) {
    if (textureLod(NearDepthSampler, texCoord, 0.0).r < 1.0) {
        return vec4(scene, 1.0);
    }
    vec2 radius = CoverRadius * vec2(OutSize.y / OutSize.x, 1.0);
    vec3 sum = vec3(0.0);
    float hits = 0.0;
    for (int i = 0; i < 8; i++) {
        float angle = float(i) * 0.7853982;
        for (int j = 1; j <= 2; j++) {
            vec2 p = texCoord + vec2(cos(angle), sin(angle)) * radius * (0.5 * float(j));
            if (textureLod(NearDepthSampler, p, 0.0).r < 1.0) {
                sum += textureLod(DiffuseSampler, p, 0.0).rgb;
                hits += 1.0;
            }
        }
    }
    return vec4(hits > 0.0 ? mix(scene, sum / hits, hits / 16.0) : scene, 1.0);
}

void main() {
    vec3 scene = texture(DiffuseSampler, texCoord).rgb;
    if (Mode > 0.5) {
        fragColor = cover(scene);
        return;
    }

    float depth = texture(DiffuseDepthSampler, texCoord).r;
    vec3 view = viewPos(texCoord, depth);
    vec3 dir = normalize(viewPos(texCoord, 0.5));
    // Surface normal from the depth, turned toward the camera (outside any branch).
    vec3 normal = normalize(cross(dFdx(view), dFdy(view)));
    if (dot(normal, view) > 0.0) {
        normal = -normal;
    }

    bool ground = depth < 1.0;
    float dist = ground ? length(view) : skyDistance(dir);
    if (!ground && DhEnabled > 0.5) {
        float dh = textureLod(DhDepthSampler, texCoord, 0.0).r;
        // Reverse-Z puts the far plane at 0; the range is the depth's NDC convention.
        if (DhReverse > 0.5 ? dh > 0.0 : dh < 1.0) {
            vec4 p = DhInverseProjMat * vec4(texCoord * 2.0 - 1.0, DhRange > 0.5 ? dh : dh * 2.0 - 1.0, 1.0);
            dist = length(p.xyz / p.w);
        }
    }

    vec3 color = scene;
    if (ground && Wetness > 0.0) {
        vec3 world = CameraPos + (InverseModelViewMat * vec4(view, 1.0)).xyz;
        ivec2 texel = ivec2(floor(world.xz)) - HeightmapOrigin;
        int size = int(HeightmapSize);
        if (texel.x >= 0 && texel.y >= 0 && texel.x < size && texel.y < size) {
            float top = texelFetch(HeightmapSampler, texel, 0).r;
            float exposed = 1.0 - smoothstep(0.02, 0.25, abs(world.y - top));
            float facingUp = smoothstep(0.7, 0.95, dot(normal, normalize(UpView)));
            float inRange = 1.0 - smoothstep(WetRange * 0.6, WetRange, dist);
            float wet = Wetness * exposed * facingUp * inRange;

            // One ripple ring per half-block cell, restarting at a random phase.
            vec2 cell = floor(world.xz * 2.0);
            float phase = fract(RainTime * 1.5 + hash(cell));
            float ring = 1.0 - smoothstep(0.0, 0.06, abs(length(fract(world.xz * 2.0) - 0.5) - phase * 0.5));
            ring *= (1.0 - phase) * RainLevel;

            float fresnel = pow(1.0 - clamp(dot(-dir, normal), 0.0, 1.0), 5.0);
            color *= 1.0 - 0.45 * wet;
            color = mix(color, WetSkyColor, wet * clamp(0.1 + 0.5 * fresnel + 0.3 * ring, 0.0, 1.0));
        }
    }

    float h = haze(dist);
    if (GlassOn > 0.5) {
        vec4 glassFilter = textureLod(GlassFilterSampler, texCoord, 0.0);
        if (glassFilter.a > 0.5) {
            float behind = textureLod(OpaqueDepthSampler, texCoord, 0.0).r;
            float behindDist = behind < 1.0 ? length(viewPos(texCoord, behind)) : skyDistance(dir);
            color = mix(color, FogColor * glassFilter.rgb, max(haze(behindDist) - h, 0.0));
        }
    }
    fragColor = vec4(mix(color, FogColor, h), 1.0);
}
