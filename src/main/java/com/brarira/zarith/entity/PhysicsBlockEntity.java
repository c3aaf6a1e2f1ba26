/*
 * Builds a physics-driven block group whose behaviour is set by a synced byte of flags: COLLISION
 * turns on the solid hull, and FLOATS turns on buoyancy, current and sway. The single-block
 * factories wrap one state in a one-cell grid and shift the grid's origin corner so the turned
 * block's centre lands on the requested point. Group saves carry the flags under "Flags". A save
 * holding a "block_state" key is instead rebuilt as a one-cell grid from its own rotation and
 * velocities.
 */
package com.brarira.zarith.entity;

import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.CellKind;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** A physics-driven block group with per-entity behaviour flags. */
public class PhysicsBlockEntity extends BlockGroupEntity {

    /**
     * Bits ORed into the flags value; any other bits are kept but ignored here.
     */
    public static final int COLLISION = 1;
    public static final int FLOATS = 2;
    /**
     * Held as a byte, so setFlags keeps only the low 8 bits of the int it is given.
     */
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(PhysicsBlockEntity.class, EntityDataSerializers.BYTE);

    /** Divides a cell's density to give a floating block's buoyancy. */
    private static final float FLOAT_DEPTH = 0.6f;

    /** Current speed for a floating block. */
    private static final float CURRENT_SPEED = 1.5f;

    /** Sway amount for a floating block. */
    private static final double WATER_SWAY = 0.4;

    @Override
    protected boolean bearsLoad() {
        return true;
    }

    public PhysicsBlockEntity(EntityType<? extends PhysicsBlockEntity> type, Level level) {
        super(type, level);
    }

    public static PhysicsBlockEntity create(ServerLevel level, BlockState state, Vec3 at, int flags) {
        // Passes a fresh identity rotation, so the block is unturned.
        return create(level, state, at, new Quaternionf(), flags);
    }

    /**
     * A single-block physics entity turned by {@code rotation}. {@code at} is the centre of the
     * turned block.
     */
    public static PhysicsBlockEntity create(
            ServerLevel level, BlockState state, Vec3 at, Quaternionf rotation, int flags) {
        BlockGrid grid = new BlockGrid();
        grid.add(0, 0, 0, state, CellKind.SOLID);
        // Offset the grid's origin corner so the turned block's centre lands on at.
        Vector3f turnedCentre = new Quaternionf(rotation).transform(new Vector3f(0.5f, 0.5f, 0.5f));
        // Example: with the identity rotation turnedCentre is (0.5, 0.5, 0.5), so at = (10.5,
        // 64.5, 3.5) gives an origin of (10, 64, 3).
        return create(level, grid, new Vector3d(
                at.x - turnedCentre.x, at.y - turnedCentre.y, at.z - turnedCentre.z), rotation, flags);
    }

    /** A physics block carrying a whole group, hanging at its grid's origin corner. */
    public static PhysicsBlockEntity create(ServerLevel level, BlockGrid grid, Vector3d origin, Quaternionf rotation, int flags) {
        PhysicsBlockEntity entity = new PhysicsBlockEntity(ZarithEntities.physicsBlock(), level);
        entity.setFlags(flags);
        // The rotation is copied, so later changes to the caller's quaternion don't reach the
        // entity; both velocities start at zero.
        entity.setup(grid, origin, new Quaternionf(rotation), new Vector3f(), new Vector3f());
        return entity;
    }

    @Override
    protected BlockGroupEntity newPiece(ServerLevel level) {
        // Pieces split off the group are built as this same entity type.
        return new PhysicsBlockEntity(ZarithEntities.physicsBlock(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FLAGS, (byte) 0);
    }

    public int flags() {
        return entityData.get(DATA_FLAGS);
    }

    public void setFlags(int flags) {
        entityData.set(DATA_FLAGS, (byte) flags);
    }

    public boolean floats() {
        return (flags() & FLOATS) != 0;
    }

    /** The block in the first cell, or air if that cell is empty. */
    public BlockState getBlockState() {
        // Looks only at cell index 0, which the single-block factories fill.
        return grid.exists(0) ? grid.state(0) : Blocks.AIR.defaultBlockState();
    }

    @Override
    protected boolean wantsSolid() {
        return (flags() & COLLISION) != 0;
    }

    @Override
    protected float buoyancy(int cell) {
        // Example: a cell density of 1.2 gives 1.2 / 0.6 = 2.0; with FLOATS clear it is 0.
        return floats() ? cellDensity(cell) / FLOAT_DEPTH : 0;
    }

    @Override
    protected float currentSpeed() {
        return floats() ? CURRENT_SPEED : 0;
    }

    @Override
    protected double swayAmount() {
        return floats() ? WATER_SWAY : 0;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // The presence of this key picks the single-block format over the group format.
        Optional<BlockState> legacy = input.read("block_state", BlockState.CODEC);
        if (legacy.isEmpty()) {
            super.readAdditionalSaveData(input); // a generic multi-block group
            return;
        }
        // This format reads the lowercase "flags" key, while readGroup and writeGroup use "Flags";
        // a missing value gives 0.
        setFlags(input.getByteOr("flags", (byte) 0));
        BlockGrid one = new BlockGrid();
        one.add(0, 0, 0, legacy.get(), CellKind.SOLID);
        // A missing rotation becomes the identity, and normalize keeps it a unit quaternion.
        Quaternionf turn = input.read("rotation", ExtraCodecs.QUATERNIONF)
                .map(Quaternionf::new).orElseGet(Quaternionf::new).normalize();
        // The legacy position is the block's bottom centre; its centre sits 0.5 above.
        Vector3f raised = turn.transform(new Vector3f(0.5f, 0.5f, 0.5f));
        // Here the stored position is the bottom centre. Example: identity rotation at (10.5, 64,
        // 3.5) gives raised (0.5, 0.5, 0.5), so the origin is (10, 64, 3) and the block's centre
        // sits at y 64.5.
        setup(one, new Vector3d(getX() - raised.x, getY() + 0.5 - raised.y, getZ() - raised.z),
                turn,
                input.read("linear_velocity", ExtraCodecs.VECTOR3F).map(Vector3f::new)
                        .orElseGet(Vector3f::new),
                input.read("angular_velocity", ExtraCodecs.VECTOR3F).map(Vector3f::new)
                        .orElseGet(Vector3f::new));
        setGlowingTag(false);
    }

    @Override
    protected void readGroup(CompoundTag tag) {
        super.readGroup(tag);
        // Reads the flags after the parent has read the group; a missing tag gives 0, which clears
        // both COLLISION and FLOATS.
        setFlags(tag.getByteOr("Flags", (byte) 0));
    }

    @Override
    protected void writeGroup(CompoundTag tag) {
        super.writeGroup(tag);
        tag.putByte("Flags", (byte) flags());
    }
}
