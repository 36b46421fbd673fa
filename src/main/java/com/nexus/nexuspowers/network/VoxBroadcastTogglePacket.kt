/*
 * Flips the sender's Vox broadcast flag on a request with no payload and shows the change with
 * particles. Work runs on the server thread and does nothing for a missing sender, a locked player
 * or any character but vox. Nullified powers produce a chat message and leave the flag unchanged.
 * After a toggle, one beam is sent whose length and scale follow the new state, five ring effects
 * are added only when turning on, and the player's data is then synced.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems

import java.util.function.Supplier

import kotlin.math.cos
import kotlin.math.sin

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraftforge.network.NetworkEvent

class VoxBroadcastTogglePacket {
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
            if (isLilithPowerLocked(player)) return@enqueueWork

            val activeChar = ModItems.getActiveCharacter(player)

            if (activeChar == "vox") {
                val playerData = player.getNexusData()
                if (playerData.abilitiesDisabledTicks > 0) {
                    player.sendSystemMessage(Component.literal("§cYour powers are nullified!"))
                    return@enqueueWork
                }

                playerData.voxBroadcastActive = !playerData.voxBroadcastActive
                val level = player.serverLevel()
                // The effect starts 0.35 blocks ahead of the eyes and reaches 5 blocks when
                // turning on or 1.5 when turning off.
                val center = player.eyePosition.add(player.lookAngle.scale(0.35))
                val reach = center.add(player.lookAngle.scale(if (playerData.voxBroadcastActive) 5.0 else 1.5))

                NetworkHandler.sendVoxVfx(level, 2, center, reach, if (playerData.voxBroadcastActive) 1.6f else 0.58f)
                if (playerData.voxBroadcastActive) {
                    val rings = 5
                    repeat(rings) { index ->
                        val theta = (Math.PI * 2.0 * index / rings) + level.random.nextDouble() * 0.2
                        val ringTarget = center.add(cos(theta) * (1.6 + level.random.nextDouble()), -0.55 + level.random.nextDouble() * 1.9, sin(theta) * (1.6 + level.random.nextDouble()))
                        NetworkHandler.sendVoxVfx(level, 0, center, ringTarget, 0.52f)
                    }
                }
                // Syncing after the flag change lets the client see the new broadcast state.
                NetworkHandler.sync(player)
            }
        }
        context.setPacketHandled(true)
    }
}
