package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent

/**
 * Sent by a player whose active character is "alastor" to offer a soul deal to the online player
 * named targetName. Twin of VoxDealRequestPacket; nothing sends it today (the offer is made by
 * Alastor's ability in AbilityHandler).
 */
class DealRequestPacket(val targetName: String) {

    constructor(buf: FriendlyByteBuf) : this(buf.readUtf())

    fun encode(buf: FriendlyByteBuf) {
        buf.writeUtf(targetName)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val sender = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(sender)) return@enqueueWork
            if (ModItems.getActiveCharacter(sender) != "alastor") return@enqueueWork
            val targetPlayer = sender.server.playerList.getPlayerByName(targetName)

            if (targetPlayer == null) {
                sender.sendSystemMessage(Component.literal("§cPlayer $targetName not found!"))
                return@enqueueWork
            }
            if (targetPlayer.uuid == sender.uuid) {
                sender.sendSystemMessage(Component.literal("§cYou cannot make a deal with yourself!"))
                return@enqueueWork
            }

            val targetData = targetPlayer.getNexusData()
            if (targetData.soulOwner.isNotEmpty() || targetData.voxOwner.isNotEmpty()) {
                sender.sendSystemMessage(Component.literal("§c${targetPlayer.gameProfile.name}'s soul already belongs to someone else!"))
                return@enqueueWork
            }

            // One pending offer per target: a newer offer overwrites the previous requester.
            targetData.dealRequestFrom = sender.uuid.toString()
            NetworkHandler.sync(targetPlayer)

            targetPlayer.sendSystemMessage(Component.literal("§c⚠️ Alastor (${sender.gameProfile.name}) is offering you a deal! §ePress [E] to Accept or [N] to Refuse. §cSelling your soul binds you until Alastor dies!"))
            sender.sendSystemMessage(Component.literal("§aDeal request sent to ${targetPlayer.gameProfile.name}."))
        }
        context.packetHandled = true
    }
}
