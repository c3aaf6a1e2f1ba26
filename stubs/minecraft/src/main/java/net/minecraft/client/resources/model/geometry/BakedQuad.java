// Stand-in for Minecraft's BakedQuad: one face of a block model, four corners in block space with
// their packed UVs, the way it faces and its material.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction, MaterialInfo materialInfo) {
    public Vector3fc position(int vertex) {
        return positions[vertex];
    }

    public long packedUV(int vertex) {
        return packedUVs[vertex];
    }

    public record MaterialInfo(ChunkSectionLayer layer, int tintIndex, Direction shadeDirectionOverride,
            int lightEmission) {
    }
}
