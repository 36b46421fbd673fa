/*
 * Saved data holding the packed positions of heaven chunks already built, stored for a level under
 * a fixed file name. get loads it through the level's data storage or creates an empty instance;
 * m_7176_ writes the set as a list of longs plus a schema number, and load reads the list back,
 * ignoring the schema.
 */
package com.nexus.nexuspowers.world

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.LongTag
import net.minecraft.nbt.Tag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.saveddata.SavedData

class HeavenCitySavedData : SavedData() {
    /**
     * A linked set keeps insertion order and stores a repeated chunk only once.
     */
    private val chunks = linkedSetOf<Long>()
    /**
     * The live set, not a copy: HeavenCityGenerator adds each chunk it builds.
     */
    val generatedChunks: MutableSet<Long> get() = chunks

    override fun m_7176_(tag: CompoundTag): CompoundTag {
        val list = ListTag()
        chunks.forEach { list.add(LongTag.valueOf(it)) }
        tag.put("chunks", list)
        tag.putInt("schema", 1)
        return tag
    }

    companion object {
        private const val FILE = "nexuspowers_heaven_city"

        private fun load(tag: CompoundTag): HeavenCitySavedData = HeavenCitySavedData().also { data ->
            val list = tag.getList("chunks", Tag.TAG_LONG.toInt())
            list.forEach { data.chunks.add((it as LongTag).asLong) }
        }

        fun get(level: ServerLevel): HeavenCitySavedData = level.dataStorage.computeIfAbsent(
            { load(it) },
            { HeavenCitySavedData() }, FILE
        )
    }
}
