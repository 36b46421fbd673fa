// Stand-in for the host's net.minecraft.world.level.LevelWriter.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    /**
     * Takes no recursion-limit argument, unlike the game's interface, whose three-argument
     * setBlock passes 512 to a four-argument one.
     */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean isMoving);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker);

    default boolean m_7967_(Entity entity) { return false; }

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags); }
    default boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    default boolean m_46961_(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }
    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return m_46961_(pos, dropBlock); }
    default boolean addFreshEntity(Entity entity) { return m_7967_(entity); }
}
