/*
 * Builds the tooltip for a sword on Tiers.NETHERITE with 2 and -2.4f passed to SwordItem and 2200
 * given to m_41499_. The tooltip shows the stored OwnerName, then five ability lines drawn from
 * the Adam cooldowns in the nexusData of ModItems.getClientPlayerSafe(), who need not be the
 * owner.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.nexusData
import net.minecraft.network.chat.Component
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.Tiers
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

/**
 * GuitarItem - Adam's guitar item.
 * Ownership via OwnerName NBT tag.
 */
class GuitarItem : SwordItem(
    Tiers.NETHERITE, 2, -2.4f,
    Item.Properties().m_41487_(1).m_41499_(2200)
) {
    override fun m_5812_(stack: ItemStack): Boolean = true

    override fun shouldCauseReequipAnimation(oldStack: ItemStack, newStack: ItemStack, slotChanged: Boolean): Boolean =
        slotChanged || oldStack.m_41720_() != newStack.m_41720_()

    override fun m_7373_(stack: ItemStack, level: Level?, tooltip: MutableList<Component>, flag: TooltipFlag) {
        val tag = stack.m_41784_()
        // Nothing in this class writes OwnerName, so the line reads Unassigned until the tag is
        // set.
        val owner = if (tag.m_128441_("OwnerName")) tag.m_128461_("OwnerName") else "Unassigned"
        tooltip.add(Component.m_237113_("§7Owner: §e$owner"))

        val player = ModItems.getClientPlayerSafe() ?: return
        val data = player.nexusData

        tooltip.add(Component.m_237113_("§eAbilities:"))
        val abilityNames = listOf("Guitar Slash Beam", "Angelic Blast", "Portal Creation", "Summon Exorcists", "Creative Flight")
        for (i in 0..4) {
            // Cooldowns are divided by 20 with integer division, so 59 shows as 2s; the value read
            // for index 4 is not used.
            val cd = data.getAdamCooldown(i)
            // The last ability is a toggle and has no cooldown
            if (i == 4) {
                tooltip.add(Component.m_237113_("  §7- ${abilityNames[i]}: §aReady (Toggle)"))
            } else if (cd > 0) {
                tooltip.add(Component.m_237113_("  §7- ${abilityNames[i]}: §c${cd / 20}s cooldown"))
            } else {
                tooltip.add(Component.m_237113_("  §7- ${abilityNames[i]}: §aReady"))
            }
        }
    }
}
