/*
 * Drives the deal, owned-soul, summon, siphon, broadcast, Shok·Wav and Vox Tek TV features between
 * two players. The host's own player acts through key presses and ticks on the client. A second
 * ServerPlayer from `caster` acts through packets that are encoded and fed back into
 * NetworkHandler.CHANNEL. Helpers such as `deal`, `summon`, `siphon` and `toggle` boot a host, put
 * state into NexusData and then run the checks passed to them. StandInHost.packets() collects the
 * packets that were sent, so a test clears it before the step it checks, and `assertTether` reads
 * both those packets and the renderer's private chain map.
 */
package com.nexus.nexuspowers

import com.mojang.blaze3d.platform.InputConstants
import com.nexus.nexuspowers.capability.NexusData
import com.nexus.nexuspowers.client.DealChainVfxRenderer
import com.nexus.nexuspowers.network.AbilityPacket
import com.nexus.nexuspowers.network.BroadcastPacket
import com.nexus.nexuspowers.network.DealChainStatePacket
import com.nexus.nexuspowers.network.DealRequestPacket
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModItems
import host.StandInHost
import net.minecraft.client.KeyMapping
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.animal.Dolphin
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.minecraftforge.client.event.InputEvent
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.network.NetworkDirection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import com.nexus.nexuspowers.network.SummonVoxSoulPacket
import net.minecraft.world.level.Level
import org.junit.jupiter.api.Assertions.assertSame

/** Deals, owned souls and broadcasts between the host's player (it has the client) and a second player. */
class DealsTest {
    /** A packet from the second player's client, as the server receives it from that player. */
    private fun ServerPlayer.send(msg: Any) {
        // Sends `msg` through the channel's own encode and server-side receive, with this player
        // as sender, so it follows the same codec and handler path as a packet from a real client.
        NetworkHandler.CHANNEL.receive<Any>(NetworkHandler.CHANNEL.encode(msg), NetworkDirection.PLAY_TO_SERVER, this)
    }

