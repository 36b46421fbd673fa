/*
 * Defines a netherite-tier sword that Equipable places in the head slot and that never takes
 * damage. Its tooltip shows the stored OwnerName and, when a client player exists, that player's
 * magic bar and five ability rows from getHuskerCooldown. The bar uses the same ten-cell layout as
 * the other tooltips, but its filled cells take the tier color.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.getNexusData
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Equipable
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.Tiers
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

/**
 * Top hat wearable in the head slot.
 * High base attack damage (weapon + headwear crossover).
 */
class TopHatItem : SwordItem(Tiers.NETHERITE, 14, -2.4f, Item.Properties().m_41487_(1)),
    Equipable {

    override fun m_40402_() = EquipmentSlot.HEAD
    override fun m_41465_(): Boolean = false
    override fun isDamageable(stack: ItemStack): Boolean = false

    /**
     * The animation is skipped only when the slot is unchanged and m_41720_ matches on both
     * stacks.
     */
    override fun shouldCauseReequipAnimation(oldStack: ItemStack, newStack: ItemStack, slotChanged: Boolean): Boolean =
        slotChanged || oldStack.m_41720_() != newStack.m_41720_()

    override fun m_7373_(stack: ItemStack, level: Level?, tooltip: MutableList<Component>, flag: TooltipFlag) {
        val tag = stack.m_41784_()
        val owner = if (tag.m_128441_("OwnerName")) tag.m_128461_("OwnerName") else "Unassigned"
        tooltip.add(Component.m_237113_("§7Owner: §e$owner"))

        val player = ModItems.getClientPlayerSafe()
        if (player != null) {
            val data = player.getNexusData()
            val magic = data.huskerMagicBar.toInt()
            // Branches run top down, so both 80 and above and 25 to 49 get §d, while 50 to 79 gets
            // §5. For example, 60 shows §5 and 30 shows §d.
            val magicColor = when {
                magic >= 80 -> "§d"
                magic >= 50 -> "§5"
                magic >= 25 -> "§d"
                else -> "§7"
            }
            // A value of 35 fills 3 cells in the tier color and leaves 7 as §8. The clamp keeps
            // the repeat counts valid when the value falls outside 0 to 109.
            val filled = (magic / 10).coerceIn(0, 10)
            val barVis = "$magicColor" + "█".repeat(filled) + "§8" + "█".repeat(10 - filled)
            tooltip.add(Component.m_237113_("§dMagic Energy: $magicColor$magic§7/§d100  $barVis"))

            tooltip.add(Component.m_237113_("§dAbilities:"))
            val names = listOf("Card Transformation", "Card Shoot", "Dice Bomb", "Make Deal", "Creative Flight")
            for (i in 0..4) {
                val cd = data.getHuskerCooldown(i)
                // Slot 4 always prints Ready (Toggle), whatever its cooldown is. Slots 0 to 3 show
                // ticks / 20 as seconds, so 39 ticks shows 1s, or Ready at zero.
                if (i == 4) {
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §aReady (Toggle)"))
                } else if (cd > 0) {
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §c${cd / 20}s cooldown"))
                } else {
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §aReady"))
                }
            }
        }
    }
}
