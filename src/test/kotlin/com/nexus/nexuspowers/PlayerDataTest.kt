/*
 * Checks how a player's Nexus data survives and travels. Values set before logout return at the
 * next login under the same name. Respawning through the player list carries them to the new
 * player entity, and NetworkHandler.sync delivers them to the client's copy after one tick. Other
 * tests cover what a death keeps, the sync packets sent when a second player logs in, and Super
 * Speed switching off in water on both server and client.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.network.SyncDataPacket
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import host.StandInHost
import org.junit.jupiter.api.Test
import net.minecraft.world.entity.EquipmentSlot
import org.junit.jupiter.api.Assertions.assertFalse

class PlayerDataTest {
    @Test
    fun `player data is saved at logout, loaded at login, copied on respawn and synced to the client copy`() {
        val host = TestHost.boot()
        val other = host.login("Saver")
        other.getNexusData().hate = 77f
        other.getNexusData().soulsOwned = 3
        host.logout(other)
        val back = host.login("Saver")
        assertEquals(77f, back.getNexusData().hate)
        assertEquals(3, back.getNexusData().soulsOwned)

        val player = host.player()
        player.getNexusData().hate = 12f
        player.getNexusData().alastorCooldown1 = 40
        // Passing false respawns as after a death rather than a return from the End, so keeping
        // hate and the cooldown depends on the mod copying its data to the new entity.
        val respawned = host.server.playerList.respawn(player, false)
        assertEquals(12f, respawned.getNexusData().hate)
        assertEquals(40, respawned.getNexusData().alastorCooldown1)

        respawned.getNexusData().hate = 33f
        NetworkHandler.sync(respawned)
        // One tick lets the sync packet reach the client's player.
        host.tick(1)
        assertEquals(33f, host.localPlayer().getNexusData().hate)
    }

    @Test
    fun `a death keeps Charlie's Song bar and the weapon stored at death, which H recalls when its drop is gone`() {
        // Boots with a fixed name and one tick, as TestHost.boot does with a numbered name.
        val host = StandInHost.boot("QuietLantern").also { it.tick(1) }
        val p = host.player()
        p.getNexusData().songBar = 55f
        p.inventory.setItem(4, ItemStack(ModItems.RED_KNIFE.get()).apply { orCreateTag.putString("Mark", "kept") })
        // Slot 5 is selected, so the marked knife in slot 4 is not in the main hand at death.
        p.inventory.selected = 5
        p.die(p.damageSources().generic())
        // single() also asserts that the death dropped exactly one item entity, which is then
        // removed so the knife cannot be picked back up.
        p.serverLevel().allEntities.filterIsInstance<ItemEntity>().single().discard()
        host.tick(1)
        val back = host.server.playerList.respawn(p, false)
        assertEquals(55f, back.getNexusData().songBar)
        // The Mark tag must survive, so the recalled knife carries the stack data from before
        // death rather than being a fresh item.
        host.press("key.nexuspowers.summon_weapon")
        assertEquals("kept", back.inventory.items.single { it.item == ModItems.RED_KNIFE.get() }.tag!!.getString("Mark"))
    }

    @Test
    fun `a player who starts tracking another receives its data`() {
        val host = TestHost.boot()
        // The packet log is shared, so it is emptied first to count only packets caused by this
        // login.
        StandInHost.packets().clear()
        val other = host.login("Tracked")
        // Only the recipients are checked, not whose data each packet carries.
        assertTrue(StandInHost.packets().any { it.message is SyncDataPacket && it.recipient === host.player() })
        assertTrue(StandInHost.packets().any { it.message is SyncDataPacket && it.recipient === other })
    }

    @Test
    fun `Sonic's Super Speed ending in water reaches the client copy`() {
        val host = TestHost.boot()
        // The shoes go in the feet slot and the bar is set to 100 before the ability key is
        // pressed.
        host.hold(ModItems.SPEED_SHOES.get(), EquipmentSlot.FEET)
        host.player().getNexusData().sonicBar = 100f
        host.press("key.nexuspowers.ability1")
        host.tick(1)
        assertTrue(host.localPlayer().getNexusData().sonicSuperSpeedActive)
        host.player().setInWater(true)
        // After 12 ticks in water, the flag must be cleared on the server and also synced to the
        // client's copy.
        host.tick(12)
        assertFalse(host.player().getNexusData().sonicSuperSpeedActive)
        assertFalse(host.localPlayer().getNexusData().sonicSuperSpeedActive)
    }
}
