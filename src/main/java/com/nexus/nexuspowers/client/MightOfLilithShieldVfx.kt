/*
 * Draws an animated gold lattice sphere around every client-side MightOfLilithBlockEntity whose
 * shieldCharge has reached 80, after particles are rendered each frame. render picks at most eight
 * nearby entities in view and stores the camera position in a shared field, then makes two passes
 * over them: a blended pass that writes depth and an additive glow pass that does not. draw builds
 * each shield from bands, circles, glyphs, nodes and rings, and each shape ends in line or quad,
 * which write camera-relative triangles. Each pass shares one Budget that caps its vertex count.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import com.nexus.nexuspowers.block.MightOfLilithBlockEntity
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Matrix4f
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

@Mod.EventBusSubscriber(modid = "nexuspowers", value = [Dist.CLIENT])
object MightOfLilithShieldVfx {
    /**
     * INK is used by the blended pass and the brighter colours by the additive pass, so each shape
     * is drawn dark first and glowing second.
     */
    private val INK = Color(42, 23, 1)
    private val AMBER = Color(255, 151, 12)
    private val GOLD = Color(255, 210, 36)
    private val PEARL = Color(255, 255, 210)

    /**
     * Shared between render, line and vertex: it must be set before any drawing and is reset to
     * f_82478_ when a frame ends.
     */
    private var camera: Vec3 = Vec3.f_82478_

    @SubscribeEvent
    fun render(e: RenderLevelStageEvent) {
        if (e.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return
        // Set before the candidates are filtered, since the distance test below compares against
        // it.
        camera = e.camera.m_90583_()

        // Each centre sits half a block into x and z and 2.5 blocks above the block position. The
        // m_82557_ test against 36,864 and the frustum test on a 10-wide box around that centre
        // remove the rest, and take(8) limits how many shields are drawn.
        val visible = MightOfLilithBlockEntity.CLIENT_INSTANCES
            .asSequence()
            .filter { it.shieldCharge >= 80f }
            .map { it to Vec3(it.m_58899_().m_123341_() + .5, it.m_58899_().m_123342_() + 2.5, it.m_58899_().m_123343_() + .5) }
            .filter { it.second.m_82557_(camera) < 36_864.0 }
            .filter { e.frustum.m_113029_(AABB.m_165882_(it.second, 10.0, 10.0, 10.0)) }
            .take(8)
            .toList()
        // Returning before the pose stack call and state changes means nothing has to be restored.
        if (visible.isEmpty()) { camera = Vec3.f_82478_; return }

        // The shader colour is restored in finally, whether or not drawing throws.
        val old = RenderSystem.getShaderColor().clone()
        e.poseStack.m_85836_()
        try {
            // Order matters: the blended pass writes depth first, then the additive pass layers
            // glow over it without writing depth.
            for (additive in listOf(false, true)) {
                begin(additive)
                val b = Tesselator.m_85913_().m_85915_()
                // A fresh Budget per pass holds 105,000 vertices, which is 17,500 quads. It is
                // shared by all shields, so later entries in visible lose shapes first when it
                // runs out.
                val q = Budget(105_000)
                for ((be, center) in visible) {
                    // Charge maps 80..100 onto 0..1, so a shieldCharge of 90 passes 0.5. The block
                    // position's m_121878_ value seeds the per-cell shell noise.
                    draw(
                        b,
                        e.poseStack.m_85850_().m_252922_(),
                        center,
                        ((be.shieldCharge - 80f) / 20f).coerceIn(0f, 1f).toDouble(),
                        be.m_58899_().m_121878_(),
                        e.renderTick.toDouble() + e.partialTick,
                        additive,
                        q
                    )
                }
                // Closes the batch that begin opened, once per pass after all shields are written.
                Tesselator.m_85913_().m_85914_()
            }
        } finally {
            // Puts back depth writing, depth testing, culling and default blending, since begin
            // changes all of them.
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
     * Culling is off so the inside of the sphere shows through. Additive mode uses SRC_ALPHA with
     * ONE so overlaps brighten.
     */
    private fun begin(additive: Boolean) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.enableBlend()
        RenderSystem.enableDepthTest()
        RenderSystem.disableCull()
        if (additive) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
            RenderSystem.depthMask(false)
        } else {
            RenderSystem.defaultBlendFunc()
            RenderSystem.depthMask(true)
        }
        // Opens a TRIANGLES batch in position-colour format, which matches the six vertices quad
        // writes per shape.
        Tesselator.m_85913_().m_85915_().m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)
    }

    private fun draw(
        b: BufferBuilder,
        m: Matrix4f,
        c: Vec3,
        charge: Double,
        seed: Long,
        tick: Double,
        additive: Boolean,
        q: Budget
    ) {
        // The tick counter with its partial tick becomes seconds, at 20 per second.
        val time = tick / 20.0
        // Fades the shield in over the last 20 charge points with smoothstep. For example, charge
        // 0.25 gives 0.0625 × 2.5 = 0.156.
        val appear = smooth(charge)
        // The radius breathes between about 4.2 × 0.96 = 4.03 and 4.2 × 0.996 = 4.18 blocks.
        val radius = 4.2 * (.978 + sin(time * 2.1) * .012 + sin(time * 5.7) * .006)

        // A translucent interior shell.
        val latSteps = 18
        // 18 × 36 = 648 quads, or 3,888 vertices per pass, with latitude running from −π/2 to π/2.
        val lonSteps = 36
        for (iLat in 0 until latSteps) {
            val p0 = -Math.PI / 2 + Math.PI * iLat / latSteps
            val p1 = -Math.PI / 2 + Math.PI * (iLat + 1) / latSteps
            for (iLon in 0 until lonSteps) {
                val t0 = PI * 2 * iLon / lonSteps + time * .035
                val t1 = PI * 2 * (iLon + 1) / lonSteps + time * .035
                // hash gives noise in [-1, 1), so (n + 1) lies in [0, 2). Blended alpha then spans
                // 0.028 to 0.06 and additive alpha 0.015 to 0.039, before appear.
                val n = hash(seed, iLat * lonSteps + iLon)
                quad(
                    b, m,
                    sphere(c, radius, p0, t0), sphere(c, radius, p0, t1),
                    sphere(c, radius, p1, t1), sphere(c, radius, p1, t0),
                    if (additive) { if ((iLat + iLon) % 9 == 0) PEARL else GOLD } else if ((iLat + iLon) % 5 == 0) AMBER else INK,
                    appear * if (additive) .015 + (n + 1) * .012 else .028 + (n + 1) * .016,
                    q
                )
            }
        }

        // Horizontal latitude bands.
        val latitudes = 11
        repeat(latitudes) { i ->
            val lat = -1.12 + i * .224
            // Latitudes step from −1.12 to 1.12. The max(0.0, …) keeps the root real, though with
            // a radius above 4 it is never negative.
            val rr = sqrt(max(0.0, radius * radius - lat * lat))
            // 73 points make 72 segments. Point 72 repeats point 0's angle, which closes the loop.
            val arc = buildList(73) {
                repeat(73) { j ->
                    val a = PI * 2 * j / 72 + time * if (i % 2 == 0) .10 else -.08
                    add(Vec3(c.f_82479_ + cos(a) * rr, c.f_82480_ + lat, c.f_82481_ + sin(a) * rr))
                }
            }
            // A gap of 7 to 9 skips every seventh to ninth segment, leaving a dashed band. Alpha
            // grows toward the poles, from 0.45 at the equator to about 0.64 at the outermost
            // band.
            segmented(
                b, m, arc,
                if (additive) .018 else .048,
                if (additive) { if (i % 3 == 0) PEARL else GOLD } else INK,
                appear * (.45 + abs(lat) / radius * .35),
                q,
                7 + i % 3
            )
        }

        // Tilted great circles around the shell.
        repeat(14) { i ->
            val a = PI * i / 14 + time * if (i % 2 == 0) .055 else -.045
            // The y term tilts each circle's plane by up to 0.18 so the 14 circles do not share
            // one axis.
            val normal = dir(Vec3(cos(a), sin(a * 3) * .18, sin(a)))
            val gold = if (i % 5 == 0) PEARL else GOLD
            greatCircle(b, m, c, normal, radius + .025, if (additive) .016 else .042, if (additive) gold else INK, appear * .68, q, 8 + i % 3, time * .12)
        }

        // Three orbiting rings on fixed tilted planes.
        val orbitPlanes = listOf(dir(Vec3(.35, 1.0, .22)), dir(Vec3(-.62, .70, .34)), dir(Vec3(.18, .55, -.82)))
        // Each ring sits further out by 0.11 and spins faster by 0.09 than the one before, and the
        // middle ring spins the other way.
        orbitPlanes.forEachIndexed { i, normal ->
            greatCircle(b, m, c, normal, radius + .22 + i * .11, if (additive) .025 else .072, if (additive) { if (i == 1) PEARL else GOLD } else INK, appear * (.84 - i * .08), q, 6 + i, time * (.28 + i * .09) * if (i % 2 == 0) 1 else -1)
        }

        // Hexagonal glyphs spread over the sphere on a golden-angle spiral.
        repeat(20) { i ->
            val y = 1.0 - (2.0 * (i + .5)) / 20
            val rr = sqrt(1 - y * y)
            val a = i * 2.399963 + time * if (i % 2 == 0) .045 else -.035
            val outward = Vec3(cos(a) * rr, y, sin(a) * rr)
            hexGlyph(b, m, c.m_82549_(outward.m_82490_(radius + .12)), outward, .18 + i % 3 * .025, time * (.18 + i * .006), if (additive) { if (i % 5 == 0) PEARL else GOLD } else INK, appear * (.58 + i % 4 * .08), q)
        }

        // Roots from the ground up to the lower shell.
        repeat(12) { i ->
            val a = PI * i / 6 + time * .025
            // Each root runs from about 1.15 or 1.37 blocks off-centre at the sphere's bottom up
            // to 72% of the radius out at 69% of the way down.
            val clamp = c.m_82520_(cos(a) * (radius * .72), -radius * .69, sin(a) * (radius * .72))
            line(b, m, c.m_82520_(cos(a) * (1.15 + (i % 2) * .22), -radius - .02, sin(a) * (1.15 + (i % 2) * .22)), clamp, if (additive) .015 else .043, if (additive) { if (i % 4 == 0) PEARL else AMBER } else INK, appear * .62, q)
        }

        // Small nodes on a golden-angle spiral just outside the shell.
        repeat(34) { i ->
            val y = 1.0 - (2.0 * (i + .5)) / 34
            val rr = sqrt(1 - y * y)
            val a = i * 2.399963 + time * .11
            val outward = Vec3(cos(a) * rr, y, sin(a) * rr)
            val center = c.m_82549_(outward.m_82490_(radius + .075))
            node(b, m, center, outward, .085 + i % 4 * .012, if (additive) { if (i % 6 == 0) PEARL else GOLD } else INK, appear * (.66 + i % 3 * .09), q)
        }

        // Comets travelling from the bottom to the top of the shell.
        repeat(9) { i ->
            val progress = (time * (.34 + i * .013) + i / 9.0) % 1.0
            // Latitude climbs from −π/2 at progress 0 to π/2 at progress 1, while a sine term
            // sways the longitude by up to 0.28 radians.
            val orbit = sphere(c, radius + .14, -PI / 2 + progress * PI, PI * 2 * i / 9 + sin(progress * PI * 2 + time) * .28)
            // Alpha peaks at 1.0 halfway up, where sin(progress × π) is 1.
            node(b, m, orbit, dir(orbit.m_82546_(c)), .12, if (additive) { if (i % 3 == 0) PEARL else AMBER } else INK, appear * (.70 + sin(progress * PI) * .30), q)
        }

        // Rings above the top of the shell.
        repeat(4) { i ->
            val portal = c.m_82520_(0.0, radius + .15 + i * .035, 0.0)
            // Each ring sits 0.035 higher and 0.18 wider than the one below and fades by 0.14.
            horizontalRing(b, m, portal, .32 + i * .18 + sin(time * 2 + i) * .025, if (additive) .022 else .060, 32, time * (.5 + i * .1), if (additive) { if (i == 0) PEARL else GOLD } else INK, appear * (1 - i * .14), q, 6)
        }
        // Rings at the base of the shell.
        repeat(5) { i ->
            val clamp = c.m_82520_(0.0, -radius + .04 + i * .018, 0.0)
            // Negative spin turns the base rings the opposite way to the top rings.
            horizontalRing(b, m, clamp, 1.05 + i * .5 + sin(time * 1.4 + i) * .04, if (additive) .020 else .055, 48, -time * (.25 + i * .04), if (additive) { if (i == 3) PEARL else GOLD } else INK, appear * (1 - i * .11), q, 7)
        }
    }

    /**
     * p is latitude from −π/2 at the bottom to π/2 at the top, and t is longitude.
     */
    private fun sphere(c: Vec3, r: Double, p: Double, t: Double) =
        Vec3(c.f_82479_ + cos(p) * cos(t) * r, c.f_82480_ + sin(p) * r, c.f_82481_ + cos(p) * sin(t) * r)

    private fun greatCircle(
        b: BufferBuilder,
        m: Matrix4f,
        c: Vec3,
        normal: Vec3,
        radius: Double,
        width: Double,
        color: Color,
        alpha: Double,
        q: Budget,
        gap: Int,
        spin: Double
    ) {
        val (u, v) = basis(normal)
        val steps = 72
        for (i in 0 until steps) {
            // Skipping every gap-th step leaves holes, so a gap of 8 gives 9 holes out of 72
            // segments.
            if (i % gap == 0) continue
            val a0 = spin + PI * 2 * i / 72
            val a1 = spin + PI * 2 * (i + 1) / 72
            line(
                b, m,
                c.m_82549_(u.m_82490_(cos(a0) * radius)).m_82549_(v.m_82490_(sin(a0) * radius)),
                c.m_82549_(u.m_82490_(cos(a1) * radius)).m_82549_(v.m_82490_(sin(a1) * radius)),
                width, color, alpha, q
            )
        }
    }

    /**
     * count sets smoothness, and dropping every gap-th segment dashes the ring.
     */
    private fun horizontalRing(
        b: BufferBuilder,
        m: Matrix4f,
        c: Vec3,
        radius: Double,
        width: Double,
        count: Int,
        spin: Double,
        color: Color,
        alpha: Double,
        q: Budget,
        gap: Int
    ) {
        for (i in 0 until count) {
            if (i % gap == 0) continue
            val a0 = spin + PI * 2 * i / count
            val a1 = spin + PI * 2 * (i + 1) / count
            line(
                b, m,
                c.m_82520_(cos(a0) * radius, 0.0, sin(a0) * radius),
                c.m_82520_(cos(a1) * radius, 0.0, sin(a1) * radius),
                width, color, alpha, q
            )
        }
    }

    private fun node(
        b: BufferBuilder,
        m: Matrix4f,
        c: Vec3,
        normal: Vec3,
        size: Double,
        color: Color,
        alpha: Double,
        q: Budget
    ) {
        // The rhombus lies in the plane given by basis, and the stem runs from half a size behind
        // c to 0.65 size in front of it along normal.
        val (u, v) = basis(normal)
        // A small rhombus with a short stem along the normal.
        val top = c.m_82549_(v.m_82490_(size))
        val right = c.m_82549_(u.m_82490_(size))
        val bottom = c.m_82546_(v.m_82490_(size))
        val left = c.m_82546_(u.m_82490_(size))
        quad(b, m, top, right, bottom, left, color, alpha, q)
        line(b, m, c.m_82546_(normal.m_82490_(size * .5)), c.m_82549_(normal.m_82490_(size * .65)), size * .28, color, alpha, q)
    }

    private fun hexGlyph(b: BufferBuilder, m: Matrix4f, c: Vec3, normal: Vec3, size: Double, spin: Double, color: Color, alpha: Double, q: Budget) {
        val (u, v) = basis(normal)
        // Seven points, where the seventh repeats the first angle plus 2π, so six lines close the
        // hexagon.
        val points = List(7) { i ->
            val a = spin + PI * i / 3
            c.m_82549_(u.m_82490_(cos(a) * size)).m_82549_(v.m_82490_(sin(a) * size))
        }
        repeat(6) { i -> line(b, m, points[i], points[i + 1], size * .12, color, alpha, q) }
        // The spokes reach the alternate corners 0, 2 and 4 and are drawn at 72% alpha.
        repeat(3) { i -> line(b, m, c, points[i * 2], size * .07, color, alpha * .72, q) }
    }

    /**
     * Segment indices divisible by gap are skipped, so index 0 is always a gap.
     */
    private fun segmented(
        b: BufferBuilder,
        m: Matrix4f,
        p: List<Vec3>,
        width: Double,
        color: Color,
        alpha: Double,
        q: Budget,
        gap: Int
    ) = repeat(p.lastIndex) { if (it % gap != 0) line(b, m, p[it], p[it + 1], width, color, alpha, q) }

    private fun line(
        b: BufferBuilder,
        m: Matrix4f,
        a: Vec3,
        z: Vec3,
        width: Double,
        color: Color,
        alpha: Double,
        q: Budget
    ) {
        // Coincident endpoints would give no axis, so the segment is dropped.
        if (a.m_82557_(z) < 1.0e-10) return
        val axis = dir(z.m_82546_(a))
        val toCamera = camera.m_82546_(a.m_82549_(z).m_82490_(.5))
        // The side vector comes from the axis and the direction from the segment's midpoint to
        // camera. When that comes out near zero, world up is used instead.
        var side = axis.m_82537_(dir(toCamera))
        if (side.m_82556_() < 1.0e-8) side = axis.m_82537_(Vec3(0.0, 1.0, 0.0))
        side = dir(side).m_82490_(width)
        val a0 = a.m_82546_(side)
        val a1 = a.m_82549_(side)
        val z1 = z.m_82549_(side)
        val z0 = z.m_82546_(side)
        // The corners move each end both ways by width along side, so the strip is 2 × width
        // across.
        quad(b, m, a0, a1, z1, z0, color, alpha, q)
    }

    private fun quad(
        b: BufferBuilder,
        m: Matrix4f,
        a: Vec3,
        z: Vec3,
        c: Vec3,
        d: Vec3,
        color: Color,
        alpha: Double,
        q: Budget
    ) {
        // Alpha is checked first, so quads too faint to see cost no budget. The check takes all
        // six vertices or none.
        if (alpha <= .002 || !q.take(6)) return
        vertex(b, m, a, color, alpha)
        vertex(b, m, z, color, alpha)
        vertex(b, m, c, color, alpha)
        // Two triangles, a-z-c and a-c-d, split the quad along its a–c diagonal.
        vertex(b, m, a, color, alpha)
        vertex(b, m, c, color, alpha)
        vertex(b, m, d, color, alpha)
    }

    private fun vertex(b: BufferBuilder, m: Matrix4f, p: Vec3, color: Color, alpha: Double) {
        // Subtracting camera keeps coordinates small before the conversion to Float. Alpha 0.5
        // becomes 127 after truncation.
        b.m_252986_(m, (p.f_82479_ - camera.f_82479_).toFloat(), (p.f_82480_ - camera.f_82480_).toFloat(), (p.f_82481_ - camera.f_82481_).toFloat())
            .m_6122_(color.r, color.g, color.b, (alpha.coerceIn(0.0, 1.0) * 255).toInt())
            .m_5752_()
    }

    /**
     * A normal parallel to world up gives a near-zero first vector, so the x axis is used as a
     * fallback.
     */
    private fun basis(v: Vec3): Pair<Vec3, Vec3> {
        val n = dir(v)
        var u = n.m_82537_(Vec3(0.0, 1.0, 0.0))
        if (u.m_82556_() < 1.0e-8) u = n.m_82537_(Vec3(1.0, 0.0, 0.0))
        u = dir(u)
        return u to dir(n.m_82537_(u))
    }
    /**
     * A near-zero vector returns straight up instead of being normalised.
     */
    private fun dir(v: Vec3): Vec3 = if (v.m_82556_() < 1.0e-12) Vec3(0.0, 1.0, 0.0) else v.m_82541_()
    private fun smooth(v: Double): Double = v.coerceIn(0.0, 1.0).let { it * it * (3 - 2 * it) }

    /**
     * Mixes seed and index with multiply and xor-shift steps. The top 53 bits over 2^53 give [0,
     * 1), which is then rescaled to [-1, 1).
     */
    private fun hash(s: Long, i: Int): Double {
        var x = s xor (i * -7046029254386353131L)
        x = (x xor (x ushr 30)) * -4658895280553007687L
        return ((x xor (x ushr 27)) ushr 11) / (1L shl 53).toDouble() * 2 - 1
    }

    /**
     * Counts vertices for one pass and refuses any request that would pass max.
     */
    private class Budget(private val max: Int) {
        var used = 0
            private set

        fun take(n: Int): Boolean = if (used + n <= max) {
            used += n
            true
        } else {
            false
        }
    }

    /**
     * Channels are 0 to 255, and alpha is passed separately to vertex.
     */
    private data class Color(val r: Int, val g: Int, val b: Int)
}
