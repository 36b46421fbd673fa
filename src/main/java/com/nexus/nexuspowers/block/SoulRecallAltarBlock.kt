/*
 * Defines a short, non-full-cube altar that, when used by a server player in the Overworld, hands
 * the work to HellSoulRecall.recall with the altar's position. In any other dimension it only
 * shows a message and plays a sound. On the client it also gives off occasional small particles
 * around its top.
 */
package com.nexus.nexuspowers.block

import com.nexus.nexuspowers.world.HellSoulRecall
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.MapColor
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

/**
 * The block has hardness 5.0 and resistance 12.0, and its light lambda gives level 10 for every
 * state.
 */
class SoulRecallAltarBlock : Block(
    BlockBehaviour.Properties.m_284310_()
        .m_284180_(MapColor.f_283927_)
        .m_60913_(5.0f, 12.0f)
        .m_60999_()
        .m_60918_(SoundType.f_154677_)
        .m_60953_ { 10 }
        .m_60955_(),
) {
    // Every state uses the same stepped SHAPE, so the outline follows the altar's tiers rather
    // than a full cube.
    override fun m_5940_(
        state: BlockState,
        level: BlockGetter,
        pos: BlockPos,
        context: CollisionContext,
    ): VoxelShape = SHAPE

    override fun m_6227_(
        state: BlockState,
        level: Level,
        pos: BlockPos,
        player: Player,
        hand: InteractionHand,
        hit: BlockHitResult,
    ): InteractionResult {
        if (level.f_46443_) return InteractionResult.SUCCESS
        // Non-server levels and non-server players get PASS, so the recall only ever runs with a
        // ServerLevel and a ServerPlayer.
        val serverLevel = level as? ServerLevel ?: return InteractionResult.PASS
        val summoner = player as? ServerPlayer ?: return InteractionResult.PASS
        if (serverLevel.m_46472_() != Level.f_46428_) {
            summoner.m_240418_(
                Component.m_237113_("§8[§4Soul Recall§8] §cThe altar can only open from the Overworld."),
                true,
            )
            serverLevel.m_5594_(
                null, pos, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.80f, 0.70f,
            )
            return InteractionResult.CONSUME
        }

        // The Y argument is one block above the altar plus 0.01, e.g. 65.01 for an altar at Y 64;
        // the last argument is passed through as is.
        HellSoulRecall.recall(
            serverLevel,
            pos,
            summoner,
            pos.m_123342_() + 1.01,
            0.22,
        )
        return InteractionResult.CONSUME
    }

    override fun m_214162_(state: BlockState, level: Level, pos: BlockPos, random: RandomSource) {
        // m_188503_(3) returns 0, 1 or 2, so particles appear on about one call in three.
        if (random.m_188503_(3) != 0) return
        val angle = random.m_188500_() * Math.PI * 2.0
        // The radius spans 0.18 to 0.50 from the centre, and the spawn height is 0.72 to 0.97
        // above the block base, with a small upward drift.
        val radius = 0.18 + random.m_188500_() * 0.32
        val particle = if (random.m_188499_()) ParticleTypes.f_123745_ else ParticleTypes.f_123789_
        level.m_7106_(
            particle,
            pos.m_123341_() + 0.5 + Math.cos(angle) * radius,
            pos.m_123342_() + 0.72 + random.m_188500_() * 0.25,
            pos.m_123343_() + 0.5 + Math.sin(angle) * radius,
            0.0,
            0.012,
            0.0,
        )
    }

    companion object {
        /**
         * The shape has three tiers: a full-width base 4 pixels tall, a 14-wide layer inset by 1,
         * and an 8-wide top inset by 4 that reaches 12 pixels.
         */
        private val SHAPE: VoxelShape = Shapes.m_83124_(
            Block.m_49796_(0.0, 0.0, 0.0, 16.0, 4.0, 16.0),
            Block.m_49796_(1.0, 4.0, 1.0, 15.0, 7.0, 15.0),
            Block.m_49796_(4.0, 7.0, 4.0, 12.0, 12.0, 12.0),
        )
    }
}
