/*
 * Defines owner-stamped boots that use a custom model and texture and build a tooltip from the
 * local player's Sonic bar and five Sonic cooldowns. The m_6883_ override writes OwnerName and
 * OwnerUUID into the stack tag once, on the non-f_46443_ side and only for a Player. The tooltip
 * reads OwnerName back and falls back to Unassigned when it is absent. Model and texture are fixed
 * per item and do not vary with the wearer or the stack.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.client.ClientSetup
import com.nexus.nexuspowers.getNexusData
import net.minecraft.client.model.HumanoidModel
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ArmorItem
import net.minecraft.world.item.ArmorMaterials
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level
import net.minecraftforge.client.extensions.common.IClientItemExtensions
import java.util.function.Consumer

/**
 * Unbreakable boots that record their owner and show Sonic speed energy and ability cooldowns in the tooltip.
 */
class SpeedShoesItem : ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, Item.Properties().m_41487_(1)) {

    override fun m_41465_(): Boolean = false // no vanilla durability bar
    /**
     * With this override the boots never lose durability. It works alongside m_41465_ returning
     * false.
     */
    override fun isDamageable(stack: ItemStack): Boolean = false
    override fun m_5812_(stack: ItemStack): Boolean = true // enchantment shine

    override fun shouldCauseReequipAnimation(oldStack: ItemStack, newStack: ItemStack, slotChanged: Boolean): Boolean =
        slotChanged || oldStack.m_41720_() != newStack.m_41720_()

    override fun m_6883_(stack: ItemStack, level: Level, entity: Entity, slotId: Int, isSelected: Boolean) {
        // Stops early when f_46443_ is set and for any entity that is not a Player, so only
        // players on the other side can become owner.
        if (level.f_46443_) return
        if (entity !is Player) return
        val tag = stack.m_41784_()
        // The presence check makes the first qualifying player the lasting owner, and later
        // holders never overwrite OwnerName or OwnerUUID. Both tags are written together, but the
        // check looks only at OwnerName.
        if (!tag.m_128441_("OwnerName")) {
            tag.m_128359_("OwnerName", entity.m_36316_().name)
            tag.m_128359_("OwnerUUID", entity.m_20148_().toString())
        }
    }

    override fun m_7373_(stack: ItemStack, level: Level?, tooltip: MutableList<Component>, flag: TooltipFlag) {
        val tag = stack.m_41784_()
        val owner = if (tag.m_128441_("OwnerName")) tag.m_128461_("OwnerName") else "Unassigned"
        tooltip.add(Component.m_237113_("§7Owner: §e$owner"))
        tooltip.add(Component.m_237113_("§eEquip on feet to activate Sonic"))

        val player = ModItems.getClientPlayerSafe()
        if (player != null) {
            val data = player.getNexusData()
            val bar = data.sonicBar.toInt()
            // Tiers are checked from the top: 100 or more uses §a, 50 to 99 uses §e and anything
            // lower uses §7. For example, a bar of 73 gets §e.
            val barColor = when {
                bar >= 100 -> "§a"
                bar >= 50  -> "§e"
                else       -> "§7"
            }
            // One cell per 10 energy, so 73 fills 7 cells. The clamp keeps the repeat count for
            // the empty cells from going negative when the bar exceeds 109.
            val filled = (bar / 10).coerceIn(0, 10)
            val barVis = "§e" + "█".repeat(filled) + "§8" + "█".repeat(10 - filled)
            tooltip.add(Component.m_237113_("§eSpeed Energy: $barColor$bar§7/§e100  $barVis"))

            tooltip.add(Component.m_237113_("§eAbilities:"))
            val names = listOf("Super Speed (Toggle)", "Homing Spin Dash", "Spin Dash", "Energy Steal", "Speed Boost")
            // Unlike the knife, every slot here, including the toggle, shows either seconds
            // remaining (ticks / 20, so 61 ticks shows 3s) or Ready.
            for (i in 0..4) {
                val cd = data.getSonicCooldown(i)
                if (cd > 0) {
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §c${cd / 20}s cooldown"))
                } else {
                    tooltip.add(Component.m_237113_("  §7- ${names[i]}: §aReady"))
                }
            }
        }
    }

    /**
     * Returns ClientSetup's speed shoes model for every wearer and slot, ignoring the original
     * model that is passed in.
     */
    override fun initializeClient(consumer: Consumer<IClientItemExtensions>) {
        consumer.accept(object : IClientItemExtensions {
            override fun getHumanoidArmorModel(
                entityLiving: LivingEntity,
                itemStack: ItemStack,
                armorSlot: EquipmentSlot,
                original: HumanoidModel<*>
            ): HumanoidModel<*> = ClientSetup.getSpeedShoesModel()
        })
    }

    /**
     * Returns the same texture path regardless of the stack, entity, slot or layer type.
     */
    override fun getArmorTexture(stack: ItemStack, entity: Entity, slot: EquipmentSlot, type: String?): String =
        "nexuspowers:textures/models/armor/speed_shoes.png"
}
