/*
 * Keeps a capped list of short-lived visual effects and draws them in the world each frame as
 * colored triangles placed relative to the camera. spawn checks its input, clamps the intensity
 * and queues an effect stamped with its start time. At the after-particles stage, render drops
 * expired entries and keeps up to 72 effects that are near the camera and inside the view. It then
 * draws them in two passes: dark outlines with normal blending, then additive colored glow. Each
 * per-type routine builds rings, beams, ribbons, tubes, boxes and stars from quads and triangles,
 * which share one vertex budget per pass and the camera position stored for the frame.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Matrix4f

/**
 * Registered for the client side only, so render receives level render stage events without a
 * manual registration call.
 */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "nexuspowers")
object MaskVfxManager {

    /**
     * INK is the near-black color every effect uses in its outline pass; the other colors appear
     * only in the additive pass.
     */
    private val INK = Rgb(5, 15, 4)
    private val GREEN = Rgb(73, 239, 37)
    private val LIME = Rgb(164, 255, 52)
    private val GOLD = Rgb(255, 211, 38)
    private val RED = Rgb(236, 49, 41)
    private val PINK = Rgb(255, 63, 153)
    private val CYAN = Rgb(55, 229, 255)
    private val WHITE = Rgb(248, 255, 235)

    /**
     * A copy-on-write list lets render iterate over a snapshot while spawn appends or removes
     * entries.
     */
    private val effects = CopyOnWriteArrayList<Fx>()
    /**
     * Set at the start of a frame and read by ribbon, line and vertex, so it is only meaningful
     * during render; it is reset afterwards.
     */
    private var camera = Vec3.f_82478_

    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        // Any comparison with NaN is false, so these checks reject NaN as well as infinite
        // coordinates or intensity; type must index life's eight entries.
        if (type !in 0..7 || !source.isFinite() || !target.isFinite() || !(abs(intensity) <= Float.MAX_VALUE)) return
        // Evicts the oldest entries first, so a 113th spawn replaces the earliest one still alive.
        while (effects.size >= 112) effects.removeAt(0)
        // Intensity is clamped; for example 5.0 becomes 2.6 and 0.0 becomes 0.2. Only mallet reads
        // it, as power, to scale the hammer head.
        effects += Fx(type, source, target, seed, intensity.toDouble().coerceIn(0.2, 2.6))
    }

    @SubscribeEvent
    fun render(e: RenderLevelStageEvent) {
        // The early return on an empty list skips all render state changes on frames with nothing
        // to draw.
        if (e.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return
        val now = System.nanoTime()
        // An effect is removed once its age in seconds passes its type's lifetime; for example,
        // type 2 is removed after 0.42 s.
        effects.removeIf { age(now, it) > life(it.type) }
        // This must be assigned before the distance filter and every draw call, because vertex
        // positions and ribbon and line orientation are computed against it.
        camera = e.camera.m_90583_()
        // Only effects within 196 blocks of the camera that are inside the frustum
        val visible = effects.asSequence()
            .filter { min(it.source.m_82557_(camera), it.target.m_82557_(camera)) < 38_416.0 }
            .filter { e.frustum.m_113029_(bounds(it)) }
            .take(72).toList()
        // The camera is cleared here as well, because this return bypasses the finally block.
        if (visible.isEmpty()) {
            camera = Vec3.f_82478_
            return
        }
        // Saves a copy of the current shader color so the finally block can restore it exactly.
        val old = RenderSystem.getShaderColor().copyOf()
        // This pose stack call is paired with the one at the end of the finally block, so the
        // stack stays balanced even if drawing throws.
        e.poseStack.m_85836_()
        try {
            // First pass draws the dark outlines, second pass the additive glow
            for (additive in listOf(false, true)) {
                // begin sets the blend and depth state for the pass and starts the shared buffer
                // in triangle mode; it must run before any vertex is written.
                begin(additive)
                val b = Tesselator.m_85913_().m_85915_()
                // Each pass gets a fresh budget of 52,000 vertices, which is at most 8,666 quads
                // of 6 vertices each. Shapes beyond that are silently dropped.
                val budget = Budget(52_000)
                for (fx in visible) draw(b, e.poseStack.m_85850_().m_252922_(), fx, age(now, fx), additive, budget)
                // Finishes the pass and submits it before the next begin changes the blend
                // function and depth writes.
                Tesselator.m_85913_().m_85914_()
            }
        } finally {
            // Puts back depth writes, depth testing, culling and default blending whichever pass
            // was last active, including after an exception.
            RenderSystem.depthMask(true)
            RenderSystem.enableDepthTest()
            RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.setShaderColor(old[0], old[1], old[2], old[3])
            e.poseStack.m_85849_()
            camera = Vec3.f_82478_
        }
    }

    /**
     * In the additive pass, SRC_ALPHA with ONE adds the glow onto what is already drawn. Depth
     * writes are turned off so overlapping glow does not hide itself. Culling is disabled because
     * quads are emitted with either winding.
     */
    private fun begin(additive: Boolean) {
        RenderSystem.setShader { GameRenderer.m_172811_() }
        RenderSystem.enableBlend()
        if (additive) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
            RenderSystem.depthMask(false)
        } else {
            RenderSystem.defaultBlendFunc()
            RenderSystem.depthMask(true)
        }
        RenderSystem.enableDepthTest()
        RenderSystem.disableCull()
        Tesselator.m_85913_().m_85915_().m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)
    }

    /**
     * The else branch cannot be reached through spawn, which accepts only types 0 to 7.
     */
    private fun draw(b: BufferBuilder, m: Matrix4f, e: Fx, a: Double, additive: Boolean, q: Budget) = when (e.type) {
        0 -> mallet(b, m, e, a, additive, q)
        1 -> tornado(b, m, e, a, additive, q)
        2 -> arsenal(b, m, e, a, additive, q)
        3 -> balloon(b, m, e, a, additive, q)
        4 -> dance(b, m, e, a, additive, q)
        5 -> riot(b, m, e, a, additive, q)
        6 -> death(b, m, e, a, additive, q)
        7 -> transform(b, m, e, a, additive, q)
        else -> Unit
    }

    private fun mallet(b: BufferBuilder, m: Matrix4f, e: Fx, a: Double, g: Boolean, q: Budget) {
        // Every routine computes its alpha the same way, with envelope using its own fade-in time,
        // its type's life and its own fade-out time.
        val fade = envelope(a, 0.03, life(0), 0.25)
        // The head travels from source to target during the first 0.22 s, eased by smooth, and
        // then stays at the target.
        val flight = smooth((a / 0.22).coerceIn(0.0, 1.0))
        val axis = dir(e.target.m_82546_(e.source))
        val (u, v) = basis(axis)
        val head = e.source.m_165921_(e.target, flight)
        // The glow pass draws a thinner gold beam inside the thicker dark one; a * 3.0 turns the
        // beam's sides over time.
        beam(b, m, e.source.m_82546_(v.m_82490_(0.55)), head.m_82546_(v.m_82490_(0.35)), if (g) 0.09 else 0.17, 10, a * 3.0, if (g) GOLD else INK, fade, q)
        val width = u.m_82490_(1.45 * e.power)
        val tall = v.m_82490_(0.62 * e.power)
        val depth = axis.m_82490_(0.44)
        box(b, m, head, width, tall, depth, if (g) RED else INK, fade, q)
        // The gold inner box is slightly smaller in width and height but 4 percent deeper, so it
        // shows on the front and back faces.
        if (g) box(b, m, head, width.m_82490_(0.83), tall.m_82490_(0.76), depth.m_82490_(1.04), GOLD, fade * 0.62, q)
        repeat(14) { i ->
            val ang = i * PI * 2 / 14
            val d = u.m_82490_(cos(ang)).m_82549_(v.m_82490_(sin(ang)))
            // Spoke lengths cycle through 2.0, 2.3 and 2.6 with i % 3, and glow colors alternate
            // between gold and white.
            line(b, m, e.target.m_82549_(d.m_82490_(0.5)), e.target.m_82549_(d.m_82490_(2.0 + i % 3 * 0.3)), if (g) 0.035 else 0.09, if (g) if (i % 2 == 0) GOLD else WHITE else INK, fade, q)
        }
        // The shockwave radius grows linearly, reaching 0.5 + 0.72 * 4.4 ≈ 3.67 at the end of the
        // effect's life.
        ring(b, m, e.target, Vec3(0.0, 1.0, 0.0), 0.5 + a * 4.4, if (g) 0.04 else 0.13, 42, if (g) LIME else INK, fade, q)
    }

    private fun tornado(b: BufferBuilder, m: Matrix4f, e: Fx, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, 0.02, life(1), 0.32)
        val axis = e.target.m_82546_(e.source)
        // The height used for the bulge is at least 2; its vertical offset, sin(t * PI) * height *
        // 0.12, peaks at mid-path, for example 0.24 when height is 2.
        val height = max(2.0, abs(axis.f_82480_))
        val direction = dir(Vec3(axis.f_82479_, 0.0, axis.f_82481_))
        val side = dir(direction.m_82537_(Vec3(0.0, 1.0, 0.0)))
        repeat(7) { strand ->
            val pts = ArrayList<Vec3>()
            repeat(34) { i ->
                val t = i / 33.0
                val along = e.source.m_165921_(e.target, t)
                val r = (0.25 + t * 1.72) * (1.0 + 0.1 * sin(a * 19.0 + strand))
                // Each strand starts offset by a seventh of a turn, winds 3.75 turns along the
                // path and spins at a slightly different rate so the strands drift apart.
                val ang = t * PI * 7.5 + a * (7.5 + strand * 0.28) + strand * PI * 2 / 7
                pts += along.m_82549_(side.m_82490_(cos(ang) * r)).m_82549_(direction.m_82490_(sin(ang) * r)).m_82520_(0.0, sin(t * PI) * height * 0.12, 0.0)
            }
            // Strand alpha falls from 0.95 to 0.65 for strand 6, so later strands are fainter.
            ribbon(b, m, pts, if (g) 0.025 else 0.09, if (g) when (strand % 3) { 0 -> LIME; 1 -> GOLD; else -> WHITE } else INK, fade * (0.95 - strand * 0.05), q)
        }
        repeat(8) { i ->
            val t = (a * 2.2 + i / 8.0) % 1.0
            val center = e.source.m_165921_(e.target, t)
            ring(b, m, center, Vec3(0.0, 1.0, 0.0), 0.35 + t * 1.55, if (g) 0.028 else 0.085, 36, if (g) GREEN else INK, fade * (1 - t * 0.45), q)
        }
    }

    private fun arsenal(b: BufferBuilder, m: Matrix4f, e: Fx, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, 0.012, life(2), 0.19)
        val axis = dir(e.target.m_82546_(e.source))
        val (u, v) = basis(axis)
        repeat(5) { i ->
            val off = u.m_82490_((i - 2) * 0.16).m_82549_(v.m_82490_(abs(i - 2) * 0.06))
            beam(b, m, e.source.m_82549_(off), e.target.m_82549_(off.m_82490_(0.2)), if (g) 0.018 else 0.055, 8, a * 4.0, if (g) if (i % 2 == 0) GOLD else WHITE else INK, fade, q)
        }
        repeat(9) { i ->
            val t = (a * 5.1 + i / 9.0) % 1.0
            // Rings travel toward the target and shrink from 0.54 to 0.12 in radius as t goes from
            // 0 to 1.
            ring(b, m, e.source.m_165921_(e.target, t), axis, 0.12 + (1 - t) * 0.42, if (g) 0.018 else 0.052, 22, if (g) if (i % 3 == 0) RED else GOLD else INK, fade * (1 - t * 0.5), q)
        }
        box(b, m, e.source.m_82546_(axis.m_82490_(0.28)), u.m_82490_(0.42), v.m_82490_(0.25), axis.m_82490_(0.65), if (g) GREEN else INK, fade, q)
        repeat(10) { i ->
            val ang = i * PI * 2 / 10
            val d = u.m_82490_(cos(ang)).m_82549_(v.m_82490_(sin(ang)))
            line(b, m, e.source.m_82549_(d.m_82490_(0.38)), e.source.m_82549_(d.m_82490_(1.05)), if (g) 0.025 else 0.07, if (g) if (i % 2 == 0) GOLD else RED else INK, fade, q)
        }
    }

    private fun balloon(b: BufferBuilder, m: Matrix4f, e: Fx, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, 0.04, life(3), 0.28)
        val axis = dir(e.target.m_82546_(e.source))
        val (u, v) = basis(axis)
        val colors = arrayOf(PINK, CYAN, GOLD, LIME, RED)
        repeat(5) { tube ->
            val pts = ArrayList<Vec3>()
            repeat(28) { i ->
                val t = i / 27.0
                val center = e.source.m_165921_(e.target, t)
                val ang = t * PI * (2.0 + tube * 0.35) + tube * PI * 2 / 5 + a * 2.5
                // sin(t * PI) is zero at both ends, so every tube pinches to the path at the
                // source and the target.
                val rad = sin(t * PI) * (0.35 + tube * 0.035)
                pts += center.m_82549_(u.m_82490_(cos(ang) * rad)).m_82549_(v.m_82490_(sin(ang) * rad))
            }
            // Five tubes of 27 segments with 8 sides use 6,480 vertices, a large share of the
            // per-pass budget.
            tube(b, m, pts, if (g) 0.035 else 0.095, 8, if (g) colors[tube] else INK, fade, q)
        }
        repeat(3) { i ->
            ring(b, m, e.target, axis, 0.28 + i * 0.22 + a * 0.45, if (g) 0.03 else 0.09, 30, if (g) colors[(i + 2) % colors.size] else INK, fade * (1 - i * 0.15), q)
        }
    }

    private fun dance(b: BufferBuilder, m: Matrix4f, e: Fx, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, 0.06, life(4), 0.45)
        val center = e.source.m_82520_(0.0, 0.05, 0.0)
        val colors = arrayOf(GREEN, GOLD, PINK, CYAN, RED)
        // The seven rings are stacked 0.035 apart in height, and each one pulses its radius by 3
        // percent.
        repeat(7) { i ->
            ring(b, m, center.m_82520_(0.0, i * 0.035, 0.0), Vec3(0.0, 1.0, 0.0), (0.85 + i * 0.48) * (1.0 + 0.03 * sin(a * 9.0 + i)), if (g) 0.035 else 0.1, 56, if (g) colors[i % colors.size] else INK, fade * (1 - i * 0.07), q)
        }
        repeat(14) { i ->
            val ang = i * PI * 2 / 14 + a * if (i % 2 == 0) 1.0 else -1.0
            val p = center.m_82520_(cos(ang) * (1.4 + i % 4 * 0.7), 0.1, sin(ang) * (1.4 + i % 4 * 0.7))
            note(b, m, p, ang, if (g) colors[i % colors.size] else INK, fade, q)
        }
        repeat(6) { i ->
            val ang = i * PI / 3 + a * 0.22
            val p1 = center.m_82520_(cos(ang) * 0.8, 0.1, sin(ang) * 0.8)
            val p2 = p1.m_82520_(cos(ang) * 2.2, 4.2, sin(ang) * 2.2)
            val side = dir(Vec3(-sin(ang), 0.0, cos(ang)))
            // Each quad widens from 0.36 at its base to 2.0 at the top. Its alpha is scaled to
            // 0.22 in the glow pass and 0.5 in the outline pass.
            quad(b, m, p1.m_82546_(side.m_82490_(0.18)), p1.m_82549_(side.m_82490_(0.18)), p2.m_82549_(side.m_82490_(1.0)), p2.m_82546_(side.m_82490_(1.0)), if (g) GOLD else INK, fade * if (g) 0.22 else 0.5, q)
        }
    }

    private fun riot(b: BufferBuilder, m: Matrix4f, e: Fx, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, 0.035, life(5), 0.42)
        val center = e.source
        val axis = dir(e.target.m_82546_(e.source))
        val (u, v) = basis(axis)
        val colors = arrayOf(GREEN, GOLD, PINK, CYAN, RED, WHITE)
        repeat(9) { i ->
            val r = 0.45 + i * 0.42 + (a * 1.4 + i * 0.07) % 1.0
            ring(b, m, center, axis, r, if (g) 0.034 else 0.105, 58, if (g) colors[i % colors.size] else INK, fade * (1 - i * 0.055), q)
        }
        repeat(24) { i ->
            val ang = i * PI * 2 / 24 + a * (0.25 + i % 3 * 0.09)
            val d = u.m_82490_(cos(ang)).m_82549_(v.m_82490_(sin(ang)))
            val inner = 0.6 + i % 4 * 0.14
            val outer = 2.8 + i % 5 * 0.55
            line(b, m, center.m_82549_(d.m_82490_(inner)), center.m_82549_(d.m_82490_(outer)), if (g) 0.028 else 0.085, if (g) colors[i % colors.size] else INK, fade, q)
        }
        repeat(4) { i ->
            val p = center.m_82549_(u.m_82490_(cos(a * 1.7 + i * PI / 2) * 2.1)).m_82549_(v.m_82490_(sin(a * 1.7 + i * PI / 2) * 2.1))
            star(b, m, p, u, v, 0.45 + i * 0.08, if (g) colors[(i + 1) % colors.size] else INK, fade, q)
        }
    }

    private fun death(b: BufferBuilder, m: Matrix4f, e: Fx, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, 0.015, life(6), 0.48)
        val center = e.source
        repeat(8) { i ->
            ring(b, m, center, Vec3(0.0, 1.0, 0.0), 0.45 + a * (4.2 + i * 0.38) + i * 0.28, if (g) 0.04 else 0.13, 64, if (g) if (i % 2 == 0) GREEN else GOLD else INK, fade * (1 - i * 0.07), q)
        }
        repeat(32) { i ->
            val ang = i * PI * 2 / 32
            // A small vertical tilt that varies with i is added, and the direction is rescaled to
            // unit length so the spoke lengths stay exact.
            val d = Vec3(cos(ang), 0.18 * sin(i * 2.3), sin(ang)).m_82541_()
            // Spokes grow 8 blocks per second. Glow colors are white when i % 3 == 0, otherwise
            // red for even i and green for odd i.
            line(b, m, center.m_82549_(d.m_82490_(0.25)), center.m_82549_(d.m_82490_(2.0 + a * 8.0 + i % 5 * 0.35)), if (g) 0.03 else 0.095, if (g) if (i % 3 == 0) WHITE else if (i % 2 == 0) RED else GREEN else INK, fade, q)
        }
    }

    private fun transform(b: BufferBuilder, m: Matrix4f, e: Fx, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, 0.02, life(7), 0.24)
        repeat(6) { strand ->
            val pts = ArrayList<Vec3>()
            repeat(30) { i ->
                val t = i / 29.0
                val center = e.source.m_165921_(e.target, t)
                // The strands are a sixth of a turn apart and wind 2.5 turns along the path; the
                // radius rises from 0.25 at the ends to 1.07 at the middle.
                val ang = t * PI * 5.0 + a * 9.0 + strand * PI / 3
                val r = 0.25 + sin(t * PI) * 0.82
                pts += center.m_82520_(cos(ang) * r, 0.0, sin(ang) * r)
            }
            ribbon(b, m, pts, if (g) 0.025 else 0.085, if (g) if (strand % 2 == 0) GREEN else GOLD else INK, fade, q)
        }
    }

    private fun note(b: BufferBuilder, m: Matrix4f, p: Vec3, ang: Double, c: Rgb, a: Double, q: Budget) {
        val side = Vec3(cos(ang), 0.0, sin(ang))
        val up = Vec3(0.0, 1.0, 0.0)
        // Checking the color against INK gives the outline pass double line width, so the dark
        // shape shows around the thinner glow.
        ring(b, m, p, side, 0.16, if (c == INK) 0.07 else 0.035, 18, c, a, q)
        line(b, m, p.m_82549_(up.m_82490_(0.05)), p.m_82549_(up.m_82490_(0.72)), if (c == INK) 0.07 else 0.035, c, a, q)
        line(b, m, p.m_82549_(up.m_82490_(0.72)), p.m_82549_(up.m_82490_(0.62)).m_82549_(side.m_82490_(0.28)), if (c == INK) 0.07 else 0.035, c, a, q)
    }

    private fun star(b: BufferBuilder, m: Matrix4f, p: Vec3, u: Vec3, v: Vec3, r: Double, c: Rgb, a: Double, q: Budget) {
        val pts = ArrayList<Vec3>()
        repeat(16) { i ->
            val rr = if (i % 2 == 0) r else r * 0.34
            val ang = i * PI / 8
            pts += p.m_82549_(u.m_82490_(cos(ang) * rr)).m_82549_(v.m_82490_(sin(ang) * rr))
        }
        for (i in 0 until 16) tri(b, m, p, pts[i], pts[(i + 1) % 16], c, a, q)
    }

    private fun box(b: BufferBuilder, m: Matrix4f, c: Vec3, x: Vec3, y: Vec3, z: Vec3, color: Rgb, a: Double, q: Budget) {
        // The eight corners are c offset by plus or minus x, y and z, so x, y and z act as
        // half-extents.
        val p = arrayOf(
            c.m_82546_(x).m_82546_(y).m_82546_(z), c.m_82549_(x).m_82546_(y).m_82546_(z), c.m_82549_(x).m_82549_(y).m_82546_(z), c.m_82546_(x).m_82549_(y).m_82546_(z),
            c.m_82546_(x).m_82546_(y).m_82549_(z), c.m_82549_(x).m_82546_(y).m_82549_(z), c.m_82549_(x).m_82549_(y).m_82549_(z), c.m_82546_(x).m_82549_(y).m_82549_(z)
        )
        // Six groups of four corner indices, one group per face, each passed to quad.
        val faces = intArrayOf(0, 1, 2, 3, 4, 7, 6, 5, 0, 4, 5, 1, 3, 2, 6, 7, 0, 3, 7, 4, 1, 5, 6, 2)
        faces.toList().chunked(4).forEach { quad(b, m, p[it[0]], p[it[1]], p[it[2]], p[it[3]], color, a, q) }
    }

    private fun tube(b: BufferBuilder, m: Matrix4f, p: List<Vec3>, r: Double, sides: Int, c: Rgb, a: Double, q: Budget) {
        // Each of the lastIndex segments builds its own basis from its direction, so a list with
        // fewer than two points draws nothing.
        for (i in 0 until p.lastIndex) {
            val axis = dir(p[i + 1].m_82546_(p[i]))
            val (u, v) = basis(axis)
            repeat(sides) { s ->
                val a1 = s * PI * 2 / sides
                val a2 = (s + 1) * PI * 2 / sides
                val d1 = u.m_82490_(cos(a1) * r).m_82549_(v.m_82490_(sin(a1) * r))
                val d2 = u.m_82490_(cos(a2) * r).m_82549_(v.m_82490_(sin(a2) * r))
                quad(b, m, p[i].m_82549_(d1), p[i].m_82549_(d2), p[i + 1].m_82549_(d2), p[i + 1].m_82549_(d1), c, a, q)
            }
        }
    }

    private fun ribbon(b: BufferBuilder, m: Matrix4f, p: List<Vec3>, w: Double, c: Rgb, a: Double, q: Budget) {
        for (i in 0 until p.lastIndex) {
            val tangent = dir(p[i + 1].m_82546_(p[i]))
            // The ribbon's width runs across both the tangent and the view direction, so it stays
            // broad toward the camera. If those directions are parallel, the fallback uses world
            // up instead.
            var side = tangent.m_82537_(dir(camera.m_82546_(p[i])))
            if (side.m_82556_() < 1.0e-8) side = tangent.m_82537_(Vec3(0.0, 1.0, 0.0))
            side = dir(side).m_82490_(w)
            quad(b, m, p[i].m_82546_(side), p[i].m_82549_(side), p[i + 1].m_82549_(side), p[i + 1].m_82546_(side), c, a, q)
        }
    }

    private fun beam(b: BufferBuilder, m: Matrix4f, s: Vec3, e: Vec3, r: Double, sides: Int, spin: Double, c: Rgb, a: Double, q: Budget) {
        val axis = dir(e.m_82546_(s))
        val (u, v) = basis(axis)
        repeat(sides) { i ->
            val a1 = i * PI * 2 / sides + spin
            val a2 = (i + 1) * PI * 2 / sides + spin
            val d1 = u.m_82490_(cos(a1) * r).m_82549_(v.m_82490_(sin(a1) * r))
            val d2 = u.m_82490_(cos(a2) * r).m_82549_(v.m_82490_(sin(a2) * r))
            quad(b, m, s.m_82549_(d1), s.m_82549_(d2), e.m_82549_(d2), e.m_82549_(d1), c, a, q)
        }
    }

    private fun ring(b: BufferBuilder, m: Matrix4f, c: Vec3, axis: Vec3, r: Double, w: Double, n: Int, color: Rgb, a: Double, q: Budget) {
        // Rings whose radius is 0.001 or less are skipped, which covers zero or negative radii.
        if (r <= 0.001) return
        val (u, v) = basis(axis)
        repeat(n) { i ->
            val a1 = i * PI * 2 / n
            val a2 = (i + 1) * PI * 2 / n
            val d1 = u.m_82490_(cos(a1)).m_82549_(v.m_82490_(sin(a1)))
            val d2 = u.m_82490_(cos(a2)).m_82549_(v.m_82490_(sin(a2)))
            // Each of the n segments is a quad running from radius r - w to r + w between two
            // neighboring angles.
            quad(b, m, c.m_82549_(d1.m_82490_(r - w)), c.m_82549_(d1.m_82490_(r + w)), c.m_82549_(d2.m_82490_(r + w)), c.m_82549_(d2.m_82490_(r - w)), color, a, q)
        }
    }

    private fun line(b: BufferBuilder, m: Matrix4f, s: Vec3, e: Vec3, w: Double, c: Rgb, a: Double, q: Budget) {
        // A line of near-zero length is dropped, because it has no direction from which to take a
        // side vector.
        if (s.m_82557_(e) < 1.0e-9) return
        val direction = dir(e.m_82546_(s))
        // The width is oriented against the view direction to the line's midpoint, in the same way
        // as ribbon.
        var side = direction.m_82537_(dir(camera.m_82546_(s.m_82549_(e).m_82490_(0.5))))
        if (side.m_82556_() < 1.0e-8) side = direction.m_82537_(Vec3(0.0, 1.0, 0.0))
        side = dir(side).m_82490_(w)
        quad(b, m, s.m_82546_(side), s.m_82549_(side), e.m_82549_(side), e.m_82546_(side), c, a, q)
    }

    private fun tri(b: BufferBuilder, m: Matrix4f, a: Vec3, z: Vec3, c: Vec3, col: Rgb, alpha: Double, q: Budget) {
        // Nearly transparent shapes return before taking from the budget, so they cost nothing. A
        // refused request does not stop later, smaller ones; a triangle needing 3 can still fit
        // after a quad needing 6 was refused.
        if (alpha <= 0.002 || !q.take(3)) return
        vertex(b, m, a, col, alpha); vertex(b, m, z, col, alpha); vertex(b, m, c, col, alpha)
    }

    private fun quad(b: BufferBuilder, m: Matrix4f, a: Vec3, z: Vec3, c: Vec3, d: Vec3, col: Rgb, alpha: Double, q: Budget) {
        // Emits two triangles, a-z-c and a-c-d, because the buffer is in triangle mode.
        if (alpha <= 0.002 || !q.take(6)) return
        vertex(b, m, a, col, alpha); vertex(b, m, z, col, alpha); vertex(b, m, c, col, alpha)
        vertex(b, m, a, col, alpha); vertex(b, m, c, col, alpha); vertex(b, m, d, col, alpha)
    }

    private fun vertex(b: BufferBuilder, m: Matrix4f, p: Vec3, c: Rgb, a: Double) {
        // Coordinates are made relative to the camera in double precision before conversion to
        // float, which keeps precision far from the world origin.
        b.m_252986_(m, (p.f_82479_ - camera.f_82479_).toFloat(), (p.f_82480_ - camera.f_82480_).toFloat(), (p.f_82481_ - camera.f_82481_).toFloat())
            .m_6122_(c.r, c.g, c.b, (a.coerceIn(0.0, 1.0) * 255).toInt()).m_5752_()
    }

    private fun basis(a: Vec3): Pair<Vec3, Vec3> {
        val n = dir(a)
        var u = n.m_82537_(Vec3(0.0, 1.0, 0.0))
        // A vertical axis gives a near-zero product with world up, so the X axis is used instead.
        if (u.m_82556_() < 1.0e-7) u = n.m_82537_(Vec3(1.0, 0.0, 0.0))
        u = u.m_82541_()
        return u to dir(n.m_82537_(u))
    }

    /**
     * A zero-length vector becomes world up instead of a NaN result from normalizing it.
     */
    private fun dir(v: Vec3): Vec3 = if (v.m_82556_() < 1.0e-12) Vec3(0.0, 1.0, 0.0) else v.m_82541_()
    private fun Vec3.isFinite() = abs(f_82479_) <= Double.MAX_VALUE && abs(f_82480_) <= Double.MAX_VALUE && abs(f_82481_) <= Double.MAX_VALUE
    /**
     * Types 4 to 6 get a 12-block margin instead of 6, because they spread widely around their
     * source.
     */
    private fun bounds(e: Fx): AABB = AABB(min(e.source.f_82479_, e.target.f_82479_), min(e.source.f_82480_, e.target.f_82480_), min(e.source.f_82481_, e.target.f_82481_), max(e.source.f_82479_, e.target.f_82479_), max(e.source.f_82480_, e.target.f_82480_), max(e.source.f_82481_, e.target.f_82481_)).m_82400_(if (e.type in 4..6) 12.0 else 6.0)
    /**
     * Age is clamped so it never goes negative, and nanoseconds are converted to seconds.
     */
    private fun age(n: Long, e: Fx) = (n - e.born).coerceAtLeast(0L) / 1_000_000_000.0
    /**
     * Lifetimes in seconds, indexed by effect type 0 to 7.
     */
    private fun life(t: Int) = doubleArrayOf(0.72, 1.05, 0.42, 1.0, 2.25, 1.25, 1.55, 0.8)[t]

    private fun envelope(a: Double, fi: Double, l: Double, fo: Double) =
        smooth((a / max(fi, 0.025)).coerceIn(0.0, 1.0)) * smooth(((l - a) / fo).coerceIn(0.0, 1.0))

    /**
     * The smoothstep curve 3x² − 2x³ has flat ends; for example, smooth(0.5) = 0.5 and
     * smooth(0.25) ≈ 0.16.
     */
    private fun smooth(v: Double): Double { val x = v.coerceIn(0.0, 1.0); return x * x * (3.0 - 2.0 * x) }

    /**
     * The start time is taken when the effect is constructed in spawn, and age is measured from
     * it.
     */
    private data class Fx(val type: Int, val source: Vec3, val target: Vec3, val seed: Long, val power: Double, val born: Long = System.nanoTime())
    private data class Rgb(val r: Int, val g: Int, val b: Int)
    /**
     * Counts vertices taken in one pass and refuses any request that would go over max.
     */
    private class Budget(private val max: Int) { var used = 0; fun take(n: Int): Boolean { if (used + n > max) return false; used += n; return true } }
}
