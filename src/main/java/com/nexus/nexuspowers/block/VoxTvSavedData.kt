/*
 * Holds TV positions grouped by dimension key and converts them to and from NBT. m_7176_ writes,
 * under a "dimensions" compound, one list per dimension whose entries are compounds holding x, y
 * and z ints. load reads that same layout back into fresh sets. get resolves the instance by the
 * name "vox_tv_positions", using load when saved data exists and the no-argument constructor when
 * none does.
 */
package com.nexus.nexuspowers.block

import net.minecraft.core.BlockPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.saveddata.SavedData

/**
 * Server-only world data that tracks the positions of every [VoxTekTvBlock] across all
 * dimensions. Stored in the overworld's [SavedData] storage so it survives server
 * restarts.
 *
 * Keys are dimension resource-key strings (e.g. "minecraft:overworld").
 */
class VoxTvSavedData : SavedData() {

    /**
     * Callers edit this map in place and then call m_77762_, as VoxTekTvBlock does after each add
     * or remove.
     */
    val tvPositions: MutableMap<String, MutableSet<BlockPos>> = mutableMapOf()

    override fun m_7176_(tag: CompoundTag): CompoundTag {
        val dimsTag = CompoundTag()
        for ((dim, positions) in tvPositions) {
            val list = ListTag()
            for (pos in positions) {
                val posTag = CompoundTag()
                posTag.m_128405_("x", pos.m_123341_())
                posTag.m_128405_("y", pos.m_123342_())
                posTag.m_128405_("z", pos.m_123343_())
                list.add(posTag)
            }
            dimsTag.m_128365_(dim, list)
        }
        tag.m_128365_("dimensions", dimsTag)
        return tag
    }

    companion object {
        fun load(tag: CompoundTag): VoxTvSavedData {
            val data = VoxTvSavedData()
            val dimsTag = tag.m_128469_("dimensions")
            for (dim in dimsTag.m_128431_()) {
                val list = dimsTag.m_128437_(dim, 10)
                val positions = mutableSetOf<BlockPos>()
                // Each list entry becomes one BlockPos built from its x, y and z ints, rebuilding
                // the same per-dimension sets that m_7176_ wrote.
                for (i in 0 until list.size) {
                    val posTag = list.m_128728_(i)
                    positions.add(BlockPos(posTag.m_128451_("x"), posTag.m_128451_("y"), posTag.m_128451_("z")))
                }
                data.tvPositions[dim] = positions
            }
            return data
        }

        fun get(level: ServerLevel): VoxTvSavedData {
            // Whatever level is passed, the lookup goes through the overworld's storage, so calls
            // from any dimension reach the same data.
            val overworld = level.m_7654_().m_129783_()
            return overworld.m_8895_().m_164861_(
                { tag -> load(tag) },
                { VoxTvSavedData() },
                "vox_tv_positions"
            )
        }
    }
}
