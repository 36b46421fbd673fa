/*
 * Defines a single-stack sword that stamps its first player holder as owner in the stack's tag and
 * never wears out. It also builds a tooltip with the owner and, when a client player is available,
 * that player's song energy bar and the cooldowns of five named abilities.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.getNexusData
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.Tiers
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

class KeeKeyItem : SwordItem(
    Tiers.NETHERITE,
    0,
    -2.4f,
    Item.Properties()
        .m_41487_(1)
) {

    override fun m_41465_(): Boolean = false

    override fun isDamageable(stack: ItemStack): Boolean = false

    override fun isRepairable(stack: ItemStack): Boolean = false

    /**
     * Returns true only on a slot change or when m_41720_ differs between the two stacks, so other
     * changes to a stack in the same slot skip the animation.
     */
    override fun shouldCauseReequipAnimation(oldStack: ItemStack, newStack: ItemStack, slotChanged: Boolean): Boolean {
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_()
    }

    override fun m_6883_(stack: ItemStack, level: Level, entity: Entity, slotId: Int, isSelected: Boolean) {
        if (level.f_46443_) return
        if (entity !is Player) return

        // The owner name and UUID are written once, by the first player holding the stack when
        // f_46443_ is false, and later holders never overwrite them.
        val tag = stack.m_41784_()
        if (!tag.m_128441_("OwnerName")) {
            tag.m_128359_("OwnerName", entity.m_36316_().getName())
            tag.m_128359_("OwnerUUID", entity.m_20148_().toString())
        }

        if (stack.m_41768_()) {
            stack.m_41721_(0)
        }
    }

    /**
     * Always reports the hit as handled and does nothing else to the stack here.
     */
    override fun m_7579_(stack: ItemStack, target: LivingEntity, attacker: LivingEntity): Boolean {
        return true
    }

    override fun m_7373_(stack: ItemStack, level: Level?, tooltip: MutableList<Component>, flag: TooltipFlag) {
        val tag = stack.m_41784_()
        // Stacks that were never stamped show "Unassigned".
        val owner = if (tag.m_128441_("OwnerName")) tag.m_128461_("OwnerName") else "Unassigned"
        tooltip.add(Component.m_237113_("§7Owner: §e$owner"))
        tooltip.add(Component.m_237113_("§eEquip to activate Charlie"))
        tooltip.add(Component.m_237113_("§7Infinite Durability"))

        // Show song energy and cooldowns
        val player = ModItems.getClientPlayerSafe()
        if (player != null) {
            val data = player.getNexusData()
            // toInt truncates the energy, so 57.9 gives 57, a yellow number and five filled cells
            // out of ten.
            val bar = data.songBar.toInt()
            val barColor = when {
                bar >= 100 -> "§a"
                bar >= 50 -> "§e"
                else -> "§7"
            }
            // The clamp keeps the filled count within 0..10 even if the bar is negative or above
            // 100.
            val filled = (bar / 10).coerceIn(0, 10)
            val barVis = "§e" + "█".repeat(filled) + "§8" + "█".repeat(10 - filled)
            tooltip.add(Component.m_237113_("§eSong Energy: $barColor$bar§7/§e100  $barVis"))

            val names = listOf("Gold Magic Notes", "Fire ball", "Gold shield", "Demon strength", "Regeneration Aura")
            tooltip.add(Component.m_237113_("§eAbilities:"))
            // Index i must line up with both names and the getCharlieCooldown slots. Cooldowns are
            // in ticks and shown as whole seconds, so 45 ticks shows as 2s.
            for (i in 0..4) {
                val cd = data.getCharlieCooldown(i)
                if (cd > 0) {
                    val secs = cd / 20
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §c${secs}s cooldown"))
                } else {
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §aReady"))
                }
            }
        }
    }
}
