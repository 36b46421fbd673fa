/*
 * Defines an invisible block whose behaviour lives in a MightOfLilithBlockEntity. m_142194_
 * creates that entity, and m_142354_ supplies a ticker that forwards to its tick. m_6227_ and
 * m_6256_ look the entity up at the position, stop early when level.f_46443_ is set, and hand off
 * to canPlayerInteract, openConsole or onAttackedByPlayer. When a different block replaces it,
 * m_6810_ calls releasePowerSource before the base removal logic runs.
 */
package com.nexus.nexuspowers.block

import com.nexus.nexuspowers.item.MightOfLilithKeyItem
import com.nexus.nexuspowers.registry.ModBlocks
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityTicker
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.MapColor
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

/**
 * Invisible block hosting a [MightOfLilithBlockEntity].
 *
 * While accessible, right click opens the command console server-side. When the key
 * item is held, right click uses the item instead.
 */
class MightOfLilithBlock : BaseEntityBlock(
    BlockBehaviour.Properties.m_284310_()
        .m_284180_(MapColor.f_283906_)
        .m_60913_(50.0f, 1200.0f)
        .m_60999_()
        .m_60955_()
) {

    override fun m_142194_(pos: BlockPos, state: BlockState): BlockEntity {
        return MightOfLilithBlockEntity(pos, state)
    }

    override fun <T : BlockEntity> m_142354_(
        level: Level,
        state: BlockState,
        type: BlockEntityType<T>
    ): BlockEntityTicker<T>? {
        // No ticker is returned when f_46443_ is set, so tick only ever runs where that flag is
        // false.
        if (level.f_46443_) return null
        // The type check keeps this ticker off other block entity types, and the as? cast makes
        // the lambda do nothing for any other entity class.
        return if (type == ModBlocks.MIGHT_OF_LILITH_ENTITY.get()) {
            BlockEntityTicker { l, p, s, be ->
                (be as? MightOfLilithBlockEntity)?.tick(l, p, s)
            }
        } else null
    }

    override fun m_7514_(state: BlockState): RenderShape = RenderShape.INVISIBLE

    /**
     * The six numbers span -2 to 3 on x, 0 to 5 on y and -6.375 to 3 on z, so this shape reaches
     * far past the block's own cell.
     */
    override fun m_5940_(
        state: BlockState, level: BlockGetter, pos: BlockPos, context: CollisionContext
    ): VoxelShape = Shapes.m_83048_(-2.0, 0.0, -6.375, 3.0, 5.0, 3.0)

    /**
     * Unlike the shape above, this override returns the same Shapes.m_83144_() for every state and
     * position.
     */
    override fun m_5939_(
        state: BlockState, level: BlockGetter, pos: BlockPos, context: CollisionContext
    ): VoxelShape = Shapes.m_83144_()

    override fun m_6227_(
        state: BlockState,
        level: Level,
        pos: BlockPos,
        player: Player,
        hand: InteractionHand,
        hit: BlockHitResult
    ): InteractionResult {
        if (level.f_46443_) return InteractionResult.SUCCESS
        // FAIL is returned if no MightOfLilithBlockEntity is at pos, and also when
        // canPlayerInteract rejects the player, so neither the key nor the console is tried.
        val be = level.m_7702_(pos) as? MightOfLilithBlockEntity ?: return InteractionResult.FAIL
        if (!be.canPlayerInteract(player)) return InteractionResult.FAIL

        val heldItem = player.m_21120_(hand).m_41720_()
        // A held key item takes precedence over the console: the click goes to its m_6225_ with a
        // UseOnContext built from this hit, and its result is returned unchanged.
        if (heldItem is MightOfLilithKeyItem) {
            return heldItem.m_6225_(UseOnContext(player, hand, hit))
        }

        be.openConsole(player)
        return InteractionResult.CONSUME
    }

    override fun m_6256_(
        state: BlockState, level: Level, pos: BlockPos, player: Player
    ) {
        if (level.f_46443_) return
        val be = level.m_7702_(pos) as? MightOfLilithBlockEntity ?: return
        be.onAttackedByPlayer(player)
    }

    override fun m_6810_(
        state: BlockState, level: Level, pos: BlockPos, newState: BlockState, isMoving: Boolean
    ) {
        // Cleanup runs only when the block itself changes, not when only the state of the same
        // block changes; super.m_6810_ is likewise called only in that case.
        if (state.m_60734_() != newState.m_60734_()) {
            val be = level.m_7702_(pos) as? MightOfLilithBlockEntity
            // releasePowerSource is called before the super call, using the entity looked up just
            // before it.
            be?.releasePowerSource()
            super.m_6810_(state, level, pos, newState, isMoving)
        }
    }
}
