/*
 * Runs on the server to teleport an online target to the sender when the target's soulOwner equals
 * the sender's UUID string. encode and the buffer constructor carry one UUID string, and handle
 * queues the work on the server thread, then marks the packet handled at once. In the queued task,
 * any failed check returns with no message. On success, effects play at the old position in the
 * target's original level, the target is teleported into the sender's level, and then effects and
 * messages to both players follow at the arrival point.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent
import java.util.UUID
import java.util.function.Supplier

class SummonSoulPacket(val targetUUIDStr: String) {
    constructor(buf: FriendlyByteBuf) : this(buf.readUtf())
    fun encode(buf: FriendlyByteBuf) { buf.writeUtf(targetUUIDStr) }
    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val alastor = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(alastor)) return@enqueueWork
            val server = alastor.server
            val targetUUID = UUID.fromString(targetUUIDStr)
            val targetPlayer = server.playerList.getPlayer(targetUUID) ?: return@enqueueWork
            val data = targetPlayer.getNexusData()
            if (data.soulOwner == alastor.uuid.toString()) {
                val pos = alastor.position()
                val level = targetPlayer.serverLevel()
                // The old position is saved before teleportTo, because after the teleport the
                // target's position becomes the sender's.
                val oldPos = targetPlayer.position()
                val oldCenter = oldPos.add(0.0, 1.0, 0.0)
                NetworkHandler.sendAlastorVfx(level, 2, oldPos, oldPos, 0.9f)
                NetworkHandler.sendAlastorVfx(level, 3, oldCenter, oldCenter.add(0.0, 1.0, 0.0), 1.15f)
                val destLevel = alastor.serverLevel()
                targetPlayer.teleportTo(destLevel, pos.x, pos.y, pos.z, targetPlayer.yRot, targetPlayer.xRot)
                val newCenter = pos.add(0.0, 1.0, 0.0)
                NetworkHandler.sendAlastorVfx(destLevel, 2, pos, pos, 1.35f)
                NetworkHandler.sendAlastorVfx(destLevel, 3, newCenter, newCenter.add(0.0, 1.35, 0.0), 1.5f)
                // Six points circle the arrival center. Each angle is i times 60 degrees plus up
                // to 0.28 rad of random jitter, the radius is 1.8 to under 3.05, and the height is
                // 0.25 to under 1.6 above the center. For example, i=2 with no jitter and radius
                // 1.8 gives an angle of 2.094 rad and an offset of about (-0.9, h, 1.56).
                for (i in 0 until 6) {
                    val angle = i * (Math.PI / 3.0) + level.random.nextDouble() * 0.28
                    val radius = 1.8 + level.random.nextDouble() * 1.25
                    val offset = newCenter.add(kotlin.math.cos(angle) * radius, 0.25 + level.random.nextDouble() * 1.35, kotlin.math.sin(angle) * radius)
                    NetworkHandler.sendAlastorVfx(destLevel, 0, offset, newCenter, 0.75f + level.random.nextFloat() * 0.3f)
                }
                // Two points sit 1.6 blocks to each side and 0.8 back along z, and each one aims
                // 0.24 off the center toward its own side.
                for (i in 0 until 2) {
                    val side = if (i == 0) -1.0 else 1.0
                    val offset = pos.add(side * 1.6, 0.05, -0.8)
                    NetworkHandler.sendAlastorVfx(destLevel, 1, offset, newCenter.add(side * 0.24, 0.25, 0.0), 0.70f)
                }
                alastor.sendSystemMessage(Component.literal("§aSummoned the soul of ${targetPlayer.gameProfile.name}!"))
                targetPlayer.sendSystemMessage(Component.literal("§cYou were summoned by Alastor!"))
            }
        }
        context.packetHandled = true
    }
}
