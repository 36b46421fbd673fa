/*
 * Handles the Alastor broadcast key on the server. Once the sender passes the Lilith lock,
 * character and nullify checks, the packet flips alastorBroadcastActive, sends effect packets
 * around the player and syncs the data back to the client.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent

/**
 * Alastor's broadcast key: flips alastorBroadcastActive (voice through noteblocks). Twin of
 * VoxBroadcastTogglePacket.
 */
class BroadcastTogglePacket {
    constructor()
    /**
     * Reads nothing, matching the empty encode.
     */
    constructor(buf: FriendlyByteBuf)

    fun encode(buf: FriendlyByteBuf) {
        // No payload.
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val player = context.sender ?: return@enqueueWork
            // All checks come before the toggle, so a refused press leaves the flag as it was.
            if (isLilithPowerLocked(player)) return@enqueueWork
            if (ModItems.getActiveCharacter(player) != "alastor") return@enqueueWork

            val data = player.getNexusData()
            if (data.abilitiesDisabledTicks > 0) {
                player.sendSystemMessage(Component.literal("§cYour powers are nullified!"))
                return@enqueueWork
            }

            data.alastorBroadcastActive = !data.alastorBroadcastActive
            val level = player.serverLevel()
            // A point 0.35 blocks ahead of the eyes, along the look direction.
            val center = player.eyePosition.add(player.lookAngle.scale(0.35))
            // A sigil at the feet when switched on, a small burst at the mouth either way.
            if (data.alastorBroadcastActive) {
                NetworkHandler.sendAlastorVfx(level, 2, player.position(), player.position(), 0.8f)
            }
            // Intensity is 0.9 when the broadcast was just switched on and 0.5 when switched off.
            NetworkHandler.sendAlastorVfx(level, 3, center, center, if (data.alastorBroadcastActive) 0.9f else 0.5f)
            NetworkHandler.sync(player)
        }
        context.setPacketHandled(true)
    }
}
