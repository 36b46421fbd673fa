/*
 * Defines Vox's hat as a netherite-tier SwordItem that is also Equipable. It names
 * EquipmentSlot.HEAD as its slot, and isDamageable answers false for every stack.
 */
package com.nexus.nexuspowers.registry

import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Equipable
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.Tiers

/**
 * Vox's hat, worn in the head slot like TopHatItem.
 */
class VoxHatItem : SwordItem(Tiers.NETHERITE, 4, -2.4f, Item.Properties().m_41487_(1)),
    Equipable {

    override fun m_40402_() = EquipmentSlot.HEAD
    override fun m_41465_(): Boolean = false
    override fun isDamageable(stack: ItemStack): Boolean = false
}
