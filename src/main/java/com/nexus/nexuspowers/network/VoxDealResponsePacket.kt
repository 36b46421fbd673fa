/*
 * Handles, on the server, the target's answer to a pending Vox deal; the packet carries one
 * boolean. handle reads voxDealRequestFrom from the sender's own data, so it does nothing unless a
 * VoxDealRequestPacket set that field earlier. If the target accepts while the requester is
 * online, the code sets voxOwner and adds the sender to the requester's comma-separated
 * voxDealPartners. It then syncs the requester and sends link, impact and arc effects. A refusal
 * sends a weaker signal link back toward the Vox. Whenever a request was pending, it is cleared
 * and the sender synced, including when the Vox is offline.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import java.util.UUID
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent

class VoxDealResponsePacket(val accept: Boolean) {

    constructor(buf: FriendlyByteBuf) : this(buf.readBoolean())

    fun encode(buf: FriendlyByteBuf) {
        buf.writeBoolean(accept)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val sender = context.sender ?: return@enqueueWork
            // Named targetData because the sender of this packet is the player who received the
            // offer.
            val targetData = sender.getNexusData()
            val requesterUUIDStr = targetData.voxDealRequestFrom

            // An empty field means no offer is pending; the packet is then ignored and nothing is
            // cleared or synced.
            if (requesterUUIDStr.isNotEmpty()) {
                val server = sender.server
                val requesterUUID = UUID.fromString(requesterUUIDStr)
                // Looked up by UUID, so a requester who has gone offline gives null.
                val vox = server.playerList.getPlayer(requesterUUID)

                if (accept) {
                    if (vox != null) {
                        targetData.voxOwner = requesterUUIDStr
                        // Chain state is sent only in the same level and within 5 blocks, since
                        // 25.0 is a squared distance. For example, offsets of 3 and 4 blocks give
                        // 9 + 16 = 25, which passes.
                        if (vox.serverLevel() === sender.serverLevel() && vox.distanceToSqr(sender) <= 25.0) {
                            NetworkHandler.sendDealChainState(vox, sender, "vox")
                        }

                        // Record the target in the Vox player's partner list
                        val voxData = vox.getNexusData()
                        // Splitting an empty string gives one empty element, so the filter turns
                        // "" into an empty list. Adding "c" to "a,b" yields "a,b,c".
                        val currentPartners = voxData.voxDealPartners.split(",").filter { it.isNotEmpty() }.toMutableList()
                        val targetUUIDStr = sender.uuid.toString()
                        // The contains check keeps the partner list free of duplicates if the same
                        // player accepts again.
                        if (!currentPartners.contains(targetUUIDStr)) {
                            currentPartners.add(targetUUIDStr)
                            voxData.voxDealPartners = currentPartners.joinToString(",")
                        }
                        NetworkHandler.sync(vox)

                        val voxLevel = vox.serverLevel()
                        val targetLevel = sender.serverLevel()
                        // Anchor points sit partway up each body: a 1.8-block-tall player gives
                        // 1.188 above the feet for Vox at 0.66 and 1.116 for the target at 0.62.
                        val voxCore = vox.position().add(0.0, vox.bbHeight * 0.66, 0.0)
                        val targetCore = sender.position().add(0.0, sender.bbHeight * 0.62, 0.0)
                        // Both levels are passed, so the link effects are sent even when the
                        // players are in different levels, unlike the chain state above.
                        NetworkHandler.sendVoxVfxLink(voxLevel, voxCore, targetLevel, targetCore, VoxVfxType.CABLE, 1.05f)
                        NetworkHandler.sendVoxVfxLink(voxLevel, voxCore, targetLevel, targetCore, VoxVfxType.SIGNAL, 1.25f)

                        NetworkHandler.sendVoxVfx(targetLevel, VoxVfxType.IMPACT, targetCore, targetCore, 0.72f)

                        // The main arc starts 18 blocks above the target's core. The two side arcs
                        // start offset and lower, 2.6 and 4.1 blocks below it, land slightly off
                        // the core and have lower intensity.
                        val strikeTop = targetCore.add(0.0, 18.0, 0.0)
                        NetworkHandler.sendVoxVfx(targetLevel, VoxVfxType.ARC, strikeTop, targetCore, 2.15f)
                        NetworkHandler.sendVoxVfx(
                            targetLevel,
                            VoxVfxType.ARC,
                            strikeTop.add(1.45, -2.6, -0.7),
                            targetCore.add(0.16, 0.18, -0.12),
                            1.05f
                        )
                        NetworkHandler.sendVoxVfx(
                            targetLevel,
                            VoxVfxType.ARC,
                            strikeTop.add(-1.1, -4.1, 0.95),
                            targetCore.add(-0.14, 0.08, 0.10),
                            0.92f
                        )
                        // The closing impact uses more than twice the intensity of the first one
                        // (1.62 against 0.72).
                        NetworkHandler.sendVoxVfx(targetLevel, VoxVfxType.IMPACT, targetCore, targetCore, 1.62f)

                        vox.sendSystemMessage(Component.literal("§aDeal Accepted! You now own the soul of ${sender.gameProfile.name}."))
                        sender.sendSystemMessage(Component.literal("§bDeal Accepted! You sold your soul to Vox (${vox.gameProfile.name})."))
                    } else {
                        // No owner is set here, but the pending request is still cleared below.
                        sender.sendSystemMessage(Component.literal("§cVox is offline! Deal failed."))
                    }
                } else {
                    if (vox != null) {
                        // The refusal link runs from the target to the Vox, the reverse of the
                        // accept direction, at 0.48 intensity.
                        val targetCore = sender.position().add(0.0, sender.bbHeight * 0.62, 0.0)
                        val level = sender.serverLevel()
                        val level1 = vox.serverLevel()
                        val vec = vox.position().add(0.0, vox.bbHeight * 0.65, 0.0)

                        NetworkHandler.sendVoxVfxLink(level, targetCore, level1, vec, VoxVfxType.SIGNAL, 0.48f)
                    }
                    // The ?. call skips the message when the requester is offline, while the
                    // sender is always told.
                    vox?.sendSystemMessage(Component.literal("§cDeal Refused! ${sender.gameProfile.name} refused your offer."))
                    sender.sendSystemMessage(Component.literal("§aYou refused the deal."))
                }

                // Cleared in every branch once a request existed, so a repeated response packet
                // finds it empty and does nothing.
                targetData.voxDealRequestFrom = ""
                NetworkHandler.sync(sender)
            }
        }
        context.packetHandled = true
    }
}
