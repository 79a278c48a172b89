#version 430

// Finalize pass of the sync-free mesh path (BscMeshPipeline): one invocation per mesh chunk.
// Mode 1, at a cycle start: prepares the write-side counters. Scheduled chunks start from zero for
// the mesh shader to count into; the others carry their read-side count over, so the side holds
// every chunk's count when it becomes the read side.
// Mode 0, before a draw: writes each chunk's DrawElementsIndirectCommand. A visible chunk draws
// min(count, slot capacity) instances from its slot offset, the count taken from the write side
// if the chunk was dispatched this cycle, else from the read side; any other chunk draws none.
// Block bindings are assigned by name on the Java side.

layout(local_size_x = 64, local_size_y = 1, local_size_z = 1) in;

// Per-chunk face (opaque) and cube (transparent) counters, double-buffered. Without transparency
// the transparent blocks alias the opaque ones and are left alone.
layout(std430) readonly buffer OpaqueRead { uint count[]; } opaqueRead;
layout(std430) buffer OpaqueWrite { uint count[]; } opaqueWrite;
layout(std430) readonly buffer TransparentRead { uint count[]; } transparentRead;
layout(std430) buffer TransparentWrite { uint count[]; } transparentWrite;

// Per chunk: opaque offset, opaque capacity, transparent offset, transparent capacity (elements).
layout(std430) readonly buffer BscSlots { ivec4 slot[]; } slots;

// Per chunk: bit 0 visible, bit 1 dispatched this cycle, bit 2 scheduled this cycle.
layout(std430) readonly buffer BscFlags { uint flag[]; } flags;

// Packed DrawElementsIndirectCommand, five uints per chunk:
// count, instanceCount, firstIndex, baseVertex, baseInstance.
layout(std430) writeonly buffer BscOpaqueCommands { uint word[]; } opaqueCommands;
layout(std430) writeonly buffer BscTransparentCommands { uint word[]; } transparentCommands;

uniform int ChunkCount;
uniform int HasTransparency;
uniform int OpaqueIndexCount;
uniform int TransparentIndexCount;
uniform int Mode;

const uint FLAG_VISIBLE = 1u;
const uint FLAG_DISPATCHED = 2u;
const uint FLAG_SCHEDULED = 4u;

void main() {
    uint gid = gl_GlobalInvocationID.x;
    if (gid >= uint(ChunkCount)) {
        return;
    }
    uint f = flags.flag[gid];
    bool transparency = HasTransparency != 0;

    if (Mode == 1) {
        bool scheduled = (f & FLAG_SCHEDULED) != 0u;
        opaqueWrite.count[gid] = scheduled ? 0u : opaqueRead.count[gid];
        if (transparency) {
            transparentWrite.count[gid] = scheduled ? 0u : transparentRead.count[gid];
        }
        return;
    }

    bool visible = (f & FLAG_VISIBLE) != 0u;
    bool dispatched = (f & FLAG_DISPATCHED) != 0u;
    ivec4 s = slots.slot[gid];

    uint opaqueCount = dispatched ? opaqueWrite.count[gid] : opaqueRead.count[gid];
    uint opaqueInstances = visible ? min(opaqueCount, uint(max(s.y, 0))) : 0u;
    uint o = gid * 5u;
    opaqueCommands.word[o] = uint(OpaqueIndexCount);
    opaqueCommands.word[o + 1u] = opaqueInstances;
    opaqueCommands.word[o + 2u] = 0u;
    opaqueCommands.word[o + 3u] = 0u;
    opaqueCommands.word[o + 4u] = uint(max(s.x, 0));

    uint transparentInstances = 0u;
    if (transparency && visible) {
        uint transparentCount = dispatched ? transparentWrite.count[gid] : transparentRead.count[gid];
        transparentInstances = min(transparentCount, uint(max(s.w, 0)));
    }
    transparentCommands.word[o] = uint(TransparentIndexCount);
    transparentCommands.word[o + 1u] = transparentInstances;
    transparentCommands.word[o + 2u] = 0u;
    transparentCommands.word[o + 3u] = 0u;
    transparentCommands.word[o + 4u] = uint(max(s.z, 0));
}
