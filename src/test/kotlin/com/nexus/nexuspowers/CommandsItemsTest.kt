/*
 * Exercises the server side of the mod through TestHost: operator commands and their permission
 * check, the automated simulation with fake-player agents, possession of mobs with the abilities
 * and items that work during it, weapon summoning, login gifts, owner binding, the Power Nullifier
 * range, Vox Tek TV tracking and shadow minions. Tests act through the host's player by pressing
 * key mappings, using items, running commands and ticking, then check server data, chat text read
 * with lastSaid, entities and inventories, and sometimes the client copy after a tick.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.block.VoxTvSavedData
import com.nexus.nexuspowers.entity.ShadowMinionEntity
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.network.PossessionInputPacket
import com.nexus.nexuspowers.network.ReloadResourcesPacket
import com.nexus.nexuspowers.network.SummonWeaponPacket
import com.nexus.nexuspowers.event.PossessionMoveControl
import com.nexus.nexuspowers.registry.CharaCharacter
import com.nexus.nexuspowers.registry.ModItems
import host.StandInHost
import net.minecraft.commands.CommandSourceStack
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.event.entity.player.PlayerInteractEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.math.cos
import kotlin.math.sin

class CommandsItemsTest {
    /**
     * Text of the newest message the player received, so each check reads the reply to the action
     * just before it.
     */
    private val ServerPlayer.lastSaid get() = receivedMessages.last().string

    /**
     * Creates the mob at the player's height, offset by dx and dz on the ground plane, and adds it
     * to the level; the !! fails the test if the type cannot be created.
     */
    private fun <T : Mob> spawn(type: EntityType<T>, p: ServerPlayer, dx: Double, dz: Double): T =
        type.create(p.level())!!.also { it.setPos(p.x + dx, p.y, p.z + dz); p.level().addFreshEntity(it) }

    /** The host's player places the block item on the air at pos, so the block goes there. */
    private fun StandInHost.place(item: Item, pos: BlockPos) {
        hold(item)
        use(pos, Direction.UP)
    }


    @Test
    fun `operator commands set the bar, reset cooldowns, toggle no-cooldowns and spider, and reload`() {
        val host = TestHost.boot()
        val p = host.player()
        val data = p.getNexusData()
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(ModItems.RADIO_STAFF.get()))
        assertEquals(1, host.command(p, "/nexuspowers rage 55"))
        assertEquals(55f, data.soulBar)
        assertEquals("§aSet Alastor Soul Bar to 55.0%", p.lastSaid)
        data.alastorCooldown1 = 100
        data.slashCharges = 0
        host.command(p, "/nexuspowers cooldowns reset")
        assertEquals(0, data.alastorCooldown1)
        assertEquals(5, data.slashCharges)
        host.command(p, "/nexuspowers nocooldowns true")
        assertTrue(data.noCooldowns)
        host.command(p, "/nexuspowers spider true")
        assertTrue(data.spiderActive)
        StandInHost.packets().clear()
        assertEquals(1, host.command(p, "/nexuspowers reload"))
        assertTrue(StandInHost.packets().any { it.message is ReloadResourcesPacket && it.recipient === p })
        assertTrue(p.lastSaid.contains("reloaded"))
        host.tick(1)
        // After one tick the client copy shows 55, so the bar set before the reload reaches the
        // client.
        assertEquals(55f, host.localPlayer().getNexusData().soulBar)
    }

    @Test
    fun `without permission level 2 the commands are unknown and change nothing`() {
        val host = TestHost.boot()
        val p = host.player()
        // The fourth argument gives this source permission level 0, unlike the source that
        // host.command uses.
        val source = CommandSourceStack(p, p.position(), p.serverLevel(), 0, p.gameProfile.name, p.displayName, host.server, p)
        assertEquals(0, host.server.commands.performPrefixedCommand(source, "/nexuspowers rage 10"))
        assertEquals(0, host.server.commands.performPrefixedCommand(source, "/nexuspowers simulate 2 100"))
        // Hate is still 50, so the refused commands changed no data.
        assertEquals(50f, p.getNexusData().hate)
        assertTrue(p.lastSaid.contains("Unknown or incomplete command"))
        // Even with permission, a value of 150 is refused with 0 while 55 succeeded in the test
        // above.
        assertEquals(0, host.command(p, "/nexuspowers rage 150"))
    }

    @Test
    fun `a simulation spawns armed agents that possess mobs, hands their gear back on release and is cleaned up with the completion message`() {
        val host = TestHost.boot()
        val p = host.player()
        // Six skeletons in two rows of three: at angle 0 the x offsets are 10, 11 and 12 with z 0,
        // and at angle pi they are -10, -9 and -8 with z close to 0.
        val skeletons = listOf(0.0, Math.PI).flatMap { a -> List(3) { spawn(EntityType.SKELETON, p, cos(a) * 10 + it, sin(a) * 10) } }
        skeletons.forEach { it.setItemSlot(EquipmentSlot.MAINHAND, ItemStack(Items.BOW)); it.setItemSlot(EquipmentSlot.HEAD, ItemStack(Items.IRON_HELMET)) }
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output is captured with auto-flush so the run's printed lines can be searched,
        // and it is restored in the finally block even if a tick throws.
        System.setOut(PrintStream(out, true))
        assertEquals(1, host.command(p, "/nexuspowers simulate 2 100"))
        val agents = p.serverLevel().players().filterIsInstance<FakePlayer>()
        assertEquals(listOf("Playtester_1", "Playtester_2"), agents.map { it.gameProfile.name })
        assertTrue(agents.all { it.mainHandItem.item == ModItems.RED_KNIFE.get() && it.getNexusData().noCooldowns })
        var possessed = false
        try {
            // 101 ticks, one more than the 100 given to the command; the checks after the loop
            // expect the run to have finished and been cleaned up within them.
            repeat(101) {
                host.tick(1)
                // Once one tick has shown a full possession it stays true, so the check only needs
                // to pass on some tick.
                possessed = possessed || agents.any { a ->
                    val mob = a.vehicle as? Mob
                    mob != null && a.getNexusData().possessedEntityId == mob.id && mob.moveControl is PossessionMoveControl &&
                        a.mainHandItem.item == Items.BOW && mob.mainHandItem.isEmpty && ModItems.hasKnife(a)
                }
            }
        } finally {
            System.setOut(stdout)
        }
        assertTrue(possessed)
        assertFalse("Speed attribute inheritance mismatch" in out.toString())
        assertEquals("§eSimulation completed successfully with 0 crashes!", p.lastSaid)
        assertTrue(agents.all { it.isRemoved && it.vehicle == null && it.mainHandItem.item == ModItems.RED_KNIFE.get() })
        assertTrue(skeletons.all { it.mainHandItem.item == Items.BOW && it.getItemBySlot(EquipmentSlot.HEAD).item == Items.IRON_HELMET && it.moveControl !is PossessionMoveControl })
        assertTrue(p.serverLevel().players().none { it is FakePlayer })
    }

    @Test
    fun `autoRunSimulation starts ten agents around the spawn when the server starts`() {
        // The debug file is edited to turn autoRunSimulation on, and a second boot must then find
        // ten Playtester agents that are all removed within 301 ticks. The replace needs the exact
        // text "autoRunSimulation": false in the file; without it nothing changes and the count
        // check fails.
        val first = TestHost.boot()
        val file = TestHost.debugFile
        val before = file.readText()
        try {
            file.writeText(before.replace("\"autoRunSimulation\": false", "\"autoRunSimulation\": true"))
            // writeText sets the modified time to now, and adding 2000 ms makes the change stand
            // out from the previous timestamp; the tick on the first host then runs with the
            // edited file in place.
            file.setLastModified(file.lastModified() + 2000)
            first.tick(1)
            val host = TestHost.boot()
            val agents = host.server.overworld().players().filter { it.gameProfile.name.startsWith("Playtester_") }
            assertEquals(10, agents.size)
            host.tick(301)
            assertTrue(agents.all { it.isRemoved })
        } finally {
            file.writeText(before)
            // The restore is pushed 4000 ms ahead, so its timestamp is later than the earlier
            // +2000 bump even when the rewrite happens within the same second.
            file.setLastModified(file.lastModified() + 4000)
            first.tick(1)
        }
    }

    @Test
    fun `possessing a creeper - input packets steer it, ability 1 primes it, the Creeper Fuse item defuses it, ability 3 releases`() {
        val host = TestHost.boot()
        val p = host.player()
        val data = p.getNexusData()
        host.hold(ModItems.RED_KNIFE.get())
        p.inventory.add(ItemStack(Items.BOW))
        val creeper = spawn(EntityType.CREEPER, p, 2.0, 0.0)
        CharaCharacter.startPossession(p, creeper)
        host.hold(ModItems.CREEPER_FUSE.get(), EquipmentSlot.OFFHAND)
        val x = creeper.x
        // Forward 1, strafe -1, yaw 90 and pitch 10; yaw 90 faces negative x, so the creeper's x
        // must drop after one tick.
        NetworkHandler.CHANNEL.sendToServer(PossessionInputPacket(1f, -1f, false, false, 90f, 10f))
        host.tick(1)
        assertEquals(listOf(1f, -1f), listOf(data.possessForward, data.possessStrafe))
        assertEquals(listOf(90f, 90f, 10f), listOf(creeper.yRot, p.yRot, p.xRot))
        assertTrue(creeper.moveControl is PossessionMoveControl && creeper.x < x)
        host.press("key.nexuspowers.ability1")
        assertEquals("§cPrimed creeper fuse!", p.lastSaid)
        assertEquals(1, creeper.swellDir)
        // Hate falls from its starting 50 to 40, so priming cost 10.
        assertEquals(40f, data.hate)
        host.press("key.nexuspowers.ability1")
        assertTrue(p.lastSaid.startsWith("§cCreeper Fuse on cooldown"))
        // 5 hate is below the 30 that ability 2 needs, so it is refused with that number in the
        // message.
        data.hate = 5f
        host.press("key.nexuspowers.ability2")
        assertEquals("§cNot enough Hate! Needs 30 Hate.", p.lastSaid)
        host.use(InteractionHand.OFF_HAND)
        assertEquals("§aDefused creeper fuse.", p.lastSaid)
        assertEquals(-1, creeper.swellDir)
        host.press("key.nexuspowers.ability3")
        assertEquals("§eReleased possession.", p.lastSaid)
        assertEquals(-1, data.possessedEntityId)
        assertTrue(p.vehicle == null && creeper.passengers.isEmpty())
        assertFalse(p.hasEffect(MobEffects.INVISIBILITY))
        // After release the bow stays in the inventory, the fuse item is taken away and
        // invisibility is gone; the client copy also shows no possessed entity.
        assertTrue(p.inventory.contains(ItemStack(Items.BOW)))
        assertFalse(p.inventory.contains(ItemStack(ModItems.CREEPER_FUSE.get())))
        assertEquals(-1, host.localPlayer().getNexusData().possessedEntityId)
    }

    @Test
    fun `possessing an enderman the Blood Pearl teleports it and its rider along the look, other items are refused`() {
        val host = TestHost.boot()
        val p = host.player()
        host.hold(ModItems.RED_KNIFE.get(), EquipmentSlot.OFFHAND) // Chara keeps the possession over the ticks
        val enderman = spawn(EntityType.ENDERMAN, p, 0.0, 1.0)
        CharaCharacter.startPossession(p, enderman)
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(ModItems.RADIO_STAFF.get()))
        assertTrue(MinecraftForge.EVENT_BUS.post(PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND)))
        host.hold(ModItems.BLOOD_PEARL_OF_TELEPORTATION.get())
        // Yaw 0 and pitch 0 look straight along positive z, so only z is expected to change.
        p.yRot = 0f
        p.xRot = 0f
        val z = p.eyePosition.z
        host.use(InteractionHand.MAIN_HAND)
        assertEquals(z + 32.0, enderman.z, 1e-6)
        assertEquals(enderman.position(), p.position())
    }

    @Test
    fun `summon weapon (H) gives an accepted name its knife once, then recalls the one dropped at death`() {
        val host = StandInHost.boot("QuietLantern").also { it.tick(1) }
        host.press("key.nexuspowers.summon_weapon")
        val p = host.player()
        assertEquals("§aYour weapon has been summoned back to you!", p.lastSaid)
        val knife = p.inventory.items.single { it.item == ModItems.RED_KNIFE.get() }
        assertEquals("QuietLantern", knife.tag!!.getString("OwnerName"))
        host.press("key.nexuspowers.summon_weapon")
        assertEquals("§cYou already have your weapon in your inventory!", p.lastSaid)
        p.inventory.selected = 4
        p.die(p.damageSources().generic())
        val dropped = p.serverLevel().allEntities.filterIsInstance<ItemEntity>().single()
        assertTrue(dropped.tags.contains("nexuspowers_summonable_owner_QuietLantern"))
        // respawn returns a new player object, so the knife count is read from back and not from
        // p.
        val back = host.server.playerList.respawn(p, false)
        host.press("key.nexuspowers.summon_weapon")
        assertTrue(dropped.isRemoved)
        assertEquals(1, back.inventory.items.count { it.item == ModItems.RED_KNIFE.get() })
    }

    @Test
    fun `summon weapon does nothing for a name the server does not accept`() {
        val host = TestHost.boot()
        val p = host.player()
        StandInHost.packets().clear()
        host.press("key.nexuspowers.summon_weapon")
        assertTrue(StandInHost.packets().none { it.message is SummonWeaponPacket })
        NetworkHandler.CHANNEL.sendToServer(SummonWeaponPacket())
        host.tick(1)
        assertTrue(p.inventory.isEmpty)
    }

    @Test
    fun `a login gift is given once per world and only to the listed names`() {
        val host = TestHost.boot()
        val a = host.login("SamplePlayerB")
        assertTrue(a.inventory.contains(ItemStack(ModItems.EGGMAN_GLOVES.get())))
        a.inventory.clearContent()
        host.logout(a)
        assertTrue(host.login("SamplePlayerB").inventory.isEmpty)
        assertTrue(host.login("SomeoneElse").inventory.isEmpty)
    }

    @Test
    fun `carried items are bound to their first holder and show the owner in the tooltip`() {
        val host = TestHost.boot()
        val p = host.player()
        val gloves = ItemStack(ModItems.EGGMAN_GLOVES.get())
        p.inventory.setItem(5, gloves)
        host.tick(1)
        assertEquals(p.gameProfile.name, gloves.tag!!.getString("OwnerName"))
        assertEquals(p.stringUUID, gloves.tag!!.getString("OwnerUUID"))
        val other = host.login("Taker")
        p.inventory.setItem(5, ItemStack.EMPTY)
        other.inventory.setItem(0, gloves)
        host.tick(1)
        assertEquals(p.gameProfile.name, gloves.tag!!.getString("OwnerName"))
        val lines = mutableListOf<Component>()
        gloves.item.m_7373_(gloves, host.localPlayer().level(), lines, TooltipFlag.NORMAL)
        assertEquals("§7Owner: §6${p.gameProfile.name}", lines.first().string)
    }

    @Test
    fun `a Power Nullifier within 5 blocks disables powers, one block further it does not`() {
        val host = TestHost.boot()
        val p = host.player()
        host.place(ModItems.POWER_NULLIFIER.get(), p.blockPosition().offset(5, 0, 0))
        host.hold(ModItems.RED_KNIFE.get())
        host.tick(1)
        fun refusals() = host.messages(p).count { it.string == "§cYour powers are nullified!" }
        host.press("key.nexuspowers.ability1")
        assertEquals(1, refusals())
        p.teleportTo(p.x - 1, p.y, p.z)
        host.tick(10)
        assertEquals(0, p.getNexusData().abilitiesDisabledTicks)
        host.press("key.nexuspowers.ability1")
        assertEquals(1, refusals())
    }

    @Test
    fun `placing a Vox Tek TV records it for the TV teleport and removing it forgets it`() {
        val host = TestHost.boot()
        val p = host.player()
        val level = p.serverLevel()
        val pos = p.blockPosition().offset(20, 0, 0)
        host.place(ModItems.VOX_TEK_TV.get(), pos)
        assertEquals(setOf(pos), VoxTvSavedData.get(level).tvPositions["minecraft:overworld"])
        host.hold(ModItems.VOX_HAT.get())
        host.press("key.nexuspowers.teleport")
        assertEquals(Vec3(pos.x + 0.5, pos.y + 1.0, pos.z + 0.5), p.position())
        level.removeBlock(pos, false)
        assertEquals(emptySet<BlockPos>(), VoxTvSavedData.get(level).tvPositions["minecraft:overworld"])
        host.press("key.nexuspowers.teleport")
        assertEquals("§cNo Vox Tek TVs placed in this dimension!", p.lastSaid)
    }

    @Test
    fun `Eldritch Chasm shadow minions spare their master and kin, attack others, and despawn without him`() {
        val host = TestHost.boot()
        val p = host.player()
        host.hold(ModItems.RADIO_STAFF.get())
        p.getNexusData().isDemonForm = true
        p.getNexusData().soulBar = 100f
        host.press("key.nexuspowers.ability5")
        val minions = p.serverLevel().allEntities.filterIsInstance<ShadowMinionEntity>()
        assertTrue(minions.size in 3..5)
        val m = minions[0]
        assertTrue(m.canAttack(spawn(EntityType.SKELETON, p, 3.0, 3.0)))
        assertFalse(m.canAttack(p) || m.canAttack(minions[1]))
        assertTrue(m.isAlliedTo(p))
        host.tick(200)
        assertFalse(m.isRemoved)
        host.logout(p)
        host.tick(20)
        assertTrue(minions.all { it.isRemoved })
    }

    @Test
    fun `a released skeleton gets back only the gear its possessor still holds`() {
        val host = TestHost.boot()
        val p = host.player()
        host.hold(ModItems.RED_KNIFE.get())
        val skeleton = spawn(EntityType.SKELETON, p, 2.0, 0.0)
        skeleton.setItemSlot(EquipmentSlot.MAINHAND, ItemStack(Items.BOW))
        CharaCharacter.startPossession(p, skeleton)
        assertEquals(Items.BOW, p.mainHandItem.item)
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY) // the bow is put in a chest
        CharaCharacter.releasePossession(p)
        assertTrue(skeleton.mainHandItem.isEmpty)
    }

    @Test
    fun `a possessed slime has no mob abilities, so key 1 spends no hate`() {
        val host = TestHost.boot()
        val p = host.player()
        host.hold(ModItems.RED_KNIFE.get(), EquipmentSlot.OFFHAND)
        CharaCharacter.startPossession(p, spawn(EntityType.SLIME, p, 2.0, 0.0))
        p.getNexusData().hate = 50f
        host.press("key.nexuspowers.ability1")
        assertEquals(50f, p.getNexusData().hate)
        assertEquals(0, p.getNexusData().mobAbility1Cooldown)
    }

    @Test
    fun `the Blood Pearl aimed at a ceiling puts the enderman and its rider under it`() {
        val host = TestHost.boot()
        val p = host.player()
        host.hold(ModItems.RED_KNIFE.get(), EquipmentSlot.OFFHAND)
        val enderman = spawn(EntityType.ENDERMAN, p, 0.0, 1.0)
        CharaCharacter.startPossession(p, enderman)
        host.hold(ModItems.BLOOD_PEARL_OF_TELEPORTATION.get())
        val ceiling = BlockPos.containing(p.x, p.eyeY + 10, p.z)
        p.level().setBlock(ceiling, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3)
        p.xRot = -90f
        host.use(InteractionHand.MAIN_HAND)
        host.tick(1)
        assertTrue(enderman.y < ceiling.y - 3 && p.boundingBox.maxY <= ceiling.y && enderman.boundingBox.maxY <= ceiling.y)
    }
}
