/*
 * Tests that the active character and max health follow the host player's equipment. Each step
 * changes a hand or head slot, runs one tick, then reads ModItems.getActiveCharacter and
 * player.maxHealth, ending back at none with 20 health once every slot is cleared.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActiveCharacterTest {
    @Test
    fun `the active character follows what the player holds or wears, with its max health`() {
        val host = TestHost.boot()
        val player = host.player()
        // Ticks once before asserting, so the expected values are the ones after the host has run
        // a tick with the new equipment in place.
        fun check(character: String, maxHealth: Float) {
            host.tick(1)
            assertEquals(character, ModItems.getActiveCharacter(player))
            assertEquals(maxHealth, player.maxHealth)
        }
        check("none", 20f)
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(ModItems.RED_KNIFE.get()))
        check("chara", 30f)
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack(ModItems.RADIO_STAFF.get()))
        check("alastor", 40f)
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack(ModItems.GOLDEN_SWORD.get()))
        check("lucifer", 80f)
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack(ModItems.THE_MASK.get()))
        check("mask", 40f)
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY)
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY)
        check("none", 20f)
    }
}
