/*
 * Tests the Might of Lilith cannon and its terminal screen. `place` puts the block on server and
 * client and stands the player facing it, and `open` right-clicks and waits 90 ticks for the
 * terminal. `click` and `tab` find buttons by reflection and press them, waiting 2 ticks for the
 * round trip. `type` fills the cipher field, and `shown` collects the text a render draws. Tests
 * check the block entity's fields and the player's messages for the cipher and login, aim and
 * gunner seat, capture and firing, hacking, shield charging, hit integrity and detonation, the
 * hardware key, `/lilith` commands, and two cannons side by side.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import com.nexus.nexuspowers.client.MightOfLilithTerminalScreen
import com.nexus.nexuspowers.network.CannonTerminalStatePacket
import com.nexus.nexuspowers.network.LilithShieldPacket
import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModItems
import host.StandInHost
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.boss.enderdragon.EnderDragon
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.monster.Skeleton
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** Might of Lilith (jobs 29–32): the cannon at 0,64,0; the player stands 5 blocks south of it, facing it (yaw 180). */
class LilithTest {
    /**
     * Every test places the cannon at this position, and the `/lilith` commands name it as 0 64 0.
     */
    private val pos = BlockPos(0, 64, 0)

    /** Places the cannon on the server and, as its chunk would bring it, on the client. */
    private fun place(host: StandInHost): MightOfLilithBlockEntity {
        val state = ModBlocks.MIGHT_OF_LILITH.get().defaultBlockState()
        host.server.overworld().setBlock(pos, state, 3)
        host.client.f_91073_!!.setBlock(pos, state, 3)
        stand(host, 0.5, 5.5)
        return host.server.overworld().getBlockEntity(pos) as MightOfLilithBlockEntity
    }

    /** Moves and turns the player on both sides (the host's movement packets are not simulated). */
    private fun stand(host: StandInHost, x: Double, z: Double, yaw: Float = 180f) {
        // Yaw 180 faces negative z, so from z 5.5 the player looks north at the cannon.
        for (p in listOf<Player>(host.player(), host.localPlayer())) { p.teleportTo(x, 64.0, z); p.yRot = yaw; p.xRot = 0f }
    }

    /** The player's right-click on the cannon's south face, then ticks until the terminal has booted and opened. */
    private fun rightClick(host: StandInHost, ticks: Int = 2) {
        host.use(pos, Direction.SOUTH)
        host.tick(ticks)
    }

    private fun open(host: StandInHost): MightOfLilithTerminalScreen {
        // 90 ticks cover the terminal's boot; the cast fails if another screen or none is open.
        rightClick(host, 90)
        return host.client.f_91080_ as MightOfLilithTerminalScreen
    }

    /**
     * `getDeclaredField` only finds fields declared on the exact runtime class, not on its
     * supertypes.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /** Clicks the middle of the terminal button with this id, then ticks so the action reaches the server and back. */
    private fun click(host: StandInHost, screen: MightOfLilithTerminalScreen, id: String) {
        // Private fields `buttons`, `id`, `x` and `y` are read by reflection, so renaming them
        // breaks these lookups.
        val b = (screen.field("buttons") as List<*>).first { it!!.field("id") == id }!!
        // The click lands 2 pixels inside the button's corner, and a false return from
        // mouseClicked fails with the button's id.
        assertTrue(screen.mouseClicked((b.field("x") as Int) + 2.0, (b.field("y") as Int) + 2.0, 0), "button $id")
        host.tick(2)
    }

    /** Selects a control tab (the screen remembers the last one chosen for a node). */
    private fun tab(host: StandInHost, screen: MightOfLilithTerminalScreen, n: Int) { if (screen.field("tab") != n) click(host, screen, "tab:$n") }

    /** Clicks into the cipher field, clears it and types. */
    private fun type(screen: MightOfLilithTerminalScreen, text: String) {
        // The cipher field is clicked at 25 pixels below the screen's centre.
        screen.mouseClicked(screen.width / 2.0, screen.height / 2 + 25.0, 0)
        // 40 backspaces (GLFW key 259) clear any entry of up to 40 characters.
        repeat(40) { screen.keyPressed(259, 0, 0) }
        text.forEach { screen.charTyped(it, 0) }
    }

    /** Every string the screen draws. */
    private fun shown(screen: MightOfLilithTerminalScreen): String {
        val out = StringBuilder()
        screen.render(object : GuiGraphics(Minecraft.getInstance()) {
            // Only the String overload of drawString is captured; text drawn through other
            // overloads is not included.
            override fun drawString(font: Font, text: String, x: Int, y: Int, color: Int, shadow: Boolean): Int { out.append(text).append('\n'); return x }
        }, 0, 0, 0f)
        return out.toString()
    }

