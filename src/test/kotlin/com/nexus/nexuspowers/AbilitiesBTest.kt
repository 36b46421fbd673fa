/*
 * Checks the second group of heroes and the shared hooks: ability keys, right-click uses, chat
 * incantations, jump flaps, damage, death, respawn, login and per-tick passives. Each test boots a
 * host, equips the hero's item in hand or in an armour slot and sets that hero's bar. It then
 * presses keys, ticks or hurts the player and asserts bar values, effects, entity tags, position
 * or chat. Equipping a new item does not reset NexusData, so tests that change heroes mid-way set
 * each bar they later read. The jump helper drives a client key and then a server tick, so flight
 * that reacts to jumps is seen on both sides.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModItems
import host.StandInHost
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Skeleton
import net.minecraft.world.entity.projectile.LargeFireball
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraftforge.common.world.ForgeChunkManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Lucifer, Sans, Sonic, Charlie, The Mask, Dr. Starline, Trollhunter; demon form and flight flaps; kill, death and tick hooks. */
class AbilitiesBTest {
    private fun StandInHost.key(n: Int) = press("key.nexuspowers.ability$n")
    /**
     * Holds the jump mapping down for one client tick so the client sends the press. It then
     * releases the mapping and runs one server tick to apply the result.
     */
    private fun StandInHost.jump() {
        val jump = client.f_91066_.f_92089_
        jump.setDown(true); clientTick(); jump.setDown(false); tick(1)
    }
    /** A skeleton (undead) dz blocks in front of the player, who looks along +z. */
    private fun StandInHost.mob(dz: Double = 3.0): Skeleton {
        val p = player()
        // The mob is placed with moveTo at dz along +z, straight ahead of the player.
        return Skeleton(EntityType.f_20524_, p.level()).also { it.moveTo(p.x, p.y, p.z + dz); p.level().addFreshEntity(it) }
    }

