/*
 * Client-side handlers: one loads a synced tag into a player's Nexus data, the other reloads
 * ModDebugConfig.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.ModDebugConfig
import com.nexus.nexuspowers.getNexusData
import net.minecraft.client.Minecraft
import net.minecraft.nbt.CompoundTag
import net.minecraft.world.entity.player.Player

object ClientPacketHandler {
    /**
     * Does nothing when there is no client level, when the id does not resolve to a Player, or
     * when getNexusData returns null.
     */
    fun handleSync(entityId: Int, tag: CompoundTag) {
        val level = Minecraft.m_91087_().f_91073_ ?: return
        val entity = level.m_6815_(entityId)
        if (entity is Player) {
            entity.getNexusData()?.loadNBT(tag)
        }
    }

    fun handleReload() {
        ModDebugConfig.load()
    }
}
