/*
 * Holds a per-frame snapshot of one block group that BlockGroupRenderer.extractRenderState fills
 * and submit later draws. The fires, specials and wheels lists point into the matching pools,
 * whose entries are reused from frame to frame instead of being allocated again. A crackStage of
 * -1 means no breaking overlay, and a null outline means no cell is targeted.
 */
package com.brarira.zarith.client;

import com.brarira.zarith.group.BlockGrid;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BlockGroupRenderState extends EntityRenderState {
    public GroupMesh mesh;
    public final List<GroupMesh.Brick> visible = new ArrayList<>();
    public final IntArrayList masks = new IntArrayList();
    /**
     * Refers to the group's live grid rather than a copy, so it reflects whatever the entity holds
     * when it is read.
     */
    public BlockGrid blocks;
    public CardinalLighting lighting = CardinalLighting.DEFAULT;
    /**
     * Indexed by Direction.ordinal(); each entry is the world lighting blended by where that grid
     * face points after rotation.
     */
    public final float[] shades = new float[6];
    public final Quaternionf rotation = new Quaternionf();
    /**
     * Render-pose origin minus the interpolated entity position, so submit can shift from the
     * entity's draw point to the group's origin.
     */
    public final Vector3f offset = new Vector3f();
    public final List<Fire> fires = new ArrayList<>();
    public final List<Special> specials = new ArrayList<>();
    public final List<Wheel> wheels = new ArrayList<>();
    /**
     * The renderer only appends to these pools, so they grow to the largest count seen in any
     * frame.
     */
    public final List<MovingBlockRenderState> firePool = new ArrayList<>();
    public final List<BlockModelRenderState> specialPool = new ArrayList<>();
    public final List<BlockModelRenderState> wheelPool = new ArrayList<>();
    /**
     * Turns the flames' own axes onto the snapped grid axes that face world east, up and south.
     */
    public final Quaternionf fireFacing = new Quaternionf();
    /**
     * Grid coordinates of the targeted cell; they are only meaningful while outline is non-null.
     */
    public int targetX;
    public int targetY;
    public int targetZ;
    public int crackStage = -1;
    public BlockStateModel targetModel;
    public VoxelShape outline;

    /** A fire drawn at a grid cell. */
    public record Fire(int x, int y, int z, MovingBlockRenderState state) {}

    /** A block drawn as its own model — see [GroupMesh#special]. */
    public record Special(int x, int y, int z, BlockModelRenderState model, int light) {}

    /**
     * One wheel model, posed at its centre and spin in the group's frame.
     */
    public record Wheel(Vector3f centre, Quaternionf turn, float radius, BlockModelRenderState model, int light) {}
}
