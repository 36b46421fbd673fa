/*
 * Drives each hero's ability keys end to end. Every test boots a host, puts the hero's item in
 * hand, fills the matching bar, presses ability keys through the client and checks the server-side
 * NexusData, mob health, effects, tags or chat that follow. The helpers place a creeper, or log in
 * a second player, a set distance along +z, the way the player faces, so aimed abilities find
 * them. Several tests define a local key() that refills the bar before every press, so each key is
 * judged on its own effect and never refused because an earlier key drained the bar.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.capability.NexusData
import com.nexus.nexuspowers.entity.ShadowMinionEntity
import com.nexus.nexuspowers.registry.ModItems
import host.StandInHost
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.AreaEffectCloud
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraft.world.entity.animal.Wolf
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Creeper
import net.minecraft.world.entity.monster.Skeleton
import net.minecraft.world.entity.monster.Spider
import net.minecraft.world.level.block.Blocks
import net.minecraft.core.BlockPos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Chara, Alastor, Vox, Husker, Eggman and Adam: each ability key pressed on the client, run on the server.
 * A press runs one tick, so timers read one tick run down (1199 for 1200).
 */
class AbilitiesATest {
    /**
     * Builds the mapping name from the number, so key(3) presses key.nexuspowers.ability3.
     */
    private fun StandInHost.key(n: Int) = press("key.nexuspowers.ability$n")
    /**
     * A getter, not a stored value: every use fetches the player's NexusData again, so reads and
     * writes always reach the current player's data.
     */
    private val StandInHost.data: NexusData get() = player().getNexusData()

    /** A creeper [dz] blocks in front of the player (the player looks along +z). */
    private fun StandInHost.mob(dz: Double = 3.0): Creeper {
        val p = player()
        // The !! fails the test at once if the level cannot create the creeper. addFreshEntity
        // puts it in the world so server-side searches can find it.
        return EntityType.CREEPER.create(p.level())!!.also { it.setPos(p.x, p.y, p.z + dz); p.level().addFreshEntity(it) }
    }

    /** A second player standing [dz] blocks in front of the host's player. */
    private fun StandInHost.other(name: String, dz: Double = 3.0): ServerPlayer =
        login(name).also { it.setPos(player().x, player().y, player().z + dz) }

    /**
     * The first press of each key runs against the same creeper, so later keys act on a mob the
     * slash has already hurt.
     */
    @Test
    fun `Chara's Knife Slash hits the mob ahead, spends hate and a charge, and hitting gains hate`() {
        val host = TestHost.boot().hold(ModItems.RED_KNIFE.get())
        val mob = host.mob(2.0)
        host.data.hate = 50f
        host.key(1)
        // A creeper starts at 20 health, so 14 means the slash dealt 6.
        assertEquals(14f, mob.health)
        // Five charges before the press, one spent.
        assertEquals(4, host.data.slashCharges)
        assertEquals(2399, host.data.slashCooldown)
        assertEquals(43f, host.data.hate) // 10 spent, 3 gained by the hit
        host.key(2)
        assertTrue(mob.hasEffect(MobEffects.MOVEMENT_SLOWDOWN))
        host.key(3)
        assertEquals(mob.id, host.data.hateMarkTargetId)
        host.data.hate = 100f
        host.key(4)
        assertTrue(host.data.auraTicks > 0)
        host.key(5)
        // Key 5 is a passive, so pressing it only reports that it is ready.
        assertTrue(host.player().said("Second Chance (Passive) is ready"))
    }

    @Test
    fun `Knife Slash has five charges, a charge comes back when its cooldown runs out, and hate drains and buffs`() {
        val host = TestHost.boot().hold(ModItems.RED_KNIFE.get())
        host.data.hate = 100f
        // With hate at 100, five slashes at 10 each leave 50 hate and no charges.
        repeat(5) { host.key(1) }
        assertEquals(0, host.data.slashCharges)
        // The sixth press is refused. The check after it shows hate still at 50, so a refused
        // slash costs nothing.
        host.key(1)
        assertTrue(host.player().said("No charges left for Knife Slash!"))
        assertEquals(50f, host.data.hate)
        // A cooldown of 1 runs out within two ticks. One charge comes back (0 to 1) and the
        // cooldown restarts at 2400.
        host.data.slashCooldown = 1
        host.tick(2)
        assertEquals(1, host.data.slashCharges)
        assertEquals(2400, host.data.slashCooldown)
        // 200 ticks are 10 seconds at 20 ticks a second: just enough for a single point of drain,
        // 50 to 49.
        host.tick(200)
        assertEquals(49f, host.data.hate) // 1 per 10 seconds
        assertTrue(host.player().hasEffect(MobEffects.DAMAGE_BOOST)) // 25 hate or more
    }

