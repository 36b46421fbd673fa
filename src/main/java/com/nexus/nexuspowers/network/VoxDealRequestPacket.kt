/*
 * Handles, on the server, a Vox player's offer of a soul deal to another player named in the
 * packet. The packet carries one UTF string, written by encode and read back by the decoding
 * constructor. handle runs on the server thread through enqueueWork. It checks the sender's lock
 * state and active character, then looks up the target by name. If the target is free, it stores
 * the sender's UUID string in the target's voxDealRequestFrom. VoxDealResponsePacket later reads
 * and clears that field.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent

class VoxDealRequestPacket(val targetName: String) {

    /**
     * Decoding constructor; reads the single string that encode writes, so both must keep the same
     * field layout.
     */
    constructor(buf: FriendlyByteBuf) : this(buf.readUtf())

    fun encode(buf: FriendlyByteBuf) {
        buf.writeUtf(targetName)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            // With no server-side player sender there is nobody to act for, so the queued work
            // ends here.
            val sender = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(sender)) return@enqueueWork
            if (ModItems.getActiveCharacter(sender) != "vox") return@enqueueWork
            val server = sender.server
            val targetPlayer = server.playerList.getPlayerByName(targetName)

            if (targetPlayer != null) {
                // Compared by UUID; the name lookup can return the sender's own player.
                if (targetPlayer.uuid == sender.uuid) {
                    sender.sendSystemMessage(Component.literal("§cYou cannot make a deal with yourself!"))
                    return@enqueueWork
                }

                val targetData = targetPlayer.getNexusData()
                // A non-empty voxOwner or soulOwner means the soul is already bound, so the offer
                // is rejected rather than overwriting either owner.
                if (targetData.voxOwner.isNotEmpty() || targetData.soulOwner.isNotEmpty()) {
                    sender.sendSystemMessage(Component.literal("§c${targetPlayer.gameProfile.name}'s soul already belongs to someone else!"))
                    return@enqueueWork
                }

                // Any earlier pending offer to this target, even from another Vox, is replaced by
                // this one.
                targetData.voxDealRequestFrom = sender.uuid.toString()
                // Synced after the change, since the response packet depends on this pending field
                // being set.
                NetworkHandler.sync(targetPlayer)

                targetPlayer.sendSystemMessage(Component.literal("§b⚠️ Vox (${sender.gameProfile.name}) is offering you a deal! §ePress [E] to Accept or [N] to Refuse. §bSelling your soul binds you until Vox dies!"))
            } else {
                sender.sendSystemMessage(Component.literal("§cPlayer $targetName not found!"))
            }
        }
        // Marked handled at once, although the queued work runs later.
        context.packetHandled = true
    }
}
