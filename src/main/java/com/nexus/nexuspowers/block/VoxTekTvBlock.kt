/*
 * Defines an invisible block that carries a VoxTekTvBlockEntity and keeps VoxTvSavedData in step
 * with where such blocks stand. m_6807_ adds the position under its dimension key after the base
 * call. m_6810_ removes it before the base call when a different block takes its place. Both edit
 * the data only on a ServerLevel with f_46443_ false, then call m_77762_, and both build the key
 * the same way from m_46472_().m_135782_().
 */
package com.nexus.nexuspowers.block

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.MapColor
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

/**
 * Invisible structural hitbox for VoxTek TV displays.
 *
 * Registers its position with the server-only [VoxTvSavedData] so placed TVs can be
 * found across server restarts.
 */
class VoxTekTvBlock : BaseEntityBlock(
    BlockBehaviour.Properties.m_284310_()
        .m_284180_(MapColor.f_283906_)
        .m_60913_(3.0f, 6.0f)
        .m_60999_()
        .m_60918_(SoundType.f_56743_)
        .m_60955_()
) {

    override fun m_142194_(pos: BlockPos, state: BlockState): BlockEntity {
        return VoxTekTvBlockEntity(pos, state)
    }

    override fun m_7514_(state: BlockState): RenderShape = RenderShape.INVISIBLE

    /**
     * The box spans -1.5 to 2.5 on x and z and 0 to 4 on y, a 4 by 4 by 4 volume centred
     * horizontally on the block's cell.
     */
    override fun m_5940_(
        state: BlockState, level: BlockGetter, pos: BlockPos, context: CollisionContext
    ): VoxelShape = Shapes.m_83048_(-1.5, 0.0, -1.5, 2.5, 4.0, 2.5)

    override fun m_6807_(
        state: BlockState, level: Level, pos: BlockPos, oldState: BlockState, isMoving: Boolean
    ) {
        super.m_6807_(state, level, pos, oldState, isMoving)
        if (!level.f_46443_ && level is ServerLevel) {
            val data = VoxTvSavedData.get(level)
            val dim = level.m_46472_().m_135782_().toString()
            // computeIfAbsent creates an empty set the first time a dimension gets a TV; because
            // it is a set, adding the same position again leaves a single entry.
            data.tvPositions.computeIfAbsent(dim) { mutableSetOf() }.add(pos.m_7949_())
            data.m_77762_()
        }
    }

    override fun m_6810_(
        state: BlockState, level: Level, pos: BlockPos, newState: BlockState, isMoving: Boolean
    ) {
        // Only a change to a different block counts as removal, so same-block state updates keep
        // the position recorded.
        if (state.m_60734_() != newState.m_60734_()) {
            if (!level.f_46443_ && level is ServerLevel) {
                val data = VoxTvSavedData.get(level)
                val dim = level.m_46472_().m_135782_().toString()
                // The ?. makes removal a no-op for a dimension with no entry; a set emptied by its
                // last removal stays in the map.
                data.tvPositions[dim]?.remove(pos)
                data.m_77762_()
            }
            super.m_6810_(state, level, pos, newState, isMoving)
        }
    }
}
