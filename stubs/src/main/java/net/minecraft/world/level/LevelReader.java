// Stand-in for the host's net.minecraft.world.level.LevelReader.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    int m_6924_(Heightmap.Types type, int x, int z);

    boolean isClientSide();

    default int getHeight(Heightmap.Types type, int x, int z) { return m_6924_(type, x, z); }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), m_6924_(type, pos.getX(), pos.getZ()), pos.getZ()); }
    default boolean isEmptyBlock(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    @Deprecated default boolean m_46805_(BlockPos pos) { return true; }
    @Deprecated default boolean hasChunkAt(BlockPos pos) { return m_46805_(pos); }
    default int m_46803_(BlockPos pos) { return getMaxLightLevel(); }
    default int getMaxLocalRawBrightness(BlockPos pos) { return m_46803_(pos); }
}
