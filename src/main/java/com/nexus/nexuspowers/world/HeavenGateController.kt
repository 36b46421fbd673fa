package com.nexus.nexuspowers.world

import com.nexus.nexuspowers.registry.ModBlocks
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import org.joml.Vector3f

/**
 * Server clock for the Heaven Gate: doors stay open until [OPEN_TICKS] after
 * they start opening, then close over [CLOSE_TICKS]. The timeline is kept in
 * [HeavenGateSavedData], so it survives a restart.
 */
object HeavenGateController {
    const val OPEN_TICKS = 1_200L
    const val CLOSE_TICKS = 50L
    private const val OPENING_TICKS = 48L
    private const val MAX_STEP = 8
    private const val GATE_Z = 14
    private const val FLAGS = 18

    fun onArrival(level: ServerLevel) {
        val state = HeavenGateSavedData.get(level)
        val started = state.beginIfClosed(level.m_46467_())
        if (started) {
            // Played only when this arrival starts a new cycle. Later arrivals join the running
            // timeline silently.
            level.m_5594_(null, BlockPos(0, 72, GATE_Z), SoundEvents.f_11736_, SoundSource.BLOCKS, 2.2f, 1.2f)
            level.m_5594_(null, BlockPos(0, 72, GATE_Z), SoundEvents.f_11860_, SoundSource.BLOCKS, 0.75f, 1.72f)
        }
        // Forced so that an arrival redraws the doors at the current step even when the step has
        // not changed.
        tick(level, force = true)
    }

    fun tick(level: ServerLevel, force: Boolean = false) {
        val state = HeavenGateSavedData.get(level)
        val now = level.m_46467_()
        // Door step: 0 is closed, MAX_STEP is fully open.
        val step = when {
            state.openedAt == Long.MIN_VALUE -> 0
            // Opening lasts 48 ticks and step = elapsed * 8 / 48, so 30 ticks in gives step 5.
            now < state.openedAt + OPENING_TICKS ->
                (((now - state.openedAt) * MAX_STEP) / OPENING_TICKS).toInt().coerceIn(0, MAX_STEP)
            now < state.closesAt -> MAX_STEP
            // Closing lasts 50 ticks, so 25 ticks after closesAt gives 8 - 25 * 8 / 50 = 4.
            now < state.closesAt + CLOSE_TICKS ->
                (MAX_STEP - (((now - state.closesAt) * MAX_STEP) / CLOSE_TICKS).toInt())
                    .coerceIn(0, MAX_STEP)
            else -> 0
        }
        if (!force && step == state.visualStep) return
        if (!level.m_46805_(BlockPos(0, 70, GATE_Z))) return
        renderDoors(level, step)
        // A visualStep of -1 marks a fresh cycle or freshly created data, so the doors are drawn
        // without movement sound or dust.
        if (state.visualStep >= 0 && step != state.visualStep) {
            gateMovementEffects(level, step, step > state.visualStep)
        }
        state.visualStep = step
        state.m_77762_()
    }

    private fun renderDoors(level: ServerLevel, step: Int) {
        if (!level.m_46805_(BlockPos(0, 70, GATE_Z))) return
        val pos = BlockPos.MutableBlockPos()
        // Clear the whole gate plane before drawing the two panels.
        for (x in -9..8) for (y in 65..83) set(level, pos, x, y, GATE_Z, Blocks.f_50016_.m_49966_())
        // Left panel: from the outer edge up to the opening.
        for (x in (-9..(-1 - step))) {
            for (y in 65..83) panelCell(level, pos, x, y, left = true)
        }
        // Right panel: the opening grows from zero to 16 horizontal blocks by
        // the time the gate is fully open.
        for (x in (step..8)) {
            for (y in 65..83) panelCell(level, pos, x, y, left = false)
        }
    }

    /**
     * Picks the block for one cell of a 9-block door panel: gold frame,
     * sunburst and medallion ring, with gilded marble and occasional celestial
     * glass in between.
     */
    private fun panelCell(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, y: Int, left: Boolean) {
        // Column 0 is each panel's outer edge; the first and last rows close
        // the frame.
        val u = if (left) x + 9 else 8 - x
        val v = y - 65
        val frame = u == 0 || v == 0 || v == 18
        // These are two diagonals, one rising from the bottom row and one falling from the top,
        // each moving one column every two rows. Integer division makes rows 1 to 3 all hit column
        // 0.
        val sunburst = ((v - 2) / 2 == u) || ((18 - v) / 2 == u)
        // This ring is centred on x = 0, y = 73, so it straddles both panels. At y = 73, x = 4
        // gives 16 and is gold, while x = 3 gives 9 and is not.
        val solTable = (x * x + (y - 73) * (y - 73)) in 13 until 28
        val state = if (frame || sunburst || solTable) {
            ModBlocks.HALO_GOLD.get().m_49966_()
        } else if ((u + v) % 5 == 0) {
            ModBlocks.CELESTIAL_GLASS_GOLD.get().m_49966_()
        } else {
            ModBlocks.GILDED_MARBLE.get().m_49966_()
        }
        set(level, pos, x, y, GATE_Z, state)
    }

    private fun gateMovementEffects(level: ServerLevel, step: Int, opening: Boolean) {
        // Opening pitch rises from 1.25 to 1.61 at step 8. Closing pitch is 0.95 - step * 0.025,
        // so step 6 gives 0.8.
        val pitch = if (opening) 1.25f + step * 0.045f else 0.95f - step * 0.025f
        level.m_5594_(null, BlockPos(0, 72, GATE_Z), SoundEvents.f_144243_, SoundSource.BLOCKS, 1.15f, pitch)
        // This extra sound plays only when the doors reach fully closed.
        if (step == 0 && !opening) level.m_5594_(null, BlockPos(0, 72, GATE_Z), SoundEvents.f_11738_, SoundSource.BLOCKS, 1.8f, 0.8f)
        val dust = if (opening) {
            DustParticleOptions(Vector3f(1.0f, 0.78f, 0.25f), 1.25f)
        } else {
            DustParticleOptions(Vector3f(0.52f, 0.78f, 1.0f), 1.0f)
        }
        // The spread along x narrows as the gate opens, from 8 at step 0 down to the 1.0 floor at
        // steps 7 and 8.
        level.m_8767_(dust, 0.0, 73.0, GATE_Z + 0.5, 24, maxOf(1.0, 8.0 - step), 6.5, 0.6, 0.025)
    }

    private fun set(level: ServerLevel, pos: BlockPos.MutableBlockPos, x: Int, y: Int, z: Int, state: BlockState) {
        level.m_7731_(pos.m_122178_(x, y, z), state, FLAGS)
    }
}