    @Test
    fun `terminal install sets the cipher, a wrong cipher is refused, the right one logs in, and the screen shows the block's state`() {
        val host = TestHost.boot()
        val be = place(host)
        val screen = open(host)
        assertTrue("FIRST-RUN HARDWARE PROVISIONING" in shown(screen))
        // A 3-character cipher is refused and leaves the passcode empty, while 4 characters are
        // accepted.
        type(screen, "abc"); click(host, screen, "install")
        assertEquals("", be.passcode)
        type(screen, "abcd"); click(host, screen, "install")
        assertEquals("abcd", be.passcode)
        // Installing keeps the same terminal screen open.
        assertSame(screen, host.client.f_91080_)
        tab(host, screen, 0)
        // Tab 0 shows the block's state: no source, zero power and no operator.
        assertTrue(shown(screen).let { "INSTALLATION COMPLETE // HARDWARE LINKED" in it && "None" in it && "0.0 / 0.0" in it && "UNMANNED" in it })

        click(host, screen, "logout")
        assertTrue("OPERATOR AUTHENTICATION REQUIRED" in shown(screen))
        type(screen, "wxyz"); click(host, screen, "login")
        assertFalse(be.canControl(host.player()))
        // The refusal shows up in the screen's `state` packet rather than as a message.
        assertEquals("ACCESS DENIED // INVALID CIPHER", (screen.field("state") as CannonTerminalStatePacket).status)
        type(screen, "abcd"); click(host, screen, "login")
        assertTrue(be.canControl(host.player()))
        assertTrue("ACCESS GRANTED" in shown(screen))
    }

    @Test
    fun `targeting tab adjusts and aligns the aim, fire without a source is held, the gunner seat turns the barrel toward the rider's view`() {
        val host = TestHost.boot()
        val be = place(host)
        val screen = open(host)
        type(screen, "abcd"); click(host, screen, "install")
        tab(host, screen, 1)
        click(host, screen, "yaw:2"); click(host, screen, "pitch:-2"); click(host, screen, "pitch:-2")
        // One yaw click of 2 and two pitch clicks of -2 give yaw 2 and pitch -4.
        assertEquals(2f, be.targetYaw); assertEquals(-4f, be.targetPitch)
        assertTrue("YAW 2.00 / PITCH -4.00" in shown(screen))
        click(host, screen, "aim_look")
        // `aim_look` copies the player's view, yaw 180 and pitch 0 as set by `stand`.
        assertEquals(180f, be.targetYaw); assertEquals(0f, be.targetPitch)

        click(host, screen, "fire"); click(host, screen, "fire")
        assertTrue(host.player().said("Cannot charge: containment chamber has no power source."))
        // With no power source, firing is refused and no charge starts.
        assertFalse(be.isCharging)

        click(host, screen, "mount")
        val seat = host.player().vehicle as ArmorStand
        assertTrue(seat.tags.contains("nexuspowers_lilith_seat"))
        host.player().yRot = 200f
        host.tick(20)
        // After 20 ticks the target is past 180.5 but short of the rider's 200, so the barrel
        // turns gradually rather than snapping.
        assertTrue(be.targetYaw > 180.5f && be.targetYaw < 200f, "yaw ${be.targetYaw}")
        // The seat's yaw follows the cannon's target yaw.
        assertEquals(be.targetYaw, seat.yRot)
        be.fireCannon(host.player())
        assertTrue(host.player().said("Dismount the gunner seat before arming the cannon."))
    }

    @Test
    fun `capture a powered player, who is pinned and drained, fire charges then kills along the beam and carves terrain, release frees the player`() {
        val host = TestHost.boot()
        val be = place(host)
        val level = host.server.overworld()
        // The source stands 3 blocks off in x and z and wears the Vox hat, which is the power the
        // cannon draws on.
        val source = host.login("Source").apply { teleportTo(3.5, 64.0, 3.5); setItemSlot(EquipmentSlot.HEAD, ItemStack(ModItems.VOX_HAT.get())) }
        val screen = open(host)
        type(screen, "abcd"); click(host, screen, "install")
        tab(host, screen, 1); click(host, screen, "aim_look")
        tab(host, screen, 2); click(host, screen, "capture_player")
        assertEquals("Source", be.capturedPlayerName)
        assertTrue("PLAYER // Source" in shown(screen))
        val bar = source.getNexusData().voxElectricBar
        host.tick(41)
        // After 41 ticks the captured player is pinned at 0.5, 64.05, 0.5 above the cannon.
        assertEquals(Vec3(0.5, 64.05, 0.5), source.position())
        assertTrue(source.tags.contains("nexuspowers_lilith_captured") && source.getNexusData().isCaptured)
        assertTrue(source.health < source.maxHealth && source.getNexusData().voxElectricBar < bar)

        // The aim is yaw 180, so the beam runs north along x 0.5; the skeleton is 20 blocks along
        // it and the stone 30.
        val victim = Skeleton(EntityType.SKELETON, level).apply { teleportTo(0.5, 64.0, -20.0) }
        level.addFreshEntity(victim)
        level.setBlock(BlockPos(0, 65, -30), Blocks.STONE.defaultBlockState(), 3)
        click(host, screen, "fire"); click(host, screen, "fire")
        assertTrue(be.isCharging)
        // After 80 ticks the shot has charged and fired.
        host.tick(80)
        assertFalse(victim.isAlive)
        assertTrue(level.getBlockState(BlockPos(0, 65, -30)).isAir)
        assertTrue(host.player().said("FIRING BEAM! §7(Power: Vox - Rank 10)"))
        // The beam kills the skeleton but neither the captured source nor the operator.
        assertTrue(source.isAlive && host.player().isAlive)

        click(host, screen, "release")
        assertFalse(source.tags.contains("nexuspowers_lilith_captured") || source.getNexusData().isCaptured)
        assertTrue(source.said("released from the Might of Lilith"))
    }

