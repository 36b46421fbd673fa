/*
 * Stamps an owner onto the gloves and builds their tooltip. The per-tick override writes OwnerName
 * and OwnerUUID into the stack tag once, and the tooltip reads OwnerName back, then shows chaos,
 * fuel, five cooldowns and any nullify time from the nexusData of ModItems.getClientPlayerSafe(),
 * who need not be the owner.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.nexusData
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

/**
 * Eggman's gloves — shows chaos energy, rocket fuel, ability cooldowns.
 * Ownership via OwnerName NBT tag.
 */
class EggmanGlovesItem : Item(Item.Properties().m_41487_(1)) {
    override fun m_41465_() = false

    override fun isDamageable(stack: ItemStack) = false

    override fun m_5812_(stack: ItemStack) = true

    /**
     * Only a slot change or a different m_41720_() counts, so writing owner tags onto the same
     * item is not a swap.
     */
    override fun shouldCauseReequipAnimation(oldStack: ItemStack, newStack: ItemStack, slotChanged: Boolean): Boolean =
        slotChanged || oldStack.m_41720_() != newStack.m_41720_()

    override fun m_6883_(stack: ItemStack, level: Level, entity: Entity, slotId: Int, isSelected: Boolean) {
        if (level.f_46443_) return
        if (entity !is Player) return
        val tag = stack.m_41784_()
        // The tags are written only while OwnerName is absent, so the first player to carry the
        // stack stays its owner.
        if (!tag.m_128441_("OwnerName")) {
            tag.m_128359_("OwnerName", entity.m_36316_().name)
            tag.m_128359_("OwnerUUID", entity.m_20148_().toString())
        }
    }

    override fun m_7373_(stack: ItemStack, level: Level?, tooltip: MutableList<Component>, flag: TooltipFlag) {
        val tag = stack.m_41784_()
        val owner = if (tag.m_128441_("OwnerName")) tag.m_128461_("OwnerName") else "Unassigned"
        tooltip.add(Component.m_237113_("§7Owner: §6$owner"))

        // With no player available the tooltip stops after the owner line.
        val player = ModItems.getClientPlayerSafe() ?: return
        val data = player.nexusData

        // Chaos Energy bar with urgency color
        val chaos = data.eggmanChaosBar.toInt()
        val chaosColor = when {
            chaos >= 80 -> "§c"
            chaos >= 50 -> "§6"
            chaos >= 25 -> "§e"
            else        -> "§a"
        }
        // Chaos is truncated to an int and fills one block per ten points, clamped to 0..10; 65
        // gives colour §6, six filled blocks and the ~ marker.
        val filled = (chaos / 10).coerceIn(0, 10)
        val chaosBar = "$chaosColor${"█".repeat(filled)}§8${"█".repeat(10 - filled)}"
        val chaosWarning = when {
            chaos >= 80 -> " §c🔥"
            chaos >= 50 -> " §6~"
            else -> ""
        }
        tooltip.add(Component.m_237113_("§6Chaos Energy: $chaosColor$chaos§7/§6100  $chaosBar$chaosWarning"))

        // Rocket Fuel
        val fuel = data.rocketFuel.toInt()
        val fuelColor = when { fuel > 10 -> "§a"; fuel > 4 -> "§e"; else -> "§c" }
        // Fuel fills one block per two units against 20, so 7 gives three blocks and colour §e.
        val fuelFilled = (fuel / 2).coerceIn(0, 10)
        val fuelBar = "§a${"█".repeat(fuelFilled)}§8${"█".repeat(10 - fuelFilled)}"
        tooltip.add(Component.m_237113_("§aRocket Fuel: $fuelColor$fuel§7/§a20  $fuelBar"))

        tooltip.add(Component.m_237113_("§6Abilities:"))
        val abilityNames = listOf("Zombie Army", "Death Egg Laser", "Power Nullify", "Power Boost", "Rocket Shoes")
        for (i in 0..4) {
            val cd = data.getEggmanCooldown(i)
            if (cd > 0) {
                // Integer division by 20 means a cooldown of 45 shows as 2s.
                tooltip.add(Component.m_237113_("  §7- ${abilityNames[i]}: §c${cd / 20}s cooldown"))
            } else {
                tooltip.add(Component.m_237113_("  §7- ${abilityNames[i]}: §aReady"))
            }
        }

        if (data.powerNullifyTicks > 0) {
            tooltip.add(Component.m_237113_("§cPower Nullify active: §e${data.powerNullifyTicks / 20}s"))
        }
    }
}
