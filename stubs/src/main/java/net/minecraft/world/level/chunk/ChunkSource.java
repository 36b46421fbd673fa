// Stand-in for the host's net.minecraft.world.level.chunk.ChunkSource.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** Every chunk is loaded: chunks are views made on demand by the level. */
public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public boolean m_5563_(int x, int z) { return true; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
    public LevelChunk getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }
    public Level getLevel() { return level; }
}
