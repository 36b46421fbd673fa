/*
 * Runs on the server to spawn a named dolphin with no gravity as the sender's summon, tagged so
 * that it can be found again by owner. The packet has no fields: encode writes nothing and the
 * buffer constructor reads nothing, so both sides agree on an empty body. The queued task checks,
 * in this order, the lock, that the active character is "vox", that abilities are not disabled,
 * that voxElectricBar is at least 100, and that the sender owns no summon nearby. Every failed
 * check except the lock sends a message and stops. On success it stores the entity id, sends
 * effects and a sound, and syncs the player.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.EntityType
import net.minecraftforge.network.NetworkEvent
import java.util.function.Supplier

class SummonShokwavPacket() {

    constructor(@Suppress("UNUSED_PARAMETER") buf: FriendlyByteBuf) : this()

    fun encode(buf: FriendlyByteBuf) {
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val player = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(player)) return@enqueueWork
            val level = player.serverLevel()
            val data = player.getNexusData()

            val activeChar = ModItems.getActiveCharacter(player)
            if (activeChar != "vox") {
                player.sendSystemMessage(Component.literal("§cOnly Vox can summon Shok.Wav!"))
                return@enqueueWork
            }
            if (data.abilitiesDisabledTicks > 0) {
                player.sendSystemMessage(Component.literal("§cYour powers are nullified!"))
                return@enqueueWork
            }

            if (data.voxElectricBar < 100f) {
                player.sendSystemMessage(Component.literal("§cNot enough energy! Needs 100% Vox Dei Bar."))
                return@enqueueWork
            }

            // A match needs both the shared tag and this per-owner tag, so one player's summon
            // does not count against another player.
            val shockwaveTag = "vox_owner_${player.uuid}"
            // Only entities inside the player's bounding box grown by 128 blocks on each side are
            // searched, so a summon farther away is not found here.
            val searchBox = player.boundingBox.inflate(128.0)
            val activeShockwaves = level.getEntities(player, searchBox) {
                "nexuspowers_shockwave" in it.tags && shockwaveTag in it.tags
            }
            if (activeShockwaves.isNotEmpty()) {
                player.sendSystemMessage(Component.literal("§cShok.Wav is already active!"))
                return@enqueueWork
            }

            // create can return null; if it does, nothing is spawned, no message is sent and the
            // player is not synced.
            val dolphin = EntityType.DOLPHIN.create(level)
            if (dolphin != null) {
                dolphin.moveTo(player.position())

                dolphin.setCustomName(Component.literal("§bShok.Wav"))
                dolphin.isCustomNameVisible = true
                dolphin.addTag("nexuspowers_shockwave")
                dolphin.addTag(shockwaveTag)
                dolphin.isNoGravity = true
                level.addFreshEntity(dolphin)

                // The numeric entity id is stored in the player data so other code can look up
                // this summon.
                data.shockwaveEntityId = dolphin.id

                val shockwaveCore = dolphin.position().add(0.0, 0.55, 0.0)
                NetworkHandler.sendVoxVfx(level, 2, shockwaveCore, shockwaveCore.add(0.0, 1.6, 0.0), 1.25f)
                NetworkHandler.sendVoxVfx(level, 4, shockwaveCore, shockwaveCore.add(player.lookAngle.scale(2.8)), 0.72f)
                // Five points are spaced 72 degrees apart on a circle of radius 1.4 around the
                // core, with heights alternating between -0.2 (even i) and 0.3 (odd i). For
                // example, i=1 gives an angle of 1.257 rad and an offset of about (0.43, 0.3,
                // 1.33).
                for (i in 0 until 5) {
                    val angle = i * Math.PI * 2.0 / 5.0
                    val offset = shockwaveCore.add(
                        kotlin.math.cos(angle) * 1.4,
                        -0.2 + (i % 2) * 0.5,
                        kotlin.math.sin(angle) * 1.4
                    )
                    NetworkHandler.sendVoxVfx(level, 0, offset, shockwaveCore, 0.55f)
                }
                level.playSound(null, player.x, player.y, player.z, ModSounds.PREMIUM_MOTION.get(), SoundSource.PLAYERS, 1f, 1f)

                player.sendSystemMessage(Component.literal("§b⚡ Shok.Wav has been summoned to fight by your side! ⚡"))
                NetworkHandler.sync(player)
            }
        }
        context.packetHandled = true
    }
}
