/*
 * Persists, per level, the chunk keys the city generator has finished, under the name FILE and
 * alongside a schema number.
 */
package com.nexus.nexuspowers.world

import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.saveddata.SavedData

class HellCitySavedData : SavedData() {
    val generatedChunks = mutableSetOf<Long>()
    override fun m_7176_(tag: CompoundTag): CompoundTag {
        tag.m_128388_("generated_chunks", generatedChunks.toLongArray())
        tag.m_128405_("schema", SCHEMA)
        return tag
    }

    companion object {
        private const val FILE = "nexuspowers_hell_city"
        private const val SCHEMA = 3
        private fun load(tag: CompoundTag): HellCitySavedData {
            val data = HellCitySavedData()
            // A tag with a different schema loads as empty, so every chunk is built again under
            // the current layout.
            if (tag.m_128451_("schema") == SCHEMA) data.generatedChunks.addAll(tag.m_128467_("generated_chunks").asIterable())
            return data
        }

        fun get(level: ServerLevel): HellCitySavedData =
            level.m_8895_().m_164861_({ load(it) }, { HellCitySavedData() }, FILE)
    }
}