    @Test
    fun `Vox hacks the terminal in 100 ticks, others are refused and walking away fails the hack`() {
        val host = TestHost.boot()
        val be = place(host)
        // With the passcode already set, installing "wxyz" grants no control.
        be.passcode = "1234"
        val screen = open(host)
        type(screen, "wxyz"); click(host, screen, "install")
        assertFalse(be.canControl(host.player()))
        click(host, screen, "hack")
        assertTrue(host.player().said("requires Vox's signal architecture"))
        host.player().setItemSlot(EquipmentSlot.HEAD, ItemStack(ModItems.VOX_HAT.get()))
        click(host, screen, "hack")
        host.tick(30)
        // z 9.0 is 3.5 blocks farther from the cannon, which is far enough to fail a hack 30 ticks
        // in.
        stand(host, 0.5, 9.0)
        host.tick(1)
        assertTrue(host.player().said("Hack failed! You moved too far away."))
        stand(host, 0.5, 5.5)
        click(host, screen, "hack")
        // A fresh hack from the starting spot completes in 100 ticks.
        host.tick(100)
        assertTrue(host.player().said("HACK COMPLETE"))
        assertTrue(be.canControl(host.player()))
    }

    @Test
    fun `sneak and use aimed at the cannon charges the shield, a full shield absorbs a hit, releasing stops the contribution`() {
        val host = TestHost.boot()
        val be = place(host)
        host.hold(ModItems.KEE_KEY.get())
        host.player().setShiftKeyDown(true); host.localPlayer().setShiftKeyDown(true)
        // `use` is held down across ticks, as a player holding the button would.
        val use = host.client.f_91066_.f_92095_
        use.setDown(true)
        StandInHost.packets().clear()
        host.tick(20)
        assertTrue(StandInHost.packets().any { (it.message as? LilithShieldPacket)?.contributing == true })
        // 20 ticks give about 1.9 charge.
        assertEquals(1.9f, be.shieldCharge, 0.15f)
        // 99.95 fills within one tick, which triggers the ready message.
        be.shieldCharge = 99.95f
        host.tick(1)
        assertTrue(host.player().said("SHIELD IS READY!"))
        val state = host.server.overworld().getBlockState(pos)
        state.attack(host.server.overworld(), pos, host.player())
        // A hit on a full shield costs it 25, leaving 75.
        assertEquals(75f, be.shieldCharge, 0.2f)
        assertTrue(host.player().said("Your attack was absorbed."))
        use.setDown(false)
        // Two ticks let the release reach the server before `before` is read, so the next 10 ticks
        // measure only the decay.
        host.tick(2)
        val before = be.shieldCharge
        host.tick(10)
        assertTrue(be.shieldCharge < before)
    }

    @Test
    fun `Adam and the Mask sneaking and using toward the cannon charge the shield too`() {
        // Each item gets its own host: the Guitar is held in the main hand and the Mask is worn on
        // the head.
        for ((item, slot) in listOf(ModItems.GUITAR.get() to EquipmentSlot.MAINHAND, ModItems.THE_MASK.get() to EquipmentSlot.HEAD)) {
            val host = TestHost.boot()
            val be = place(host)
            host.hold(item, slot)
            host.player().setShiftKeyDown(true); host.localPlayer().setShiftKeyDown(true)
            host.client.f_91066_.f_92095_.setDown(true)
            host.tick(20)
            host.client.f_91066_.f_92095_.setDown(false)
            assertTrue(be.shieldCharge > 0f, "$item")
        }
    }

