/*
 * Declares a dice item built with m_41487_(64) whose two overrides return false for every stack.
 */
package com.nexus.nexuspowers.registry

import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/** Non-damageable dice item. */
class DiceItem : Item(Item.Properties().m_41487_(64)) {
    override fun m_41465_() = false
    override fun isDamageable(stack: ItemStack) = false
}
