/*
 * Teleports a Vox player, on the server, to a randomly chosen TV position stored in VoxTvSavedData
 * for the sender's current dimension. The packet carries no data, so encode writes nothing and the
 * decoding constructor reads nothing. First the sender's lock state, active character and
 * abilitiesDisabledTicks are checked. Then every other player within two blocks of the sender's
 * bounding box moves to the same spot, followed by the sender. Warp, signal and impact effects and
 * a sound follow.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.block.VoxTvSavedData
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.player.Player
import net.minecraftforge.network.NetworkEvent

class VoxTeleportPacket() {

    constructor(buf: FriendlyByteBuf) : this()

    fun encode(buf: FriendlyByteBuf) {}

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val sender = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(sender)) return@enqueueWork
            if (ModItems.getActiveCharacter(sender) == "vox") {
                val data = sender.getNexusData()
                // Any positive number of remaining disabled ticks blocks the teleport with a
                // message.
                if (data.abilitiesDisabledTicks > 0) {
                    sender.sendSystemMessage(Component.literal("§cYour powers are nullified!"))
                    return@enqueueWork
                }

                val level = sender.serverLevel()
                val tvData = VoxTvSavedData.get(level)
                // TV positions are keyed by the dimension's id string, so only TVs recorded under
                // this level's key are candidates.
                val dim = level.dimension().location().toString()

                val set = tvData.tvPositions[dim]
                // A missing entry for the dimension gives an empty list, the same result as having
                // no TVs.
                val tvs = set?.toList() ?: emptyList()

                if (tvs.isNotEmpty()) {
                    val targetPos = tvs.random()
                    // The target is the horizontal centre of the block, one block up. For example,
                    // position (10, 64, -3) gives (10.5, 65.0, -2.5).
                    val tx = targetPos.x + 0.5
                    val ty = targetPos.y + 1.0
                    val tz = targetPos.z + 0.5

                    val aabb = sender.boundingBox.inflate(2.0)
                    // Companions are searched only in the sender's level and inside its box grown
                    // by 2 on every side; the predicate leaves the sender out.
                    val nearbyPlayers = level.getEntitiesOfClass(Player::class.java, aabb) { it != sender }
                    // The sender's departure point is captured before anyone moves.
                    val playerDeparture = sender.position().add(0.0, sender.bbHeight * 0.5, 0.0)
                    // All nearby players teleport, but only the first 7 get a warp effect; the
                    // hash set makes the membership check below cheap.
                    val visualCompanions = nearbyPlayers.take(7).toHashSet()

                    nearbyPlayers.forEach { other ->
                        val departure = other.position().add(0.0, other.bbHeight * 0.5, 0.0)
                        other.teleportTo(tx, ty, tz)
                        other.resetFallDistance()
                        other.sendSystemMessage(Component.literal("§b⚡ Teleported with Vox! ⚡"))
                        if (other in visualCompanions) {
                            // Read after teleportTo, so it holds the new position.
                            val arrival = other.position().add(0.0, other.bbHeight * 0.5, 0.0)
                            NetworkHandler.sendVoxVfx(level, VoxVfxType.WARP, departure, arrival, 0.82f)
                        }
                    }

                    // The sender moves last. nearbyPlayers was collected before any teleport, so
                    // it is not searched again at the destination.
                    sender.teleportTo(tx, ty, tz)
                    sender.resetFallDistance()
                    val arrival = sender.position().add(0.0, sender.bbHeight * 0.5, 0.0)
                    NetworkHandler.sendVoxVfx(level, VoxVfxType.WARP, playerDeparture, arrival, 1.65f)
                    NetworkHandler.sendVoxVfx(level, VoxVfxType.SIGNAL, arrival, arrival.add(0.0, 2.0, 0.0), 1.05f)
                    NetworkHandler.sendVoxVfx(level, VoxVfxType.IMPACT, arrival, arrival, 0.9f)
                    // A null player argument plays the sound to every nearby player, including the
                    // sender, at the sender's new coordinates.
                    level.playSound(
                        null,
                        sender.x,
                        sender.y,
                        sender.z,
                        ModSounds.PREMIUM_TELEPORT.get(),
                        SoundSource.PLAYERS,
                        1.0f,
                        1.0f
                    )

                    sender.sendSystemMessage(Component.literal("§b⚡ Teleported to a random Vox Tek TV! ⚡"))
                } else {
                    sender.sendSystemMessage(Component.literal("§cNo Vox Tek TVs placed in this dimension!"))
                }
            }
        }
        context.packetHandled = true
    }
}
