/*
 * Provides the item form of the altar block, with EPIC rarity, and adds two fixed lines of tooltip
 * text.
 */
package com.nexus.nexuspowers.block

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Rarity
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block

class SoulRecallAltarItem(block: Block) : BlockItem(
    block,
    Item.Properties().m_41497_(Rarity.EPIC).m_41486_(),
) {
    /**
     * The same gray and red lines are added whatever the stack, level or flag, and the superclass
     * is not called.
     */
    override fun m_7373_(
        stack: ItemStack,
        level: Level?,
        tooltip: MutableList<Component>,
        flag: TooltipFlag,
    ) {
        tooltip.add(
            Component.m_237113_("Place in the Overworld").m_130940_(
                ChatFormatting.GRAY,
            ),
        )
        tooltip.add(
            Component.m_237113_("Right-click to recall every living soul from Hell").m_130940_(
                ChatFormatting.RED,
            ),
        )
    }
}
