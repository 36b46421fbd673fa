/*
 * Holds one gate timeline per level: beginIfClosed starts a cycle only after the previous one has
 * fully closed, and HeavenGateController reads these fields each tick to pick the door step to
 * draw.
 */
package com.nexus.nexuspowers.world

import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.saveddata.SavedData

/** Durable single timeline for every Heaven Gate visitor. */
class HeavenGateSavedData : SavedData() {
    var openedAt: Long = Long.MIN_VALUE
    var closesAt: Long = Long.MIN_VALUE
    /**
     * -1 means nothing has been drawn yet, so the next redraw plays no movement effects.
     */
    var visualStep: Int = -1

    fun beginIfClosed(now: Long): Boolean {
        // Fresh data has closesAt at Long.MIN_VALUE, so the sum stays below any game time and a
        // cycle starts; with closesAt 2200, a call at 2249 is refused and one at 2250 starts a new
        // cycle.
        if (now < closesAt + HeavenGateController.CLOSE_TICKS) return false
        openedAt = now
        closesAt = now + HeavenGateController.OPEN_TICKS
        visualStep = -1
        m_77762_()
        return true
    }

    fun active(now: Long): Boolean = now < closesAt + HeavenGateController.CLOSE_TICKS

    override fun m_7176_(tag: CompoundTag): CompoundTag {
        tag.m_128356_("openedAt", openedAt)
        tag.m_128356_("closesAt", closesAt)
        tag.m_128405_("visualStep", visualStep)
        return tag
    }

    companion object {
        private const val FILE = "nexuspowers_heaven_gate"

        private fun load(tag: CompoundTag): HeavenGateSavedData = HeavenGateSavedData().also {
            it.openedAt = tag.m_128454_("openedAt")
            it.closesAt = tag.m_128454_("closesAt")
            it.visualStep = tag.m_128451_("visualStep")
        }

        fun get(level: ServerLevel): HeavenGateSavedData = level.m_8895_().m_164861_(
            ::load,
            ::HeavenGateSavedData,
            FILE
        )
    }
}
