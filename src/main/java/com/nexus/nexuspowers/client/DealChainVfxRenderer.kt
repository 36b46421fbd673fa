/*
 * Draws a chain of interlocking links plus a neck collar between two players on the client. Each
 * update call keeps a chain alive for 1.25 seconds. install registers render on the Forge event
 * bus once; at the after-particles stage render drops expired chains, looks both players up by
 * UUID and keeps at most ten that resolve. For each of the four shells, drawPass sets blend and
 * depth state and fills one triangle batch via drawTether, which lays links along a cubic Bezier
 * and around the subject's neck from superellipse-torus quads. The camera field is shared: render
 * sets it before the passes and vertex subtracts it from every point.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import com.mojang.logging.LogUtils
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import net.minecraft.client.Minecraft
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.common.MinecraftForge
import org.joml.Matrix4f
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object DealChainVfxRenderer {
    private val LOGGER = LogUtils.getLogger()
    /**
     * Keyed by the packed id pair from update; an entry is replaced on every update and purged by
     * render once expiresAt passes.
     */
    private val activeChains = ConcurrentHashMap<Long, ActiveChain>()
    /**
     * These three sets only gate one-time log lines per key; nothing here removes from them, so
     * each message logs at most once per key.
     */
    private val receivedChains = ConcurrentHashMap.newKeySet<Long>()
    private val resolutionFailures = ConcurrentHashMap.newKeySet<Long>()
    private val submittedChains = ConcurrentHashMap.newKeySet<Long>()
    @Volatile private var installed = false
    /**
     * Subtracted from every vertex; holds the real camera position only while render is drawing
     * and is reset to the origin constant afterwards.
     */
    private var camera = Vec3.f_82478_

    /**
     * Synchronized with the installed flag so repeated calls register the listener once; render
     * receives no events until this runs.
     */
    @JvmStatic @Synchronized fun install() {
        if (installed) return
        MinecraftForge.EVENT_BUS.addListener(::render)
        installed = true
        LOGGER.info("[Nexus VFX Audit] Deal-chain world renderer explicitly installed")
    }

    /**
     * The mask stops a negative subjectId from sign-extending into the owner half: ownerId 1 and
     * subjectId -1 give 0x1FFFFFFFF.
     */
    @JvmStatic fun update(ownerId: Int, subjectId: Int, ownerUuid: UUID, subjectUuid: UUID, theme: String) {
        // Both entity ids packed into one key: owner in the high half, subject in the low half.
        val key = (ownerId.toLong() shl 32) xor (subjectId.toLong() and 0xffffffffL)
        // Each call moves expiry 1.25 s past now, so the chain vanishes unless updates keep
        // arriving.
        activeChains[key] = ActiveChain(ownerId, subjectId, ownerUuid, subjectUuid, theme, System.nanoTime() + 1_250_000_000L)
        if (receivedChains.add(key)) {
            LOGGER.info("[Nexus VFX Audit] Client received deal chain: ownerEntity={}, subjectEntity={}, theme={}", ownerId, subjectId, theme)
        }
    }

    @JvmStatic fun render(event: RenderLevelStageEvent) {
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return
        val level = Minecraft.m_91087_().f_91073_ ?: return
        val players = level.m_6907_()
        val now = System.nanoTime()
        // Expired entries go first so they are neither resolved nor logged.
        activeChains.entries.removeIf { it.value.expiresAt < now }
        val resolved = linkedMapOf<Long, Tether>()
        val playersByUuid = players.associateBy { it.m_20148_() }
        // Players are matched by UUID, not by the stored entity ids; pairs that resolve to the
        // same player or fail the 25.0 check are dropped silently, while a missing player is
        // warned about once per key.
        for ((key, chain) in activeChains) {
            val owner = playersByUuid[chain.ownerUuid]
            val subject = playersByUuid[chain.subjectUuid]
            if (owner != null && subject != null) {
                if (owner != subject && owner.m_20280_(subject) <= 25.0) {
                    resolved[key] = Tether(key, owner, subject, palette(chain.theme))
                }
            } else if (resolutionFailures.add(key)) {
                LOGGER.warn(
                    "[Nexus VFX Audit] Live chain rig unresolved: ownerUuid={} present={}, subjectUuid={} present={}, trackedPlayers={}",
                    chain.ownerUuid, owner != null, chain.subjectUuid, subject != null,
                    players.joinToString { describePlayer(it) }
                )
            }
        }
        // At most ten tethers are drawn, taken in the map's iteration order.
        val visible = resolved.values.take(10)
        if (visible.isEmpty()) return
        // Must be set before drawPass, because every vertex is emitted relative to it.
        camera = event.camera.m_90583_()
        val pose = event.poseStack
        pose.m_85836_()
        val matrix = pose.m_85850_().m_252922_()
        // Saved so the finally block restores the shader color even if a pass throws.
        val oldColor = RenderSystem.getShaderColor().copyOf()
        try {
            // Shells run in list order, so the opaque depth-writing core is drawn before the
            // additive glow layers, each pass covering every visible tether.
            shells.forEach { drawPass(visible, event.partialTick, matrix, it) }
            visible.forEach {
                if (submittedChains.add(it.key)) {
                    LOGGER.info(
                        "[Nexus VFX Audit] Submitted interlocked deal-chain mesh: owner={}, subject={}, links=dynamic+14 collar",
                        it.owner.m_36316_().name, it.subject.m_36316_().name
                    )
                }
            }
        } finally {
            // Undoes whatever depth, cull and blend state the last shell left set.
            RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.enableCull(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend()
            RenderSystem.setShaderColor(oldColor[0], oldColor[1], oldColor[2], oldColor[3])
            pose.m_85849_(); camera = Vec3.f_82478_
        }
    }

    private fun drawPass(tethers: List<Tether>, partialTick: Float, matrix: Matrix4f, shell: Shell) {
        RenderSystem.setShader(GameRenderer::m_172811_); RenderSystem.enableBlend(); RenderSystem.disableCull()
        if (shell.depthAware) RenderSystem.enableDepthTest() else RenderSystem.disableDepthTest()
        // Additive shells use SRC_ALPHA, ONE and stop depth writes so glow layers brighten without
        // hiding each other; the opaque shell writes depth.
        if (shell.additive) { RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); RenderSystem.depthMask(false) }
        else { RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(true) }
        val builder = Tesselator.m_85913_().m_85915_()
        // All tethers share one TRIANGLES batch per shell, ended below; quad supplies six vertices
        // per quad to match this mode.
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)
        tethers.forEach { drawTether(builder, matrix, it, partialTick, shell) }
        Tesselator.m_85913_().m_85914_()
    }

    private fun drawTether(b: BufferBuilder, m: Matrix4f, tether: Tether, partial: Float, shell: Shell) {
        val owner = tether.owner; val subject = tether.subject
        // The chain starts 0.20 along the owner's m_20154_ vector at 0.68 of its height and ends
        // at 0.79 of the subject's height, where the collar sits.
        val start = owner.m_20318_(partial).m_82549_(owner.m_20154_().m_82490_(0.20)).m_82520_(0.0, owner.m_20206_() * 0.68, 0.0)
        val neck = subject.m_20318_(partial).m_82520_(0.0, subject.m_20206_() * 0.79, 0.0)
        // Beyond 5.15 neither links nor collar are drawn for this tether.
        val delta = neck.m_82546_(start); val distance = delta.m_82553_(); if (distance > 5.15) return
        val horizontal = Vec3(delta.f_82479_, 0.0, delta.f_82481_)
        // When the players are nearly stacked vertically the horizontal part is too short to
        // normalize, so +Z is used.
        val direction = if (horizontal.m_82556_() > 1.0e-6) horizontal.m_82541_() else Vec3(0.0, 0.0, 1.0)
        val lateral = normalizeSafe(direction.m_82537_(Vec3(0.0, 1.0, 0.0)), Vec3(1.0, 0.0, 0.0))
        // Oscillates with the owner's tick counter plus partial tick, phase-shifted by its entity
        // id, amplitude 0.075.
        val sway = sin((owner.f_19797_ + partial) * 0.085 + owner.m_19879_() * 0.71) * 0.075
        // Grows with distance and is capped: distance 3 gives 0.385, while 5 would give 0.535 and
        // is cut to 0.48.
        val sag = (0.16 + distance * 0.075).coerceAtMost(0.48)
        // The first control point rises 0.12 and sways one way; the second drops by sag and sways
        // the other way at 0.6 strength.
        val p1 = start.m_82549_(direction.m_82490_(distance * 0.25)).m_82549_(lateral.m_82490_(sway)).m_82520_(0.0, 0.12, 0.0)
        val p2 = neck.m_82546_(direction.m_82490_(distance * 0.22)).m_82546_(lateral.m_82490_(sway * 0.6)).m_82520_(0.0, -sag, 0.0)
        // Below 0.18 only the collar is drawn.
        if (distance >= 0.18) {
            // About one link per 0.105 of length, clamped: distance 3 gives 28 links, 1 gives 12,
            // 5.15 gives 48.
            val linkCount = (distance / 0.105).toInt().coerceIn(12, 48)
            for (link in 0 until linkCount) {
                // The 0.45 offset keeps link centers inside each interval, never exactly on either
                // endpoint.
                val t = (link + 0.45) / linkCount
                val center = bezier(start, p1, p2, neck, t)
                // Fallbacks cover a zero tangent and a vertical tangent whose cross product with
                // up vanishes.
                val tangent = normalizeSafe(bezierTangent(start, p1, p2, neck, t), direction)
                val side = normalizeSafe(tangent.m_82537_(Vec3(0.0, 1.0, 0.0)), lateral)
                val lift = normalizeSafe(side.m_82537_(tangent), Vec3(0.0, 1.0, 0.0))
                // Alternating cross axes make neighbouring links interlock.
                roundedLink(b, m, center, tangent, if (link and 1 == 0) side else lift, tether.color, shell, 0.085, 0.040)
            }
        }
        // Follows subject width within 0.24..0.38; width 0.6 gives 0.276.
        val neckRadius = (subject.m_20205_() * 0.46).coerceIn(0.24, 0.38)
        // Ring axes turn with the subject's f_20883_ angle, so the collar rotates with it.
        val yaw = Math.toRadians(subject.f_20883_.toDouble())
        val right = Vec3(cos(yaw), 0.0, sin(yaw))
        val forward = Vec3(-sin(yaw), 0.0, cos(yaw))
        val segments = 14
        for (segment in 0 until segments) {
            val angle = 2.0 * PI * segment / segments
            val radial = right.m_82490_(cos(angle)).m_82549_(forward.m_82490_(sin(angle)))
            val tangent = normalizeSafe(right.m_82490_(-sin(angle)).m_82549_(forward.m_82490_(cos(angle))), forward)
            // sin(2·angle)·0.018 lifts and lowers links twice around the ring; alternating upright
            // and radial cross axes interlock neighbours.
            val center = neck.m_82549_(radial.m_82490_(neckRadius)).m_82520_(0.0, sin(angle * 2.0) * 0.018, 0.0)
            roundedLink(b, m, center, tangent, if (segment and 1 == 0) Vec3(0.0, 1.0, 0.0) else radial, tether.color, shell, 0.075, 0.035)
        }
    }

    private fun roundedLink(b: BufferBuilder, m: Matrix4f, center: Vec3, longAxis: Vec3, crossAxis: Vec3, color: Palette, shell: Shell, longRadius: Double, crossRadius: Double) {
        val axis = normalizeSafe(longAxis, Vec3(0.0, 0.0, 1.0))
        // crossAxis minus its projection on axis gives a side perpendicular to axis; normal then
        // completes the frame.
        val side = normalizeSafe(crossAxis.m_82546_(axis.m_82490_(crossAxis.m_82526_(axis))), Vec3(1.0, 0.0, 0.0))
        val normal = normalizeSafe(axis.m_82537_(side), Vec3(0.0, 1.0, 0.0))
        // gain can push channels past 255; scale clamps them.
        val tint = scale(color, shell.gain)
        // Sweeps a majorSegments by tubeSegments grid; the first shell emits 16·5 = 80 quads, 480
        // vertices, per link.
        for (i in 0 until shell.majorSegments) {
            val u0 = 2.0 * PI * i / shell.majorSegments
            val u1 = 2.0 * PI * (i + 1) / shell.majorSegments
            for (j in 0 until shell.tubeSegments) {
                val v0 = 2.0 * PI * j / shell.tubeSegments
                val v1 = 2.0 * PI * (j + 1) / shell.tubeSegments
                val p00 = roundedLinkPoint(center, axis, side, normal, longRadius, crossRadius, shell.tube, u0, v0)
                val p10 = roundedLinkPoint(center, axis, side, normal, longRadius, crossRadius, shell.tube, u1, v0)
                val p11 = roundedLinkPoint(center, axis, side, normal, longRadius, crossRadius, shell.tube, u1, v1)
                val p01 = roundedLinkPoint(center, axis, side, normal, longRadius, crossRadius, shell.tube, u0, v1)
                quad(b, m, p00, p10, p11, p01, tint, shell.alpha)
            }
        }
    }

    // Superellipse centerline (exponent below 1) gives the link its rounded-rectangle outline.
    private fun roundedLinkPoint(c0: Vec3, a: Vec3, b: Vec3, n: Vec3, ra: Double, rb: Double, tube: Double, u: Double, v: Double): Vec3 {
        // At u = π/4, cos^0.28 is about 0.91, so points between the axes sit near a corner instead
        // of at 0.71 as on an ellipse.
        val cu = cos(u); val su = sin(u); val power = 0.28
        val x = signedPow(cu, power); val y = signedPow(su, power)
        val centerline = a.m_82490_(x * ra).m_82549_(b.m_82490_(y * rb))
        // Dividing by the radii gives an approximate outward direction for the tube offset.
        val offset = a.m_82490_(x / ra).m_82549_(b.m_82490_(y / rb))
        val outward = normalizeSafe(offset, a)
        // Tube cross-section: cos(v) outward in the link plane, sin(v) along n.
        return c0.m_82549_(centerline).m_82549_(outward.m_82490_(cos(v) * tube)).m_82549_(n.m_82490_(sin(v) * tube))
    }

    /**
     * Keeps the sign, since pow on a negative base with a fractional exponent yields NaN.
     */
    private fun signedPow(value: Double, exponent: Double) = if (value < 0.0) -(abs(value).pow(exponent)) else abs(value).pow(exponent)

    /**
     * Channel 12 at gain 0.24 gives 2; 255 at gain 1.62 gives 413, clamped to 255.
     */
    private fun scale(palette: Palette, gain: Double) = Palette((palette.r * gain).toInt().coerceIn(0, 255), (palette.g * gain).toInt().coerceIn(0, 255), (palette.b * gain).toInt().coerceIn(0, 255))

    /**
     * Cubic Bernstein form; t=0 returns a and t=1 returns d.
     */
    private fun bezier(a: Vec3, b: Vec3, c: Vec3, d: Vec3, t: Double): Vec3 {
        val q = 1.0 - t
        return a.m_82490_(q*q*q).m_82549_(b.m_82490_(3.0*q*q*t)).m_82549_(c.m_82490_(3.0*q*t*t)).m_82549_(d.m_82490_(t*t*t))
    }

    /**
     * Derivative of bezier; callers only use its direction.
     */
    private fun bezierTangent(a: Vec3, b: Vec3, c: Vec3, d: Vec3, t: Double): Vec3 {
        val q = 1.0 - t
        return b.m_82546_(a).m_82490_(3.0*q*q).m_82549_(c.m_82546_(b).m_82490_(6.0*q*t)).m_82549_(d.m_82546_(c).m_82490_(3.0*t*t))
    }

    private fun quad(b: BufferBuilder, m: Matrix4f, a: Vec3, c: Vec3, d: Vec3, e: Vec3, color: Palette, alpha: Double) {
        // Splits the quad a-c-d-e into triangles a-c-d and a-d-e.
        vertex(b, m, a, color, alpha); vertex(b, m, c, color, alpha); vertex(b, m, d, color, alpha); vertex(b, m, a, color, alpha); vertex(b, m, d, color, alpha); vertex(b, m, e, color, alpha)
    }

    private fun vertex(b: BufferBuilder, m: Matrix4f, p: Vec3, c: Palette, alpha: Double) {
        // Alpha 0.032 becomes 8 after scaling to 0..255.
        b.m_252986_(m, (p.f_82479_ - camera.f_82479_).toFloat(), (p.f_82480_ - camera.f_82480_).toFloat(), (p.f_82481_ - camera.f_82481_).toFloat()).m_6122_(c.r, c.g, c.b, (alpha * 255.0).toInt().coerceIn(0, 255)).m_5752_()
    }

    /**
     * Compares squared length with 1e-10, so vectors shorter than 1e-5 take the fallback.
     */
    private fun normalizeSafe(value: Vec3, fallback: Vec3) = if (value.m_82556_() > 1.0e-10) value.m_82541_() else fallback
    private data class ActiveChain(val ownerId: Int, val subjectId: Int, val ownerUuid: UUID, val subjectUuid: UUID, val theme: String, val expiresAt: Long)
    private data class Tether(val key: Long, val owner: Player, val subject: Player, val color: Palette)
    private data class Palette(val r: Int, val g: Int, val b: Int)
    private data class Shell(val tube: Double, val alpha: Double, val additive: Boolean, val depthAware: Boolean, val gain: Double, val majorSegments: Int, val tubeSegments: Int)

    /**
     * Matched case-insensitively; any other theme gets the last triple.
     */
    private fun palette(theme: String) = when (theme.lowercase()) { "vox" -> Palette(12, 225, 255); "husker" -> Palette(255, 180, 28); else -> Palette(28, 255, 20) }
    /**
     * Name, entity id and UUID, joined into the unresolved-chain warning.
     */
    private fun describePlayer(player: AbstractClientPlayer) =
        "${player.m_36316_().name}:${player.m_19879_()}:${player.m_20148_()}"
    /**
     * Fields: tube radius, alpha, additive, depth test, gain, major and tube segments. Later
     * shells are thicker and fainter and skip the depth test, so they read as a halo over the
     * core.
     */
    private val shells = listOf(
        Shell(0.014, 1.00, false, true,  0.24, 16, 5),
        Shell(0.019, 0.72, true,  false, 1.62, 16, 4),
        Shell(0.028, 0.14, true,  false, 1.71, 14, 3),
        Shell(0.039, 0.032, true, false, 1.77, 12, 3)
    )
}