    @Test
    fun `Lucifer throws five angelic spears for 40 King energy, flaps upward in flight, and fire does not burn him`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.APPLE_STAFF.get())
        p.getNexusData().luciferKingBar = 100f
        host.key(2)
        // Counts spears by their tag across all entities of the server level.
        assertEquals(5, p.serverLevel().allEntities.count { it.tags.contains("nexuspowers_angelic_spear") })
        // Five spears cost 40 of the 100 King bar.
        assertEquals(60f, p.getNexusData().luciferKingBar)
        assertTrue(p.getNexusData().luciferCooldown2 > 1100)
        host.key(5)
        // One tick after key 5 lets the client copy of the data report flight as on.
        host.tick(1)
        assertTrue(host.localPlayer().getNexusData().luciferFlightActive)
        host.jump()
        // A single flap sets the vertical speed to exactly 0.45.
        assertEquals(0.45, p.deltaMovement.y, 1e-6)
        // 5 fire damage leaves health at its maximum.
        p.hurt(p.damageSources().inFire(), 5f)
        assertEquals(p.maxHealth, p.health)
    }

    @Test
    fun `Sans summons a Gaster Blaster at a mob, dodges a hit for 10, and three uses of one power in five seconds lock his powers`() {
        val host = TestHost.boot(); val p = host.player()
        // Sans's eye is worn in the head slot, not held.
        host.hold(ModItems.BLUE_EYE.get(), EquipmentSlot.HEAD)
        p.getNexusData().sansBar = 100f
        host.mob(5.0)
        host.key(3)
        assertEquals(1, p.serverLevel().allEntities.count { it is LargeFireball && it.tags.contains("nexuspowers_gaster_blaster") })
        // The Gaster Blaster costs 35, 100 to 65.
        assertEquals(65f, p.getNexusData().sansBar)
        // Magic damage is dodged entirely: health stays at its maximum.
        p.hurt(p.damageSources().magic(), 1f)
        assertEquals(p.maxHealth, p.health)
        // Three uses of key 4 in a row set a lockout above 190 ticks.
        repeat(3) { host.key(4) }
        assertTrue(p.getNexusData().sansPowersDisabledTicks > 190)
        // During the lockout even key 1 is refused with the overload message. The bar then reads
        // 10.
        host.key(1)
        assertTrue(p.said("Powers overloaded"))
        assertEquals(10f, p.getNexusData().sansBar)
    }

    @Test
    fun `Sans's presses refused for cooldown do not count toward the lockout`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.BLUE_EYE.get(), EquipmentSlot.HEAD)
        p.getNexusData().sansBar = 100f
        // Only the first press fires. The next two are refused for cooldown and leave the lockout
        // counter at 0.
        repeat(3) { host.key(1) }
        assertTrue(p.said("Bone Throw on cooldown"))
        assertEquals(0, p.getNexusData().sansPowersDisabledTicks)
    }

    @Test
    fun `Sonic homes in on a mob, sidesteps a hit for 10, and cannot use his powers in water`() {
        val host = TestHost.boot(); val p = host.player()
        // The shoes go in the feet slot.
        host.hold(ModItems.SPEED_SHOES.get(), EquipmentSlot.FEET)
        p.getNexusData().sonicBar = 100f
        val mob = host.mob(6.0)
        host.key(2)
        // The homing attack deals 6 and costs 25, 100 to 75.
        assertEquals(mob.maxHealth - 6f, mob.health)
        assertEquals(75f, p.getNexusData().sonicBar)
        // The 5 damage is sidestepped. The bar's drop to 65, seen after the refused water press,
        // is the sidestep's 10, because the refusal spends nothing.
        p.hurt(p.damageSources().mobAttack(mob), 5f)
        assertEquals(p.maxHealth, p.health)
        p.setInWater(true)
        host.key(5)
        assertTrue(p.said("Sonic cannot use speed abilities in water!"))
        assertEquals(65f, p.getNexusData().sonicBar)
    }

    @Test
    fun `Charlie's notes hit the mob in her sight every three ticks, and a full Song bar saves her to the surface`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.KEE_KEY.get())
        p.getNexusData().songBar = 100f
        val mob = host.mob(2.0)
        host.key(1)
        // Starting the notes costs 15.
        assertEquals(85f, p.getNexusData().songBar)
        host.tick(60)
        // After 60 ticks the notes timer has run out. A note every three ticks has taken at least
        // 15 health from the mob 2 blocks ahead.
        assertEquals(0, p.getNexusData().charlieNotesTicks)
        assertTrue(mob.health <= mob.maxHealth - 15f)
        // A stone block 10 above the player gives the rescue a surface to land on.
        val roof = BlockPos.containing(p.x, p.y + 10, p.z)
        p.level().setBlock(roof, Blocks.STONE.defaultBlockState(), 3)
        // Low health with a full Song bar triggers the rescue on the next tick. It leaves the
        // player standing on top of the stone at roof.y + 1 and spends the whole bar.
        p.getNexusData().songBar = 100f; p.health = 4f
        host.tick(1)
        assertEquals(roof.y + 1.0, p.y)
        assertEquals(0f, p.getNexusData().songBar)
    }

    @Test
    fun `The Mask's mallet hits only at night, and the mask refuses to be put on by day`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.THE_MASK.get())
        // dayTime 1000 counts as day here and 14000 as night.
        p.level().dayTime = 1000
        host.use(InteractionHand.MAIN_HAND)
        assertTrue(p.said("lifeless beneath the sun", bar = true))
        // The refused use leaves the head slot empty.
        assertTrue(p.getItemBySlot(EquipmentSlot.HEAD).isEmpty)
        p.level().dayTime = 14000
        host.use(InteractionHand.MAIN_HAND)
        assertEquals(ModItems.THE_MASK.get(), p.getItemBySlot(EquipmentSlot.HEAD).item)
        // A tick after putting the mask on lets it take effect before its bar is filled.
        host.tick(1)
        p.getNexusData().maskToonBar = 100f
        val mob = host.mob(3.0)
        host.key(1)
        // The mallet deals 9 and costs about 12, 100 to 88.
        assertEquals(mob.maxHealth - 9f, mob.health)
        assertEquals(88f, p.getNexusData().maskToonBar, 0.1f)
        // Back to daytime, so key 2 is refused with the night-only message.
        p.level().dayTime = 1000
        host.key(2)
        assertTrue(p.said("Loki's magic answers only at night.", bar = true))
    }

    @Test
    fun `Dr Starline's Power core blasts mobs around him, and the gauntlet's right-click warps him forward`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.WARP_TOPAZ_GAUNTLET.get())
        p.getNexusData().starlineTechBar = 100f
        val mob = host.mob(2.0)
        host.key(4)
        // Key 4 takes 8 from the mob 2 blocks away, grants strength and costs 24, 100 to 76.
        assertEquals(mob.maxHealth - 8f, mob.health)
        assertNotNull(p.getEffect(MobEffects.DAMAGE_BOOST))
        assertEquals(76f, p.getNexusData().starlineTechBar, 0.1f)
        val z = p.z
        host.use(InteractionHand.MAIN_HAND)
        // The right-click warp carries the player more than 10 blocks forward and costs another
        // 14, 76 to 62.
        assertTrue(p.z > z + 10)
        assertEquals(62f, p.getNexusData().starlineTechBar, 0.1f)
        p.setInWater(true)
        host.key(2)
        assertTrue(p.said("shorts out in water", bar = true))
    }

    @Test
    fun `Trollhunter awakens by incantation, strikes with the Sword of Daylight, and calls Eclipse by chat`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.AMULET_OF_DAYLIGHT.get())
        host.chat(p, "For the glory of Merlin, daylight is mine to command!")
        assertTrue(p.getNexusData().trollhunterAwakened)
        // Awakening leaves the amulet bar at 65.
        assertEquals(65f, p.getNexusData().amuletBar, 0.1f)
        host.tick(1)
        val mob = host.mob(2.0)
        host.key(1)
        // The Sword of Daylight takes more than 16 from the mob 2 blocks ahead.
        assertTrue(mob.health < mob.maxHealth - 16f)
        p.getNexusData().amuletBar = 100f
        // The Eclipse line sets a 400-tick timer and drains the whole bar.
        host.chat(p, "For the doom of Gunmar, Eclipse is mine to command")
        assertEquals(400, p.getNexusData().trollhunterEclipseTicks)
        assertEquals(0f, p.getNexusData().amuletBar)
    }

    @Test
    fun `Trollhunter's amulet comes back on respawn, and a borrowed amulet waits for its owner's login`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.AMULET_OF_DAYLIGHT.get())
        // This incantation is typed without the closing '!' used in the test above.
        host.chat(p, "For the glory of Merlin, daylight is mine to command")
        p.die(p.damageSources().magic())
        // Death marks the return as pending, and respawn() settles it.
        assertTrue(p.getNexusData().trollhunterDeathPending)
        val back = host.server.playerList.respawn(p, false)
        assertTrue(ModItems.hasTrollhunterAmulet(back))
        assertFalse(back.getNexusData().trollhunterDeathPending)
        // The amulet comes back on respawn and is never dropped as an item in the world.
        assertFalse(back.serverLevel().allEntities.any { it is ItemEntity && it.item.item == ModItems.AMULET_OF_DAYLIGHT.get() })

        val owner = host.login("AmuletOwner")
        // The amulet's tag names an owner who then logs out, so on this player's death it has no
        // owner online to return to.
        val amulet = ItemStack(ModItems.AMULET_OF_DAYLIGHT.get()).also { it.orCreateTag.putString("OwnerUUID", owner.uuid.toString()) }
        host.logout(owner)
        back.setItemInHand(InteractionHand.MAIN_HAND, amulet)
        back.getNexusData().trollhunterAwakened = true
        back.die(back.damageSources().magic())
        // Death leaves exactly one tagged recall item and forces its chunk to stay loaded until
        // the owner can collect it.
        assertEquals(1, back.serverLevel().allEntities.count { it is ItemEntity && it.tags.contains("nexuspowers_amulet_owner_recall") })
        assertTrue(ForgeChunkManager.hasForcedChunks(back.serverLevel()))
        val again = host.login("AmuletOwner")
        assertTrue(ModItems.hasTrollhunterAmulet(again))
        // When the owner logs back in he receives the amulet, the chunk is released, and he is
        // told the return is complete.
        assertFalse(ForgeChunkManager.hasForcedChunks(back.serverLevel()))
        assertTrue(host.messages(again).any { it.string.contains("completed its return") })
    }

    @Test
    fun `C toggles the demon form of Alastor and Vox, with its 200 bar`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.RADIO_STAFF.get())
        host.press("key.nexuspowers.demon_form")
        assertTrue(p.getNexusData().isDemonForm)
        // Demon form doubles the bar to 200. Leaving it returns the bar to 100.
        assertEquals(200f, p.getNexusData().soulBar)
        host.press("key.nexuspowers.demon_form")
        assertFalse(p.getNexusData().isDemonForm)
        assertEquals(100f, p.getNexusData().soulBar)
        // Vox's hat follows the same rule on its own electric bar.
        host.hold(ModItems.VOX_HAT.get())
        host.press("key.nexuspowers.demon_form")
        assertEquals(200f, p.getNexusData().voxElectricBar)
    }

    @Test
    fun `a jump flaps Eggman's rockets, Adam's and Husker's wings, each paid from its own bar`() {
        val host = TestHost.boot(); val p = host.player(); val d = p.getNexusData()
        host.hold(ModItems.EGGMAN_GLOVES.get())
        d.rocketActive = true; d.rocketFuel = 0.3f
        // sync and one tick bring the flight state to the client before the client-side jump.
        NetworkHandler.sync(p); host.tick(1)
        host.jump()
        // With only 0.3 fuel, the flap still lifts at 0.45, but the rockets then switch off.
        assertEquals(0.45, p.deltaMovement.y, 1e-6)
        assertFalse(d.rocketActive)
        host.hold(ModItems.GUITAR.get())
        d.adamFlightActive = true; d.adamAngelBar = 1f
        NetworkHandler.sync(p); host.tick(1)
        host.jump()
        // A wing flap costs 0.15, 1 to 0.85. Husker's flap below costs the same from his magic
        // bar.
        assertEquals(0.85f, d.adamAngelBar, 1e-4f)
        host.hold(ModItems.TOP_HAT.get())
        d.huskerFlightActive = true; d.huskerMagicBar = 1f
        NetworkHandler.sync(p); host.tick(1)
        host.jump()
        assertEquals(0.85f, d.huskerMagicBar, 1e-4f)
    }

    @Test
    fun `a kill charges the killer's bar, and a rescue contract pulls a dying player to the owner`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.APPLE_STAFF.get())
        p.getNexusData().luciferKingBar = 0f
        // 100 damage from the player kills the skeleton. The kill adds 5 to the King bar while the
        // apple staff is held.
        host.mob().hurt(p.damageSources().playerAttack(p), 100f)
        assertEquals(5f, p.getNexusData().luciferKingBar)
        host.hold(ModItems.WARP_TOPAZ_GAUNTLET.get())
        p.getNexusData().starlineTechBar = 0f
        // The same kill adds 15 to the Tech bar while the gauntlet is held.
        host.mob().hurt(p.damageSources().playerAttack(p), 100f)
        assertEquals(15f, p.getNexusData().starlineTechBar)

        val victim = host.login("Bound")
        victim.getNexusData().soulOwner = p.uuid.toString()
        // The victim is 30 blocks from the owner when the fatal damage lands.
        victim.moveTo(p.x + 30, p.y, p.z)
        victim.hurt(victim.damageSources().magic(), 1000f)
        assertTrue(victim.isAlive)
        // The contract keeps him alive at 8 health and moves him to the owner's x.
        assertEquals(8f, victim.health)
        assertEquals(p.x, victim.x)
    }

    @Test
    fun `Alastor's death blasts everything around him and frees the souls he owns`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.RADIO_STAFF.get())
        val soul = host.login("Soul")
        soul.getNexusData().soulOwner = p.uuid.toString()
        // The owned soul is 50 blocks away, out of the blast, yet is still freed and told why.
        soul.moveTo(p.x + 50, p.y, p.z)
        val mob = host.mob(4.0)
        p.die(p.damageSources().magic())
        // The death blast takes 10 from the skeleton 4 blocks ahead.
        assertEquals(mob.maxHealth - 10f, mob.health)
        assertEquals("", soul.getNexusData().soulOwner)
        assertTrue(host.messages(soul).any { it.string.contains("freed because Alastor died") })
    }

    @Test
    fun `per-tick passives, Sans recharges standing still, Super Speed drains, Starline and Eggman charge by redstone, Alastor in darkness, the Mask by night`() {
        val host = TestHost.boot(); val p = host.player(); val d = p.getNexusData()
        host.hold(ModItems.BLUE_EYE.get(), EquipmentSlot.HEAD)
        // Standing on the ground with an empty bar, Sans recharges within 60 ticks.
        p.setOnGround(true); d.sansBar = 0f
        host.tick(60)
        assertTrue(d.sansBar > 0f)
        // Each change of hero empties the slot of the previous item, so only the new item's
        // passive runs.
        host.hold(Items.AIR, EquipmentSlot.HEAD)
        host.hold(ModItems.SPEED_SHOES.get(), EquipmentSlot.FEET)
        d.sonicBar = 100f
        host.key(1)
        host.tick(20)
        assertTrue(d.sonicSuperSpeedActive)
        // 20 ticks of Super Speed drain about 5, 100 to 95, within the 0.6 tolerance.
        assertEquals(95f, d.sonicBar, 0.6f)
        host.hold(Items.AIR, EquipmentSlot.FEET)
        host.hold(ModItems.WARP_TOPAZ_GAUNTLET.get())
        d.starlineTechBar = 0f
        // A redstone block next to the player charges the Tech bar about 8 in 10 ticks.
        p.level().setBlock(BlockPos.containing(p.x + 1, p.y, p.z), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3)
        host.tick(10)
        assertEquals(8f, d.starlineTechBar, 0.9f)
        host.hold(ModItems.RADIO_STAFF.get())
        // Stone 5 blocks overhead gives Alastor his dark charge: 3 over 20 ticks.
        p.level().setBlock(BlockPos.containing(p.x, p.y + 5, p.z), Blocks.STONE.defaultBlockState(), 3)
        d.soulBar = 0f
        host.tick(20)
        assertEquals(3f, d.soulBar)
        host.hold(ModItems.EGGMAN_GLOVES.get())
        // A redstone torch 2 blocks ahead charges Eggman 3 over 20 ticks.
        p.level().setBlock(BlockPos.containing(p.x, p.y, p.z + 2), Blocks.REDSTONE_TORCH.defaultBlockState(), 3)
        d.eggmanChaosBar = 0f
        host.tick(20)
        assertEquals(3f, d.eggmanChaosBar)
        host.hold(ModItems.THE_MASK.get(), EquipmentSlot.HEAD)
        // Night charges the Toon bar about 0.22 in 10 ticks.
        p.level().dayTime = 14000; d.maskToonBar = 0f
        host.tick(10)
        assertEquals(0.22f, d.maskToonBar, 0.01f)
    }

    @Test
    fun `Dr Starline's warp against a wall finds no exit and costs no charge or cooldown`() {
        val host = TestHost.boot(); val p = host.player()
        host.hold(ModItems.WARP_TOPAZ_GAUNTLET.get())
        p.getNexusData().starlineTechBar = 100f
        // Stone at foot and head height, one block ahead, blocks the warp path.
        val wall = BlockPos.containing(p.x, p.y, p.z + 1.0)
        p.level().setBlock(wall, Blocks.STONE.defaultBlockState(), 3)
        p.level().setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 3)
        host.key(1)
        assertTrue(p.said("No stable Topaz exit.", bar = true))
        // The failed warp leaves the bar at 100 and the cooldown at index 0 unset.
        assertEquals(100f, p.getNexusData().starlineTechBar, 0.1f)
        assertEquals(0, p.getNexusData().getStarlineCooldown(0))
    }
}
