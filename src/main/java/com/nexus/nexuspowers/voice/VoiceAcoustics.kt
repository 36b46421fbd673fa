package com.nexus.nexuspowers.voice

import net.minecraft.core.BlockPos
import net.minecraft.world.level.Level
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.Vec3
import kotlin.math.floor

/**
 * What the room around a listener does to a voice: outdoor or enclosed (reverb figures for the
 * EFX reverb in VoicePlayback.updateReverb) and how much solid blocks between speaker and listener
 * muffle it (voxelGain, multiplied into the distance gain).
 */
data class AcousticResult(
    val isOutdoor: Boolean,
    val reverbDecayTime: Float,
    val reverbDiffusion: Float,
    val reverbGain: Float,
    val reverbDensity: Float,
    val voxelGain: Float
)

object VoiceAcoustics {
    /** Each solid block on the straight line costs this much gain, down to MIN_GAIN. */
    private const val BLOCK_LOSS = 0.22f
    private const val MIN_GAIN = 0.15f
    private const val ROOM_REACH = 8

    fun compute(level: Level, listener: Vec3, speaker: Vec3): AcousticResult {
        val center = blockAt(listener)
        val cx = center.m_123341_()
        val cy = center.m_123342_()
        val cz = center.m_123343_()

        // Sky: the listener's column and four around it, each open when the listener stands at
        // or above the world surface there.
        val skyOpen = { dx: Int, dz: Int -> level.m_6924_(Heightmap.Types.WORLD_SURFACE, cx + dx, cz + dz) <= cy + 1 }
        val open = listOf(0 to 0, 4 to 0, -4 to 0, 0 to 4, 0 to -4).count { (dx, dz) -> skyOpen(dx, dz) }

        // Enclosure: walk the six directions up to ROOM_REACH blocks; a ray that meets a solid
        // block counts as a wall, and the distances give the room's size.
        var walls = 0
        var reach = 0
        for ((dx, dy, dz) in DIRECTIONS) {
            for (step in 1..ROOM_REACH) {
                val hit = level.m_8055_(BlockPos(cx + dx * step, cy + dy * step, cz + dz * step)).m_280296_()
                if (hit || step == ROOM_REACH) {
                    if (hit) walls++
                    reach += step
                    break
                }
            }
        }

        // Open sky around counts only with sky overhead: a small roofed room stays enclosed.
        val isOutdoor = (skyOpen(0, 0) && open >= 3) || walls <= 2
        val size = reach / (DIRECTIONS.size * ROOM_REACH.toFloat())   // 0 = tight, 1 = large
        val enclosure = walls / DIRECTIONS.size.toFloat()

        return AcousticResult(
            isOutdoor = isOutdoor,
            reverbDecayTime = if (isOutdoor) 0.3f else 0.6f + size * 3.4f,
            reverbDiffusion = if (isOutdoor) 0.3f else 0.6f + enclosure * 0.4f,
            reverbGain = if (isOutdoor) 0f else 0.15f + enclosure * 0.25f,
            reverbDensity = if (isOutdoor) 0.2f else 1f - size * 0.5f,
            voxelGain = occlusionGain(level, listener, speaker)
        )
    }

    /** Steps along the line in half-block steps and counts each distinct solid block once. */
    private fun occlusionGain(level: Level, listener: Vec3, speaker: Vec3): Float {
        val length = listener.distanceTo(speaker)
        val steps = (length * 2).toInt().coerceAtMost(128)
        val start = blockAt(speaker)
        val end = blockAt(listener)
        var last: BlockPos? = null
        var solid = 0
        for (i in 1 until steps) {
            val t = i / steps.toDouble()
            val pos = blockAt(speaker.add(listener.subtract(speaker).scale(t)))
            if (pos == last || pos == start || pos == end) continue
            last = pos
            if (level.m_8055_(pos).m_280296_()) solid++
        }
        return (1f - solid * BLOCK_LOSS).coerceAtLeast(MIN_GAIN)
    }

    private fun blockAt(v: Vec3) = BlockPos(floor(v.x).toInt(), floor(v.y).toInt(), floor(v.z).toInt())

    private val DIRECTIONS = listOf(
        Triple(1, 0, 0), Triple(-1, 0, 0), Triple(0, 1, 0), Triple(0, -1, 0), Triple(0, 0, 1), Triple(0, 0, -1)
    )
}