    @Test
    fun `a spider nearby disables Chara's powers and hate gain`() {
        val host = TestHost.boot().hold(ModItems.RED_KNIFE.get())
        // The spider type is built here from its constructor, hitbox size and name, and is not
        // taken from an existing EntityType field.
        val type = EntityType<Spider>({ t, l -> Spider(t, l) }, MobCategory.MONSTER, 1.4f, 0.9f, "spider")
        val p = host.player()
        // The spider stands 3 blocks along +x, beside the player rather than in front of him.
        type.create(p.level())!!.also { it.setPos(p.x + 3, p.y, p.z); p.level().addFreshEntity(it) }
        host.data.hate = 50f
        // One tick lets the server notice the spider and send the warning.
        host.tick(1)
        assertTrue(host.player().said("Spider nearby! Powers disabled."))
        host.key(1)
        assertTrue(host.player().said("Abilities disabled due to nearby spider!"))
        // Charges still read 5, so the refused press spent none.
        assertEquals(5, host.data.slashCharges)
        p.hurt(p.damageSources().generic(), 1f)
        // Taking damage with a spider near adds no hate: it stays at the 50 set above.
        assertEquals(50f, host.data.hate)
    }

    @Test
    fun `the shared gates refuse a key when the bar is short, on cooldown, nullified or captured`() {
        val host = TestHost.boot().hold(ModItems.RADIO_STAFF.get())
        // 5 is below the 10% of a 100 bar that key 1 needs.
        host.data.soulBar = 5f
        host.key(1)
        assertTrue(host.player().said("Not enough Soul charge! Needs 10% Soul Bar."))
        host.data.soulBar = 100f
        host.data.alastorCooldown1 = 200
        host.key(1)
        assertTrue(host.player().said("Tentacle Summon on cooldown"))
        host.data.alastorCooldown1 = 0
        host.data.abilitiesDisabledTicks = 100
        host.key(1)
        assertTrue(host.player().said("Your powers are nullified!"))
        host.data.abilitiesDisabledTicks = 0
        // Each gate is cleared before the next one is tested, so every refusal has a single cause.
        // Capture refuses without a message, so the test checks instead that no cooldown started
        // and no soul charge was spent.
        host.data.isCaptured = true
        host.key(1)
        assertEquals(0, host.data.alastorCooldown1)
        assertEquals(100f, host.data.soulBar)
    }

    @Test
    fun `Alastor's six keys`() {
        val host = TestHost.boot().hold(ModItems.RADIO_STAFF.get())
        // The creeper is 3 blocks ahead and the other player 4, so both sit in range of the
        // forward-aimed keys.
        val mob = host.mob()
        val other = host.other("Dealee", 4.0)
        fun key(n: Int) { host.data.soulBar = 100f; host.key(n) }
        key(1)
        // Tentacle Summon takes the creeper from 20 to 5, 15 damage.
        assertEquals(5f, mob.health)
        assertEquals(1199, host.data.alastorCooldown1)
        key(2)
        assertTrue(host.data.shadowMobilityActive)
        key(3)
        assertEquals(199, other.getNexusData().screenGlitchTicks)
        // Cleared so that later checks on the other player start from zero.
        other.getNexusData().screenGlitchTicks = 0
        key(4)
        // The deal request records the host's player id as a string.
        assertEquals(host.playerId.toString(), other.getNexusData().dealRequestFrom)
        val far = host.mob(30.0)
        key(5)
        assertTrue(far.isOnFire && far.health == 10f) // green hellfire where the look ends
        assertEquals(2399, host.data.alastorCooldown5)
        // One tick runs between setting the owned soul and the deal partner and pressing key 6.
        // Key 6 then names the partner in chat.
        host.data.soulsOwned = 1
        host.data.dealPartners = other.stringUUID
        host.tick(1)
        key(6)
        assertTrue(host.player().said("Dealee"))
    }

