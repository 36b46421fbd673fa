package com.nexus.nexuspowers.registry

import net.minecraft.world.item.Item
import net.minecraft.world.item.SwordItem
import net.minecraft.world.item.Tiers

/**
 * Alastor's staff. A SwordItem, since SummonWeaponPacket casts it to one.
 */
class RadioStaffItem : SwordItem(Tiers.NETHERITE, 6, -2.4f, Item.Properties().m_41487_(1))
