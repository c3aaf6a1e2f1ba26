package com.brarira.zarith.physics;

import com.brarira.zarith.core.physics.TerrainSource;
import com.brarira.zarith.group.BlockGroupEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Serves the level's terrain to its physics space.
 *
 * <p>Collision boxes come straight from each block's collision shape.
 */
final class LevelTerrain implements TerrainSource {
    private final ServerLevel level;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    /**
     * The last chunk read through, cached so consecutive reads in the same chunk skip the chunk
     * lookup. The cache is only reused within the same game tick.
     */
    private LevelChunk chunk;
    /** Packed {@code cx << 32 | cz} of the cached chunk; {@code 0} is a real chunk at (0,0). */
    private long chunkKey = Long.MIN_VALUE;
    /** The game tick the cache was filled on. */
    private long chunkTime = Long.MIN_VALUE;

    LevelTerrain(ServerLevel level) {
        this.level = level;
    }

    private BlockState stateAt(int x, int y, int z) {
        long key = ((long) (x >> 4)) << 32 | ((z >> 4) & 0xFFFFFFFFL);
        long time = level.getGameTime();
        if (key != chunkKey || time != chunkTime) {
            // getChunkNow doesn't load chunks; a chunk that isn't loaded reads as air.
            chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            chunkKey = key;
            chunkTime = time;
        }
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos.set(x, y, z));
    }

    @Override
    public int minBuildY() {
        return level.getMinY();
    }

    @Override
    public int maxBuildY() {
        // One past the highest block y.
        return level.getMaxY() + 1;
    }

    @Override
    public boolean isLoaded(int blockX, int blockZ) {
        return level.hasChunk(blockX >> 4, blockZ >> 4);
    }

    @Override
    public Object stateToken(int x, int y, int z) {
        // BlockState instances are shared, so identity is enough to compare them.
        return stateAt(x, y, z);
    }

    @Override
    public void collisionBoxes(int x, int y, int z, BoxSink sink) {
        BlockState state = stateAt(x, y, z);
        if (state.isAir()) {
            return;
        }
        // Collision shapes are block-local (0..1).
        state.getCollisionShape(level, pos.set(x, y, z)).forAllBoxes(sink::box);
    }

    @Override
    public boolean isFullCube(int x, int y, int z) {
        BlockState state = stateAt(x, y, z);
        return !state.isAir() && !state.is(BlockGroupEntity.SOFT_TERRAIN)
                && state.isCollisionShapeFullBlock(level, pos.set(x, y, z));
    }

    @Override
    public boolean isSoft(int x, int y, int z) {
        return stateAt(x, y, z).is(BlockGroupEntity.SOFT_TERRAIN);
    }

    @Override
    public float friction(int x, int y, int z) {
        return BlockBodies.friction(stateAt(x, y, z).getBlock().getFriction());
    }
}
