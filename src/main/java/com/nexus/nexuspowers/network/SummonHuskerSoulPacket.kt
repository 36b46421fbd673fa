/*
 * Runs on the server when a client asks to pull another online player to the sender, but only if
 * the target's stored huskerOwner matches the sender's UUID. The packet carries one string,
 * written by encode and read back in the same order by the buffer constructor. handle queues the
 * work on the server thread and marks the packet handled at once. In the queued task, if any check
 * fails the task returns with no message. On success it sends particles at both ends, teleports
 * the target and messages both players.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent
import org.joml.Vector3f
import java.util.UUID
import java.util.function.Supplier

class SummonHuskerSoulPacket(val targetUUIDStr: String) {
    constructor(buf: FriendlyByteBuf) : this(buf.readUtf())
    fun encode(buf: FriendlyByteBuf) { buf.writeUtf(targetUUIDStr) }
    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val husker = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(husker)) return@enqueueWork
            val server = husker.server
            val targetUUID = UUID.fromString(targetUUIDStr)
            val targetPlayer = server.playerList.getPlayer(targetUUID) ?: return@enqueueWork
            val data = targetPlayer.getNexusData()
            // Ownership is checked by comparing strings, so huskerOwner must hold the sender's
            // UUID in the hyphenated form that UUID.toString produces.
            if (data.huskerOwner == husker.uuid.toString()) {
                val pos = husker.position()
                val level = targetPlayer.serverLevel()
                val destLevel = husker.serverLevel()
                // These particles go to the target's old level at its old coordinates, so they
                // must be sent before teleportTo, which moves the target to the sender.
                level.sendParticles(ParticleTypes.PORTAL, targetPlayer.x, targetPlayer.y + 1.0, targetPlayer.z, 20, 0.5, 0.5, 0.5, 0.05)
                targetPlayer.teleportTo(destLevel, pos.x, pos.y, pos.z, targetPlayer.yRot, targetPlayer.xRot)
                val huskerRed = Vector3f(0.8f, 0.0f, 0.0f)
                val darkRed = Vector3f(0.3f, 0.0f, 0.0f)
                val huskerDust = DustParticleOptions(huskerRed, 1.3f)
                val darkRedDust = DustParticleOptions(darkRed, 1.3f)
                destLevel.sendParticles(huskerDust, pos.x, pos.y + 1.0, pos.z, 30, 0.6, 0.8, 0.6, 0.02)
                destLevel.sendParticles(darkRedDust, pos.x, pos.y + 1.0, pos.z, 30, 0.6, 0.8, 0.6, 0.02)
                destLevel.sendParticles(ParticleTypes.PORTAL, pos.x, pos.y + 1.0, pos.z, 20, 0.6, 0.8, 0.6, 0.05)
                husker.sendSystemMessage(Component.literal("§aSummoned the soul of ${targetPlayer.gameProfile.name}!"))
                targetPlayer.sendSystemMessage(Component.literal("§dYou were summoned by Husker!"))
            }
        }
        context.packetHandled = true
    }
}
