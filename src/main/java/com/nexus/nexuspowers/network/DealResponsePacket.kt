/*
 * Resolves the sender's pending Alastor deal on the server. The requester is looked up by the UUID
 * string in dealRequestFrom. On accept with that player online, the sender's soulOwner is set, the
 * sender joins the requester's comma-separated dealPartners once, effects and a chain state are
 * sent, and both players are told. A refusal or an offline requester only sends messages; every
 * path past the empty check clears the request and syncs the sender.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import java.util.UUID
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent

/**
 * Reply to a pending Alastor deal (E accepts, N refuses). Twin of VoxDealResponsePacket and
 * HuskerDealResponsePacket: it acts only on the request stored in the sender's own data.
 */
class DealResponsePacket(val accept: Boolean) {

    constructor(buf: FriendlyByteBuf) : this(buf.readBoolean())

    fun encode(buf: FriendlyByteBuf) {
        buf.writeBoolean(accept)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val sender = context.sender ?: return@enqueueWork
            val targetData = sender.getNexusData()
            val requesterUUIDStr = targetData.dealRequestFrom
            if (requesterUUIDStr.isEmpty()) return@enqueueWork

            // Null when the requester is offline, which the accept branch reports and the refuse
            // branch skips.
            val alastor = sender.server.playerList.getPlayer(UUID.fromString(requesterUUIDStr))
            if (accept) {
                if (alastor != null) {
                    targetData.soulOwner = requesterUUIDStr
                    // Same 5-block, same-level rule as the Vox and Husker deals.
                    if (alastor.serverLevel() === sender.serverLevel() && alastor.distanceToSqr(sender) <= 25.0) {
                        // 25.0 is the squared distance: offsets of 3 and 4 blocks give 9 + 16 =
                        // 25, which still counts.
                        NetworkHandler.sendDealChainState(alastor, sender, "alastor")
                    }

                    val alastorData = alastor.getNexusData()
                    // An empty field splits to one empty string, which the filter drops, so ""
                    // becomes an empty list and "a,b" becomes two entries.
                    val partners = alastorData.dealPartners.split(",").filter { it.isNotEmpty() }.toMutableList()
                    val targetUUIDStr = sender.uuid.toString()
                    // Guards against a repeat deal with the same partner counting twice in
                    // soulsOwned.
                    if (!partners.contains(targetUUIDStr)) {
                        partners.add(targetUUIDStr)
                        alastorData.dealPartners = partners.joinToString(",")
                        alastorData.soulsOwned++
                    }
                    NetworkHandler.sync(alastor)

                    // Core points sit at 0.66 and 0.62 of each hitbox height, for example 1.188
                    // and 1.116 blocks above the feet for a height of 1.8.
                    val alastorCore = alastor.position().add(0.0, alastor.bbHeight * 0.66, 0.0)
                    val targetCore = sender.position().add(0.0, sender.bbHeight * 0.62, 0.0)
                    val level = sender.serverLevel()
                    // The tentacle joins the two only when they share a level.
                    if (alastor.serverLevel() === level) NetworkHandler.sendAlastorVfx(level, 1, alastorCore, targetCore, 1.1f)
                    NetworkHandler.sendAlastorVfx(level, 2, sender.position(), sender.position(), 1.0f)

                    alastor.sendSystemMessage(Component.literal("§aDeal Accepted! You now own the soul of ${sender.gameProfile.name}."))
                    sender.sendSystemMessage(Component.literal("§cDeal Accepted! You sold your soul to Alastor (${alastor.gameProfile.name})."))
                } else {
                    sender.sendSystemMessage(Component.literal("§cAlastor is offline! Deal failed."))
                }
            } else {
                // With the requester offline only the sender gets a message.
                alastor?.sendSystemMessage(Component.literal("§cDeal Refused! ${sender.gameProfile.name} refused your offer."))
                sender.sendSystemMessage(Component.literal("§aYou refused the deal."))
            }

            // Cleared on every path, so one offer can never be answered twice.
            targetData.dealRequestFrom = ""
            NetworkHandler.sync(sender)
        }
        context.packetHandled = true
    }
}