    @Test
    fun `Alastor's demon-form keys`() {
        val host = TestHost.boot().hold(ModItems.RADIO_STAFF.get())
        val mob = host.mob(5.0)
        // The partner stands 40 blocks away, so the key 4 that weakens him reaches a deal partner
        // well out of melee range.
        val other = host.other("Partner", 40.0)
        host.data.isDemonForm = true
        host.data.dealPartners = other.stringUUID
        fun key(n: Int) { host.data.soulBar = 100f; host.key(n) }
        key(1)
        // Demon-form key 1 restarts its cooldown at 400, not the 1200 of the normal form.
        assertEquals(399, host.data.alastorCooldown1)
        assertTrue(mob.hasEffect(MobEffects.MOVEMENT_SLOWDOWN))
        key(2)
        assertTrue(host.data.shadowMobilityActive)
        key(3)
        assertEquals(1199, host.data.broadcastBlackoutTicks)
        key(4)
        assertTrue(other.hasEffect(MobEffects.WEAKNESS))
        key(5)
        // Demon-form key 5 restarts at 1800, not the normal 2400.
        assertEquals(1799, host.data.alastorCooldown5)
        assertTrue(host.player().level().entityList().any { it is ShadowMinionEntity })
    }

    @Test
    fun `Vox's six keys`() {
        val host = TestHost.boot().hold(ModItems.VOX_HAT.get())
        val mob = host.mob()
        val other = host.other("VoxDealee", 5.0)
        fun key(n: Int) { host.data.voxElectricBar = 100f; host.key(n) }
        key(1)
        // The lightning takes the creeper from 20 to 10.
        assertEquals(10f, mob.health)
        assertEquals(1199, host.data.voxCooldown1)
        key(3)
        assertTrue("vox_ally" in mob.tags)
        assertEquals(199, other.getNexusData().voxHypnoTicks)
        key(4)
        assertEquals(host.playerId.toString(), other.getNexusData().voxDealRequestFrom)
        key(5)
        // Key 5 runs after key 3 has tagged the mob vox_ally.
        assertEquals(10f, other.health) // the chain jumped from the mob to the player
        val z = host.player().z
        // Key 2 is pressed last. It moves the player forward along +z, which changes his distance
        // to the mob and the other player that the earlier keys aimed at.
        key(2)
        assertTrue(host.player().z > z)
        // A short cooldown: 40 ticks, read one tick down.
        assertEquals(39, host.data.voxCooldown2)
        host.data.voxDealPartners = other.stringUUID
        host.tick(1)
        key(6)
        assertTrue(host.player().said("VoxDealee"))
    }

    @Test
    fun `Vox's demon-form keys`() {
        val host = TestHost.boot().hold(ModItems.VOX_HAT.get())
        val mob = host.mob()
        // The partner is 30 blocks away, outside the reach of the nearer keys, yet key 4 still
        // sets his redirect timer.
        val other = host.other("VoxPartner", 30.0)
        host.data.isDemonForm = true
        host.data.voxDealPartners = other.stringUUID
        fun key(n: Int) { host.data.voxElectricBar = 100f; host.key(n) }
        key(1)
        assertTrue("nexuspowers_trapped_grid" in mob.tags)
        key(3)
        assertTrue("vox_meat_shield" in mob.tags)
        key(4)
        assertEquals(399, other.getNexusData().voxRedirectTicks)
        key(5)
        assertTrue(mob.hasEffect(MobEffects.GLOWING))
        val z = host.player().z
        key(2)
        assertTrue(host.player().z > z)
    }

    @Test
    fun `Husker's keys`() {
        val host = TestHost.boot().hold(ModItems.TOP_HAT.get())
        val mob = host.mob(4.0)
        val other = host.other("HuskerDealee", 6.0)
        fun key(n: Int) { host.data.huskerMagicBar = 100f; host.key(n) }
        key(1)
        assertTrue(host.data.inCardFormTicks > 0)
        key(2)
        // The creeper, 4 blocks ahead, loses 7 of its 20 health.
        assertEquals(13f, mob.health)
        key(3)
        // Counts dice bombs as item entities carrying the dice bomb tag. Each press must leave
        // three of them.
        assertEquals(3, host.player().level().entityList().count { it is ItemEntity && "nexuspowers_dice_bomb" in it.tags })
        key(4)
        assertEquals(host.playerId.toString(), other.getNexusData().huskerDealRequestFrom)
        key(5)
        assertTrue(host.data.huskerFlightActive)
    }

