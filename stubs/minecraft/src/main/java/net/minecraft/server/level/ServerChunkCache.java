// Stand-in for Minecraft's ServerChunkCache: a server level's chunks, all of them loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final LevelChunk chunk;

    ServerChunkCache(ServerLevel level) {
        chunk = new LevelChunk(level);
    }

    /** The chunk at chunkX, chunkZ; every chunk is loaded and reads the level's blocks. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunk;
    }
}
