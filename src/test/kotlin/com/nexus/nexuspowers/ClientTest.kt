/*
 * Drives the client side of the mod through TestHost: packets sent by the server reaching the
 * client VFX managers, HUD and overlay drawing, the cannon terminal screen, client registrations,
 * a looping sound, and a few models. RecordingGui and CountingBuilder are frame targets that
 * record drawn text with its colour, count fill calls and count vertices, while held reads a
 * manager's private static list or map by reflection. Most tests follow one order: change server
 * data or send a packet, call NetworkHandler.sync where data changed, tick so the client receives
 * it, then render a frame and inspect what was recorded.
 */
package com.nexus.nexuspowers

import com.mojang.blaze3d.platform.InputConstants
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.PoseStack
import com.nexus.nexuspowers.client.*
import com.nexus.nexuspowers.network.CannonTerminalActionPacket
import com.nexus.nexuspowers.network.CannonTerminalStatePacket
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModEntities
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import host.StandInHost
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.PacketDistributor
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import top.theillusivec4.curios.api.SlotContext
import top.theillusivec4.curios.api.client.CuriosRendererRegistry
import kotlin.math.abs

/** A frame's GUI target that keeps the text drawn (with its colour) and counts the vertices sent to its buffers. */
class RecordingGui(mc: Minecraft, val builder: CountingBuilder = CountingBuilder()) : GuiGraphics(mc, MultiBufferSource.immediate(builder)) {
    /**
     * Filled after the real draw has run, so a test can look for an exact pair such as a cooldown
     * string with the colour it was drawn in.
     */
    val texts = mutableListOf<Pair<String, Int>>()
    /**
     * fill is overridden without calling super, so filled rectangles are only counted here and add
     * no vertices to the builder.
     */
    var fills = 0
    override fun drawString(font: Font, text: String, x: Int, y: Int, color: Int, shadow: Boolean): Int = super.drawString(font, text, x, y, color, shadow).also { texts += text to color }
    override fun fill(x1: Int, y1: Int, x2: Int, y2: Int, color: Int) { fills++ }
}

/**
 * Wrapped by MultiBufferSource.immediate in RecordingGui, so render types without a fixed buffer
 * write into this one builder and show up in its vertex count.
 */
class CountingBuilder : BufferBuilder(256) {
    var vertices = 0
    /**
     * super runs first so the vertex is finished before it is counted.
     */
    override fun endVertex() { super.endVertex(); vertices++ }
}

class ClientTest {
    /** What a client-side manager holds (its private list or map of live effects), newest last. */
    private fun held(manager: Any, field: String): MutableCollection<*> =
        manager.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(null).let { if (it is Map<*, *>) it.values else it } as MutableCollection<*>

