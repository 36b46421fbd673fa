/*
 * Defines a single-stack head-slot item that cannot be damaged and always glints. On the server,
 * each inventory tick stamps the first player holding it as owner by name and UUID. The tooltip
 * then shows that owner. When a client player is available, it also shows the player's Sans soul
 * energy bar, overload timer and per-ability cooldowns from NexusData.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.getNexusData
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Equipable
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

/**
 * Sans's Blue Eye — unbreakable head item.
 * Equipping on the head activates Sans.
 */
class BlueEyeItem : Item(
    Item.Properties().stacksTo(1)
), Equipable {

    /**
     * Declaring HEAD through Equipable places the item in the helmet slot.
     */
    override fun getEquipmentSlot(): EquipmentSlot = EquipmentSlot.HEAD
    override fun canBeDepleted(): Boolean = false
    override fun isDamageable(stack: ItemStack): Boolean = false
    override fun isFoil(stack: ItemStack): Boolean = true

    override fun shouldCauseReequipAnimation(oldStack: ItemStack, newStack: ItemStack, slotChanged: Boolean): Boolean {
        return slotChanged || oldStack.item != newStack.item
    }

    /** Record the first player carrying this item as its owner. */
    override fun inventoryTick(stack: ItemStack, level: Level, entity: Entity, slotId: Int, isSelected: Boolean) {
        // Returning early on the client means only the server's copy of the stack gets the owner
        // tags.
        if (level.isClientSide) {
            return
        }
        if (entity !is Player) return
        val tag = stack.orCreateTag
        // Once OwnerName exists the owner never changes, even if another player later carries the
        // item; OwnerUUID is only ever written together with it.
        if (!tag.contains("OwnerName")) {
            tag.putString("OwnerName", entity.gameProfile.name)
            tag.putString("OwnerUUID", entity.uuid.toString())
        }
    }

    override fun appendHoverText(
        stack: ItemStack,
        level: Level?,
        tooltip: MutableList<Component>,
        flag: TooltipFlag
    ) {
        val tag = stack.orCreateTag
        val owner = if (tag.contains("OwnerName")) tag.getString("OwnerName") else "Unassigned"
        tooltip.add(Component.literal("§7Owner: §9$owner"))
        tooltip.add(Component.literal("§9Equip on head to activate Sans"))

        val player = ModItems.getClientPlayerSafe()
        if (player != null) {
            val data = player.getNexusData()
            val bar = data.sansBar.toInt()
            // Colour tiers are green for 100 or more, aqua for 50 to 99 and grey below 50, so 72
            // shows aqua.
            val barColor = when {
                bar >= 100 -> "§a"
                bar >= 50 -> "§b"
                else -> "§7"
            }
            // Each of the ten segments is 10 energy, so 72 fills 7 and 150 clamps to 10.
            val filled = (bar / 10).coerceIn(0, 10)
            val barVis = "§9" + "█".repeat(filled) + "§8" + "█".repeat(10 - filled)
            tooltip.add(Component.literal("§9Soul Energy: $barColor$bar§7/§9100  $barVis"))
            if (data.sansPowersDisabledTicks > 0) {
                // Remaining ticks become whole seconds by truncation, so 59 ticks shows 2s.
                tooltip.add(Component.literal("§c⚠ Powers overloaded: ${data.sansPowersDisabledTicks / 20}s remaining"))
            }
            tooltip.add(Component.literal("§9Abilities:"))
            val names = listOf("Bone Throw", "Teleport", "Gaster Blasters", "Soul Grab", "Ground Bones")
            for (i in 0 until 5) {
                val cd = data.getSansCooldown(i)
                // Soul Grab at index 3 always reads No Cooldown whatever its stored value, and
                // indices follow the order of the names list.
                if (i == 3) {
                    tooltip.add(Component.literal("  §7- ${names[i]}: §aNo Cooldown"))
                } else if (cd > 0) {
                    tooltip.add(Component.literal("  §7- ${names[i]}: §c${cd / 20}s cooldown"))
                } else {
                    tooltip.add(Component.literal("  §7- ${names[i]}: §aReady"))
                }
            }
        }
    }
}
