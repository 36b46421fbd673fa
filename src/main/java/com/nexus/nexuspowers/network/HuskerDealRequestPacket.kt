/*
 * Lets a sender playing "husker" place a pending deal offer on another online player, named in the
 * packet. The name is written and read with writeUtf and readUtf. On the server, after the lock
 * and character checks, the target is looked up in the server player list. If found, the sender's
 * UUID string is stored on the target's data, the target is synced, and both players are messaged;
 * otherwise only the sender is told the target was not found.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent

class HuskerDealRequestPacket(val targetName: String) {
    constructor(buf: FriendlyByteBuf) : this(buf.readUtf())

    fun encode(buf: FriendlyByteBuf) {
        buf.writeUtf(targetName)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val sender = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(sender)) return@enqueueWork
            if (ModItems.getActiveCharacter(sender) != "husker") {
                sender.sendSystemMessage(Component.literal("§cOnly Husker can offer deals!"))
                return@enqueueWork
            }
            val server = sender.server
            // Returns null for a name that is not an online player, which leads to the not-found
            // reply.
            val targetPlayer = server.playerList.getPlayerByName(targetName)
            
            if (targetPlayer != null) {
                val targetData = targetPlayer.getNexusData()
                // Overwrites any earlier pending offer, so only the most recent sender is kept.
                // The UUID is stored as a string.
                targetData.huskerDealRequestFrom = sender.uuid.toString()
                // The sync comes before the chat messages, so the target's data already holds the
                // offer when the messages are sent.
                NetworkHandler.sync(targetPlayer)
                
                targetPlayer.sendSystemMessage(Component.literal("§d§k???§r §dHusker (${sender.gameProfile.name}) is offering you a deal! §ePress [E] to Accept or [N] to Refuse. §dSelling your soul binds you until Husker dies!"))
                sender.sendSystemMessage(Component.literal("§aDeal request sent to ${targetPlayer.gameProfile.name}."))
            } else {
                sender.sendSystemMessage(Component.literal("§cPlayer $targetName not found!"))
            }
        }
        context.setPacketHandled(true)
    }
}
