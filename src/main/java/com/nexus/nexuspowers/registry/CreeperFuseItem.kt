/*
 * Defines a single-stack item that, when used on the server while the player possesses a living
 * creeper, toggles that creeper's fuse. A marker tag on the creeper records the primed state. Each
 * use therefore alternates between priming with a low-pitched sound and defusing.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.getNexusData
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.monster.Creeper
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level

class CreeperFuseItem : Item(Item.Properties().stacksTo(1)) {
    override fun use(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        val stack = player.getItemInHand(hand)
        if (!level.isClientSide) {
            val data = player.getNexusData()
            // A value of -1 means nothing is possessed, and a missing, dead or non-creeper entity
            // makes the use do nothing.
            if (data.possessedEntityId != -1) {
                val mob = level.getEntity(data.possessedEntityId) as? Creeper
                if (mob != null && mob.isAlive) {
                    if (!mob.tags.contains("nexuspowers_creeper_fuse_triggered")) {
                        mob.addTag("nexuspowers_creeper_fuse_triggered")
                        // Swell direction 1 starts the fuse counting up, and -1 in the defuse
                        // branch lets it count back down.
                        mob.setSwellDir(1)
                        level.playSound(
                            null,
                            mob.x,
                            mob.y,
                            mob.z,
                            ModSounds.PREMIUM_DARK.get(),
                            SoundSource.HOSTILE,
                            1f,
                            0.5f
                        )
                        player.sendSystemMessage(Component.literal("§cPrimed creeper fuse!"))
                    } else {
                        mob.removeTag("nexuspowers_creeper_fuse_triggered")
                        mob.setSwellDir(-1)
                        player.sendSystemMessage(Component.literal("§aDefused creeper fuse."))
                    }
                }
            }
        }
        // Reports success on both sides, whether or not anything was toggled.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide)
    }
}
