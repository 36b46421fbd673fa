// Stand-in for the host's net.minecraft.world.level.LevelHeightAccessor.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int m_141937_();

    default int getMinBuildHeight() { return m_141937_(); }
    default int m_151558_() { return m_141937_() + getHeight(); }
    default int getMaxBuildHeight() { return m_151558_(); }
    default boolean isOutsideBuildHeight(int y) { return y < m_141937_() || y >= m_151558_(); }
}
