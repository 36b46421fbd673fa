/*
 * Stores, per world, the player names that have already received their login item. get returns the
 * instance from the server's data storage under "world_weapon_spawn_data", loading it through load
 * or creating an empty one. m_7176_ writes the set back as a list of strings. Callers must call
 * setDirty after adding names so the change is saved.
 */
package com.nexus.nexuspowers.event

import java.util.LinkedHashSet

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.saveddata.SavedData

class WorldWeaponSpawnData : SavedData() {
    /**
     * LinkedHashSet ignores duplicate names and keeps insertion order, so the saved list follows
     * the order names were added.
     */
    val spawnedPlayers: MutableSet<String> = LinkedHashSet()

    override fun m_7176_(tag: CompoundTag): CompoundTag {
        val list = ListTag()
        for (name in spawnedPlayers) {
            list.add(StringTag.m_129297_(name))
        }
        tag.m_128365_("spawned_players", list)
        return tag
    }

    companion object {
        /**
         * Reads through m_129783_, so every level passed in shares one instance.
         */
        fun get(level: ServerLevel): WorldWeaponSpawnData =
            level.m_7654_().m_129783_().m_8895_().m_164861_(
                ::load,
                { WorldWeaponSpawnData() },
                "world_weapon_spawn_data",
            )

        fun load(tag: CompoundTag): WorldWeaponSpawnData {
            val data = WorldWeaponSpawnData()
            // 8 is the NBT string tag id, matching the StringTag entries that m_7176_ writes.
            val list = tag.m_128437_("spawned_players", 8)
            for (i in 0 until list.size) data.spawnedPlayers.add(list.m_128778_(i))
            return data
        }
    }
}