    @Test
    fun `twenty unshielded hits detonate the cannon unless any shield charge is left`() {
        val host = TestHost.boot()
        val be = place(host)
        val level = host.server.overworld()
        val state = level.getBlockState(pos)
        // 19 unshielded hits leave 5% integrity, 5% per hit.
        repeat(19) { state.attack(level, pos, host.player()) }
        assertTrue(host.player().said("Might of Lilith block integrity: §e5%"))
        be.shieldCharge = 50f
        // A hit with any shield charge left is absorbed and empties the shield here, whatever its
        // level.
        state.attack(level, pos, host.player())
        assertTrue(host.player().said("THE SHIELD HELD!"))
        assertEquals(0f, be.shieldCharge)
        repeat(20) { state.attack(level, pos, host.player()) }
        // Further unshielded hits detonate the cannon: three explosions, the block removed and the
        // attacker killed.
        assertEquals(3, level.explosions.size)
        assertTrue(level.getBlockState(pos).isAir)
        assertTrue(host.player().isDeadOrDying)
    }

    @Test
    fun `the hardware key binds on first use, toggles the lock with its token and rejects another key`() {
        val host = TestHost.boot()
        val be = place(host)
        be.passcode = "1234"
        host.hold(ModItems.MIGHT_OF_LILITH_KEY.get())
        // The first use of a key binds it and locks the cannon.
        rightClick(host)
        assertTrue(be.isHardwareLocked)
        assertTrue(host.player().said("Hardware key bound."))
        // While the cannon is hardware-locked, the right passcode does not grant control.
        host.command(host.player(), "/lilith enter 0 64 0 1234")
        assertFalse(be.canControl(host.player()))
        // A second use of the same held key unlocks the cannon and grants control.
        rightClick(host)
        assertFalse(be.isHardwareLocked)
        assertTrue(be.canControl(host.player()))
        // A fresh key stack does not match the bound one, so it is rejected and the lock stays
        // off.
        host.hold(ModItems.MIGHT_OF_LILITH_KEY.get())
        rightClick(host)
        assertFalse(be.isHardwareLocked)
        assertTrue(host.player().said("Key rejected."))
    }

    @Test
    fun `lilith commands set the code once, log in, adjust the aim and capture a boss`() {
        val host = TestHost.boot()
        val be = place(host)
        val p = host.player()
        // The command's return value is the result: `setcode` gives 1 the first time and 0 once a
        // code is set.
        assertEquals(1, host.command(p, "/lilith setcode 0 64 0 1234"))
        assertEquals(0, host.command(p, "/lilith setcode 0 64 0 9999"))
        // `control` returns 0 before `enter` logs the player in.
        assertEquals(0, host.command(p, "/lilith control 0 64 0 adjust_aim 15 -5"))
        host.command(p, "/lilith enter 0 64 0 1234")
        assertEquals(1, host.command(p, "/lilith control 0 64 0 adjust_aim 15 -5"))
        assertEquals(15f, be.targetYaw); assertEquals(-5f, be.targetPitch)
        val level = host.server.overworld()
        // The dragon is placed 5 blocks north of the cannon, for `capture_boss` to take it.
        level.addFreshEntity(EnderDragon(null, level).apply { teleportTo(0.5, 70.0, -5.0) })
        assertEquals(1, host.command(p, "/lilith control 0 64 0 capture_boss ender_dragon"))
        assertEquals("BOSS // ENDER_DRAGON", be.getPowerSourceDetails())
    }

    @Test
    fun `locking with the hardware key ends a running hack, so unlocking authorizes only the key holder`() {
        val host = TestHost.boot()
        val be = place(host)
        be.passcode = "1234"
        val vox = host.login("Hacker").apply { teleportTo(2.5, 64.0, 4.5); setItemSlot(EquipmentSlot.HEAD, ItemStack(ModItems.VOX_HAT.get())) }
        // The hacker wears the Vox hat and stands within range, so the hack is running when the
        // key locks the cannon.
        be.startHacking(vox)
        host.tick(10)
        be.useHardwareKey(host.player(), "key")
        // 100 ticks would be enough to finish the hack if the lock had not ended it.
        host.tick(100)
        be.useHardwareKey(host.player(), "key")
        host.tick(100)
        // After unlocking, only the key holder gains control.
        assertTrue(be.canControl(host.player()))
        assertFalse(be.canControl(vox))
    }

    @Test
    fun `an idle cannon nearby leaves the other cannon's occupied gunner seat alone`() {
        val host = TestHost.boot()
        val be = place(host)
        // A second, idle cannon stands 8 blocks east.
        host.server.overworld().setBlock(BlockPos(8, 64, 0), ModBlocks.MIGHT_OF_LILITH.get().defaultBlockState(), 3)
        be.handleTerminalAction(host.player(), "mount", "")
        val seat = host.player().vehicle as ArmorStand
        host.tick(100)
        // The seat is still the player's vehicle and not removed after 100 ticks, so the idle
        // cannon leaves it alone.
        assertSame(seat, host.player().vehicle)
        assertFalse(seat.isRemoved)
    }
}
