/*
 * Stores pending per-player transfers in the overworld's data storage: arm records a ticket with
 * an identity and a weapon tag, peek and consume read or remove it, and armEscape swaps the ticket
 * for an escape that consumeEscape later removes. Each call that changes a map flags the data for
 * saving, and load rebuilds both maps from the saved lists.
 */
package com.nexus.nexuspowers.world

import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.server.MinecraftServer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.saveddata.SavedData
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Pending one-shot transfers into Heaven (tickets) and back out (escapes),
 * kept in the overworld's saved data so they survive a restart.
 */
class HeavenTransitSavedData : SavedData() {
    data class Ticket(val identity: String, val weapon: CompoundTag) {
        /**
         * An empty tag stands for no weapon and becomes the empty stack instead of being parsed.
         */
        fun weaponStack(): ItemStack =
            if (weapon.m_128456_()) ItemStack.f_41583_ else ItemStack.m_41712_(weapon)
    }
    /**
     * Insertion-ordered maps keep one entry per player, and arming again overwrites the earlier
     * entry.
     */
    private val tickets: MutableMap<UUID, Ticket> = LinkedHashMap()
    private val escapes: MutableMap<UUID, CompoundTag> = LinkedHashMap()

    fun arm(id: UUID, identity: String, weapon: ItemStack) {
        // An empty stack is stored as an empty tag; otherwise the stack is serialized into a fresh
        // tag.
        val tag = if (weapon.m_41619_()) CompoundTag() else weapon.m_41777_().m_41739_(CompoundTag())
        tickets[id] = Ticket(identity, tag)
        m_77762_()
    }

    fun peek(id: UUID): Ticket? = tickets[id]

    fun consume(id: UUID): Ticket? {
        val ticket = tickets.remove(id)
        if (ticket != null) m_77762_()
        return ticket
    }

    /** Records a pending escape with the given weapon and drops any ticket. */
    fun armEscape(id: UUID, weapon: ItemStack) {
        escapes[id] = if (weapon.m_41619_()) CompoundTag() else weapon.m_41777_().m_41739_(CompoundTag())
        // After this, consume returns null for the player until arm is called again.
        tickets.remove(id)
        m_77762_()
    }

    fun consumeEscape(id: UUID): CompoundTag? {
        val weapon = escapes.remove(id) ?: return null
        m_77762_()
        return weapon
    }

    override fun m_7176_(tag: CompoundTag): CompoundTag {
        val list = ListTag()
        tickets.forEach { (id, ticket) ->
            list.add(CompoundTag().apply {
                m_128362_("player", id)
                m_128359_("identity", ticket.identity)
                m_128365_("weapon", ticket.weapon.m_6426_())
            })
        }
        tag.m_128365_("tickets", list)
        val pursuit = ListTag()
        escapes.forEach { (id, weapon) ->
            pursuit.add(CompoundTag().apply {
                m_128362_("player", id)
                m_128365_("weapon", weapon.m_6426_())
            })
        }
        tag.m_128365_("escapes", pursuit)
        tag.m_128405_("schema", 1)
        return tag
    }

    companion object {
        private const val FILE = "nexuspowers_heaven_transit"

        private fun load(tag: CompoundTag): HeavenTransitSavedData = HeavenTransitSavedData().apply {
            val list = tag.m_128437_("tickets", 10)
            for (i in 0 until list.size) {
                val entry = list.m_128728_(i)
                // An entry without a player UUID is skipped rather than failing the whole load.
                val id = if (entry.m_128403_("player")) entry.m_128342_("player") else continue
                val identity = entry.m_128461_("identity")
                // Tickets whose identity is no longer in ALLOWED_IDENTITIES are dropped on load,
                // so peek and consume find nothing for that player.
                if (identity !in HeavenDimension.ALLOWED_IDENTITIES) continue
                tickets[id] = Ticket(identity, entry.m_128469_("weapon"))
            }
            val outbound = tag.m_128437_("escapes", 10)
            for (i in 0 until outbound.size) {
                val entry = outbound.m_128728_(i)
                val id = if (entry.m_128403_("player")) entry.m_128342_("player") else continue
                escapes[id] = entry.m_128469_("weapon")
            }
        }

        /**
         * Always resolves against the overworld's storage, whichever level the caller is in, and
         * creates empty data when no saved file exists.
         */
        fun get(server: MinecraftServer): HeavenTransitSavedData =
            server.m_129783_().m_8895_().m_164861_(::load, ::HeavenTransitSavedData, FILE)
    }
}
