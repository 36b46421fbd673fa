/*
 * Binds an accessory item to the first player who carries it and builds its tooltip from that
 * binding and from the viewer's ability state. The per-tick hook writes OwnerUUID and OwnerName
 * into the stack's tag, and the tooltip reads OwnerName back, so a stack no player has held shows
 * Unchosen. The capability hook exposes the stack to Curios, and the client hook supplies a custom
 * renderer. The ability section appears only when ModItems yields a viewer, getNexusData yields
 * their data, and that viewer has a Trollhunter amulet.
 */
package com.nexus.nexuspowers.item

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.client.AmuletItemRenderer
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.TrollhunterCharacter

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level
import net.minecraftforge.common.capabilities.ICapabilityProvider

import top.theillusivec4.curios.api.CuriosApi
import top.theillusivec4.curios.api.type.capability.ICurio

/**
 * Curios accessory that binds itself to the first player holding it and shows
 * the Trollhunter abilities and their cooldowns in its tooltip.
 */
class AmuletOfDaylightItem : Item(Properties().m_41487_(1)) {

    /**
     * These four overrides return fixed answers that ignore the stack's contents.
     */
    override fun m_41465_(): Boolean = false
    override fun isDamageable(stack: ItemStack): Boolean = false
    override fun isRepairable(stack: ItemStack): Boolean = false
    override fun m_5812_(stack: ItemStack): Boolean = true

    /**
     * Wraps the stack in a Curios provider whose ICurio only reports this same stack, so Curios
     * can handle it as an accessory.
     */
    override fun initCapabilities(stack: ItemStack, nbt: net.minecraft.nbt.CompoundTag?): ICapabilityProvider? {
        return CuriosApi.createCurioProvider(object : ICurio {
            override fun getStack(): ItemStack = stack
        })
    }

    override fun initializeClient(consumer: java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions>) {
        consumer.accept(object : net.minecraftforge.client.extensions.common.IClientItemExtensions {
            // The renderer is built on the first getCustomRenderer call and then reused by this
            // extension object.
            private val renderer by lazy { AmuletItemRenderer() }
            override fun getCustomRenderer(): net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer = renderer
        })
    }
    override fun m_6883_(stack: ItemStack, level: Level, entity: Entity, slotId: Int, selected: Boolean) {
        // When the level's f_46443_ flag is set, nothing is written, so the binding happens only
        // on the other side.
        if (level.f_46443_) return
        if (entity is Player) {
            val tag = stack.m_41784_()
            // The first player to hold the amulet becomes its bound owner.
            if (!tag.m_128441_("OwnerUUID")) tag.m_128359_("OwnerUUID", entity.m_20148_().toString())
            // Each key is written only while absent, so later holders never overwrite an existing
            // value.
            if (!tag.m_128441_("OwnerName")) tag.m_128359_("OwnerName", entity.m_36316_().getName())
        }
    }

    override fun m_7373_(stack: ItemStack, level: Level?, tooltip: MutableList<Component>, flag: TooltipFlag) {
        val tag = stack.m_41783_()
        // A missing tag or a blank name both fall back to Unchosen.
        val ownerName = tag?.m_128461_("OwnerName")?.takeIf { it.isNotBlank() } ?: "Unchosen"
        tooltip.add(Component.m_237113_("Amulet of Daylight").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD))
        tooltip.add(Component.m_237113_("Bound bearer: ").m_130940_(ChatFormatting.GRAY).m_7220_(Component.m_237113_(ownerName).m_130940_(ChatFormatting.WHITE)))
        tooltip.add(Component.m_237113_("Say: \"For the glory of Merlin, daylight is mine to command\"").m_130940_(ChatFormatting.BLUE))
        tooltip.add(Component.m_237113_("The incantation alone mounts the amulet and calls Daylight to hand.").m_130940_(ChatFormatting.DARK_AQUA))
        tooltip.add(Component.m_237113_("At 100 Amulet Bar, say: \"For the doom of Gunmar, Eclipse is mine to command\"").m_130940_(ChatFormatting.DARK_RED))
        tooltip.add(Component.m_237113_("On death, the relic flies back to its bound bearer.").m_130940_(ChatFormatting.AQUA))
        tooltip.add(Component.m_237113_("Right-clicking cannot invoke the amulet.").m_130940_(ChatFormatting.DARK_GRAY))
        tooltip.add(Component.m_237113_("Weakness: removing the bonded amulet dispels every conjuration.").m_130940_(ChatFormatting.DARK_GRAY))

        // Abilities / cooldowns — only shown when the viewing player wears a Trollhunter amulet
        val player  = ModItems.getClientPlayerSafe() ?: return
        val data    = getNexusData(player) ?: return
        if (!ModItems.hasTrollhunterAmulet(player)) return

        // The bar is truncated to a whole number and clamped, so a stored 137.6 shows as 100/100
        // and a negative value as 0/100; the value turns yellow once it reaches 100.
        val amuletBar = data.amuletBar.toInt().coerceIn(0, 100)
        tooltip.add(Component.m_237113_("Amulet Bar: ").m_130940_(ChatFormatting.AQUA).m_7220_(Component.m_237113_("$amuletBar/100").m_130940_(if (amuletBar >= 100) ChatFormatting.YELLOW else ChatFormatting.AQUA)))
        tooltip.add(Component.m_237113_("Abilities:").m_130940_(ChatFormatting.BLUE))
        // The ability's position in the list is also its cooldown slot, so reordering the
        // abilities changes which cooldown each line shows.
        TrollhunterCharacter.TROLLHUNTER.abilities.forEachIndexed { idx, ability ->
            val cd = data.getTrollhunterCooldown(idx)
            tooltip.add(
                Component.m_237113_("  - ${ability.name}: ").m_130940_(ChatFormatting.GRAY).m_7220_(
                    Component.m_237113_(if (cd > 0) "${(cd / 20) + 1}s cooldown" else "Ready")
                        .m_130940_(if (cd > 0) ChatFormatting.RED else ChatFormatting.GREEN)
                )
            )
        }

        // Ultimate
        val ultCd = data.trollhunterUltimateCooldown
        // When its cooldown is zero or below, this line says Ready at 100 Amulet rather than
        // Ready, because the tooltip never compares the bar against 100 here.
        tooltip.add(
            Component.m_237113_("  - Triumbric Eclipse [R]: ").m_130940_(ChatFormatting.GRAY).m_7220_(
                Component.m_237113_(if (ultCd > 0) "${(ultCd / 20) + 1}s cooldown" else "Ready at 100 Amulet")
                    .m_130940_(if (ultCd > 0) ChatFormatting.RED else ChatFormatting.YELLOW)
            )
        )
    }

}
