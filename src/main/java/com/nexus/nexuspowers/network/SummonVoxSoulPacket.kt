/*
 * Runs on the server to move an online target to the sender when the target's voxOwner matches the
 * sender's UUID string, then links the old and new spots with effects. encode and the buffer
 * constructor carry one UUID string, and handle queues the work and marks the packet handled at
 * once. Any failed check ends the task with no message.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent
import java.util.UUID
import java.util.function.Supplier

class SummonVoxSoulPacket(val targetUUIDStr: String) {
    constructor(buf: FriendlyByteBuf) : this(buf.readUtf())

    fun encode(buf: FriendlyByteBuf) {
        buf.writeUtf(targetUUIDStr)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val vox = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(vox)) return@enqueueWork
            val server = vox.server

            val targetUUID = UUID.fromString(targetUUIDStr)
            val targetPlayer = server.playerList.getPlayer(targetUUID) ?: return@enqueueWork
            val data = targetPlayer.getNexusData()

            if (data.voxOwner == vox.uuid.toString()) {
                val pos = vox.position()
                val oldLevel = targetPlayer.serverLevel()
                val voxLevel = vox.serverLevel()
                // The start point is the target's mid-height, taken before the teleport so that it
                // lies in the old level.
                val from = targetPlayer.position().add(0.0, targetPlayer.bbHeight * 0.5, 0.0)

                targetPlayer.teleportTo(voxLevel, pos.x, pos.y, pos.z, targetPlayer.yRot, targetPlayer.xRot)

                // The level and position are read again after teleportTo, so the end point is
                // wherever the target actually landed.
                val newLevel = targetPlayer.serverLevel()
                val to = targetPlayer.position().add(0.0, targetPlayer.bbHeight * 0.5, 0.0)

                NetworkHandler.sendVoxVfxLink(oldLevel, from, newLevel, to, 3, 1.35f)
                NetworkHandler.sendVoxVfxLink(voxLevel, vox.eyePosition, newLevel, to, 1, 0.68f)
                NetworkHandler.sendVoxVfx(newLevel, 6, to, to, 0.82f)
                vox.sendSystemMessage(Component.literal("§aSummoned the soul of ${targetPlayer.gameProfile.name}!"))
                targetPlayer.sendSystemMessage(Component.literal("§bYou were summoned by Vox!"))
            }
        }
        context.packetHandled = true
    }
}
