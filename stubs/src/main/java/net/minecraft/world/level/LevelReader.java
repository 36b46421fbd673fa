// Stand-in for the host's net.minecraft.world.level.LevelReader.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    int m_6924_(Heightmap.Types type, int x, int z);

    boolean isClientSide();

    default int getHeight(Heightmap.Types type, int x, int z) { return m_6924_(type, x, z); }
    /**
     * Always true, while the game checks chunk loading.
     */
    @Deprecated default boolean m_46805_(BlockPos pos) { return true; }
    default int m_46803_(BlockPos pos) { return getMaxLightLevel(); }
}
