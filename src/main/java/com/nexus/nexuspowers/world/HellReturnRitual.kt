/*
 * Watches block placements and neighbor updates for a flat 5x5 pattern of Blocks.f_50088_, and
 * when one completes it hands the pattern's center and a summoning player to
 * HellSoulRecall.recall. Both handlers pass the changed position to findCompletedCenter, which
 * tests each center that position could belong to through matches and requiresDust. resolve passes
 * a callback that clears the pattern, and it sets the shared resolving flag while it runs, so
 * updates caused by that clearing are ignored by both handlers.
 */
package com.nexus.nexuspowers.world

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraftforge.event.level.BlockEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object HellReturnRitual {
    private const val FLAGS = 3
    private var resolving = false

    @SubscribeEvent
    fun onRedstonePlaced(event: BlockEvent.EntityPlaceEvent) {
        // Only placements by a ServerPlayer in the level whose key equals Level.f_46428_ are
        // checked, and the placer becomes the summoner.
        if (resolving || event.placedBlock.m_60734_() !== Blocks.f_50088_) return
        val level = event.level as? ServerLevel ?: return
        if (level.m_46472_() != Level.f_46428_) return
        val player = event.entity as? ServerPlayer ?: return
        findCompletedCenter(level, event.pos)?.let { resolve(level, it, player) }
    }

    @SubscribeEvent
    fun onRedstoneChanged(event: BlockEvent.NeighborNotifyEvent) {
        if (resolving || event.state.m_60734_() !== Blocks.f_50088_) return
        val level = event.level as? ServerLevel ?: return
        if (level.m_46472_() != Level.f_46428_) return
        val center = findCompletedCenter(level, event.pos) ?: return
        // The nearest player within 24 blocks of the ritual counts as its summoner.
        val summoner = level.m_6907_()
            .minByOrNull { it.m_20275_(center.m_123341_() + 0.5, center.m_123342_().toDouble(), center.m_123343_() + 0.5) }
            ?.takeIf { it.m_20275_(center.m_123341_() + 0.5, center.m_123342_().toDouble(), center.m_123343_() + 0.5) <= 24.0 * 24.0 }
        // Distances are squared, so the limit is 576. A nearest player 20 blocks away (400)
        // qualifies, but one 25 away (625) does not. Only the single nearest player is tested, and
        // with no summoner the pattern stays in place.
        if (summoner != null) resolve(level, center, summoner)
    }

    /**
     * Tries each of the 21 pattern cells as the one the changed block fills and derives the center
     * from it. For example, a change at x=10 filling dx=2 gives a candidate center at x=8. Returns
     * the first match, or null if none matches.
     */
    private fun findCompletedCenter(level: ServerLevel, changed: BlockPos): BlockPos? {
        for (dx in -2..2) {
            for (dz in -2..2) {
                // Within -2..2 only the four cells where both offsets are odd, (±1, ±1), are
                // skipped: requiresDust(1, -1) is false, while requiresDust(1, 2) is true.
                if (!requiresDust(dx, dz)) continue
                val center = changed.m_7918_(-dx, 0, -dz)
                if (matches(level, center)) return center
            }
        }
        return null
    }

    // The 5x5 pattern must match exactly and the surrounding ring must hold no dust.
    private fun matches(level: ServerLevel, center: BlockPos): Boolean {
        for (dx in -2..2) {
            for (dz in -2..2) {
                val pos = center.m_7918_(dx, 0, dz)
                val dust = level.m_8055_(pos).m_60734_() === Blocks.f_50088_
                if (dust != requiresDust(dx, dz)) return false
                if (dust && !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                    return false
                }
            }
        }
        // Each pattern block must also stand on a block whose upward face passes m_60783_. The
        // loop walks the whole 7x7 border and checks the corners twice, so any dust touching the
        // pattern rejects it.
        for (i in -3..3) {
            if (level.m_8055_(center.m_7918_(i, 0, -3)).m_60734_() === Blocks.f_50088_) return false
            if (level.m_8055_(center.m_7918_(i, 0, 3)).m_60734_() === Blocks.f_50088_) return false
            if (level.m_8055_(center.m_7918_(-3, 0, i)).m_60734_() === Blocks.f_50088_) return false
            if (level.m_8055_(center.m_7918_(3, 0, i)).m_60734_() === Blocks.f_50088_) return false
        }
        return true
    }

    // Dust lies on every even row and every even column of the grid.
    private fun requiresDust(dx: Int, dz: Int): Boolean =
        Math.floorMod(dx, 2) == 0 || Math.floorMod(dz, 2) == 0

    private fun resolve(overworld: ServerLevel, center: BlockPos, summoner: ServerPlayer) {
        if (resolving) return
        resolving = true
        try {
            // Arrivals land 0.05 above the center's y with slot spacing 1.0. The callback that
            // sets every pattern cell to Blocks.f_50016_ runs only if recall finds Hell and
            // someone to move.
            HellSoulRecall.recall(overworld, center, summoner, center.m_123342_() + 0.05, 1.0) {
                for (dx in -2..2) {
                    for (dz in -2..2) {
                        if (requiresDust(dx, dz)) {
                            overworld.m_7731_(center.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), FLAGS)
                        }
                    }
                }
            }
        } finally {
            resolving = false
        }
    }
}
