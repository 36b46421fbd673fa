/*
 * Declares a single-stack sword on Tiers.STONE, passing 5 and -2.4f to SwordItem and 2031 to
 * m_41499_.
 */
package com.nexus.nexuspowers.registry

import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.Tiers

class GoldenSwordItem : SwordItem(
    Tiers.STONE,
    5,
    -2.4f,
    Item.Properties().m_41487_(1).m_41499_(2031)
) {
    /**
     * Only a slot change or a different m_41720_() counts as a swap.
     */
    override fun shouldCauseReequipAnimation(oldStack: ItemStack, newStack: ItemStack, slotChanged: Boolean): Boolean =
        slotChanged || oldStack.m_41720_() != newStack.m_41720_()
}
