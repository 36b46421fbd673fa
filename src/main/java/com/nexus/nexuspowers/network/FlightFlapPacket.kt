/*
 * Server handler for a payload-free flap request that gives the sender one upward push while a
 * flight mode is active. After the lock check, only the first branch matching the active character
 * and its flight flag runs; senders with no match get no response. A flap keeps horizontal
 * velocity, sets vertical velocity to 0.45 and clears fall distance. Eggman pays 0.4 rocket fuel,
 * Adam and Husker pay 0.15 of their bars, and Lucifer pays nothing. Running out clears the flight
 * flag and tells the player, and each matched branch ends with a sync.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.AbilityHandler
import com.nexus.nexuspowers.registry.ModItems
import java.util.function.Supplier
import kotlin.ranges.coerceAtLeast
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkEvent

class FlightFlapPacket() {
    constructor(buf: FriendlyByteBuf) : this()

    fun encode(buf: FriendlyByteBuf) {}

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val player = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(player)) return@enqueueWork
            val data = player.getNexusData()
            val level = player.serverLevel()

            val char = ModItems.getActiveCharacter(player)
            // Despite its name, this is the current horizontal velocity with the vertical part
            // replaced by 0.45. It does not use the look direction.
            val look = Vec3(player.deltaMovement.x, 0.45, player.deltaMovement.z)
            // Any positive fuel allows a flap, even below the 0.4 cost. With 0.3 fuel the flap
            // still happens, fuel clamps to 0, and the rocket is switched off in the same request.
            if (char == "eggman" && data.rocketActive && data.rocketFuel > 0) {
                player.setDeltaMovement(look)
                player.hasImpulse = true
                // Clearing fall distance means each flap cancels fall damage built up so far.
                player.fallDistance = 0f
                data.rocketFuel = (data.rocketFuel - 0.4f).coerceAtLeast(0f)
                
                // Launch exhaust trail
                NetworkHandler.sendEggmanVfx(level, EggmanVfxType.ROCKET, player.position().add(0.0, 0.2, 0.0), player.position().add(player.lookAngle), 1.15f)
                AbilityHandler.playSound(player, "eggman_rocket")

                if (data.rocketFuel <= 0) {
                    data.rocketActive = false
                    player.sendSystemMessage(Component.literal("§cRocket shoes out of fuel!"))
                }
                NetworkHandler.sync(player)
            } else if (char == "adam" && data.adamFlightActive) {
                // Unlike the rocket, the cost must be fully available first. With 0.1 left there
                // is no flap and flight ends. With exactly 0.15 the flap drains the bar to 0, but
                // flight stays on until the next request.
                if (data.adamAngelBar >= 0.15f) {
                    player.setDeltaMovement(look)
                    player.hasImpulse = true
                    player.fallDistance = 0f
                    data.adamAngelBar = (data.adamAngelBar - 0.15f).coerceAtLeast(0f)
                    NetworkHandler.sendAdamVfx(level, 4, player.position().add(0.0, 0.18, 0.0), player.position().add(player.lookAngle), 1.0f)
                } else {
                    data.adamFlightActive = false
                    player.sendSystemMessage(Component.literal("§cOut of Angel Energy! Flight disabled."))
                }
                NetworkHandler.sync(player)
            } else if (char == "husker" && data.huskerFlightActive) {
                // Follows the same rule as Adam's branch, using the magic bar and a threshold of
                // 0.15.
                if (data.huskerMagicBar >= 0.15f) {
                    player.setDeltaMovement(look)
                    player.hasImpulse = true
                    player.fallDistance = 0f
                    data.huskerMagicBar = (data.huskerMagicBar - 0.15f).coerceAtLeast(0f)
                    NetworkHandler.sendHuskerVfx(level, 5, player.position(), player.position().add(player.lookAngle), 1.0f)
                } else {
                    data.huskerFlightActive = false
                    player.sendSystemMessage(Component.literal("§cOut of Magic Energy! Flight disabled."))
                }
                NetworkHandler.sync(player)
            } else if (char == "lucifer" && data.luciferFlightActive) {
                player.setDeltaMovement(look)
                player.hasImpulse = true
                player.fallDistance = 0f
                
                // Passes the player itself rather than fixed start and end points.
                NetworkHandler.sendLuciferVfxTracked(level, 4, player, 1.0f)
                NetworkHandler.sync(player)
            }
        }
        context.setPacketHandled(true)
    }
}
