/*
 * Defines a block that, when used in the nexuspowers:heaven dimension, sends a server player to
 * the Overworld, at their Overworld respawn point if they have one and at world spawn otherwise.
 * All work happens on the server: the use handler checks the player's dimension, works out the
 * destination and a landing height, plays particles and sounds at the anchor, and then teleports
 * the player.
 */
package com.nexus.nexuspowers.block

import net.minecraft.core.BlockPos
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.BlockHitResult
import org.joml.Vector3f

/**
 * The block has hardness 5.0 and resistance 1200.0, and its light lambda gives level 15 for every
 * state; the final predicate also returns true for every state.
 */
class HeavenAnchorBlock : Block(
    BlockBehaviour.Properties.m_284310_()
        .m_60913_(5.0f, 1200.0f)
        .m_60999_()
        .m_60918_(SoundType.f_154654_)
        .m_60953_ { 15 }
        .m_60991_({ _, _, _ -> true }),
) {

    override fun m_6227_(
        state: BlockState, level: Level, pos: BlockPos,
        player: Player, hand: InteractionHand, hit: BlockHitResult,
    ): InteractionResult {
        // The client returns SUCCESS without doing anything, so the teleport and its effects only
        // ever run on the server.
        if (level.f_46443_) return InteractionResult.SUCCESS

        val serverPlayer = player as? ServerPlayer ?: return InteractionResult.PASS

        // Outside Heaven, the player only gets an action-bar message and the use is consumed, with
        // no teleport and no effects.
        if (serverPlayer.m_284548_().m_46472_().m_135782_() !=
            ResourceLocation("nexuspowers", "heaven")
        ) {
            serverPlayer.m_240418_(
                Component.m_237113_("§bThe anchor is silent outside Heaven."), true,
            )
            return InteractionResult.CONSUME
        }

        val overworld = serverPlayer.f_8924_.m_129783_()
        // Respawn point only counts when it lies in the Overworld; otherwise use world spawn
        val destination = serverPlayer.m_8961_()
            ?.takeIf { serverPlayer.m_8963_() == Level.f_46428_ }
            ?: overworld.m_220360_()
        // The landing height is the higher of the saved Y and the heightmap top, e.g. saved Y 64
        // over ground topping at 70 gives 70.
        val safeY = maxOf(
            destination.m_123342_(),
            overworld.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                destination.m_123341_(),
                destination.m_123343_(),
            ),
        )

        // The burst and sounds are played at the anchor in Heaven before the teleport, so they
        // happen where the player is standing.
        celestialBurst(level as ServerLevel, pos)
        level.m_5594_(null, pos, SoundEvents.f_11738_, SoundSource.BLOCKS, 1.2f, 1.35f)
        level.m_5594_(null, pos, SoundEvents.f_11860_, SoundSource.BLOCKS, 0.55f, 1.8f)

        // Adding 0.5 centres the player on the block and 0.15 lifts them above it, so (10, 70, -5)
        // becomes (10.5, 70.15, -4.5); yaw and pitch are kept.
        serverPlayer.m_8999_(
            overworld,
            destination.m_123341_() + 0.5,
            safeY + 0.15,
            destination.m_123343_() + 0.5,
            serverPlayer.m_146908_(),
            serverPlayer.m_146909_(),
        )
        serverPlayer.f_19789_ = 0f
        // maxOf keeps any longer existing value, so 20 becomes 80 but 100 stays 100.
        serverPlayer.f_19802_ = maxOf(serverPlayer.f_19802_, 80)
        overworld.m_5594_(
            null,
            serverPlayer.m_20183_(),
            SoundEvents.f_12275_,
            SoundSource.PLAYERS,
            0.75f,
            1.65f,
        )
        serverPlayer.m_213846_(Component.m_237113_("§6§lTHE ANCHOR REMEMBERED YOUR HOME"))
        return InteractionResult.CONSUME
    }

    // Spawns two dust clouds centred above the block, with the cyan one 0.8 higher and more
    // tightly spread.
    private fun celestialBurst(level: ServerLevel, pos: BlockPos) {
        val centerX = pos.m_123341_() + 0.5
        val centerY = pos.m_123342_() + 1.2
        val centerZ = pos.m_123343_() + 0.5
        val gold = DustParticleOptions(Vector3f(1.0f, 0.78f, 0.25f), 1.45f)
        val cyan = DustParticleOptions(Vector3f(0.25f, 0.92f, 1.0f), 1.10f)
        level.m_8767_(gold, centerX, centerY, centerZ, 70, 1.25, 1.70, 1.25, 0.08)
        level.m_8767_(cyan, centerX, centerY + 0.8, centerZ, 55, 0.80, 1.50, 0.80, 0.05)
    }
}
