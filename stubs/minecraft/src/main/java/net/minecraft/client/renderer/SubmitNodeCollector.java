// Stand-in for Minecraft's render submission: nothing is drawn; each submit is recorded as a node
// (the entity being submitted, what kind, render type or block, and how many quads or boxes).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SubmitNodeCollector {
    public record Node(int entity, String kind, String what, int count) {
        @Override
        public String toString() {
            return kind + " " + what + " x" + count;
        }
    }

    public final List<Node> nodes = new ArrayList<>();
    /** Id of the entity whose submits follow, -1 for none. */
    public int entity = -1;

    /** Draws custom geometry: here its vertices are counted, four to a quad. */
    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        int[] vertices = {0};
        renderer.render(poseStack.last(), (x, y, z, color, u, v, overlay, light, nx, ny, nz) -> vertices[0]++);
        add("geometry", type.name(), vertices[0] / 4);
    }

    public void submitBlockModel(PoseStack poseStack, BlockState state, List<BlockStateModelPart> parts, int light) {
        add("model", name(state), quads(parts));
    }

    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress,
            boolean translucent) {
        add("breaking", "stage " + progress, quads(parts));
    }

    public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType type, int color, float width,
            boolean translucent) {
        add("outline", type.name(), shape.toAabbs().size());
    }

    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState block, int outlineColor) {
        add("block", name(block.blockState), 1);
    }

    /** Rain falling in one column from top down to bottom. */
    public void submitRain(int x, int z, int bottom, int top) {
        add("rain", x + " " + z + " down to " + bottom, top - bottom);
    }

    private void add(String kind, String what, int count) {
        nodes.add(new Node(entity, kind, what, count));
    }

    private static String name(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }

    private static int quads(List<BlockStateModelPart> parts) {
        return parts.stream().mapToInt(BlockStateModelPart::quadCount).sum();
    }

    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