    @Test
    fun `each VFX packet from the server reaches its manager with the sent type and positions, and the manager draws it in the frame`() {
        val host = TestHost.boot()
        val at = host.player().position()
        val src = at.add(1.0, 1.0, 2.0)
        val dst = at.add(4.0, 2.0, -3.0)
        val level = host.player().serverLevel()
        // The thirteen character managers share the field name effects and are sent type 2 with
        // src, dst and 1f. The cannon and shield beam use their own fields, and the cannon is sent
        // a direction (dst minus src) instead of a target.
        val families = listOf<Pair<Any, (ServerLevel, Int, Vec3, Vec3, Float) -> Unit>>(
            AlastorVfxManager to NetworkHandler::sendAlastorVfx, AdamVfxManager to NetworkHandler::sendAdamVfx, CharaVfxManager to NetworkHandler::sendCharaVfx,
            CharlieVfxManager to { l, t, s, d, i -> NetworkHandler.sendCharlieVfx(l, t, s, d, i) }, EggmanVfxManager to NetworkHandler::sendEggmanVfx, HuskerVfxManager to NetworkHandler::sendHuskerVfx,
            LuciferVfxManager to NetworkHandler::sendLuciferVfx, MaskVfxManager to NetworkHandler::sendMaskVfx, SansVfxManager to NetworkHandler::sendSansVfx,
            SonicVfxManager to NetworkHandler::sendSonicVfx, StarlineVfxManager to NetworkHandler::sendStarlineVfx,
            TrollhunterVfxManager to NetworkHandler::sendTrollhunterVfx, VoxVfxManager to NetworkHandler::sendVoxVfx,
        ).map { (manager, send) -> Triple(manager, "effects") { send(level, 2, src, dst, 1f) } } + listOf(
            Triple(MightOfLilithCannonVfx, "shots") { NetworkHandler.sendCannonVfx(level, src, dst.subtract(src), "gold") },
            Triple(LilithShieldBeamVfx, "beams") { NetworkHandler.sendLilithShieldBeam(level, src, dst, "gold") },
        )
        for ((manager, field, sender) in families) {
            // The polish manager's list is emptied before each send so nothing left from an
            // earlier family is still there during this family's frames.
            held(CharacterVfxPolish, "effects").clear()
            sender()
            host.tick(1)
            // Matching relies on the entry's toString text, so these checks depend on its property
            // names.
            val last = held(manager, field).last().toString()
            // The trailing comma stops a value such as type=20 from matching type=2.
            if (field == "effects") assertTrue("type=2," in last, "$manager: $last")
            assertTrue("source=$src" in last || "s=$src" in last, "$manager: $last")
            // For the cannon, dst minus src is (3, 1, -5), of length about 5.916, so the expected
            // direction is about (0.507, 0.169, -0.845).
            assertTrue("target=$dst" in last || "t=$dst" in last || "direction=${dst.subtract(src).normalize()}" in last, "$manager: $last")
            val before = BufferUploader.drawnVertices // effects grow in over wall-clock time, so a few frames apart
            // Renders at most six frames 25 ms apart and stops as soon as
            // BufferUploader.drawnVertices moves, so the wait is at most about 150 ms.
            for (frame in 1..6) if (BufferUploader.drawnVertices == before) { Thread.sleep(25); host.renderFrame(RecordingGui(host.client), 0.5f) }
            assertTrue(BufferUploader.drawnVertices > before, "$manager drew nothing")
            // Cleared so this effect adds nothing to the vertex counts of the families checked
            // after it.
            held(manager, field).clear()
        }

        // A second logged-in player serves as the bound subject; the chain entry must name the
        // host player as owner and this one as subject.
        val other = host.login("Bound")
        NetworkHandler.sendDealChainState(host.player(), other, "alastor")
        host.tick(1)
        assertTrue(held(DealChainVfxRenderer, "activeChains").any { "ownerId=${host.player().id}, subjectId=${other.id}" in it.toString() })
    }

    @Test
    fun `on client ticks the ambient renderer gives a Vox player in demon form its arcs`() {
        val host = TestHost.boot()
        host.hold(ModItems.VOX_HAT.get(), EquipmentSlot.HEAD)
        host.player().getNexusData().apply { isDemonForm = true; voxElectricBar = 150f }
        NetworkHandler.sync(host.player())
        held(VoxVfxManager, "effects").clear()
        host.tick(12)
        assertTrue(held(VoxVfxManager, "effects").any { "type=0," in it.toString() })
    }

    @Test
    fun `a player in Alastor's shadow mobility is drawn as the shadow body in the frame's player render`() {
        val host = TestHost.boot()
        host.hold(ModItems.RADIO_STAFF.get())
        host.player().getNexusData().shadowMobilityActive = true
        NetworkHandler.sync(host.player())
        host.tick(1)
        val gui = RecordingGui(host.client)
        host.renderFrame(gui, 0f)
        assertTrue(gui.builder.vertices > 0)
        assertTrue(AlastorShadowMobilityRenderer.shouldHideAttachments(host.localPlayer()))
    }

    @Test
    fun `the HUD draws the character's ability cells and synced cooldowns, and nothing is drawn without a character`() {
        val host = TestHost.boot()
        val idle = RecordingGui(host.client)
        host.renderFrame(idle, 0f)
        assertTrue(idle.texts.isEmpty() && idle.fills == 0 && idle.builder.vertices == 0)

        host.hold(ModItems.RED_KNIFE.get())
        host.player().getNexusData().slowCooldown = 610
        NetworkHandler.sync(host.player())
        host.tick(2)
        val gui = RecordingGui(host.client)
        host.renderFrame(gui, 0f)
        // Read from the client's copy after two ticks, so it may already have counted down.
        // Integer division gives 610 / 20 = 30 and 599 / 20 = 29, hence the range 29..30.
        val seconds = (host.localPlayer().getNexusData().slowCooldown / 20).toString()
        assertTrue(seconds.toInt() in 29..30)
        assertTrue(seconds to 0xFFFFCC22.toInt() in gui.texts, "${gui.texts}")
        assertTrue(gui.texts.map { it.first }.containsAll(listOf("1", "2", "3", "4", "5")))
    }