    /** A keyboard press on the host's client: the bound mappings get a click, InputEvent.Key is posted, then a tick. */
    private fun StandInHost.key(code: Int) {
        // Clicking the mappings bound to this keysym and posting the Forge key event reaches both
        // kinds of listener: those that poll mappings and those that listen for InputEvent.Key.
        KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(code))
        MinecraftForge.EVENT_BUS.post(InputEvent.Key(code, 0, GLFW.GLFW_PRESS, 0))
        // The tick runs the work the press triggers before the caller checks anything.
        tick(1)
    }

    /**
     * NexusData's owner and partner fields hold UUIDs in this string form, so assertions compare
     * against `uid` rather than `uuid`.
     */
    private val ServerPlayer.uid get() = uuid.toString()

    /** A second player 3 blocks north of the host's player, looking at it, with the character's item. */
    private fun caster(host: StandInHost, name: String, item: Item): ServerPlayer {
        val me = host.player()
        // z - 3 is north of the host's player, and yaw 0 faces positive z, so the caster looks
        // straight at it; the refusal test later turns it to 180 to look away.
        return host.login(name).also { it.moveTo(me.x, me.y, me.z - 3, 0f, 0f); it.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(item)) }
    }

    /** The caster's Deal (key 4) at the host's player, who answers with the given key. */
    private fun deal(item: Item, charge: NexusData.() -> Unit, answer: Int, check: (StandInHost, ServerPlayer) -> Unit) {
        val host = TestHost.boot()
        val c = caster(host, "Dealer", item)
        // `charge` fills the caster's bar so the Deal ability passes its cost check.
        c.getNexusData().charge()
        // AbilityPacket(3) is the ability the helper's comment calls key 4.
        c.send(AbilityPacket(3))
        host.tick(1)
        // The offer has to reach the host's player before the answer key means anything, because
        // accept and refuse act on a pending request.
        assertTrue(host.player().said("is offering you a deal"))
        // Cleared here so `assertTether` and the checks only see packets caused by the answer.
        StandInHost.packets().clear()
        host.key(answer)
        check(host, c)
    }

    private fun assertTether(host: StandInHost, owner: ServerPlayer) {
        val me = host.player()
        assertTrue(StandInHost.packets().any { it.message is DealChainStatePacket && it.recipient === me })
        // `activeChains` is private on the DealChainVfxRenderer object, so reflection is the only
        // way to read it; a rename of that field breaks this lookup at run time.
        val chains = DealChainVfxRenderer::class.java.getDeclaredField("activeChains").apply { isAccessible = true }.get(DealChainVfxRenderer) as Map<*, *>
        // The chain key puts the owner id in the high 32 bits and the soul id in the low 32; the
        // mask stops a negative soul id from sign-extending over the owner half. For example,
        // owner 5 and soul 3 give (5 shl 32) xor 3 = 21474836483.
        assertTrue(chains.containsKey((owner.getId().toLong() shl 32) xor (me.getId().toLong() and 0xffffffffL)))
    }

    @Test
    fun `Alastor's deal - accepted with E, the owner records and the tether`() = deal(ModItems.RADIO_STAFF.get(), { soulBar = 100f }, GLFW.GLFW_KEY_E) { host, al ->
        val me = host.player().getNexusData()
        assertEquals(al.uid, me.soulOwner)
        // The pending request is cleared once it has been answered, so a second E press has
        // nothing to accept.
        assertEquals("", me.dealRequestFrom)
        // With one accepted deal, `dealPartners` is exactly the soul's UUID string.
        assertEquals(host.playerId.toString(), al.getNexusData().dealPartners)
        assertEquals(1, al.getNexusData().soulsOwned)
        // 100 falls to 60, so accepting costs 40 from the Soul Bar, which matches the 40%
        // threshold checked in the offer test.
        assertEquals(60f, al.getNexusData().soulBar)
        assertTether(host, al)
    }

    @Test
    fun `Vox's deal - accepted with E, the owner records and the tether`() = deal(ModItems.VOX_HAT.get(), { voxElectricBar = 100f }, GLFW.GLFW_KEY_E) { host, vox ->
        assertEquals(vox.uid, host.player().getNexusData().voxOwner)
        // This is read from the client copy (`localPlayer`), so clearing the request is also
        // synced to the host's client.
        assertEquals("", host.localPlayer().getNexusData().voxDealRequestFrom)
        assertEquals(host.playerId.toString(), vox.getNexusData().voxDealPartners)
        assertTether(host, vox)
    }

    @Test
    fun `Husker's deal - accepted with E, the owner records and the tether`() = deal(ModItems.TOP_HAT.get(), { huskerMagicBar = 100f }, GLFW.GLFW_KEY_E) { host, husker ->
        assertEquals(husker.uid, host.player().getNexusData().huskerOwner)
        assertEquals("", host.player().getNexusData().huskerDealRequestFrom)
        assertEquals(host.playerId.toString(), husker.getNexusData().huskerDealPartners)
        assertTrue(husker.said("You now own the soul"))
        assertTether(host, husker)
    }

    @Test
    fun `a deal refused with N binds no one and clears the request`() = deal(ModItems.VOX_HAT.get(), { voxElectricBar = 100f }, GLFW.GLFW_KEY_N) { host, vox ->
        val me = host.player().getNexusData()
        assertEquals("", me.voxOwner)
        assertEquals("", me.voxDealRequestFrom)
        assertEquals("", vox.getNexusData().voxDealPartners)
        assertTrue(vox.said("Deal Refused!"))
    }

    @Test
    fun `a deal is offered only with the charge, to a free player in sight, never to oneself`() {
        val host = TestHost.boot()
        val me = host.player()
        val al = caster(host, "Offerer", ModItems.RADIO_STAFF.get())
        // 39 is one below the 40% threshold.
        al.getNexusData().soulBar = 39f
        al.send(AbilityPacket(3))
        assertTrue(al.said("Needs 40% Soul Bar"))
        al.getNexusData().soulBar = 100f
        // Any owner field blocks a new offer: an owner set for Vox stops Alastor's deal.
        me.getNexusData().voxOwner = "someone"
        al.send(AbilityPacket(3))
        assertTrue(al.said("has already sold their soul"))
        // Yaw 180 faces away from the host's player, so the look-based target search finds no one.
        al.moveTo(me.x, me.y, me.z - 3, 180f, 0f)
        al.send(AbilityPacket(3))
        assertTrue(al.said("No player targeted in range"))
        // DealRequestPacket carries the caster's own login name, which the server refuses.
        al.send(DealRequestPacket("Offerer"))
        assertTrue(al.said("cannot make a deal with yourself"))
        // None of the refused attempts leaves a request on the host's player.
        assertEquals("", me.getNexusData().dealRequestFrom)
        // The refusals after the bar was refilled cost no charge.
        assertEquals(100f, al.getNexusData().soulBar)
    }

    /** The owner opens the soul menu (key 6) and clicks the host's player, who is brought to the owner. */
    private fun summon(item: Item, own: (owner: NexusData, soul: NexusData, ownerId: String, soulId: String) -> Unit): Pair<StandInHost, ServerPlayer> {
        val host = TestHost.boot()
        val me = host.player()
        val owner = caster(host, "Owner", item)
        own(owner.getNexusData(), me.getNexusData(), owner.uid, me.uid)
        // Moving the soul 40 blocks east makes the summon visible as a change of position.
        me.moveTo(me.x + 40, me.y, me.z)
        // AbilityPacket(5) opens the soul menu that the helper's comment calls key 6.
        owner.send(AbilityPacket(5))
        // The menu's first chat line with a click event carries the summon command, and that
        // command ends in the soul's UUID.
        val click = owner.receivedMessages.firstNotNullOf { it.style.clickEvent }.value
        assertTrue(click.endsWith(me.uid))
        // Runs the clicked command as the owner, the same way the chat click would.
        host.command(owner, click)
        // A summon places the soul exactly on the owner's position.
        assertEquals(owner.position(), me.position())
        return host to owner
    }

    @Test
    fun `summon_soul brings Alastor's soul to him, and no one else's`() {
        // `own` links the pair both ways: the owner lists the soul as a partner, and the soul
        // names the owner.
        val (host, al) = summon(ModItems.RADIO_STAFF.get()) { o, s, oid, sid -> o.soulsOwned = 1; o.dealPartners = sid; s.soulOwner = oid }
        assertTrue(host.player().said("You were summoned by Alastor"))
        val stranger = host.login("Stranger")
        // The stranger stands 9 blocks from Alastor, so a successful pull would move the soul off
        // Alastor's position.
        stranger.moveTo(al.x + 9, al.y, al.z)
        host.command(stranger, "/summon_soul ${host.playerId}")
        // The soul stays on Alastor, so `/summon_soul` does nothing when it is run by someone who
        // does not own the soul.
        assertEquals(al.position(), host.player().position())
    }

    @Test
    fun `summon_vox_soul brings Vox's soul to Vox`() {
        val (host, _) = summon(ModItems.VOX_HAT.get()) { o, s, oid, sid -> o.voxDealPartners = sid; s.voxOwner = oid }
        assertTrue(host.player().said("You were summoned by Vox"))
    }

    @Test
    fun `summon_husker_soul brings Husker's soul to Husker`() {
        val (host, _) = summon(ModItems.TOP_HAT.get()) { o, s, oid, sid -> o.huskerDealPartners = sid; s.huskerOwner = oid }
        assertTrue(host.player().said("You were summoned by Husker"))
    }

    @Test
    fun `key 6 opens Husker's soul menu once he has a partner, and a press made before that does not fire later`() {
        val host = TestHost.boot()
        host.hold(ModItems.TOP_HAT.get())
        // This press happens while Husker has no partner, so the menu cannot open yet.
        host.press("key.nexuspowers.ability6")
        host.player().getNexusData().huskerDealPartners = host.login("Partner").uid
        // Syncing pushes the new partner to the client copy, which the key handler reads.
        NetworkHandler.sync(host.player())
        host.tick(2)
        // Two ticks pass without the menu, so the earlier press was not queued and replayed once a
        // partner existed.
        assertFalse(host.player().said("Select a soul to summon"))
        host.press("key.nexuspowers.ability6")
        assertTrue(host.player().said("Select a soul to summon"))
    }

    @Test
    fun `a lethal hit on an owned soul brings it to its owner, and the owner's death frees it`() {
        val host = TestHost.boot()
        val me = host.player()
        val vox = caster(host, "Keeper", ModItems.VOX_HAT.get())
        me.getNexusData().voxOwner = vox.uid
        // 100 damage would kill the host's player, but an owned soul is kept alive instead.
        me.hurt(me.damageSources().generic(), 100f)
        assertTrue(me.isAlive)
        // After the lethal hit the soul is left on 8 health and moved onto its owner.
        assertEquals(8f, me.health)
        assertEquals(vox.position(), me.position())
        // The owner's death clears the soul's `voxOwner` and tells the soul why.
        vox.hurt(vox.damageSources().generic(), 100f)
        assertFalse(vox.isAlive)
        assertEquals("", me.getNexusData().voxOwner)
        assertTrue(me.said("freed because Vox died"))
    }

    @Test
    fun `the deal chain heartbeat reaches the client only while the owner stands within 5 blocks`() {
        val host = TestHost.boot()
        val me = host.player()
        val al = caster(host, "Near", ModItems.RADIO_STAFF.get())
        me.getNexusData().soulOwner = al.uid
        StandInHost.packets().clear()
        // The owner stands 3 blocks away, inside the 5-block range, so the ten ticks bring a
        // DealChainStatePacket and a chain.
        host.tick(10)
        assertTether(host, al)
        // Moving to z - 6 puts the owner 6 blocks from the soul, just outside the range.
        al.moveTo(me.x, me.y, me.z - 6)
        StandInHost.packets().clear()
        host.tick(10)
        assertFalse(StandInHost.packets().any { it.message is DealChainStatePacket })
    }

    /** The demon owner's ability 4 on a soul with 30 hate: 10 of it moves to the owner's bar after the 50 cost. */
    private fun siphon(item: Item, charge: NexusData.(String) -> Unit, bar: NexusData.() -> Float) {
        val host = TestHost.boot()
        val me = host.player()
        val owner = caster(host, "Demon", item)
        // Demon form is switched on before `charge` links the soul's UUID as the partner and fills
        // the bar.
        owner.getNexusData().apply { isDemonForm = true; charge(me.uid) }
        me.getNexusData().hate = 30f
        owner.send(AbilityPacket(3))
        // Hate falls from 30 to 20, so exactly 10 is taken from the soul.
        assertEquals(20f, me.getNexusData().hate)
        // 100 minus the 50 cost plus the 10 taken gives 60.
        assertEquals(60f, owner.getNexusData().bar())
    }

    @Test
    fun `Soul Siphon moves charge from Alastor's soul to him`() = siphon(ModItems.RADIO_STAFF.get(), { soulBar = 100f; dealPartners = it }) { soulBar }

    @Test
    fun `Network Monopoly moves charge from Vox's soul to Vox`() = siphon(ModItems.VOX_HAT.get(), { voxElectricBar = 100f; voxDealPartners = it }) { voxElectricBar }

    /** R on the host's client flips the character's broadcast flag on the server and the client copy. */
    private fun toggle(item: Item, flag: NexusData.() -> Boolean) {
        val host = TestHost.boot()
        host.hold(item)
        // Two presses check both directions: the first turns the flag on and the second turns it
        // off.
        for (expected in listOf(true, false)) {
            host.press("key.nexuspowers.broadcast")
            host.tick(1)
            assertEquals(expected, host.player().getNexusData().flag())
            // The client copy agrees after one tick, so the server state is synced back before the
            // next press.
            assertEquals(expected, host.localPlayer().getNexusData().flag())
        }
    }

    @Test
    fun `R toggles Alastor's broadcast`() = toggle(ModItems.RADIO_STAFF.get()) { alastorBroadcastActive }

    @Test
    fun `R toggles Vox's broadcast`() = toggle(ModItems.VOX_HAT.get()) { voxBroadcastActive }

    @Test
    fun `the Alastor group keeps its message ids, BroadcastPacket included`() {
        // The channel writes the message id as a VarInt before the body, so reading it first gives
        // the registered id; client and server must agree on these ids.
        assertEquals(6, NetworkHandler.CHANNEL.encode(BroadcastPacket()).readVarInt())
        assertEquals(3, NetworkHandler.CHANNEL.encode(DealRequestPacket("x")).readVarInt())
    }

    /**
     * Shok·Wav is found as a Dolphin within 128 blocks that carries the owner tag with the host's
     * player's UUID, and the tag is what ties a summon to its owner.
     */
    private fun shokWavs(host: StandInHost) = host.player().serverLevel().getEntities(null, host.player().boundingBox.inflate(128.0)) {
        it is Dolphin && "vox_owner_${host.playerId}" in it.tags
    }

    /** Vox with Shok.Wav summoned by Y on a full bar. */
    private fun voxWithShokWav(): StandInHost {
        val host = TestHost.boot()
        host.hold(ModItems.VOX_HAT.get())
        // 99 is just under the required full bar, so the first press is refused and nothing
        // spawns.
        host.player().getNexusData().voxElectricBar = 99f
        host.press("key.nexuspowers.summon_shokwav")
        assertTrue(host.player().said("Needs 100% Vox Dei Bar"))
        assertTrue(shokWavs(host).isEmpty())
        host.player().getNexusData().voxElectricBar = 100f
        host.press("key.nexuspowers.summon_shokwav")
        // Exactly one Shok·Wav exists after the second press.
        assertEquals(1, shokWavs(host).size)
        return host
    }

    @Test
    fun `Y summons one Shok·Wav on a full bar, which follows Vox and goes when Vox dies`() {
        val host = voxWithShokWav()
        // A second summon while one is alive is refused, so at most one exists per owner.
        host.press("key.nexuspowers.summon_shokwav")
        assertTrue(host.player().said("already active"))
        val me = host.player()
        val shok = shokWavs(host).single()
        // Moved 30 blocks away, it is back within 4 blocks after a single tick.
        shok.moveTo(me.x + 30, me.y, me.z)
        host.tick(1)
        assertTrue(shok.position().distanceTo(me.position()) < 4)
        // 1000 damage kills Vox, and his Shok·Wav goes with him.
        me.hurt(me.damageSources().generic(), 1000f)
        assertTrue(shokWavs(host).isEmpty())
    }

    @Test
    fun `tossing the Vox hat blacks out the lights and removes Shok·Wav`() {
        val host = voxWithShokWav()
        val me = host.player()
        // The torch is put 3 blocks east to check that the blackout reaches nearby light blocks.
        val torch = BlockPos.containing(me.position()).offset(3, 0, 0)
        me.serverLevel().setBlockAndUpdate(torch, Blocks.TORCH.defaultBlockState())
        val hat = me.mainHandItem
        // The hand is emptied before the drop, so the hat is no longer held when it is tossed.
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
        me.drop(hat, true)
        assertTrue(shokWavs(host).isEmpty())
        assertTrue(me.serverLevel().getBlockState(torch).isAir)
        // Tossing the hat also empties the Vox Dei Bar.
        assertEquals(0f, me.getNexusData().voxElectricBar)
        assertTrue(me.said("BLACKOUT"))
    }

    @Test
    fun `F takes Vox and the players beside him to a Vox Tek TV, and refuses without one`() {
        val host = TestHost.boot()
        val me = host.player()
        host.hold(ModItems.VOX_HAT.get())
        host.press("key.nexuspowers.teleport")
        // With no Vox Tek TV in the dimension, the teleport is refused and nothing moves.
        assertTrue(me.said("No Vox Tek TVs placed in this dimension"))
        val tv = BlockPos.containing(me.position()).offset(50, 0, 20)
        me.serverLevel().setBlockAndUpdate(tv, ModBlocks.VOX_TEK_TV.get().defaultBlockState())
        val friend = host.login("Friend")
        // The friend stands 1 block from Vox and is taken along.
        friend.moveTo(me.x + 1, me.y, me.z)
        host.press("key.nexuspowers.teleport")
        // The landing spot is the centre of the TV block's top, for Vox and for the friend alike.
        val landing = Vec3(tv.x + 0.5, tv.y + 1.0, tv.z + 0.5)
        assertEquals(landing, me.position())
        assertEquals(landing, friend.position())
    }

    @Test
    fun `a soul in another dimension is brought into its owner's dimension, by the menu's command and by the packet`() {
        val host = TestHost.boot()
        val me = host.player()
        // `!!` fails the test at once if the Nether level is missing.
        val nether = host.server.getLevel(Level.NETHER)!!
        val al = caster(host, "Across", ModItems.RADIO_STAFF.get())
        me.getNexusData().soulOwner = al.uid
        // The soul is sent to the Nether so the summon has to change its dimension as well as its
        // position.
        me.teleportTo(nether, 10.0, 70.0, 10.0, 0f, 0f)
        host.command(al, "/summon_soul ${me.uid}")
        // assertSame checks that the soul was moved into the owner's level object, not just to
        // matching coordinates.
        assertSame(al.serverLevel(), me.serverLevel())
        assertEquals(al.position(), me.position())
        val vox = caster(host, "Caller", ModItems.VOX_HAT.get())
        me.getNexusData().voxOwner = vox.uid
        me.teleportTo(nether, 10.0, 70.0, 10.0, 0f, 0f)
        vox.send(SummonVoxSoulPacket(me.uid))
        // The command acts at once, but the packet's work only shows after a tick.
        host.tick(1)
        assertSame(vox.serverLevel(), me.serverLevel())
        assertEquals(vox.position(), me.position())
    }
}
