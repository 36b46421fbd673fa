/*
 * Defines a single-stack, stone-tier sword whose tooltip shows the owner name stored on the stack.
 * When a client player is available, the tooltip also shows that player's King Bar and Lucifer
 * ability states from NexusData. The re-equip animation plays only on a slot or item change, so
 * tag edits on the same stack do not replay it.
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

/**
 * Lucifer's staff; its tooltip shows the owner, King Bar and ability cooldowns.
 */
class AppleStaffItem : SwordItem(
    Tiers.STONE,
    4,
    -2.4f,
    Item.Properties().stacksTo(1).durability(2200)
) {
    override fun shouldCauseReequipAnimation(oldStack: ItemStack, newStack: ItemStack, slotChanged: Boolean): Boolean {
        return slotChanged || oldStack.item != newStack.item
    }

    override fun appendHoverText(
        stack: ItemStack,
        level: Level?,
        tooltip: MutableList<Component>,
        flag: TooltipFlag
    ) {
        val tag = stack.orCreateTag
        // A missing OwnerName shows Unassigned; nothing in this class writes the tag.
        val owner = if (tag.contains("OwnerName")) tag.getString("OwnerName") else "Unassigned"
        tooltip.add(Component.literal("§7Owner: §e$owner"))

        val player = ModItems.getClientPlayerSafe()
        if (player != null) {
            val data = player.getNexusData()
            val kingBar = data.luciferKingBar.toInt()
            // The bar has ten segments of 10 points each, so 73 fills 7; clamping keeps
            // out-of-range values within 0..10 segments.
            val filled = (kingBar / 10).coerceIn(0, 10)
            val barVis = "§e" + "█".repeat(filled) + "§8" + "█".repeat(10 - filled)
            tooltip.add(Component.literal("§6King Bar: §e$kingBar§7/§e100  $barVis"))
            tooltip.add(Component.literal("§6Abilities:"))

            val names = listOf("Golden Sword", "Angelic Spears", "Teleport", "Demon Strength", "Creative Flight")
            for (i in 0 until 5) {
                // Only Angelic Spears and Demon Strength read a stored cooldown; every other index
                // uses 0.
                val cd = when (i) {
                    1 -> data.luciferCooldown2
                    3 -> data.luciferCooldown4
                    else -> 0
                }
                // Golden Sword always shows Ready plus its active state, and Teleport and Creative
                // Flight always show Ready.
                if (i == 0) {
                    val ready = if (data.luciferGoldenSwordActive) "§6Active" else "§7Inactive"
                    tooltip.add(Component.literal("  §7- ${names[i]}: §aReady ($ready)"))
                } else if (i == 2 || i == 4) {
                    tooltip.add(Component.literal("  §7- ${names[i]}: §aReady"))
                } else if (cd > 0) {
                    // Cooldowns are in ticks, and dividing by 20 truncates to whole seconds, so 45
                    // ticks shows 2s.
                    tooltip.add(Component.literal("  §7- ${names[i]}: §c${cd / 20}s cooldown"))
                } else {
                    tooltip.add(Component.literal("  §7- ${names[i]}: §aReady"))
                }
            }
        }
    }
}
