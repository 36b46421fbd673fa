/*
 * Builds the tooltip for a diamond-tier sword. It shows the OwnerName stored on the stack, and
 * when a client player is available it adds that player's hate bar, knife charges, possession
 * state and five ability statuses, all read from getNexusData. Nothing here writes OwnerName, so
 * the stack reads as Unassigned until that tag is set.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.getNexusData
import net.minecraft.network.chat.Component
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.Tiers
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

class RedKnifeItem : SwordItem(Tiers.DIAMOND, 3, -1.8f, Item.Properties().m_41487_(1).m_41499_(2031)) {

    override fun m_5812_(stack: ItemStack): Boolean = true

    /**
     * The re-equip animation plays only on a slot change or when m_41720_ differs between the two
     * stacks, so tag-only changes within the same slot do not replay it.
     */
    override fun shouldCauseReequipAnimation(oldStack: ItemStack, newStack: ItemStack, slotChanged: Boolean): Boolean =
        slotChanged || oldStack.m_41720_() != newStack.m_41720_()

    override fun m_7373_(stack: ItemStack, level: Level?, tooltip: MutableList<Component>, flag: TooltipFlag) {
        val tag = stack.m_41784_()
        val owner = if (tag.m_128441_("OwnerName")) tag.m_128461_("OwnerName") else "Unassigned"
        tooltip.add(Component.m_237113_("§7Owner: §c$owner"))

        // When getClientPlayerSafe returns null, every stat line below is skipped and only the
        // owner line remains.
        val player = ModItems.getClientPlayerSafe()
        if (player != null) {
            val data = player.getNexusData()
            val hate = data.hate.toInt()
            val hateColor = when {
                hate >= 100 -> "§4"
                hate >= 50 -> "§c"
                else -> "§7"
            }
            // Each 10 hate fills one of ten cells, so hate 57 gives 5 filled and 5 empty cells.
            // The clamp keeps 10 - filled from going negative, which would make repeat throw, when
            // hate is above 109.
            val filled = (hate / 10).coerceIn(0, 10)
            val bar = "§4" + "█".repeat(filled) + "§8" + "█".repeat(10 - filled)
            tooltip.add(Component.m_237113_("§cHate: $hateColor$hate§7/§c100  $bar"))

            val charges = data.slashCharges
            val chargeColor = if (charges > 0) "§b" else "§8"
            tooltip.add(Component.m_237113_("§7Knife Charges: $chargeColor$charges§7/§b5"))

            if (data.possessedEntityId != -1) {
                tooltip.add(Component.m_237113_("§5☠ Possessing a mob"))
            }

            tooltip.add(Component.m_237113_("§dAbilities:"))
            val names = listOf("Knife Slash", "Slowing Aura", "Possession", "Hate Aura", "Second Chance")
            for (i in 0..4) {
                val cd = data.getCooldown(i)
                // Slot 0 reports the charge count instead of a cooldown. The other slots divide
                // the tick cooldown by 20, so 45 ticks shows as 2s.
                if (i == 0) {
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §b$charges charges"))
                } else if (cd > 0) {
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §c${cd / 20}s cooldown"))
                } else {
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §aReady"))
                }
            }
        }
    }
}
