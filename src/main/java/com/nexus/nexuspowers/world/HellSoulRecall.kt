/*
 * Moves the players in the Hell level that pass m_6084_ and not m_213877_ to slots around an
 * anchor in the given level, with particles, sounds, titles and messages. recall returns how many
 * it moved. It runs onAccepted only after confirming that the Hell level exists and holds someone,
 * so callers can consume their trigger only on success. Each target's list index picks its offset
 * in returnSlots, scaled by slotScale.
 */
package com.nexus.nexuspowers.world

import com.nexus.nexuspowers.network.NetworkHandler
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.phys.Vec3

object HellSoulRecall {
    /**
     * Nine offsets, starting with the anchor cell, then the four diagonals, then the four sides.
     * Index 9 wraps to (0, 0), so a tenth player shares the first player's spot.
     */
    private val returnSlots = listOf(
        0 to 0, -1 to -1, 1 to -1, -1 to 1, 1 to 1,
        0 to -1, 1 to 0, 0 to 1, -1 to 0,
    )

    fun recall(
        overworld: ServerLevel,
        anchor: BlockPos,
        summoner: ServerPlayer,
        arrivalY: Double,
        slotScale: Double,
        onAccepted: () -> Unit = {},
    ): Int {
        val hell = overworld.m_7654_().m_129880_(HellDimension.KEY) ?: run {
            summoner.m_240418_(Component.m_237113_("§cHell is unavailable on this server."), true)
            return 0
        }
        // filter builds a separate list, so players leaving Hell during the loop below do not
        // change the iteration.
        val stranded = hell.m_6907_().filter { it.m_6084_() && !it.m_213877_() }
        if (stranded.isEmpty()) {
            summoner.m_240418_(Component.m_237113_("§8[§4Soul Recall§8] §7No living soul is currently in Hell."), true)
            overworld.m_5594_(null, anchor, SoundEvents.f_11937_, SoundSource.BLOCKS, 0.7f, 0.55f)
            return 0
        }

        onAccepted()
        overworld.m_8767_(
            ParticleTypes.f_123745_,
            anchor.m_123341_() + 0.5, arrivalY + 0.35, anchor.m_123343_() + 0.5,
            180, 1.5, 0.6, 1.5, 0.035,
        )
        overworld.m_8767_(
            ParticleTypes.f_123789_,
            anchor.m_123341_() + 0.5, arrivalY + 1.0, anchor.m_123343_() + 0.5,
            240, 1.4, 1.3, 1.4, 0.08,
        )
        overworld.m_5594_(null, anchor, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.4f, 0.62f)
        overworld.m_5594_(null, anchor, SoundEvents.f_12287_, SoundSource.PLAYERS, 0.9f, 1.28f)

        stranded.forEachIndexed { index, target ->
            hell.m_8767_(
                ParticleTypes.f_123746_,
                target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                70, 0.5, 0.9, 0.5, 0.05,
            )
            // With anchor x 10, z 4 and slotScale 1.0, the third target (index 2, slot (1, -1))
            // lands at x 11.5, z 3.5.
            val (sx, sz) = returnSlots[index % returnSlots.size]
            val x = anchor.m_123341_() + 0.5 + sx * slotScale
            val z = anchor.m_123343_() + 0.5 + sz * slotScale
            // The target keeps its own m_146908_ and m_146909_ values. Afterwards its motion and
            // f_19789_ are reset, and f_19802_ is raised to at least 80 but never lowered.
            target.m_8999_(overworld, x, arrivalY, z, target.m_146908_(), target.m_146909_())
            target.m_20256_(Vec3.f_82478_)
            target.f_19789_ = 0f
            target.f_19802_ = maxOf(target.f_19802_, 80)
            target.f_8906_.m_9829_(ClientboundSetTitlesAnimationPacket(10, 55, 20))
            target.f_8906_.m_9829_(ClientboundSetTitleTextPacket(Component.m_237113_("§c§lSOUL RECALLED")))
            target.f_8906_.m_9829_(ClientboundSetSubtitleTextPacket(Component.m_237113_("§7A friend opened the road home")))
            target.m_213846_(
                Component.m_237113_("§8[§4Hell§8] §a${summoner.m_5446_().string} pulled your soul back to the Overworld."),
            )
            NetworkHandler.sync(target)
        }

        summoner.m_213846_(
            Component.m_237113_(
                "§8[§4Soul Recall§8] §aRecalled ${stranded.size} soul${if (stranded.size == 1) "" else "s"} from Hell.",
            ),
        )
        // The message above gives "soul" for a count of 1 and "souls" for a count of 3, and the
        // same count is returned.
        return stranded.size
    }
}
