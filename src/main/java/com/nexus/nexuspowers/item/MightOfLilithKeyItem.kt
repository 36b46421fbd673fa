/*
 * Pairs a hardware-key item with a Might of Lilith block entity through a token kept in the key
 * stack's tag. Using the key on the block reuses the stored token or makes a random UUID, hands it
 * to useHardwareKey, and saves it only when the result is non-negative. The same tag key drives
 * the tooltip and the m_5812_ answer, so both reflect whether pairing has succeeded.
 */
package com.nexus.nexuspowers.item

import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import com.nexus.nexuspowers.registry.ModSounds

import java.util.UUID

import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionResult
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.level.Level

class MightOfLilithKeyItem : Item(Properties().m_41487_(1)) {
    override fun m_6225_(context: UseOnContext): InteractionResult {
        val level = context.m_43725_()
        if (level.f_46443_) return InteractionResult.SUCCESS
        // A block without this block entity yields PASS, and a missing player or a refused
        // interaction yields FAIL.
        val be = level.m_7702_(context.m_8083_()) as? MightOfLilithBlockEntity ?: return InteractionResult.PASS
        val player = context.m_43723_() ?: return InteractionResult.FAIL
        if (!be.canPlayerInteract(player)) return InteractionResult.FAIL
        val stack = context.m_43722_()
        val existing = stack.m_41783_()?.m_128461_(LOCK_TOKEN) ?: ""
        val token = existing.ifBlank { UUID.randomUUID().toString() }
        val result = be.useHardwareKey(player, token)
        // A rejected first attempt leaves the stack untagged, so the next use generates a fresh
        // UUID.
        if (result >= 0 && existing.isBlank()) stack.m_41784_().m_128359_(LOCK_TOKEN, token)
        val sound = if (result >= 0) ModSounds.LILITH_TERMINAL_CONFIRM.get() else ModSounds.LILITH_TERMINAL_ERROR.get()
        // The sound plays half a block into the block on x and z and one block above it; result 1
        // drops the pitch to 0.72, and every other result uses 1.08.
        level.m_6263_(null, context.m_8083_().m_123341_() + .5, context.m_8083_().m_123342_() + 1.0, context.m_8083_().m_123343_() + .5, sound, SoundSource.BLOCKS, 1f, if (result == 1) .72f else 1.08f)
        // Result 0 means accepted, 1 means newly bound and locked, and any other value falls to
        // the rejection text.
        player.m_213846_(Component.m_237113_(when (result) {
            0 -> "§aHardware key accepted. Might of Lilith is unlocked for this operator."
            1 -> "§6Hardware key bound. Might of Lilith is physically locked; all sessions were closed."
            else -> "§cKey rejected. This cannon is paired to a different hardware key."
        }))
        return InteractionResult.CONSUME
    }

    override fun m_5812_(stack: ItemStack): Boolean = stack.m_41783_()?.m_128441_(LOCK_TOKEN) == true
    override fun m_7373_(stack: ItemStack, level: Level?, tooltip: MutableList<Component>, flag: TooltipFlag) {
        super.m_7373_(stack, level, tooltip, flag)
        tooltip.add(Component.m_237113_(if (stack.m_41783_()?.m_128441_(LOCK_TOKEN) == true) "§6Bound cryptographic hardware key" else "§7Unbound — use on a Might of Lilith to pair"))
    }
    /**
     * This is the single tag key that the use, m_5812_ and tooltip code all read or write.
     */
    companion object { private const val LOCK_TOKEN = "NexusLilithHardwareKey" }
}
