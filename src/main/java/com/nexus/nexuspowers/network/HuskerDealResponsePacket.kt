/*
 * Handles a player's accept or refuse answer to a pending Husker deal, sent from client to server
 * as one boolean. On the server thread it reads the responder's stored huskerDealRequestFrom UUID.
 * On accept, it records the requester as huskerOwner, adds the responder to the requester's
 * comma-separated huskerDealPartners, syncs the requester, messages both players and broadcasts a
 * DEAL effect. A refusal only sends messages. Any pending request is then cleared and the
 * responder's data synced, so a repeated response finds the field empty and does nothing.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import java.util.UUID
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraftforge.network.NetworkEvent

class HuskerDealResponsePacket(val accept: Boolean) {
    constructor(buf: FriendlyByteBuf) : this(buf.readBoolean())

    fun encode(buf: FriendlyByteBuf) {
        buf.writeBoolean(accept)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val targetPlayer = context.sender ?: return@enqueueWork // This player received the request and clicked accept/refuse
            val targetData = targetPlayer.getNexusData()

            val requesterUUIDStr = targetData.huskerDealRequestFrom

            // An empty string means no request is pending, so a response without one passes
            // through with no messages, changes or sync.
            if (requesterUUIDStr.isNotEmpty()) {
                val server = targetPlayer.server
                val requesterUUID = UUID.fromString(requesterUUIDStr)
                val husker: ServerPlayer? = server.playerList.getPlayer(requesterUUID)

                if (accept) {
                    if (husker != null) {
                        targetData.huskerOwner = requesterUUIDStr
                        // Chain state is sent only when both players are in the same level and
                        // within 5 blocks, because 25.0 is compared against the squared distance.
                        if (husker.serverLevel() == targetPlayer.serverLevel() && husker.distanceToSqr(targetPlayer) <= 25.0) {
                            NetworkHandler.sendDealChainState(husker, targetPlayer, "husker")
                        }

                        // Add target to husker's list
                        val huskerData = husker.getNexusData()
                        // Splitting an empty string yields one empty entry, which the filter
                        // drops, so "" becomes an empty list. Adding c to "a,b" gives "a,b,c", and
                        // a UUID already present is not added twice.
                        val partners = huskerData.huskerDealPartners.split(",").filter { it.isNotEmpty() }.toMutableList()
                        val targetUUIDStr = targetPlayer.uuid.toString()

                        if (!partners.contains(targetUUIDStr)) {
                            partners.add(targetUUIDStr)
                            huskerData.huskerDealPartners = partners.joinToString(",")
                        }

                        NetworkHandler.sync(husker)

                        husker.sendSystemMessage(Component.literal("§aDeal Accepted! You now own the soul of ${targetPlayer.gameProfile.name}."))
                        targetPlayer.sendSystemMessage(Component.literal("§dDeal Accepted! You sold your soul to Husker (${husker.gameProfile.name})."))

                        NetworkHandler.sendHuskerVfx(husker.serverLevel(), HuskerVfxType.DEAL, husker.position().add(0.0, 1.0, 0.0), targetPlayer.position().add(0.0, 1.0, 0.0), 1.55f)
                    } else {
                        // When the requester is offline, no owner is recorded, but the request is
                        // still cleared below.
                        targetPlayer.sendSystemMessage(Component.literal("§cHusker is offline! Deal failed."))
                    }
                } else {
                    if (husker != null) {
                        husker.sendSystemMessage(Component.literal("§cDeal Refused! ${targetPlayer.gameProfile.name} refused your offer."))
                    }
                    targetPlayer.sendSystemMessage(Component.literal("§aYou refused the deal."))
                }

                // Clear request
                targetData.huskerDealRequestFrom = ""
                NetworkHandler.sync(targetPlayer)
            }
        }
        context.packetHandled = true
    }
}