    @Test
    fun `Eggman's keys, with the Death Egg Laser finishing on later ticks`() {
        val host = TestHost.boot().hold(ModItems.EGGMAN_GLOVES.get())
        val other = host.other("Nullified", 3.0)
        fun key(n: Int) { host.data.eggmanChaosBar = 100f; host.key(n) }
        key(1)
        // Key 1 adds five wolves tagged as Eggman minions.
        assertEquals(5, host.player().level().entityList().count { it is Wolf && "nexuspowers_eggman_minion" in it.tags })
        key(3)
        assertEquals(1199, other.getNexusData().abilitiesDisabledTicks)
        key(4)
        assertTrue(host.player().hasEffect(MobEffects.DAMAGE_BOOST))
        // Fuel is set before key 5, since the rockets switch on only with fuel to burn.
        host.data.rocketFuel = 50f
        key(5)
        assertTrue(host.data.rocketActive)
        val p = host.player()
        // Pitch 90 makes both the server and the client player look straight down, so the laser
        // aims at the ground under him.
        p.setXRot(90f)
        host.localPlayer().setXRot(90f)
        // The stone is placed 3 blocks below the player's block. The later isAir check shows the
        // laser destroyed it.
        val ground = BlockPos(p.blockPosition().x, p.blockPosition().y - 3, p.blockPosition().z)
        p.level().setBlockAndUpdate(ground, Blocks.STONE.defaultBlockState())
        key(2)
        assertEquals(1199, host.data.eggmanCooldown2)
        // The laser fires some ticks after the key. 100 ticks is enough time for the message and
        // the broken block to appear.
        host.tick(100)
        assertTrue(host.player().said("DEATH EGG LASER FIRED!"))
        assertTrue(p.level().getBlockState(ground).isAir)
    }

    @Test
    fun `Adam's keys, with the Guitar Slash travelling over later ticks`() {
        val host = TestHost.boot().hold(ModItems.GUITAR.get())
        val near = host.mob(2.0)
        val far = host.mob(20.0)
        fun key(n: Int) { host.data.adamAngelBar = 100f; host.key(n) }
        key(1)
        // One tick after the slash, only the near mob (2 blocks) has dropped from 20 to 12. The
        // mob 20 blocks away is reached 20 ticks later and loses the same 8.
        host.tick(1)
        assertEquals(12f, near.health)
        assertEquals(20f, far.health)
        host.tick(20)
        assertEquals(12f, far.health)
        key(3)
        assertTrue(host.player().level().entityList().any { it is AreaEffectCloud && "nexuspowers_adam_portal" in it.tags })
        key(4)
        // Exorcists are told apart by a tag holding the owner's player id, so another player's
        // skeletons never count.
        val exorcists = host.player().level().entityList().filterIsInstance<Skeleton>().filter { "exorcist_owner_${host.playerId}" in it.tags }
        assertEquals(3, exorcists.size)
        // getAdamCooldown(3) is read right after key 4 and shows its 1200-tick restart.
        assertEquals(1199, host.data.getAdamCooldown(3))
        // The host is hurt by the near mob, and every exorcist must then target that mob.
        host.player().hurt(host.player().damageSources().mobAttack(near), 1f)
        assertTrue(exorcists.all { it.target === near }) // they defend their owner
        key(5)
        assertTrue(host.data.adamFlightActive)
        key(2)
        assertEquals(1199, host.data.adamCooldown2)
    }

    @Test
    fun `Vox's demon beam hurts a mob ten blocks along it`() {
        val host = TestHost.boot().hold(ModItems.VOX_HAT.get())
        val far = host.mob(10.0)
        host.data.isDemonForm = true
        host.data.voxElectricBar = 100f
        // The mob stands 10 blocks out along the beam, farther than the 3-block default.
        host.key(5)
        assertTrue(far.hasEffect(MobEffects.GLOWING))
    }

    @Test
    fun `a nullified Eggman can switch his rocket shoes off but not on`() {
        val host = TestHost.boot().hold(ModItems.EGGMAN_GLOVES.get())
        host.data.rocketFuel = 50f
        host.data.abilitiesDisabledTicks = 100
        // While nullified, key 5 is refused and the rockets stay off.
        host.key(5)
        assertTrue(!host.data.rocketActive && host.player().said("Your powers are nullified!"))
        host.data.rocketActive = true
        // With the rockets forced on, the same nullified press switches them off, since turning
        // off is not blocked.
        host.key(5)
        assertTrue(!host.data.rocketActive)
    }

    @Test
    fun `Network Monopoly brings a partner from another dimension to Vox's side`() {
        val host = TestHost.boot().hold(ModItems.VOX_HAT.get())
        val other = host.other("FarPartner")
        // The partner is moved to the Nether, so the pull must cross dimensions: afterwards he
        // shares the host's level and stands within 3 blocks.
        other.teleportTo(host.server.getLevel(net.minecraft.world.level.Level.NETHER)!!, 0.5, 64.0, 0.5, 0f, 0f)
        host.data.isDemonForm = true
        host.data.voxDealPartners = other.stringUUID
        host.data.voxElectricBar = 100f
        host.key(4)
        assertTrue(other.level() === host.player().level() && other.distanceTo(host.player()) < 3f)
    }
}
