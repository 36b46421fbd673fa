/*
 * Client-side command terminal for one cannon, identified by its block position. It plays a timed
 * boot transcript, then shows an install, login or control view, chosen fresh each time from the
 * flags in the latest server state packet. Server updates arrive through updateState and rebuild
 * the button list. tick drives the boot timing, the open and close scaling and the code field's
 * visibility. Clicks on the hand-drawn buttons become CannonTerminalActionPacket messages carrying
 * the position, an action id and an optional value. Two companion maps keyed by position let boot
 * completion and the chosen tab survive reopening the screen.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.InputConstants
import com.nexus.nexuspowers.network.CannonTerminalActionPacket
import com.nexus.nexuspowers.network.CannonTerminalStatePacket
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModSounds
import java.util.Random
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvent

class MightOfLilithTerminalScreen(private var state: CannonTerminalStatePacket) : Screen(Component.literal("Might of Lilith // Command Terminal")) {
    /**
     * Seeded from the position mixed with the clock; it is only used to vary the pitch of the
     * typing clicks.
     */
    private val random = Random(state.pos.asLong() xor System.nanoTime())
    /**
     * Each rebuild replaces the whole list, and both drawing and hit-testing read it, so labels
     * and enabled flags stay stale until rebuildButtons runs again.
     */
    private val buttons = mutableListOf<TerminalButton>()
    /**
     * Created in init; tick reads it, so init must run before the first tick.
     */
    private lateinit var codeField: EditBox
    /**
     * A cannon that already booted starts at 96, past the 72-tick boot threshold. This skips the
     * transcript, the boot sound in init and the one-time tick 72 confirmation.
     */
    private var ticks = if (state.pos.asLong() in booted) 96 else 0
    private var tab = selectedTabs[state.pos.asLong()] ?: 0
    /**
     * Number of transcript characters already given a typing click, so each character clicks once.
     */
    private var lastTypedCharacters = 0
    /**
     * Tick count up to which a second fire press is accepted; 0 means unarmed because ticks is
     * never negative.
     */
    private var fireArmedUntil = 0
    /**
     * Starts as the server's status text; local errors and the arming notice overwrite it until
     * the next state packet.
     */
    private var localStatus = state.status
    /**
     * Runs 0 to 10: it rises while open, counts down after onClose, and drives the panel scale.
     */
    private var transitionTicks = 0
    private var closing = false
    /**
     * Revealed two characters per tick while in boot mode.
     */
    private val bootTranscript = listOf(
        "LILITH/OS SECURE BOOT 7.4.3",
        "VERIFYING CONTAINMENT INTERLOCKS ........ PASS",
        "CALIBRATING TRUNNION INERTIA MODEL ...... PASS",
        "LINKING SOUL-ENERGY REGULATORS .......... PASS",
        "INITIALIZING TERMINAL CIPHER ............ PASS",
        "COMMAND FABRIC ONLINE"
    ).joinToString("\n")

    companion object {
        private val booted = HashSet<Long>()
        private val selectedTabs = HashMap<Long, Int>()
    }

    override fun init() {
        // Width 200 gives min(224, 152) = 152; width 150 gives 102, raised to 120.
        val fieldWidth = minOf(224, width - 48).coerceAtLeast(120)
        // Sits inside the framed box that drawInstaller and drawLogin paint from height/2+16 to
        // height/2+44.
        codeField = EditBox(font, width / 2 - fieldWidth / 2, height / 2 + 20, fieldWidth, 20, Component.literal("Security code")).apply {
            // The client rejects codes shorter than four characters in mouseClicked; this caps the
            // other end.
            setMaxLength(32)
            setHint(Component.literal("ENTER 4+ CHARACTER CIPHER"))
            setTextColor(0xFFE8B84A.toInt())
            setBordered(false)
        }
        addRenderableWidget(codeField)
        // Buttons need width and height, which are only known here; init also runs again after a
        // window resize.
        rebuildButtons()
        // The boot sound plays only for a fresh boot, since a remembered cannon starts at tick 96.
        if (ticks == 0) play(ModSounds.LILITH_TERMINAL_BOOT.get(), 1f, 0.72f)
    }

    /**
     * Matches on position only, so any newer packet for the same cannon is taken.
     */
    fun accepts(packet: CannonTerminalStatePacket) = packet.pos == state.pos

    fun updateState(packet: CannonTerminalStatePacket) {
        state = packet
        // Replaces any local error or arming notice with the server's status.
        localStatus = packet.status
        // A charge in progress cancels arming, so a pending confirm cannot send a second fire.
        if (packet.charging) fireArmedUntil = 0
        rebuildButtons()
    }

    /**
     * Vertical bands from top to bottom: header, tab row, content area from contentTop to
     * contentBottom, status line, action row.
     */
    private data class Layout(
        val left: Int,
        val top: Int,
        val width: Int,
        val bottom: Int,
        val tabY: Int,
        val contentTop: Int,
        val contentBottom: Int,
        val statusY: Int,
        val actionY: Int,
        val actionHeight: Int,
        val compact: Boolean
    )

    private fun layout(): Layout {
        val compact = width < 460 || height < 250
        val margin = if (compact) 6 else minOf(18, width / 24)
        /**
         * Width 1000: margin 18, 964 capped to 720. Width 300 (compact): 288. Width 100: 88 is
         * raised to 120, wider than the screen, so left becomes -10.
         */
        val panelWidth = (width - margin * 2).coerceAtMost(720).coerceAtLeast(120).coerceAtMost((width - 4).coerceAtLeast(120))
        val left = (width - panelWidth) / 2
        /**
         * Height 300, not compact: min(18, 25) = 18. Height 200, compact: min(10, 16) = 10, never
         * below 4.
         */
        val top = maxOf(4, minOf(if (compact) 10 else 18, height / 12))
        val bottom = height - top
        val tabY = top + if (compact) 25 else 30
        val actionHeight = if (compact) 20 else 26
        val actionY = bottom - actionHeight - 7
        val statusY = actionY - if (compact) 18 else 22
        val contentTop = tabY + if (compact) 21 else 27
        /**
         * Height 300, not compact: bottom 282, actionY 249, statusY 227, contentBottom 223, tabY
         * 48, contentTop 75.
         */
        return Layout(left, top, panelWidth, bottom, tabY, contentTop, statusY - 4, statusY, actionY, actionHeight, compact)
    }

    override fun tick() {
        super.tick()
        // Closing counts the transition down; at zero the screen is dismissed and the rest of the
        // tick is skipped.
        if (closing) {
            transitionTicks--
            if (transitionTicks <= 0) {
                minecraft?.setScreen(null)
                return
            }
        } else {
            transitionTicks = (transitionTicks + 1).coerceAtMost(10)
        }
        ticks++
        if (ticks == 72) {
            booted.add(state.pos.asLong())
            play(ModSounds.LILITH_TERMINAL_CONFIRM.get(), 0.92f, 0.52f)
            rebuildButtons()
        }
        if (mode() == Mode.BOOT) {
            // At tick 5, characters 8 and 9 get clicks, unless they are whitespace.
            val visible = (ticks * 2).coerceAtMost(bootTranscript.length)
            if (visible > lastTypedCharacters) {
                for (index in lastTypedCharacters until visible) if (!bootTranscript[index].isWhitespace()) typeClick()
                lastTypedCharacters = visible
            }
        }
        // && binds tighter than ||, so the field shows in install mode, or in login mode without
        // the hardware lock; it stays hidden during boot and control.
        codeField.isVisible = mode() == Mode.INSTALL || mode() == Mode.LOGIN && !state.hardwareLocked
        codeField.isActive = codeField.isVisible
    }

    private enum class Mode { BOOT, INSTALL, LOGIN, CONTROL }
    /**
     * Boot wins regardless of state; install is needed until installed and configured, then login
     * until access is granted.
     */
    private fun mode(): Mode = when {
        ticks < 72 -> Mode.BOOT
        !state.installed || !state.configured -> Mode.INSTALL
        !state.accessGranted -> Mode.LOGIN
        else -> Mode.CONTROL
    }

    private fun rebuildButtons() {
        buttons.clear()
        val l = layout()
        val panelLeft = l.left; val panelWidth = l.width
        when (mode()) {
            Mode.BOOT -> {}
            // Placed below the code field and centred; it narrows to panelWidth - 24 on small
            // panels.
            Mode.INSTALL -> buttons += TerminalButton("install", "INSTALL & ENCRYPT SYSTEM", width / 2 - minOf(112, panelWidth / 2 - 12), height / 2 + 48, minOf(224, panelWidth - 24), l.actionHeight)
            Mode.LOGIN -> if (!state.hardwareLocked) {
                val bw = minOf(224, panelWidth - 24); val bx = width / 2 - bw / 2
                buttons += TerminalButton("login", "AUTHENTICATE", bx, height / 2 + 48, bw, l.actionHeight)
                // Stacked under AUTHENTICATE with a 4-pixel gap.
                buttons += TerminalButton("hack", "VOX SIGNAL INTRUSION", bx, height / 2 + 52 + l.actionHeight, bw, l.actionHeight, danger = true)
            }
            Mode.CONTROL -> {
                val labels = if (l.compact) listOf("STATUS", "TARGET", "CONTAIN", "DIAG") else listOf("STATUS", "TARGETING", "CONTAINMENT", "DIAGNOSTICS")
                // Panel 720 gives tabs 177 apart and 175 wide. The current tab is disabled, so the
                // click test skips it.
                val tabWidth = (panelWidth - 12) / 4
                labels.forEachIndexed { index, label -> buttons += TerminalButton("tab:$index", label, panelLeft + 6 + index * tabWidth, l.tabY, tabWidth - 2, if (l.compact) 18 else 22, enabled = tab != index) }
                val x = panelLeft + 9; val available = panelWidth - 18; val rowH = if (l.compact) 18 else 22; val gap = if (l.compact) 3 else 5
                when (tab) {
                    0 -> {}
                    1 -> {
                        buttons += TerminalButton("aim_look", if (l.compact) "ALIGN VIEW" else "ALIGN CANNON TO CURRENT VIEW", x, l.contentTop, available, rowH)
                        val quarter = (available - gap * 3) / 4; val y = l.contentTop + rowH + gap
                        // These ids are turned into an "adjust" action with a "yaw,pitch" delta in
                        // mouseClicked.
                        listOf("yaw:-2" to "YAW -", "yaw:2" to "YAW +", "pitch:-2" to "PITCH -", "pitch:2" to "PITCH +").forEachIndexed { i, (id, label) -> buttons += TerminalButton(id, label, x + i * (quarter + gap), y, quarter, rowH) }
                    }
                    2 -> {
                        val third = (available - gap * 2) / 3
                        // The third Triple element is the danger flag; only release is marked.
                        listOf(Triple("capture_player", if (l.compact) "PLAYER" else "ACQUIRE PLAYER", false), Triple("capture_boss", if (l.compact) "BOSS" else "ACQUIRE BOSS", false), Triple("release", if (l.compact) "RELEASE" else "RELEASE SOURCE", true)).forEachIndexed { i, (id, label, danger) ->
                            buttons += TerminalButton(id, label, x + i * (third + gap), l.contentTop, third, rowH, danger = danger)
                        }
                    }
                    else -> buttons += TerminalButton("refresh", "RUN FULL SYSTEM POLL", x, l.contentTop, available, rowH)
                }
                val primaryGap = if (l.compact) 3 else 6
                // Available 702: logout 154, remaining 702 - 154 - 12 = 536, seat 268, fire 268.
                // Odd remainders go to fire.
                val logoutWidth = (available * 0.22f).toInt().coerceAtLeast(if (l.compact) 42 else 72)
                val remaining = (available - logoutWidth - primaryGap * 2).coerceAtLeast(40)
                val mountWidth = remaining / 2
                val fireWidth = remaining - mountWidth
                buttons += TerminalButton("logout", if (l.compact) "EXIT" else "LOG OUT", x, l.actionY, logoutWidth, l.actionHeight)
                // Boarding requires an empty operator name and no charge in progress.
                buttons += TerminalButton("mount", if (l.compact) "SEAT" else "BOARD ARTICULATED CONTROL SEAT", x + logoutWidth + primaryGap, l.actionY, mountWidth, l.actionHeight, enabled = state.operatorName.isBlank() && !state.charging)
                // Charge progress 0.45 shows "CHARGING 45%". While armed the label asks for
                // confirmation; both actions need the same conditions as boarding.
                buttons += TerminalButton("fire", if (state.charging) "CHARGING ${(state.chargeProgress * 100).toInt()}%" else if (fireArmedUntil > ticks) "CONFIRM FIRE [ENTER]" else "ARM / FIRE", x + logoutWidth + primaryGap + mountWidth + primaryGap, l.actionY, fireWidth, l.actionHeight, danger = true, enabled = !state.charging && state.operatorName.isBlank())
            }
        }
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        renderBackground(graphics)
        // The partial tick smooths animations between ticks.
        val time = ticks + partialTick
        graphics.fill(0, 0, width, height, 0xFF030202.toInt())
        drawBackdrop(graphics, time)
        val l = layout()
        val progress = (transitionTicks / 10f).coerceIn(0f, 1f)
        // Smoothstep easing: progress 0.5 gives 0.5 and scale 0.94, so the panel grows from 88% to
        // full size about the centre.
        val eased = progress * progress * (3f - 2f * progress)
        val scale = 0.88f + 0.12f * eased
        graphics.pose().pushPose()
        graphics.pose().translate(width / 2f, height / 2f, 0f)
        graphics.pose().scale(scale, scale, 1f)
        graphics.pose().translate(-width / 2f, -height / 2f, 0f)
        // The finally block pops the pose even if drawing throws, keeping the pose stack balanced.
        try {
        graphics.fill(l.left, l.top, l.left + l.width, l.bottom, 0xF20A0708.toInt())
        frame(graphics, l.left, l.top, l.left + l.width, l.bottom, 0xFF8B1D2A.toInt(), 0xFFE5A43A.toInt())
        graphics.drawString(font, if (l.compact) "LILITH // ORDNANCE TERMINAL" else "MIGHT OF LILITH // REMOTE ORDNANCE TERMINAL", l.left + 12, l.top + 9, 0xFFFFD77A.toInt(), false)
        if (!l.compact) graphics.drawString(font, "NODE ${state.pos.x}:${state.pos.y}:${state.pos.z}", l.left + l.width - 126, l.top + 9, 0xFF9E6E47.toInt(), false)

        when (mode()) {
            Mode.BOOT -> drawBoot(graphics, l.left, l.top, l.width)
            Mode.INSTALL -> drawInstaller(graphics, l.left, l.top, l.width)
            Mode.LOGIN -> drawLogin(graphics, l.left, l.top, l.width)
            Mode.CONTROL -> drawControl(graphics, l, time)
        }

        // Buttons are painted by hand; super.render then draws the registered widgets, so the code
        // field appears on top.
        buttons.forEach { drawButton(graphics, it, mouseX, mouseY, time) }
        super.render(graphics, mouseX, mouseY, partialTick)
        } finally {
            graphics.pose().popPose()
        }
    }

    private fun drawBackdrop(g: GuiGraphics, time: Float) {
        // The offset cycles 0 to 6, shifting faint lines drawn every 7 pixels.
        val scan = ((time * 1.7f).toInt() % 7)
        for (y in scan until height step 7) g.fill(0, y, width, y + 1, 0x10000000)
        // Alpha swings between 10 and 17; shifting it into the top byte tints the top and bottom
        // 3-pixel bars.
        val pulse = (10 + 7 * (0.5 + 0.5 * sin(time * 0.035))).toInt()
        g.fill(0, 0, width, 3, (pulse shl 24) or 0x00A71F2D)
        g.fill(0, height - 3, width, height, (pulse shl 24) or 0x00E0A43A)
    }

    private fun drawBoot(g: GuiGraphics, left: Int, top: Int, panelWidth: Int) {
        // Uses the same two-characters-per-tick reveal as tick, so sounds and text stay in step.
        val visible = bootTranscript.take((ticks * 2).coerceAtMost(bootTranscript.length))
        val compact = height < 250
        var y = top + if (compact) 38 else 55
        visible.lines().forEachIndexed { i, line ->
            val pass = line.endsWith("PASS")
            // Compact screens cut lines to panelWidth/6 characters (at least 20); others to 80.
            g.drawString(font, line.take(if (compact) (panelWidth / 6).coerceAtLeast(20) else 80), left + if (compact) 14 else 32, y + i * if (compact) 12 else 16, if (pass) 0xFF73DC88.toInt() else 0xFFC58D49.toInt(), false)
        }
        val progress = (ticks / 72f).coerceIn(0f, 1f)
        // Goes below the six transcript lines, capped to stay 24 pixels above the panel's bottom.
        val y2 = minOf(height - top - 24, y + 6 * (if (compact) 12 else 16) + 6)
        meter(g, left + if (compact) 14 else 32, y2, panelWidth - if (compact) 28 else 64, 7, progress, 0xFFE8A83D.toInt())
        g.drawString(font, "SECURE STARTUP ${(progress * 100).toInt()}%", left + if (compact) 14 else 32, y2 + 10, 0xFF855737.toInt(), false)
    }

    private fun drawInstaller(g: GuiGraphics, left: Int, top: Int, panelWidth: Int) {
        val fw = minOf(232, panelWidth - 24)
        center(g, "FIRST-RUN HARDWARE PROVISIONING", top + if (height < 250) 42 else 58, 0xFFFFD77A.toInt())
        if (height >= 220) center(g, "Bind terminal to an encrypted operator profile.", top + 76, 0xFFB88358.toInt())
        // Only the frame is drawn here; the input itself is the code field widget placed inside
        // it.
        g.fill(width / 2 - fw / 2, height / 2 + 16, width / 2 + fw / 2, height / 2 + 44, 0xFF1A0D0E.toInt())
        frame(g, width / 2 - fw / 2, height / 2 + 16, width / 2 + fw / 2, height / 2 + 44, 0xFF6E2027.toInt(), 0xFFD69A3C.toInt())
    }

    private fun drawLogin(g: GuiGraphics, left: Int, top: Int, panelWidth: Int) {
        val fw = minOf(232, panelWidth - 24)
        center(g, if (state.hardwareLocked) "PHYSICAL HARDWARE LOCK ENGAGED" else "OPERATOR AUTHENTICATION REQUIRED", top + if (height < 250) 42 else 62, 0xFFFF6E68.toInt())
        if (height >= 220) center(g, if (state.hardwareLocked) "Close terminal and present the paired Might of Lilith key." else "Containment and firing controls are interlocked.", top + 84, 0xFF9D6654.toInt())
        // A hardware-locked terminal gets no field frame, matching the absent field and buttons.
        if (!state.hardwareLocked) {
            g.fill(width / 2 - fw / 2, height / 2 + 16, width / 2 + fw / 2, height / 2 + 44, 0xFF1A0D0E.toInt())
            frame(g, width / 2 - fw / 2, height / 2 + 16, width / 2 + fw / 2, height / 2 + 44, 0xFF6E2027.toInt(), 0xFFD69A3C.toInt())
        }
    }

    private fun drawControl(g: GuiGraphics, l: Layout, time: Float) {
        val left = l.left; val panelWidth = l.width; val contentTop = l.contentTop
        when (tab) {
            0 -> {
                readout(g, left + 12, contentTop, "POWER", state.powerSource, 0xFFE5A43A.toInt())
                readout(g, left + panelWidth / 2 + 4, contentTop, "AIM", "%.1f / %.1f".format(state.yaw, state.pitch), 0xFFE5A43A.toInt())
                if (!l.compact) {
                    readout(g, left + 12, contentTop + 30, "OPERATOR", state.operatorName.ifBlank { "UNMANNED" }, 0xFFBF5660.toInt())
                    readout(g, left + panelWidth / 2 + 4, contentTop + 30, "STABILITY", "${(state.stability * 100).toInt()}%", if (state.stability > 0.92f) 0xFF6FE69A.toInt() else 0xFFFF925B.toInt())
                }
                val meterY = (if (l.compact) contentTop + 28 else contentTop + 60).coerceAtMost(l.contentBottom - 10)
                // Shows charge progress while charging, otherwise shield divided by 100; meter
                // clamps, so a shield of 50 fills half.
                meter(g, left + 12, meterY, panelWidth - 24, 8, if (state.charging) state.chargeProgress else state.shield / 100f, if (state.charging) 0xFFFF403C.toInt() else 0xFFFFC94C.toInt())
            }
            1 -> if (!l.compact) {
                center(g, "ARTICULATED TRUNNION CONTROL", contentTop + 52, 0xFFFFD77A.toInt())
                center(g, "YAW %.2f / PITCH %.2f".format(state.yaw, state.pitch), contentTop + 67, 0xFFE7AC4E.toInt())
            }
            2 -> if (!l.compact) {
                center(g, "CONTAINMENT ROUTING", contentTop + 30, 0xFFFFD77A.toInt()); center(g, state.powerSource, contentTop + 46, 0xFFC45D65.toInt())
            }
            else -> {
                val dy = if (l.compact) 12 else 18; var y = contentTop + if (l.compact) 22 else 30
                // Each pair is a label and a pass flag; rows that would reach contentBottom are
                // skipped.
                listOf("SERVOS" to (state.stability > 0.85f), "CONTAINMENT" to (state.powerSource != "None"), "GOLDEN FIELD" to (state.shield > 5f), "CIPHER" to state.accessGranted).forEachIndexed { i, (name, ok) ->
                    if (y + i * dy < l.contentBottom) diagnostic(g, left + 12, y + i * dy, name, ok)
                }
            }
        }
        if (localStatus.isNotBlank()) {
            g.fill(left + 8, l.statusY, left + panelWidth - 8, l.actionY - 3, 0xFF17090B.toInt())
            // Cut to panelWidth/6 characters, at least 24.
            g.drawString(font, "> " + localStatus.take((panelWidth / 6).coerceAtLeast(24)), left + 13, l.statusY + 4, 0xFFE7AC4E.toInt(), false)
        }
    }

    private fun drawButton(g: GuiGraphics, b: TerminalButton, mx: Int, my: Int, time: Float) {
        // Half-open bounds, matching the test in mouseClicked.
        val hover = mx in b.x until (b.x + b.width) && my in b.y until (b.y + b.height)
        // Priority: disabled, then danger with hover, danger, plain hover, default.
        val base = when { !b.enabled -> 0xFF160F10.toInt(); b.danger && hover -> 0xFF8D1E28.toInt(); b.danger -> 0xFF4D1017.toInt(); hover -> 0xFF59331B.toInt(); else -> 0xFF211415.toInt() }
        g.fill(b.x, b.y, b.x + b.width, b.y + b.height, base)
        val edge = if (b.danger) 0xFFE34D51.toInt() else if (hover) 0xFFFFC457.toInt() else 0xFF75462D.toInt()
        frame(g, b.x, b.y, b.x + b.width, b.y + b.height, edge, edge)
        val color = if (!b.enabled) 0xFF55494A.toInt() else if (b.danger) 0xFFFFA09B.toInt() else 0xFFFFD77A.toInt()
        g.drawCenteredString(font, b.label, b.x + b.width / 2, b.y + (b.height - 8) / 2, color)
    }

    /**
     * Edge a draws the top and left sides, edge b the bottom and right, plus an 18-pixel tab 2
     * pixels outside the top-left and bottom-right corners.
     */
    private fun frame(g: GuiGraphics, x0: Int, y0: Int, x1: Int, y1: Int, a: Int, b: Int) {
        g.fill(x0, y0, x1, y0 + 1, a); g.fill(x0, y1 - 1, x1, y1, b); g.fill(x0, y0, x0 + 1, y1, a); g.fill(x1 - 1, y0, x1, y1, b)
        g.fill(x0 + 4, y0 - 2, x0 + 22, y0, a); g.fill(x1 - 22, y1, x1 - 4, y1 + 2, b)
    }

    private fun meter(g: GuiGraphics, x: Int, y: Int, w: Int, h: Int, value: Float, color: Int) {
        g.fill(x, y, x + w, y + h, 0xFF180D0E.toInt())
        // Width 100 at value 0.03 gives 3, so no inner bar is drawn; the inset needs more than 4
        // pixels to be visible.
        val fill = (w * value.coerceIn(0f, 1f)).toInt()
        if (fill > 4) g.fill(x + 2, y + 2, x + fill - 2, y + h - 2, color)
        // Nine dark ticks split the bar into tenths.
        for (i in 1 until 10) g.fill(x + i * w / 10, y, x + i * w / 10 + 1, y + h, 0x44000000)
    }

    private fun readout(g: GuiGraphics, x: Int, y: Int, label: String, value: String, color: Int) {
        g.drawString(font, label, x, y, 0xFF784B3A.toInt(), false)
        g.drawString(font, value.take(32), x, y + 13, color, false)
    }

    private fun diagnostic(g: GuiGraphics, x: Int, y: Int, label: String, ok: Boolean) {
        g.drawString(font, if (ok) "[ NOMINAL ]" else "[ CHECK ]", x, y, if (ok) 0xFF73DC88.toInt() else 0xFFFF6E68.toInt(), false)
        g.drawString(font, label, x + 78, y, 0xFFC58D49.toInt(), false)
    }

    private fun center(g: GuiGraphics, text: String, y: Int, color: Int) = g.drawCenteredString(font, text, width / 2, y, color)

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Clicks are ignored until the panel reaches full scale, where drawn positions match the
        // unscaled hit boxes, and during closing.
        if (closing || transitionTicks < 10) return false
        // Widgets first, so clicking the code field focuses it.
        if (super.mouseClicked(mouseX, mouseY, button)) return true
        // The last enabled match wins if buttons overlap.
        val hit = buttons.lastOrNull { it.enabled && mouseX >= it.x && mouseX < it.x + it.width && mouseY >= it.y && mouseY < it.y + it.height } ?: return false
        if (hit.id.startsWith("tab:")) {
            // Remembered per position so reopening this cannon restores the tab.
            tab = hit.id.substringAfter(':').toInt(); selectedTabs[state.pos.asLong()] = tab
            play(ModSounds.LILITH_TERMINAL_CONFIRM.get(), 1.15f, 0.28f); rebuildButtons(); return true
        }
        when (hit.id) {
            "login", "install" -> {
                // Short codes only set an error message; nothing is sent.
                if (codeField.value.length < 4) { error("Cipher requires at least four characters."); return true }
                send(hit.id, codeField.value)
            }
            // Firing needs a second confirmation within 80 ticks of arming.
            "fire" -> { if (fireArmedUntil <= ticks) { fireArmedUntil = ticks + 80; localStatus = "DISCHARGE ARMED. Confirm again or press ENTER."; play(ModSounds.LILITH_TERMINAL_ERROR.get(), 0.72f, 0.45f); rebuildButtons(); return true }; fireArmedUntil = 0; send("fire"); rebuildButtons() }
            "mount" -> { send("mount"); onClose() }
            "logout" -> send("logout")
            "yaw:-2" -> send("adjust", "-2,0")
            "yaw:2" -> send("adjust", "2,0")
            "pitch:-2" -> send("adjust", "0,-2")
            "pitch:2" -> send("adjust", "0,2")
            else -> send(hit.id)
        }
        // Any hit button consumes the click, even when it only sent a packet.
        return true
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Enter fires only inside the armed window; otherwise normal key handling applies,
        // including Escape reaching onClose.
        if (keyCode == InputConstants.KEY_RETURN && fireArmedUntil > ticks) { fireArmedUntil = 0; send("fire"); rebuildButtons(); return true }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Closing is deferred: tick dismisses the screen after 10 ticks, and repeat calls while
     * closing do nothing.
     */
    override fun onClose() {
        if (!closing) {
            closing = true
            transitionTicks = 10
            play(ModSounds.LILITH_TERMINAL_CONFIRM.get(), 0.72f, 0.24f)
        }
    }
    /**
     * The game keeps running behind the terminal.
     */
    override fun isPauseScreen(): Boolean = false
    /**
     * Every action plays the confirm sound and sends the position with it; value defaults to
     * empty.
     */
    private fun send(action: String, value: String = "") {
        play(ModSounds.LILITH_TERMINAL_CONFIRM.get(), 0.98f, 0.42f)
        NetworkHandler.CHANNEL.sendToServer(CannonTerminalActionPacket(state.pos, action, value))
    }
    /**
     * Local only: it sets the status line and plays the error sound without contacting the server.
     */
    private fun error(message: String) { localStatus = message; play(ModSounds.LILITH_TERMINAL_ERROR.get(), 1f, 0.55f) }
    /**
     * Pitch ranges from 0.88 to 1.16, so repeated clicks vary.
     */
    private fun typeClick() = play(ModSounds.LILITH_TERMINAL_TYPE.get(), (0.88 + random.nextFloat() * 0.28).toFloat(), 0.10f)
    private fun play(sound: SoundEvent, pitch: Float, volume: Float) = Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(sound, pitch, volume))
    /**
     * Plain data, not a widget; the id is what mouseClicked dispatches on and what send forwards
     * by default.
     */
    private data class TerminalButton(val id: String, val label: String, val x: Int, val y: Int, val width: Int, val height: Int, val danger: Boolean = false, val enabled: Boolean = true)
}
