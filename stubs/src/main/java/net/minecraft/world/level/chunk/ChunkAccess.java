// Stand-in for the host's net.minecraft.world.level.chunk.ChunkAccess.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class ChunkAccess {
    protected final ChunkPos chunkPos;

    public ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    public ChunkPos m_7697_() { return chunkPos; }
    public ChunkPos getPos() { return m_7697_(); }
}
