/*
 * Draws a block-group entity in two phases: extractRenderState copies the interpolated pose, the
 * mesh's visible bricks, special block models, vehicle wheels, fires, per-face shading and the
 * targeted cell into a BlockGroupRenderState, and submit replays them under a pose moved to the
 * group's origin and turned by its rotation. shouldRender stores the frustum and camera position
 * in instance fields, and extraction reads them to cull bricks and find the eye. The origin and
 * rotation fields are scratch space filled at the start of each extraction, and the light, wheel
 * and fire helpers read them afterwards. refreshLight chooses between a full relight, a relight of
 * changed blocks and a relight of one slice for each frame.
 */
package com.brarira.zarith.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.GroupVehicle;
import com.brarira.zarith.physics.BlockTools;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public class BlockGroupRenderer<T extends BlockGroupEntity> extends EntityRenderer<T, BlockGroupRenderState> {
    /**
     * These are the sides a flame can cling to; DOWN is left out because a cell below always gives
     * plain fire.
     */
    private static final Direction[] FIRE_SIDES = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP};
    /**
     * Filled by renderPose at the start of each extraction; the helpers called after it depend on
     * these values being current.
     */
    private final Vector3d origin = new Vector3d();
    private final Quaternionf rotation = new Quaternionf();
    private final Matrix4f matrix = new Matrix4f();
    private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
    private static final BlockDisplayContext BLOCK_DISPLAY_CONTEXT = BlockDisplayContext.create();
    private final BlockModelResolver blockModels;
    private final List<BlockStateModelPart> parts = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    /**
     * Taken from the latest shouldRender call and used when the mesh culls its bricks.
     */
    private Frustum frustum;
    private final Vector3d camera = new Vector3d();

    public BlockGroupRenderer(EntityRendererProvider.Context context) {
        super(context);
        blockModels = context.getBlockModelResolver();
        // A radius of zero turns off the vanilla entity shadow.
        shadowRadius = 0;
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        this.frustum = frustum;
        camera.set(camX, camY, camZ);
        // A group with no live cells is skipped. The box gets a 1.5-block margin when the group
        // has a vehicle and 0.5 otherwise, so it is not culled just because its bounding box left
        // the view.
        return entity.grid().liveCount() > 0
                && frustum.isVisible(entity.getBoundingBox().inflate(entity.vehicle() != null ? 1.5 : 0.5));
    }

    @Override
    public BlockGroupRenderState createRenderState() {
        return new BlockGroupRenderState();
    }

    @Override
    public void extractRenderState(T group, BlockGroupRenderState state, float partialTicks) {
        super.extractRenderState(group, state, partialTicks);
        group.renderPose(partialTicks, origin, rotation);
        state.rotation.set(rotation);
        // For example, a pose origin x of 10.3 with an interpolated state.x of 10.0 gives an
        // offset x of 0.3.
        state.offset.set((float) (origin.x - state.x), (float) (origin.y - state.y),
                (float) (origin.z - state.z));
        state.blocks = group.grid();
        // These fields are reset so that a reused state never carries over a mesh, fires, wheels
        // or target from an earlier frame when this frame does not set them.
        state.mesh = null;
        state.fires.clear();
        state.wheels.clear();
        state.crackStage = -1;
        state.outline = null;
        state.targetModel = null;

        if (group.level() instanceof ClientLevel level) {
            GroupMesh mesh = GroupMesh.get(group);
            refreshLight(group, mesh);
            state.mesh = mesh;
            // Puts the camera relative to the origin and undoes the group's rotation, giving the
            // eye in grid coordinates for the mesh's culling.
            Vector3f eye = rotation.transformInverse(new Vector3f(
                    (float) (camera.x - origin.x), (float) (camera.y - origin.y),
                    (float) (camera.z - origin.z)));

            // Fills visible with the bricks to draw and masks with their face masks; mesh.submit
            // reads both later.
            mesh.prepare(group.grid(), level.cardinalLighting(), frustum, origin, rotation, eye,
                    state.visible, state.masks);
            extractSpecials(group, mesh, state);
            extractWheels(group, level, state, partialTicks);

            // Per-face shade, blended from the world's lighting by each face's rotated normal.
            state.lighting = level.cardinalLighting();
            Vector3f n = new Vector3f();
            for (Direction face : Direction.values()) {
                rotation.transform(n.set(face.getStepX(), face.getStepY(), face.getStepZ()));
                // The squared parts of a unit normal add up to 1, so each shade is a weighted mix
                // of world face lights. A face turned 45° from east to south gets 0.5 × east + 0.5
                // × south.
                state.shades[face.ordinal()] = n.x * n.x
                        * state.lighting.byFace(n.x > 0 ? Direction.EAST : Direction.WEST)
                        + n.y * n.y
                        * state.lighting.byFace(n.y > 0 ? Direction.UP : Direction.DOWN)
                        + n.z * n.z
                        * state.lighting.byFace(n.z > 0 ? Direction.SOUTH : Direction.NORTH);
            }
            extractFires(group, level, state);
            ZarithClient.Target target = ZarithClient.target();
            // The outline and cracks are only set when the client's target is this group and the
            // targeted cell is still live.
            if (target != null && target.group() == group) {
                BlockGrid blocks = group.grid();
                int cell = target.cellId();
                if (blocks.isLive(cell)) {
                    state.targetX = blocks.x(cell);
                    state.targetY = blocks.y(cell);
                    state.targetZ = blocks.z(cell);
                    // A negative stage leaves targetModel null, so submit draws the outline
                    // without a breaking overlay.
                    state.crackStage = ZarithClient.crackStage(group, cell);
                    if (state.crackStage >= 0) {
                        state.targetModel = Minecraft.getInstance().getModelManager()
                                .getBlockStateModelSet().get(blocks.state(cell));
                    }
                    // The shape is taken at BlockPos.ZERO because the cell has no world position;
                    // submit moves it to the cell.
                    state.outline = blocks.state(cell).getShape(level, BlockPos.ZERO);
                }
            }
        }
    }

    /** Extracts the models for [mesh.special], reusing the state's pool. */
    private void extractSpecials(T group, GroupMesh mesh, BlockGroupRenderState state) {
        state.specials.clear();
        // Counts the pool entries used. It advances even when a model turns out empty, so such a
        // cell still takes up a slot.
        int index = 0;
        for (int cell = mesh.special.nextSetBit(0); cell >= 0;
                cell = mesh.special.nextSetBit(cell + 1)) {
            BlockGrid blocks = group.grid();
            if (!blocks.isLive(cell)) continue;
            if (state.specialPool.size() <= index) {
                state.specialPool.add(new BlockModelRenderState());
            }
            BlockModelRenderState model = state.specialPool.get(index++);
            blockModels.update(model, blocks.state(cell), BLOCK_DISPLAY_CONTEXT);
            if (model.isEmpty()) continue;
            // A cell past the end of the light array is drawn with light 0.
            int light = mesh.light.length > cell ? mesh.light[cell] : 0;
            state.specials.add(new BlockGroupRenderState.Special(blocks.x(cell), blocks.y(cell),
                    blocks.z(cell), model, light));
        }
    }

    /**
     * Extracts the vehicle's wheel models with their pose ([GroupVehicle#wheelPose]) and the
     * world light at each wheel.
     */
    private void extractWheels(T group, ClientLevel level, BlockGroupRenderState state,
            float partialTicks) {
        GroupVehicle vehicle = group.vehicle();
        // A group without a vehicle, or whose wheel state is air, draws no wheels.
        if (vehicle == null || vehicle.wheelState.isAir()) return;
        for (int i = 0; i < vehicle.wheelCount(); i++) {
            // Pool slot i always holds wheel i's model.
            if (state.wheelPool.size() <= i) {
                state.wheelPool.add(new BlockModelRenderState());
            }
            BlockModelRenderState model = state.wheelPool.get(i);
            blockModels.update(model, vehicle.wheelState, BLOCK_DISPLAY_CONTEXT);
            if (model.isEmpty()) continue;
            Vector3f centre = new Vector3f();
            Quaternionf turn = new Quaternionf();
            vehicle.wheelPose(i, partialTicks, centre, turn);
            // The centre is in the group's frame. Rotating it and adding the origin gives the
            // world block whose light the wheel uses.
            Vector3f world = rotation.transform(new Vector3f(centre));
            lightPos.set(Mth.floor(origin.x + world.x), Mth.floor(origin.y + world.y),
                    Mth.floor(origin.z + world.z));
            state.wheels.add(new BlockGroupRenderState.Wheel(centre, turn,
                    vehicle.settings.radiusOf(i), model, LightCoordsUtil.getLightCoords(level, lightPos)));
        }
    }

    /**
     * Extracts the group's burning cells ([BlockGroupEntity#fires]) as fire blocks, reusing the
     * state's pool.
     */
    private void extractFires(BlockGroupEntity group, ClientLevel level, BlockGroupRenderState state) {
        LongSet fires = group.fires();
        if (fires.isEmpty()) return;
        // Each entry is indexed by a world direction and gives the grid direction that currently
        // faces it.
        Direction[] frame = BlockGroupEntity.gridFrame(rotation);

        //Face the flames along the grid axes that map to world east, up and south.
        Direction east = frame[Direction.EAST.ordinal()];
        Direction up = frame[Direction.UP.ordinal()];
        Direction south = frame[Direction.SOUTH.ordinal()];
        // The rows are whole unit grid axes at right angles to each other, so the matrix is a pure
        // rotation and setFromNormalized can read it directly.
        state.fireFacing.setFromNormalized(new Matrix3f(
                east.getStepX(), east.getStepY(), east.getStepZ(),
                up.getStepX(), up.getStepY(), up.getStepZ(),
                south.getStepX(), south.getStepY(), south.getStepZ()));
        Vector3f centre = new Vector3f();
        for (LongIterator it = fires.iterator(); it.hasNext();) {
            long spot = it.nextLong();
            int x = BlockPos.getX(spot);
            int y = BlockPos.getY(spot);
            int z = BlockPos.getZ(spot);
            //A flame inside any world fluid but lava is not drawn.
            rotation.transform(centre.set(x + 0.5f, y + 0.5f, z + 0.5f));
            lightPos.set(Mth.floor(origin.x + centre.x), Mth.floor(origin.y + centre.y),
                    Mth.floor(origin.z + centre.z));
            BlockState there = level.getBlockState(lightPos);
            if (!there.getFluidState().isEmpty() && !there.getFluidState().is(FluidTags.LAVA)) continue;
            BlockState fire = fireState(group, spot, frame);
            if (fire == null) continue;
            // The slot index is the count of fires accepted so far, so skipped cells use no pool
            // entries.
            int index = state.fires.size();
            if (state.firePool.size() <= index) {
                state.firePool.add(new MovingBlockRenderState());
            }
            MovingBlockRenderState block = state.firePool.get(index);
            // An immutable copy is needed because lightPos is changed again for the next fire.
            block.randomSeedPos = lightPos.immutable();
            block.blockPos = block.randomSeedPos;
            block.blockState = fire;
            block.biome = level.getBiome(lightPos);
            block.cardinalLighting = level.cardinalLighting();
            block.lightEngine = level.getLightEngine();
            state.fires.add(new BlockGroupRenderState.Fire(x, y, z, block));
        }
    }

    /**
     * Plain fire when a cell lies below, otherwise fire clinging to the burnable cells beside
     * and above; null when there is nothing to burn on.
     */
    private static BlockState fireState(BlockGroupEntity group, long spot, Direction[] frame) {
        BlockState fire = Blocks.FIRE.defaultBlockState();
        // beside gives a cell id, or a negative value when no cell is there. A cell in the grid
        // direction facing world down gives plain fire whatever it is made of.
        if (group.beside(spot, frame[Direction.DOWN.ordinal()]) >= 0) return fire;
        boolean any = false;
        for (Direction side : FIRE_SIDES) {
            int cell = group.beside(spot, frame[side.ordinal()]);
            if (cell >= 0 && BlockTools.burnOdds(group.grid().state(cell)) > 0) {
                // The property is set for the side in the flame's own frame, and fireFacing later
                // turns that side onto the grid axis frame[side].
                fire = fire.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(side), true);
                any = true;
            }
        }
        return any ? fire : null;
    }

    private void refreshLight(BlockGroupEntity group, GroupMesh mesh) {
        // Integer.MIN_VALUE marks a mesh that has never been lit.
        boolean first = mesh.lightTick == Integer.MIN_VALUE;
        boolean moved = group.getX() != mesh.lightX || group.getY() != mesh.lightY || group.getZ() != mesh.lightZ;

        //Full relight on the first frame, or once the group has moved and the gate has passed;
        //bigger grids wait more ticks between full relights.
        int every = 1 + group.grid().liveCount() / 8000;
        if (first || (moved && group.tickCount - mesh.lightTick >= every)) {
            mesh.lightTick = group.tickCount;
            // A full relight also covers any block changes, so the version is recorded to skip the
            // changed-only pass until the mesh changes again.
            mesh.lightVersion = mesh.version;
            mesh.lightX = group.getX();
            mesh.lightY = group.getY();
            mesh.lightZ = group.getZ();
            mesh.relight(group, origin, rotation);
            return;
        }
        if (mesh.lightVersion != mesh.version) {
            //Relight only the changed blocks between full relights.
            mesh.lightVersion = mesh.version;
            mesh.relightChanged(group, origin, rotation);
        }
        // A slice is relit at most once per tick while the group is still. floorMod keeps the
        // index in range for a negative sum; with 40 slices, tick 100 and id 7 give slice 27.
        if (!moved && group.tickCount != mesh.sliceTick) {
            //At rest, relight one of 40 slices of the grid per tick, staggered by entity id.
            mesh.sliceTick = group.tickCount;
            mesh.relightSlice(group, origin, rotation, Math.floorMod(group.tickCount + group.getId(), GroupMesh.LIGHT_SLICES));
        }
    }

    @Override
    public void submit(BlockGroupRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // With no mesh nothing is submitted, not even super.submit.
        if (state.mesh == null) return;
        poseStack.pushPose();
        poseStack.translate(state.offset.x, state.offset.y, state.offset.z);
        // matrix is reused scratch space; rotation overwrites it with the state's rotation.
        poseStack.mulPose(matrix.rotation(state.rotation));

        state.mesh.submit(poseStack, collector, state.visible, state.masks, state.shades);
        for (BlockGroupRenderState.Special special : state.specials) {
            poseStack.pushPose();
            poseStack.translate(special.x(), special.y(), special.z());
            special.model().submit(poseStack, collector, special.light(), OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
        //Each wheel is drawn twice: at its own spin, and once more turned 45° about X.
        for (BlockGroupRenderState.Wheel wheel : state.wheels) {
            for (int copy = 0; copy < 2; copy++) {
                poseStack.pushPose();
                poseStack.translate(wheel.centre().x, wheel.centre().y, wheel.centre().z);
                // The stored quaternion is copied so that the extra 45° turn never changes the
                // wheel's own pose.
                Quaternionf turn = new Quaternionf(wheel.turn());
                if (copy == 1) turn.rotateX(Mth.PI * 0.25f);
                poseStack.mulPose(new Matrix4f().rotation(turn));
                // Scales the unit block model to the wheel size and then centres it on the wheel.
                // A radius of 0.5 gives a model 0.5 long on X and 0.75 on Y and Z.
                poseStack.scale(wheel.radius(), wheel.radius() * 1.5f, wheel.radius() * 1.5f);
                poseStack.translate(-0.5f, -0.5f, -0.5f);
                wheel.model().submit(poseStack, collector, wheel.light(), OverlayTexture.NO_OVERLAY, 0);
                poseStack.popPose();
            }
        }
        if (state.outline != null) {
            poseStack.pushPose();
            poseStack.translate(state.targetX, state.targetY, state.targetZ);
            if (state.targetModel != null) {
                // A fixed seed picks the same model parts every frame, so the crack overlay does
                // not flicker.
                random.setSeed(42L);
                parts.clear();
                state.targetModel.collectParts(random, parts);
                // A copy is passed because parts is a scratch list that is cleared and refilled
                // the next time.
                collector.submitBreakingBlockModel(poseStack, List.copyOf(parts),
                        state.crackStage, state.targetModel.hasMaterialFlag(1));
            }
            //A cell with an empty shape still gets a full-block outline.
            VoxelShape outline = state.outline.isEmpty() ? Shapes.block() : state.outline;
            collector.submitShapeOutline(poseStack, outline, RenderTypes.linesTranslucent(), 0x66000000, 2, false);
            poseStack.popPose();
        }
        //Flames are posed by the snapped grid frame rather than the group's exact rotation.
        if (!state.fires.isEmpty()) {
            Matrix4f facing = new Matrix4f().rotation(state.fireFacing);
            for (BlockGroupRenderState.Fire fire : state.fires) {
                poseStack.pushPose();
                // Moves to the cell centre, rotates and moves back, so the flame turns about its
                // own centre and stays on its cell.
                poseStack.translate(fire.x() + 0.5f, fire.y() + 0.5f, fire.z() + 0.5f);
                poseStack.mulPose(facing);
                poseStack.translate(-0.5f, -0.5f, -0.5f);
                collector.submitMovingBlock(poseStack, fire.state(), state.outlineColor);
                poseStack.popPose();
            }
        }
        poseStack.popPose();
        // Called after the group's pose has been popped, so the base renderer draws in the
        // entity's usual space.
        super.submit(state, poseStack, collector, camera);
    }
}
