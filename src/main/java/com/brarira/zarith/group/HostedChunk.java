/*
 * Routes every block and block-entity read and write in this chunk to the group hosting that
 * position, which HostedBlocks.group finds from the level and the x and z coordinates. A position
 * is either one of the group's grid cells, answered by the group's grid and block-entity store, or
 * it lies beside the group. In that case the snap maps it to a real loaded world position, whose
 * state is read and turned into grid terms. Writes go only to groups, and only on a server level;
 * they create, change or remove hosted cells and run the usual placement and removal side effects.
 * Fluid state and light emission always come from getBlockState, so they follow the same routing.
 */
package com.brarira.zarith.group;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

/** A stand-in chunk that serves the blocks and block entities of the groups hosted in it. */
public final class HostedChunk extends EmptyLevelChunk {

    /**
     * @param level The chunk's level
     *
     * An empty chunk at a far-off chunk position, reading and writing through the hosted groups.
     */
    public HostedChunk(Level level) {
        // The plains biome is looked up through lookupOrThrow and getOrThrow, so construction
        // throws unless the level's registry access already holds the biome registry and that
        // entry.
        super(level, new ChunkPos(1_937_500, 0), level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS));
    }

    /**
     * @param pos A world position
     * 
     * @return The group hosting {@code pos}, or {@code null} when there is none
     */
    private BlockGroupEntity group(BlockPos pos) {
        // Only x and z go into the lookup, so the height of pos has no say in which group is
        // chosen.
        return HostedBlocks.group(this.getLevel(), pos.getX(), pos.getZ());
    }

    /** {@inheritDoc} */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockGroupEntity group = this.group(pos);
        if (group == null) {
            // VOID_AIR marks positions no group covers, while positions beside a group with
            // nothing loaded read as plain AIR below.
            return Blocks.VOID_AIR.defaultBlockState();
        }
        // A cell of -1 means pos is not one of the group's cells.
        int cell = HostedBlocks.cell(group, pos);
        if (cell != -1) { // hosted by this very group
            return group.grid().state(cell);
        }
        BlockPos world = this.beside(group, pos);
        if (world == null) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = this.getLevel().getBlockState(world);
        // The world state first goes through WorldBridge.worldRead, and then the snap converts it
        // into the state as the grid sees it.
        return group.snap().stateToGrid(WorldBridge.worldRead(this.getLevel(), world, state)); // terrain beside the group that still belongs to its chunk
    }

    /**
     * @param group A group
     * @param pos A block position
     * 
     * @return The real world position {@code pos} mirrors outside of {@code group}, or {@code null} when nothing loaded is there to show
     */
    private BlockPos beside(BlockGroupEntity group, BlockPos pos) {
        WorldBridge.Snap snap = group.snap();
        // Without a snap the group has no mapping to real terrain, so nothing beside it can be
        // shown.
        if (snap == null) {
            return null;
        }

        BlockPos world = snap.besideOf(pos);
        // Positions in unloaded chunks are refused instead of read, so reading beside a group
        // never asks the level for an unloaded chunk's blocks.
        return world == null || !this.getLevel().isLoaded(world) ? null : world;
    }

    /** {@inheritDoc} */
    @Override
    public FluidState getFluidState(BlockPos pos) {
        return this.getBlockState(pos).getFluidState();
    }

    /** {@inheritDoc} */
    @Override
    public int getLightEmission(BlockPos pos) {
        return this.getBlockState(pos).getLightEmission();
    }

    /** {@inheritDoc} */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos, LevelChunk.EntityCreationType type) {
        BlockGroupEntity group = this.group(pos);
        if (group == null) {
            return null;
        }

        // A stored block entity wins even when the cell lookup fails, and a hosted cell without
        // one returns null instead of falling through to the world.
        BlockEntity block = group.blockEntities().at(pos);
        if (block != null || HostedBlocks.cell(group, pos) != -1) { // hosted here
            return block;
        }
        BlockPos world = this.beside(group, pos);
        if (world == null) {
            return null;
        }

        BlockPos hosted = WorldBridge.hostedAt(this.getLevel(), world); // a grid cell claims to be right there
        return this.getLevel().getBlockEntity(hosted != null ? hosted : world); // then it is the group's cell; else it belongs to its chunk
    }

    /** {@inheritDoc} */
    @Override
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        // Registering is the same as setting: the entity only goes into the group's store.
        this.setBlockEntity(blockEntity);
    }

    /** {@inheritDoc} */
    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        // A block entity whose position no group hosts is dropped without notice.
        BlockGroupEntity group = this.group(blockEntity.getBlockPos());
        if (group != null) {
            group.blockEntities().put(blockEntity);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockGroupEntity group = this.group(pos);
        if (group != null) {
            group.blockEntities().remove(pos);
        }
    }

    /** {@inheritDoc} */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Client levels never change hosted blocks, and null is the same value returned when
        // nothing changed.
        if(!(this.getLevel() instanceof ServerLevel serverLevel)) {
            return null;
        }

        BlockGroupEntity group = this.group(pos);
        if (group == null) {
            return null;
        }
        int cell = HostedBlocks.cell(group, pos);
        if (cell == -1) {
            // A missing cell is only created for a non-air, non-liquid state, so air or a liquid
            // placed into an empty spot does nothing.
            if (state.isAir() || state.getBlock() instanceof LiquidBlock) {
                return null;
            }
            // gridY also takes the level, so the vertical mapping depends on it; addHostedCell
            // returns -1 when it refuses the cell.
            cell = group.addHostedCell(serverLevel, HostedBlocks.gridX(pos), HostedBlocks.gridY(serverLevel, pos), HostedBlocks.gridZ(pos), state);
            if (cell == -1) {
                return null;
            }

            // A new cell always reports AIR as the previous state, both to onPlace and to the
            // caller.
            BlockState old = Blocks.AIR.defaultBlockState();
            // Flag bit 0x200 skips onPlace here and below, and bit 0x40 is passed on as the moved
            // flag.
            if ((flags & 0x200) == 0) {
                state.onPlace(serverLevel, pos, old, (flags & 0x40) != 0);
            }
            if (group.grid().isLive(cell) && group.grid().state(cell) == state) { // only if the placed state stuck
                group.blockEntities().stateChanged(cell, state);
            }
            return old;
        }
        BlockState old = group.grid().state(cell);
        // Identity comparison works because block states are shared instances; an unchanged state
        // returns null with no side effects.
        if (old == state) {
            return null;
        }

        boolean moved = (flags & 0x40) != 0;
        boolean changed = !old.is(state.getBlock());
        // Before a block that owns a block entity is replaced by a different block, that block
        // entity gets its pre-removal side effects. This is skipped if the new state keeps the
        // block entity or flag bit 0x100 is set.
        if (changed && old.hasBlockEntity() && !state.shouldChangedStateKeepBlockEntity(old) && (flags & 0x100) == 0) {
            BlockEntity block = group.blockEntities().at(pos);
            if (block != null) {
                block.preRemoveSideEffects(pos, old);
            }
        }
        // Neighbours are told only when the block itself changes and either flag bit 1 or the
        // moved bit is set.
        boolean neighbours = changed && ((flags & 1) != 0 || moved);
        if (state.isAir() || state.getBlock() instanceof LiquidBlock) {
            // Air or a liquid written into a hosted cell removes the cell altogether instead of
            // storing that state.
            group.removeHostedCell(serverLevel, cell);
            if (neighbours) {
                old.affectNeighborsAfterRemoval(serverLevel, pos, moved);
            }
            return old;
        }
        // setCellState may leave the cell dead or holding another block, so the check below stops
        // onPlace and the block-entity update when the new block did not take.
        group.setCellState(serverLevel, cell, state);
        if (neighbours) {
            old.affectNeighborsAfterRemoval(serverLevel, pos, moved);
        }
        if (!group.grid().isLive(cell) || !group.grid().state(cell).is(state.getBlock())) {
            return null; // it did not stick
        }
        if ((flags & 0x200) == 0) {
            state.onPlace(serverLevel, pos, old, moved);
        }
        // Reaching here means the block stuck, so the block-entity store is told about this cell's
        // new state.
        group.blockEntities().stateChanged(cell, state);
        return old;
    }

    /** {@inheritDoc} */
    @Override
    public FullChunkStatus getFullStatus() {
        return FullChunkStatus.ENTITY_TICKING; // always reported as fully loaded
    }
}