    @Test
    fun `the glitch, network, hypno and containment overlays each draw from the synced data`() {
        val host = TestHost.boot()
        val data = host.player().getNexusData()
        // The setters write to the server player's data object, which stays the same across
        // iterations.
        val settings = listOf<(Boolean) -> Unit>({ data.screenGlitchTicks = if (it) 200 else 0 }, { data.voxRedirectTicks = if (it) 200 else 0 },
            { data.voxHypnoTicks = if (it) 200 else 0 }, { data.isCaptured = it })
        for (set in settings) {
            set(true)
            NetworkHandler.sync(host.player())
            host.tick(1)
            val gui = RecordingGui(host.client)
            host.renderFrame(gui, 0f)
            // Resetting changes the server data right away; the client only sees the reset with
            // the next iteration's sync, and the last reset is never synced.
            assertTrue(gui.fills + gui.builder.vertices > 0)
            set(false)
        }
    }

    @Test
    fun `the terminal opens from its state packet, refuses a short cipher and sends the install action with the typed one`() {
        val host = TestHost.boot()
        val pos = BlockPos(3, 64, 3)
        // Every test packet is built with the same values, so the second send differs from the
        // first in nothing.
        fun state() = CannonTerminalStatePacket(pos, false, false, false, false, "None", 0f, 0f, 0f, 1f, false, 0f, "", "")
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with { host.player() }, state())
        host.tick(1)
        val screen = host.client.screen as MightOfLilithTerminalScreen
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with { host.player() }, state())
        host.tick(80)
        assertSame(screen, host.client.screen)

        // Clicks are placed from the screen centre: the one at cy + 25 is followed by typing, and
        // the one at cy + 55 is the one expected to send or refuse the action.
        val (cx, cy) = screen.width / 2.0 to screen.height / 2.0
        assertTrue(screen.mouseClicked(cx, cy + 25, 0))
        "12".forEach { screen.charTyped(it, 0) }
        StandInHost.packets().clear()
        assertTrue(screen.mouseClicked(cx, cy + 55, 0))
        // With only two characters typed, the click returns true but only plays the terminal error
        // sound and sends no action packet.
        assertSame(ModSounds.LILITH_TERMINAL_ERROR.get(), host.client.soundManager.played.last().soundEvent)
        assertTrue(StandInHost.packets().none { it.message is CannonTerminalActionPacket })

        screen.mouseClicked(cx, cy + 25, 0)
        "34".forEach { screen.charTyped(it, 0) }
        assertTrue(screen.mouseClicked(cx, cy + 55, 0))
        val sent = StandInHost.packets().map { it.message }.filterIsInstance<CannonTerminalActionPacket>().single()
        assertEquals(listOf(pos, "install", "1234"), listOf(sent.pos, sent.action, sent.argument))
    }

    @Test
    fun `key mappings, overlays, shaders, renderers, layers, item renderers, particles and sky effects are registered with the host`() {
        val host = TestHost.boot()
        val loader = StandInHost.loader
        assertEquals(12, loader.keyMappings.keyMappings.size)
        assertEquals(setOf("nexus_glitch", "network_monopoly", "vox_hypno", "lilith_containment", "nexus_hud"),
            loader.guiOverlays.overlays.filter { it.id().namespace == "nexuspowers" }.map { it.id().path }.toSet())
        assertEquals(2, host.shaders.shaders.size)
        assertNotNull(ModRenderTypes.getAlastorDissolveShader())
        assertTrue(host.entityRenderers[ModEntities.SHADOW_MINION.get()] is ShadowMinionRenderer)
        assertEquals(setOf(ModBlocks.MIGHT_OF_LILITH_ENTITY.get(), ModBlocks.VOX_TEK_TV_ENTITY.get()), host.blockEntityRenderers.keys)
        host.playerRenderers.values.forEach { r -> assertTrue(r.getLayers().any { it is TrollhunterArmorLayer }) }
        assertTrue(host.itemExtensions[ModItems.AMULET_OF_DAYLIGHT.get()]!!.customRenderer is AmuletItemRenderer)
        val shoes = ItemStack(ModItems.SPEED_SHOES.get())
        // The model returned by the default player renderer's m_7200_ is passed as the default
        // model argument.
        assertTrue(host.itemExtensions[shoes.item]!!.getHumanoidArmorModel(host.localPlayer(), shoes, EquipmentSlot.FEET, host.playerRenderers["default"]!!.m_7200_()) is SpeedShoesModel)
        assertEquals(3, loader.particleProviders.spriteSets.size)
        assertEquals(2, loader.dimensionEffects.effects.size)
    }

    @Test
    fun `each terminal shot needs its own arming, so after a confirmed fire a click arms again and Enter fires once`() {
        val host = TestHost.boot()
        val pos = BlockPos(5, 64, 5)
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with { host.player() },
            CannonTerminalStatePacket(pos, true, true, true, false, "None", 0f, 0f, 0f, 1f, false, 0f, "", ""))
        host.tick(80)
        val screen = host.client.screen as MightOfLilithTerminalScreen
        // The private buttons field is read as text and the fire button's x and y are parsed from
        // it; the regex fails the test if that text no longer has this form.
        val buttons = screen.javaClass.getDeclaredField("buttons").apply { isAccessible = true }.get(screen).toString()
        // The parsed x and y are taken as the button's corner, and adding 2 to each places the
        // click inside the button.
        val (x, y) = Regex("id=fire, label=[^,]*, x=(-?\\d+), y=(-?\\d+)").find(buttons)!!.destructured.toList().map { it.toDouble() + 2 }
        StandInHost.packets().clear()
        repeat(3) { screen.mouseClicked(x, y, 0) }
        repeat(3) { screen.keyPressed(InputConstants.KEY_RETURN, 0, 0) }
        assertEquals(2, StandInHost.packets().map { it.message }.filterIsInstance<CannonTerminalActionPacket>().count { it.action == "fire" })
    }

    @Test
    fun `the hypno loop of a hypnotised player is started once and keeps playing`() {
        val host = TestHost.boot()
        host.player().getNexusData().voxHypnoTicks = 200
        NetworkHandler.sync(host.player())
        host.tick(10)
        val loops = host.client.soundManager.played.filter { it.soundEvent === ModSounds.VOX_HYPNO.get() }
        assertEquals(1, loops.size)
        assertTrue(host.client.soundManager.isActive(loops.single()))
    }

    @Test
    fun `a spark in the HUD power bar lives on and ages across frames`() {
        val host = TestHost.boot()
        host.hold(ModItems.RED_KNIFE.get())
        host.tick(1)
        @Suppress("UNCHECKED_CAST")
        val particles = held(ClientModBusEvents, "hudParticles") as MutableList<Any>
        val spark = ClientModBusEvents.HUDParticle(6f, 40f, 0f, 0f, 0f, 10_000f, 1f, isSpark = true)
        particles.clear()
        particles.add(spark)
        repeat(2) { host.renderFrame(RecordingGui(host.client), 0f) }
        assertSame(spark, particles.single())
        assertTrue(spark.age > 0f)
    }

    @Test
    fun `a shadow minion turned to the side nods its head forward, not sideways`() {
        val host = TestHost.boot()
        val minion = ModEntities.SHADOW_MINION.get().create(host.player().level())!!
        val model = ShadowMinionModel(ShadowMinionModel.createLayer().bakeRoot())
        val at = mutableListOf<Vec3>()
        // Records each vertex position in the order the model emits them, which is what lets the
        // head's vertices be found from the end.
        val out = object : BufferBuilder(256) { override fun vertex(x: Double, y: Double, z: Double) = super.vertex(x, y, z).also { at += Vec3(x, y, z) } }
        // The minion is posed with 90f and 30f as the last two arguments and nothing else moving.
        model.m_6973_(minion, 0f, 0f, 0f, 90f, 30f)
        model.m_7695_(PoseStack(), out, 0, 0, 1f, 1f, 1f, 1f)
        // The head's 1152 vertices come last; its first is the pole above the head's centre (0, 0.755, -0.035).
        val pole = at[at.size - 1152].subtract(0.0, 0.755, -0.035)
        // With the minion turned to the side, a forward nod must move the pole along x while its z
        // offset stays within 1e-3 of zero.
        assertEquals(0.0, pole.z, 1e-3)
        assertTrue(abs(pole.x) > 0.1)
    }

    @Test
    fun `the Starline gauntlet's solid boxes are drawn in their own batch before the lens through the immediate buffer source`() {
        val host = TestHost.boot()
        host.hold(ModItems.WARP_TOPAZ_GAUNTLET.get())
        val renderer = host.playerRenderers["default"]!!
        // Returns the vertex totals seen at each endBatch, in order; the builder's count
        // accumulates, so each entry includes all earlier batches.
        val draws = { render: (MultiBufferSource) -> Unit ->
            val builder = CountingBuilder()
            val batches = mutableListOf<Int>()
            render(object : MultiBufferSource.BufferSource(builder, HashMap()) { override fun endBatch(type: RenderType) { batches += builder.vertices; super.endBatch(type) } })
            batches
        }
        val curio = CuriosRendererRegistry.getRenderer(ModItems.WARP_TOPAZ_GAUNTLET.get()).get()
        assertTrue(draws { curio.render(host.localPlayer().mainHandItem, SlotContext("hands", host.localPlayer(), 0, false, true), PoseStack(), renderer, it, 0, 0f, 0f, 0f, 0f, 0f, 0f) }.first() > 0)
        assertTrue(draws { StarlineGauntletRenderer.render(host.localPlayer(), renderer, PoseStack(), it, 0) }.first() > 0)
    }
}
