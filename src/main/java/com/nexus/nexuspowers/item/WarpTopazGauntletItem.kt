/*
 * Defines a single-stack, non-damageable gauntlet that can be worn through Curios. On the server,
 * using it triggers Dr. Starline ability 0. The first player to carry it is recorded as owner in
 * the stack's tag. Its tooltip lists the client player's Tech bar and Starline cooldowns. All
 * ability effects live in DrStarlineCharacter.trigger, and this item only routes use to index 0
 * and reads cooldowns back by index.
 */
package com.nexus.nexuspowers.item

import com.nexus.nexuspowers.nexusData
import com.nexus.nexuspowers.registry.DrStarlineCharacter
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.ChatFormatting
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level
import net.minecraftforge.common.capabilities.ICapabilityProvider
import top.theillusivec4.curios.api.CuriosApi
import top.theillusivec4.curios.api.type.capability.ICurio

class WarpTopazGauntletItem : Item(Item.Properties().m_41487_(1)) {
    override fun m_41465_(): Boolean = false
    override fun isDamageable(stack: ItemStack): Boolean = false
    override fun isRepairable(stack: ItemStack): Boolean = false
    override fun m_5812_(stack: ItemStack): Boolean = true

    /**
     * Each stack gets its own Curios provider whose curio reports that same stack, and no other
     * curio hooks are overridden.
     */
    override fun initCapabilities(stack: ItemStack, nbt: CompoundTag?): ICapabilityProvider? =
        CuriosApi.createCurioProvider(object : ICurio {
            override fun getStack(): ItemStack = stack
        })

    override fun m_7203_(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        val heldStack = player.m_21120_(hand)
        // Only the server fires the ability, and the client never calls trigger.
        if (!level.f_46443_ && player is ServerPlayer) {
            DrStarlineCharacter.trigger(player, 0)
        }
        // The client reports success and the server reports consume, so the hand swings without
        // the stack changing.
        return InteractionResultHolder.m_19092_(heldStack, level.f_46443_)
    }

    override fun m_6883_(stack: ItemStack, level: Level, entity: Entity, slotId: Int, selected: Boolean) {
        // The owner is written once, server-side, by the first player who carries the stack.
        if (level.f_46443_ || entity !is Player) return
        val tag = stack.m_41784_()
        if (!tag.m_128441_("OwnerUUID")) {
            tag.m_128359_("OwnerUUID", entity.m_20148_().toString())
            tag.m_128359_("OwnerName", entity.m_36316_().name)
        }
    }

    override fun m_7373_(
        stack: ItemStack,
        level: Level?,
        tooltip: MutableList<Component>,
        flag: TooltipFlag,
    ) {
        // The description and weakness lines always show, while the Tech and cooldown lines need a
        // client player.
        val data = ModItems.getClientPlayerSafe()?.nexusData
        tooltip.add(Component.m_237113_("Warp Topaz / Tricore control gauntlet").m_130940_(ChatFormatting.LIGHT_PURPLE))
        tooltip.add(Component.m_237113_("Weakness: water disrupts the rig and drains Tech.").m_130940_(ChatFormatting.DARK_AQUA))
        if (data != null) {
            val tech = data.starlineTechBar.toInt()
            tooltip.add(
                Component.m_237113_("Tech Bar: $tech/100")
                    .m_130940_(if (tech >= 100) ChatFormatting.AQUA else ChatFormatting.LIGHT_PURPLE),
            )
            // Cooldowns are read by each ability's position, so the third listed ability reads
            // index 2.
            DrStarlineCharacter.STARLINE.abilities.forEachIndexed { index, ability ->
                val remaining = data.getStarlineCooldown(index)
                // Ticks are shown as whole seconds plus one: 30 ticks gives 2s.
                val cooldownText = if (remaining > 0) "${remaining / 20 + 1}s cooldown" else "Ready"
                tooltip.add(
                    Component.m_237113_("  - ${ability.name}: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(cooldownText).m_130940_(if (remaining > 0) ChatFormatting.RED else ChatFormatting.GREEN)),
                )
            }
            // The ultimate reads index 5 of the same indexed cooldown store that the listed
            // abilities use.
            val ult = data.getStarlineCooldown(5)
            tooltip.add(
                Component.m_237113_("  - Topaz Singularity [R]: ").m_130940_(ChatFormatting.GRAY).m_7220_(
                    Component.m_237113_(if (ult > 0) "${ult / 20 + 1}s cooldown" else "Ready at 100 Tech")
                        .m_130940_(if (ult > 0) ChatFormatting.RED else ChatFormatting.LIGHT_PURPLE),
                ),
            )
        }
    }
}
