package com.nexus.nexuspowers.world

import java.util.LinkedHashMap
import java.util.UUID

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.saveddata.SavedData

/**
 * Persistent one-shot Hell-transit ledger, keyed by player UUID.
 *
 * Each ticket records an identity and a serialized weapon and is consumed once.
 * Persisted in overworld data storage so it survives a server restart.
 */
class HellTransitSavedData : SavedData() {

    data class Ticket(val identity: String, val weapon: CompoundTag) {
        /**
         * An empty weapon tag, as stored for an empty stack, turns back into an empty stack.
         */
        fun weaponStack(): ItemStack =
            if (weapon.m_128456_()) ItemStack.f_41583_ else ItemStack.m_41712_(weapon)
    }

    /**
     * LinkedHashMap keeps arm order for the saved list. Re-arming an existing player replaces the
     * ticket but keeps its original position.
     */
    private val tickets = LinkedHashMap<UUID, Ticket>()

    // Serialized weapons stashed for the escape path, each handed back once.
    private val escapeWeapons = LinkedHashMap<UUID, CompoundTag>()

    /**
     * Replaces any earlier ticket for the same player. An empty stack is stored as an empty tag.
     */
    fun arm(playerId: UUID, identity: String, weapon: ItemStack) {
        tickets[playerId] = Ticket(identity, if (weapon.m_41619_()) CompoundTag() else weapon.m_41777_().m_41739_(CompoundTag()))
        m_77762_()
    }

    /**
     * Unlike consume, the ticket stays in place.
     */
    fun peek(playerId: UUID): Ticket? = tickets[playerId]

    fun consume(playerId: UUID): Ticket? {
        // Nothing is marked for saving when there was no ticket.
        val ticket = tickets.remove(playerId) ?: return null
        m_77762_()
        return ticket
    }

    /**
     * Stashes the weapon for the escape path and drops any pending ticket
     * for the same player.
     */
    fun armEscape(playerId: UUID, weapon: ItemStack) {
        escapeWeapons[playerId] = if (weapon.m_41619_()) CompoundTag() else weapon.m_41777_().m_41739_(CompoundTag())
        tickets.remove(playerId) // an escape supersedes any pending ticket
        m_77762_()
    }

    /** Removes and returns the stashed escape weapon, if any. */
    fun consumeEscape(playerId: UUID): CompoundTag? {
        val tag = escapeWeapons.remove(playerId) ?: return null
        m_77762_()
        return tag
    }

    override fun m_7176_(tag: CompoundTag): CompoundTag {
        val list = ListTag()
        tickets.forEach { (playerId, ticket) ->
            val entry = CompoundTag()
            entry.m_128362_("player", playerId)
            entry.m_128359_("identity", ticket.identity)
            entry.m_128365_("weapon", ticket.weapon.m_6426_())
            list.add(entry)
        }
        tag.m_128365_("tickets", list)
        val escapes = ListTag()
        escapeWeapons.forEach { (playerId, weapon) ->
            val entry = CompoundTag()
            entry.m_128362_("player", playerId)
            entry.m_128365_("weapon", weapon.m_6426_())
            escapes.add(entry)
        }
        tag.m_128365_("escapes", escapes)
        // load does not read this value.
        tag.m_128405_("schema", 2)
        return tag
    }

    companion object {
        private const val FILE = "nexuspowers_hell_transit"

        fun get(server: MinecraftServer): HellTransitSavedData =
            server.m_129783_().m_8895_().m_164861_(
                ::load,
                ::HellTransitSavedData,
                FILE
            )

        private fun load(tag: CompoundTag): HellTransitSavedData {
            val data = HellTransitSavedData()
            // 10 is the compound tag type id
            val list = tag.m_128437_("tickets", 10)
            for (i in 0 until list.size) {
                val entry = list.m_128728_(i)
                // Entries without a player id are skipped rather than failing the whole load.
                if (!entry.m_128403_("player")) continue
                val identity = entry.m_128461_("identity")
                // Tickets whose identity is not in HellDimension.ALLOWED_IDENTITIES are dropped
                // here, so they are never returned after a reload. Escape entries get no such
                // check.
                if (identity !in HellDimension.ALLOWED_IDENTITIES) continue
                data.tickets[entry.m_128342_("player")] =
                    Ticket(identity, entry.m_128469_("weapon"))
            }
            val escapes = tag.m_128437_("escapes", 10)
            for (i in 0 until escapes.size) {
                val entry = escapes.m_128728_(i)
                if (!entry.m_128403_("player")) continue
                data.escapeWeapons[entry.m_128342_("player")] = entry.m_128469_("weapon")
            }
            return data
        }
    }
}
