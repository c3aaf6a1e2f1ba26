// Stand-in for Minecraft's model manager: each block state's model is made from its shape, one quad
// per box face (culled by the block face it lies on), and kept per state.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockStateModelWrapper;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class ModelManager {
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public interface ModelSet<M> {
        M get(BlockState state);
    }

    public ModelSet<BlockStateModel> getBlockStateModelSet() {
        return state -> models.computeIfAbsent(state, ModelManager::bake);
    }

    /** Plain block models; null for blocks with a block entity, which are drawn as models of their own. */
    public ModelSet<BlockStateModelWrapper> getBlockModelSet() {
        return state -> state.hasBlockEntity() ? null : new BlockStateModelWrapper(getBlockStateModelSet().get(state));
    }

    private static BlockStateModel bake(BlockState state) {
        List<List<BakedQuad>> faces = new ArrayList<>();
        for (int i = 0; i <= 6; i++) faces.add(new ArrayList<>());
        boolean solid = state.isSolidRender();
        // The layer follows isSolidRender alone and there is no sprite, while Minecraft takes
        // layer, texture and tint from the block's model files.
        BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(solid ? ChunkSectionLayer.SOLID : ChunkSectionLayer.CUTOUT,
                -1, null, state.getLightEmission());
        if (state.getRenderShape() == RenderShape.MODEL) {
            for (AABB box : state.getShape(Minecraft.getInstance().level, BlockPos.ZERO).toAabbs()) {
                for (Direction face : Direction.values()) {
                    double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
                    int n = face.getStepX() != 0 ? 0 : face.getStepY() != 0 ? 1 : 2, s = (n + 1) % 3, t = (n + 2) % 3;
                    boolean positive = face.getStepX() + face.getStepY() + face.getStepZ() > 0;
                    Vector3fc[] corners = new Vector3fc[4];
                    long[] uvs = new long[4];
                    for (int v = 0; v < 4; v++) {
                        float[] c = new float[3];
                        c[n] = (float) (positive ? hi : lo)[n];
                        c[s] = (float) (v == 1 || v == 2 ? hi : lo)[s];
                        c[t] = (float) (v >= 2 ? hi : lo)[t];
                        corners[v] = new Vector3f(c[0], c[1], c[2]);
                        // UVs are the corner's block-space coordinates, not the texture-atlas
                        // coordinates that Minecraft's quads carry.
                        uvs[v] = UVPair.pack(c[s], c[t]);
                    }
                    boolean onSide = positive ? hi[n] >= 1 : lo[n] <= 0;
                    faces.get(onSide ? face.ordinal() : 6).add(new BakedQuad(corners, uvs, face, info));
                }
            }
        }
        return new BlockStateModel(List.of(new BlockStateModelPart(faces)), solid ? 0 : 1);
    }
}
