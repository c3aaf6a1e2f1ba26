// Stand-in for Minecraft's BlockStateModelPart: quads by the block face that hides them
// (Direction ordinal), the last list for quads no neighbour hides.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public record BlockStateModelPart(List<List<BakedQuad>> faces) {
    public List<BakedQuad> getQuads(Direction cull) {
        return faces.get(cull == null ? 6 : cull.ordinal());
    }

    public int quadCount() {
        return faces.stream().mapToInt(List::size).sum();
    }
}
