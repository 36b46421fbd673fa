/*
 * Covers the afterlife dimensions. `dieAndRespawn` holds an item, takes lethal damage and respawns
 * through the player list, and the item held decides whether the player wakes in Heaven or Hell; a
 * death there sends the player home. Further tests cover chunk building recorded in each
 * dimension's saved data, the Heaven gate's timing, the Heaven Anchor, the Soul Recall ritual and
 * altar, and the Hell hotel core. Checks read titles from the packets sent on the player's
 * connection, and the player's inventory.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.world.HeavenCityGenerator
import com.nexus.nexuspowers.world.HeavenCitySavedData
import com.nexus.nexuspowers.world.HeavenDimension
import com.nexus.nexuspowers.world.HellCityGeneratorV3
import com.nexus.nexuspowers.world.HellCitySavedData
import com.nexus.nexuspowers.world.HellDimension
import host.StandInHost
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HeavenHellTest {
    /**
     * `!!` fails at once if the mod's dimension is not registered on the server.
     */
    private val StandInHost.heaven: ServerLevel get() = server.getLevel(HeavenDimension.KEY)!!
    private val StandInHost.hell: ServerLevel get() = server.getLevel(HellDimension.KEY)!!

    /** Holds the item, takes lethal damage and respawns (the host's respawn screen). */
    private fun StandInHost.dieAndRespawn(p: ServerPlayer, item: Item? = null): ServerPlayer {
        if (item != null) p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(item))
        p.hurt(p.damageSources().generic(), 1000f)
        // The respawn returns a new ServerPlayer, so callers must go on with the returned player
        // and not the one that died.
        return server.playerList.respawn(p, false)
    }

    /**
     * The tolerance is tiny, so this is an exact-position check, and the message prints the actual
     * position when it fails.
     */
    private fun assertAt(p: ServerPlayer, x: Double, y: Double, z: Double) = assertTrue(p.position().distanceTo(Vec3(x, y, z)) < 1e-9, "at ${p.position()}")
    private fun titles(p: ServerPlayer) = p.connection.sent.filterIsInstance<ClientboundSetTitleTextPacket>().map { it.text.string }
    private fun carries(p: ServerPlayer, item: Item) = p.inventory.items.any { it.item === item }

    @Test
    fun `an Eggman death opens Heaven with the gloves back, and a death there sends the player home`() {
        val host = TestHost.boot()
        val gloves = ModItems.EGGMAN_GLOVES.get()
        val angel = host.dieAndRespawn(host.player(), gloves)
        assertEquals(HeavenDimension.KEY, angel.level().dimension())
        // This is the arrival point in Heaven.
        assertAt(angel, 0.5, 64.1, 30.5)
        assertTrue(carries(angel, gloves))
        assertTrue("§6§lWELCOME TO HEAVEN" in titles(angel))
        assertTrue(angel.said("crossed the threshold"))

        // Nothing is held on this death, yet the gloves come home from the inventory.
        val home = host.dieAndRespawn(angel)
        assertEquals(Level.OVERWORLD, home.level().dimension())
        assertTrue(carries(home, gloves))
        assertTrue("§b§lHEAVEN RETURNED YOU" in titles(home))
    }

    @Test
    fun `an Alastor death opens Hell with the staff back, the border holds, and a second death sends the player home`() {
        val host = TestHost.boot()
        val staff = ModItems.RADIO_STAFF.get()
        val damned = host.dieAndRespawn(host.player(), staff)
        assertEquals(HellDimension.KEY, damned.level().dimension())
        // This is the arrival point in Hell.
        assertAt(damned, 0.5, 64.05, 0.5)
        assertTrue(carries(damned, staff))
        assertTrue("§4§lWELCOME TO HELL" in titles(damned))

        // The teleport is far past Hell's border, and one tick pulls the player back to x 9940
        // with a notice.
        damned.teleportTo(host.hell, 10000.0, 64.0, 0.0, 0f, 0f)
        host.tick(1)
        assertEquals(9940.0, damned.x, 1e-6)
        assertTrue(damned.said("walls of Hell", bar = true))

        val home = host.dieAndRespawn(damned)
        assertEquals(Level.OVERWORLD, home.level().dimension())
        assertTrue(carries(home, staff))
        assertTrue("§6§lHELL RELEASED YOU" in titles(home))
    }

    @Test
    fun `without a ticket neither Heaven nor Hell lets a player in, and a plain death gives no ticket`() {
        val host = TestHost.boot()
        assertTrue(host.server.levelKeys().containsAll(listOf(HeavenDimension.KEY, HellDimension.KEY))) // made from the mod's dimension JSON
        val p = host.player()
        // Both teleports are refused, so the player is still in the Overworld.
        p.teleportTo(host.heaven, 0.5, 64.0, 0.5, 0f, 0f)
        p.teleportTo(host.hell, 0.5, 64.0, 0.5, 0f, 0f)
        assertEquals(Level.OVERWORLD, p.level().dimension())
        // A death holding an ordinary item such as a bow respawns in the Overworld.
        assertEquals(Level.OVERWORLD, host.dieAndRespawn(p, Items.BOW).level().dimension())
    }

    @Test
    fun `a chunk loaded in Heaven or Hell is built once and recorded`() {
        val host = TestHost.boot()
        // Chunk 18,18 covers blocks 288 to 303 on each axis, so the road block at 288,63,288 lies
        // inside it; likewise chunk 20,20 starts at 320 and holds the pavement block.
        val heavenChunk = host.heaven.getChunk(18, 18)
        val hellChunk = host.hell.getChunk(20, 20)
        val road = BlockPos(288, 63, 288)
        val pavement = BlockPos(320, 63, 320)
        // Other tests' chunk loads may still be queued; one chunk is built per tick.
        repeat(200) { if (host.heaven.getBlockState(road).isAir || host.hell.getBlockState(pavement).isAir) host.tick(1) }
        assertEquals(ModBlocks.RADIANCE_CYAN.get(), host.heaven.getBlockState(road).block)
        assertEquals(ModBlocks.INFERNAL_PAVEMENT.get(), host.hell.getBlockState(pavement).block)
        assertTrue(heavenChunk.pos.toLong() in HeavenCitySavedData.get(host.heaven).generatedChunks)
        assertTrue(hellChunk.pos.toLong() in HellCitySavedData.get(host.hell).generatedChunks)

        // The blocks are cleared and the chunks populated again, and the blocks stay air, so a
        // chunk already recorded is not built twice.
        host.heaven.setBlock(road, Blocks.AIR.defaultBlockState(), 3)
        host.hell.setBlock(pavement, Blocks.AIR.defaultBlockState(), 3)
        HeavenCityGenerator.populate(host.heaven, heavenChunk)
        HellCityGeneratorV3.populate(host.hell, hellChunk)
        assertTrue(host.heaven.getBlockState(road).isAir && host.hell.getBlockState(pavement).isAir)
    }

    @Test
    fun `the Heaven gate opens after an arrival and closes after a minute`() {
        val host = TestHost.boot()
        host.dieAndRespawn(host.player(), ModItems.EGGMAN_GLOVES.get())
        // The gate's middle block is solid while the gate is closed.
        val middle = BlockPos(0, 70, 14)
        assertFalse(host.heaven.getBlockState(middle).isAir)
        host.tick(48)
        assertTrue(host.heaven.getBlockState(middle).isAir)
        // 48 + 1202 = 1250 ticks after the arrival, which is the 1200 ticks open plus 50 to close.
        host.tick(1202) // open for 1200 ticks from the arrival, then 50 to close
        assertFalse(host.heaven.getBlockState(middle).isAir)
    }

    @Test
    fun `the Heaven Anchor returns the player home and is silent outside Heaven`() {
        val host = TestHost.boot()
        val angel = host.dieAndRespawn(host.player(), ModItems.EGGMAN_GLOVES.get())
        // The anchor sits at -8,65,31 in Heaven; the block under it is used from above.
        host.use(BlockPos(-8, 65, 31), Direction.UP)
        assertEquals(Level.OVERWORLD, angel.level().dimension())
        // The player is sent to the Overworld at 0.5, 64.15, 0.5.
        assertAt(angel, 0.5, 64.15, 0.5)
        assertTrue(angel.said("THE ANCHOR REMEMBERED YOUR HOME"))

        // The same block placed in the Overworld does nothing except show the message.
        host.server.overworld().setBlock(BlockPos(3, 64, 3), ModBlocks.HEAVEN_ANCHOR.get().defaultBlockState(), 3)
        host.use(BlockPos(3, 64, 3), Direction.UP)
        assertTrue(angel.said("anchor is silent outside Heaven", bar = true))
    }

    /** Lays a stone floor and the host's player places the 5x5 Soul Recall dust pattern around (cx, 64, cz) by hand. */
    private fun StandInHost.drawRitual(cx: Int, cz: Int) {
        val level = player().serverLevel()
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack(Items.REDSTONE, 64))
        // A 5x5 stone floor is laid at y 63 so every use places dust on top at y 64.
        for (dx in -2..2) for (dz in -2..2) {
            val floor = BlockPos(cx + dx, 63, cz + dz)
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3)
            // Dust goes where dx or dz is -2, 0 or 2; the four cells where both are ±1 stay bare,
            // so 21 of the 25 cells get dust.
            if (dx % 2 == 0 || dz % 2 == 0) use(floor, Direction.UP)
        }
    }

    @Test
    fun `the Soul Recall ritual pulls a player out of Hell, and with nobody there leaves the dust`() {
        val host = TestHost.boot()
        val summoner = host.player()
        val stranded = host.dieAndRespawn(host.login("Stranded"), ModItems.RADIO_STAFF.get())
        assertEquals(HellDimension.KEY, stranded.level().dimension())

        host.drawRitual(10, 10)
        assertEquals(Level.OVERWORLD, stranded.level().dimension())
        // The recalled player lands on the ritual's centre block.
        assertAt(stranded, 10.5, 64.05, 10.5)
        // The centre dust is used up by a recall that succeeds.
        assertTrue(host.server.overworld().getBlockState(BlockPos(10, 64, 10)).isAir)
        assertTrue(summoner.said("Recalled 1 soul from Hell."))
        assertTrue(stranded.said("pulled your soul back"))

        host.drawRitual(10, 10)
        // With nobody in Hell, the centre dust is left in place.
        assertEquals(Blocks.REDSTONE_WIRE, host.server.overworld().getBlockState(BlockPos(10, 64, 10)).block)
        assertTrue(summoner.said("No living soul is currently in Hell.", bar = true))
    }

    @Test
    fun `the Soul Recall Altar placed in the Overworld pulls a player out of Hell`() {
        val host = TestHost.boot()
        val stranded = host.dieAndRespawn(host.login("Lost"), ModItems.RADIO_STAFF.get())
        host.server.overworld().setBlock(BlockPos(5, 63, 5), Blocks.STONE.defaultBlockState(), 3)
        host.hold(ModItems.SOUL_RECALL_ALTAR.get())
        // The altar is placed on the stone at 5,63,5 and then used at 5,64,5.
        host.use(BlockPos(5, 63, 5), Direction.UP)
        host.use(BlockPos(5, 64, 5), Direction.UP)
        assertEquals(Level.OVERWORLD, stranded.level().dimension())
        // The recalled player arrives at y 65.01, just above the altar.
        assertEquals(65.01, stranded.y, 1e-9)
    }

    @Test
    fun `a second death in Hell hands the weapon back in the Overworld without saying it followed into Hell`() {
        val host = TestHost.boot()
        val staff = ModItems.RADIO_STAFF.get()
        // Two deaths in a row: the first sends the player to Hell and the second brings the player
        // back home.
        val home = host.dieAndRespawn(host.dieAndRespawn(host.player(), staff))
        assertEquals(Level.OVERWORLD, home.level().dimension())
        assertTrue(carries(home, staff))
        assertFalse(home.said("followed your soul into Hell"))
    }

    @Test
    fun `the hotel core in the origin cell of Hell has walls above the main block`() {
        val host = TestHost.boot()
        // The chunk is populated directly, so the check does not wait on queued chunk loads.
        HellCityGeneratorV3.populate(host.hell, host.hell.getChunk(2, 2))
        // The core's west face at rise 56 (inset 3 from lx 37), above the main block's roof at y 113.
        assertFalse(host.hell.getBlockState(BlockPos(40, 120, 45)).isAir)
    }
}
