/*
 * Defines a single-stack helmet that takes no damage and works only at night. When used, it equips
 * through the armor item's own use handling, then sends a transformation effect and sound from the
 * server. The first player to carry it is stamped as owner in the stack's tag. Its tooltip
 * combines that owner with the local player's Toon bar, ability cooldowns and night status. Use
 * goes through the TheMaskCharacter night check first, so daytime clicks never reach the armor
 * logic. Tooltip stats come from ModItems.getClientPlayerSafe and its nexusData, and only the
 * owner and night lines show when that is null.
 */
package com.nexus.nexuspowers.item

import com.nexus.nexuspowers.nexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import com.nexus.nexuspowers.registry.TheMaskCharacter
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ArmorItem
import net.minecraft.world.item.ArmorMaterials
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

class TheMaskItem : ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, Item.Properties().m_41487_(1)) {
    override fun m_41465_(): Boolean = false
    /**
     * With no durability loss and no repair, the leather material's durability never comes into
     * play.
     */
    override fun isDamageable(stack: ItemStack): Boolean = false
    override fun isRepairable(stack: ItemStack): Boolean = false
    override fun m_5812_(stack: ItemStack): Boolean = true

    /**
     * The Mask can only be activated at night. Right-clicking it during the day shows a message and fails.
     */
    override fun m_7203_(level: Level, player: Player, hand: InteractionHand): InteractionResultHolder<ItemStack> {
        if (!TheMaskCharacter.isNight(level)) {
            // The true flag shows this message above the hotbar instead of in chat.
            player.m_5661_(
                Component.m_237113_("The Mask of Loki is lifeless beneath the sun.")
                    .m_130940_(ChatFormatting.DARK_GREEN),
                true,
            )
            // Hands back the held stack unchanged with a failed result, so nothing is equipped.
            return InteractionResultHolder.m_19100_(player.m_21120_(hand))
        }
        // Delegating first performs the normal equip, and its result is returned unchanged after
        // the effects.
        val result = super.m_7203_(level, player, hand)
        // Mask transformation VFX and sound, sent from the server.
        if (!level.f_46443_ && player is ServerPlayer) {
            // The effect runs from 0.05 above the feet to 2.35 higher: a player at y=64 gives
            // 64.05 to 66.4. The values 7 and 1.3f are passed to sendMaskVfx as they are.
            val pos = player.m_20182_().m_82520_(0.0, 0.05, 0.0)
            NetworkHandler.sendMaskVfx(player.m_284548_(), 7, pos, pos.m_82520_(0.0, 2.35, 0.0), 1.3f)
            // A null player argument lets every nearby player hear the sound, the user included.
            player.m_284548_().m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                ModSounds.MASK_TRANSFORM.get(),
                SoundSource.PLAYERS,
                1.15f,
                1.0f,
            )
        }
        return result
    }

    override fun m_6883_(stack: ItemStack, level: Level, entity: Entity, slotId: Int, selected: Boolean) {
        // Works only server-side and only for players, and it writes the owner once, so later
        // holders never replace the first one.
        if (level.f_46443_ || entity !is Player) return
        val tag = stack.m_41784_()
        if (!tag.m_128441_("OwnerUUID")) {
            tag.m_128359_("OwnerUUID", entity.m_20148_().toString())
            tag.m_128359_("OwnerName", entity.m_36316_().name)
        }
    }

    /** Same armor texture regardless of stack, entity or slot. */
    override fun getArmorTexture(stack: ItemStack, entity: Entity, slot: EquipmentSlot, type: String?): String =
        "nexuspowers:textures/models/armor/the_mask.png"

    override fun m_7373_(
        stack: ItemStack,
        level: Level?,
        tooltip: MutableList<Component>,
        flag: TooltipFlag,
    ) {
        // Reads the tag without creating one, so a fresh stack shows Unassigned without being
        // modified while the tooltip is drawn.
        val tag = stack.m_41783_()
        val ownerName = tag?.m_128461_("OwnerName")?.takeIf { it.isNotBlank() } ?: "Unassigned"
        tooltip.add(
            Component.m_237113_("Owner: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(ownerName).m_130940_(ChatFormatting.GREEN)),
        )
        // Without a client player, the Toon bar, ability and ultimate lines are all skipped.
        val data = ModItems.getClientPlayerSafe()?.nexusData
        if (data != null) {
            // Number of lit segments in the 10-segment toon bar
            val filled = (data.maskToonBar / 10.0f).toInt().coerceIn(0, 10)
            // A bar of 47 gives filled 4: four green blocks, six dark gray, and the number in
            // green. Only at 100 or more does the number turn yellow.
            tooltip.add(
                Component.m_237113_("Toon Bar: ").m_130940_(ChatFormatting.GREEN)
                    .m_7220_(Component.m_237113_("${data.maskToonBar.toInt()}").m_130940_(if (filled >= 10) ChatFormatting.YELLOW else ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_("/100  ").m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_("\u2588".repeat(filled)).m_130940_(ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_("\u2588".repeat(10 - filled)).m_130940_(ChatFormatting.DARK_GRAY)),
            )
            tooltip.add(Component.m_237113_("Abilities:").m_130940_(ChatFormatting.GREEN))
            // Each ability's position in the list is the index passed to getMaskCooldown, so
            // reordering abilities changes which cooldown each line shows.
            TheMaskCharacter.MASK.abilities.map { it.name }.forEachIndexed { index, name ->
                val remaining = data.getMaskCooldown(index)
                // Remaining is in ticks and is shown as whole seconds plus one: 45 ticks gives 3s,
                // 40 gives 3s and 1 gives 1s.
                val cooldownText = if (remaining > 0) {
                    "${remaining / 20 + 1}s cooldown"
                } else {
                    "Ready"
                }
                tooltip.add(
                    Component.m_237113_("  - $name: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(
                            Component.m_237113_(cooldownText)
                                .m_130940_(if (remaining > 0) ChatFormatting.RED else ChatFormatting.GREEN),
                        ),
                )
            }
            // The ultimate has its own cooldown field. When that field is idle, the line reads
            // Ready at 100 Toon without checking the bar.
            val ult = data.maskUltimateCooldown
            tooltip.add(
                Component.m_237113_("  - Somebody Stop Me! [R]: ").m_130940_(ChatFormatting.GRAY).m_7220_(
                    Component.m_237113_(if (ult > 0) "${ult / 20 + 1}s cooldown" else "Ready at 100 Toon")
                        .m_130940_(if (ult > 0) ChatFormatting.RED else ChatFormatting.YELLOW),
                ),
            )
        }
        // Night status is read from the client player's level and falls back to Dormant when there
        // is no client player.
        val empowered = ModItems.getClientPlayerSafe()?.m_9236_()?.let(TheMaskCharacter::isNight) ?: false
        tooltip.add(
            Component.m_237113_(if (empowered) "Night Power: Active" else "Night Power: Dormant")
                .m_130940_(if (empowered) ChatFormatting.GREEN else ChatFormatting.DARK_GRAY),
        )
    }
}
