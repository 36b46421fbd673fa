/*
 * Runs on the server when a player asks to switch demon form on or off; the packet carries no
 * data. The queued handler drops the request if there is no sender or isLilithPowerLocked reports
 * true, and refuses any character other than "alastor" or "vox". It then flips isDemonForm.
 * Switching on fills that character's bar to 200 and sends a large effect burst with a low-pitched
 * sound. Switching off caps the bar at 100 and sends a smaller burst. Each completed toggle ends
 * with NetworkHandler.sync(player).
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import java.util.function.Supplier
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundSource
import net.minecraftforge.network.NetworkEvent

class DemonFormTogglePacket() {
    /**
     * Reads nothing because encode writes nothing; if a field is ever added, both must change
     * together.
     */
    constructor(buf: FriendlyByteBuf) : this()

    fun encode(buf: FriendlyByteBuf) {}

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            // The queued work ends here when there is no sending player.
            val player = context.sender ?: return@enqueueWork
            if (isLilithPowerLocked(player)) return@enqueueWork
            val char = ModItems.getActiveCharacter(player)
            if (char != "alastor" && char != "vox") {
                player.sendSystemMessage(Component.literal("§cOnly Alastor and Vox have Demon Forms!"))
                return@enqueueWork
            }

            val data = player.getNexusData()
            // The flag is flipped before branching, so the branches below act on the new state:
            // true means the form was just switched on.
            data.isDemonForm = !data.isDemonForm
            val level = player.serverLevel()

            if (data.isDemonForm) {
                if (char == "alastor") {
                    // Activation sets the bar to 200 whatever its current value, while
                    // deactivation only caps it, so the bar is never raised on the way out.
                    data.soulBar = 200f
                    level.playSound(null, player.x, player.y, player.z, ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1f, 0.5f)
                    
                    val center = player.position()
                    val chest = center.add(0.0, 1.10, 0.0)
                    NetworkHandler.sendAlastorVfx(level, 2, center, center, 2.15f)
                    NetworkHandler.sendAlastorVfx(level, 3, chest, chest.add(0.0, 2.2, 0.0), 2.25f)
                    // Six rays spaced π/3 (60°) apart, each shifted by up to 0.32 rad; for
                    // example, i = 2 lands between 2.094 and 2.414 rad. Each ray starts 0.72
                    // blocks out near the feet and ends 3.8 to 6.4 blocks out and 1.1 to 3.9
                    // blocks up.
                    for (i in 0 until 6) {
                        val angle = i * (Math.PI / 3.0) + level.random.nextDouble() * 0.32
                        val from = center.add(cos(angle) * 0.72, 0.08, sin(angle) * 0.72)
                        val reach = 3.8 + level.random.nextDouble() * 2.6
                        val to = center.add(cos(angle) * reach, 1.1 + level.random.nextDouble() * 2.8, sin(angle) * reach)
                        NetworkHandler.sendAlastorVfx(level, 1, from, to, 0.78f + level.random.nextFloat() * 0.28f)
                    }
                    for (i in 0 until 10) {
                        val angle = i * (Math.PI / 5.0) + level.random.nextDouble() * 0.26
                        // The x and z distances are drawn separately (2.4 to 4.8 each), so the
                        // endpoints do not lie on a true circle. Heights run from -0.25 to 4.55
                        // above the chest point.
                        val to = chest.add(cos(angle) * (2.4 + level.random.nextDouble() * 2.4), -0.25 + level.random.nextDouble() * 4.8, sin(angle) * (2.4 + level.random.nextDouble() * 2.4))
                        NetworkHandler.sendAlastorVfx(level, 0, chest, to, 0.80f + level.random.nextFloat() * 0.45f)
                    }
                    
                    player.sendSystemMessage(Component.literal("§c⚡ You have ascended to your DEMON FORM! ⚡"))
                } else {
                    data.voxElectricBar = 200f
                    level.playSound(null, player.x, player.y, player.z, ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1f, 0.8f)
                    
                    val origin = player.position()
                    val center = origin.add(0.0, 1.15, 0.0)
                    // Both beams point along the player's look vector, scaled to 4.5 and 5.5
                    // blocks, so their direction follows where the player faces.
                    NetworkHandler.sendVoxVfx(level, 2, center, center.add(player.lookAngle.scale(4.5)), 2.75f)
                    NetworkHandler.sendVoxVfx(level, 4, origin, origin.add(player.lookAngle.scale(5.5)), 1.55f)
                    // Eight sparks spaced 45° apart with up to 0.18 rad of jitter.
                    repeat(8) { i ->
                        val angle = i * (Math.PI * 2.0 / 8.0) + level.random.nextDouble() * 0.18
                        val to = center.add(cos(angle) * (2.4 + level.random.nextDouble() * 2.3), -0.5 + level.random.nextDouble() * 3.9, sin(angle) * (2.4 + level.random.nextDouble() * 2.3))
                        NetworkHandler.sendVoxVfx(level, 0, center, to, 0.78f + level.random.nextFloat() * 0.32f)
                    }
                    // Four mirrored streaks, with even i going left and odd i going right. Integer
                    // division puts i 0–1 on row 0 and i 2–3 on row 1. For example, i = 3 goes
                    // from (0.32, 0.50, 0) to (3.25, 1.60, -1.45) relative to center. These
                    // offsets are in world axes and are not turned to the player's facing.
                    repeat(4) { i ->
                        val side = if (i % 2 == 0) -1.0 else 1.0
                        val level2 = i / 2
                        val from = center.add(side * 0.32, 0.15 + level2 * 0.35, 0.0)
                        val to = center.add(side * (2.6 + level2 * 0.65), 0.35 + level2 * 1.25, -1.1 - level2 * 0.35)
                        NetworkHandler.sendVoxVfx(level, 1, from, to, 0.92f)
                    }
                    
                    player.sendSystemMessage(Component.literal("§b⚡ Vox Demon Form ACTIVATED! SYSTEM OVERCLOCK! ⚡"))
                }
            } else {
                if (char == "alastor") {
                    // Caps the bar at 100: 180 becomes 100, while 60 stays 60.
                    data.soulBar = data.soulBar.coerceAtMost(100f)
                    val center = player.position()
                    val chest = center.add(0.0, 1.0, 0.0)
                    NetworkHandler.sendAlastorVfx(level, 2, center, center, 0.82f)
                    NetworkHandler.sendAlastorVfx(level, 3, chest, chest.add(0.0, 0.8, 0.0), 0.72f)
                    for (i in 0 until 6) {
                        val angle = i * (Math.PI / 3.0) + level.random.nextDouble() * 0.22
                        // Six sparks start on a ring 2.2 to 3.2 blocks from the chest, 0 to 2.3
                        // blocks above it, and all end at the chest, so the burst moves inward.
                        val from = chest.add(cos(angle) * (2.2 + level.random.nextDouble()), level.random.nextDouble() * 2.3, sin(angle) * (2.2 + level.random.nextDouble()))
                        NetworkHandler.sendAlastorVfx(level, 0, from, chest, 0.62f + level.random.nextFloat() * 0.22f)
                    }
                } else {
                    data.voxElectricBar = data.voxElectricBar.coerceAtMost(100f)
                    val center = player.position().add(0.0, 1.05, 0.0)
                    NetworkHandler.sendVoxVfx(level, 2, center, center.add(player.lookAngle), 0.62f)
                    NetworkHandler.sendVoxVfx(level, 6, center, center, 0.50f)
                }
                // Both characters share this switch-off sound at pitch 1. Switching on uses 0.5
                // for Alastor and 0.8 for Vox.
                level.playSound(null, player.x, player.y, player.z, ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1f, 1f)
                player.sendSystemMessage(Component.literal("§7Demon Form deactivated."))
            }
            
            // Reached on both toggle paths but not on any early return, so refused requests send
            // no sync.
            NetworkHandler.sync(player)
        }
        // Marked handled straight away, before the queued work has run.
        context.setPacketHandled(true)
    }
}
