/*
 * Draws short-lived themed beam-and-impact effects in world space on the client. spawn queues
 * effects into a capped list. At the after-particles stage, render drops expired effects, culls
 * them by distance and frustum, and draws up to 36 in two passes: a dark ink layer with normal
 * blending, then an additive glow layer. draw builds each effect from travelling motifs, rings and
 * sparks, which all go through line and quad into vertex. vertex writes camera-relative triangles
 * into the shared tesselator buffer, while a fresh Budget per pass caps the vertex count.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.cos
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
 * Client-only Forge event-bus subscriber, so render receives every level render stage and filters
 * for the one it uses.
 */
@Mod.EventBusSubscriber(modid = "nexuspowers", value = [Dist.CLIENT])
object CharacterVfxPolish {
    /**
     * One beam from start to target; born is stamped at construction, and power arrives already
     * clamped by spawn.
     */
    private data class Effect(
        val theme: String,
        val start: Vec3,
        val target: Vec3,
        val seed: Long,
        val power: Double,
        val born: Long = System.nanoTime()
    )

    private data class Color(val red: Int, val green: Int, val blue: Int)
    /**
     * motif picks the shape draw repeats along the beam: 0 star, 1 diamond, 2 chevron, 3 card,
     * anything else broken.
     */
    private data class Palette(val core: Color, val accent: Color, val ink: Color, val motif: Int)
    // Caps the number of vertices emitted per render pass.
    private class Budget(private val max: Int) { private var used = 0; fun take(count: Int): Boolean = used + count <= max && run { used += count; true } }

    /**
     * Copy-on-write, so render's iteration sees a snapshot even if spawn adds during a frame.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * Set only while render runs, so line and vertex can build camera-relative geometry; reset
     * afterwards.
     */
    private var camera = Vec3.f_82478_

    @JvmStatic
    fun spawn(theme: String, s: Vec3, t: Vec3, seed: Long, power: Float) {
        // NaN or infinite input would poison every vertex of the effect, so such calls are
        // dropped.
        if (!s.finite() || !t.finite() || !power.isFinite()) return
        // Keeps at most 48 effects by evicting the oldest first.
        while (effects.size >= 48) effects.removeAt(0)
        effects.add(Effect(theme, s, t, seed, power.toDouble().coerceIn(.2, 2.2)))
    }

    @SubscribeEvent
    fun render(e: RenderLevelStageEvent) {
        if (e.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return
        val now = System.nanoTime()
        // An effect lives .92 seconds, which matches the fade-out end used in draw.
        effects.removeIf { age(now, it) > .92 }
        camera = e.camera.m_90583_()
        // Keeps effects whose nearer endpoint is within 160 blocks and whose box, inflated by 3,
        // is in view.
        val visible = effects.asSequence()
            .filter { minOf(it.start.m_82557_(camera), it.target.m_82557_(camera)) < 160.0 * 160.0 }
            .filter { e.frustum.m_113029_(AABB(it.start, it.target).m_82400_(3.0)) }
            .take(36)
            .toList()
        // Nothing to draw, so no GL state is touched; camera is still cleared.
        if (visible.isEmpty()) { camera = Vec3.f_82478_; return }
        // Copied so the finally block can restore the exact shader color.
        val color = RenderSystem.getShaderColor().copyOf()
        e.poseStack.m_85836_()
        try {
            // First pass draws the dark ink layer, second pass the additive glow.
            for (glow in listOf(false, true)) {
                begin(glow)
                val buffer = Tesselator.m_85913_().m_85915_()
                // Each pass gets its own 26,000-vertex cap, which is about 4,333 quads.
                val budget = Budget(26_000)
                for (effect in visible) {
                    // Read inside the loop but taken from the same pushed pose each time.
                    val pose = e.poseStack.m_85850_().m_252922_()
                    draw(buffer, pose, effect, age(now, effect), glow, budget)
                }
                Tesselator.m_85913_().m_85914_()
            }
        } finally {
            // Restores depth, culling and blending even if drawing throws, so later rendering is
            // unaffected.
            RenderSystem.depthMask(true)
            RenderSystem.enableDepthTest()
            RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3])
            e.poseStack.m_85849_()
            camera = Vec3.f_82478_
        }
    }

    private fun begin(glow: Boolean) {
        // Position-color shader; begin opens a triangle list whose vertices carry a position and a
        // color, matching what vertex writes.
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.enableBlend()
        RenderSystem.enableDepthTest()
        RenderSystem.disableCull()
        if (glow) {
            // Additive glow without depth writes, so overlapping glow brightens instead of
            // occluding itself.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
            RenderSystem.depthMask(false)
        } else {
            RenderSystem.defaultBlendFunc()
            RenderSystem.depthMask(true)
        }
        Tesselator.m_85913_().m_85915_().m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)
    }

    private fun draw(b: BufferBuilder, m: Matrix4f, e: Effect, a: Double, glow: Boolean, budget: Budget) {
        val p = palette(e.theme)
        // Fades in over the first .035 s and out over the last .34 s. At age .75, (.92-.75)/.34 =
        // .5, which smooths to .5.
        val lifetime = smooth((a / .035).coerceIn(0.0, 1.0)) * smooth(((.92 - a) / .34).coerceIn(0.0, 1.0))
        val axis = dir(e.target.m_82546_(e.start))
        val length = e.start.m_82554_(e.target)
        val (u, v) = basis(axis)

        if (length > .25) for (i in 0 until 6) {
            // Six motifs spaced a sixth apart slide toward the target and wrap. They fade by up to
            // 45% near the target and cycle through sizes .10, .135 and .17.
            val t = (a * .92 + i / 6.0) % 1.0
            val base = e.start.m_165921_(e.target, t)
            val s = .10 + (i % 3) * .035
            val col = if (glow) p.core else p.ink
            when (p.motif) {
                0 -> star(b, m, base, axis, s, col, lifetime * (1 - t * .45), budget)
                1 -> diamond(b, m, base, u, v, s, if (glow) p.accent else p.ink, lifetime * (1 - t * .45), budget)
                2 -> chevron(b, m, base, axis, u, s, col, lifetime * (1 - t * .45), budget)
                3 -> card(b, m, base, u, v, s, if (glow) p.accent else p.ink, lifetime * (1 - t * .45), budget)
                else -> broken(b, m, base, u, v, s, if (glow) p.core else p.ink, lifetime * (1 - t * .45), budget)
            }
        }

        // Three rings at the target, started .075 s apart, each growing over .32 s. Ring 0 at full
        // growth with power 1 reaches radius .22 + .55 = .77.
        for (i in 0 until 3) {
            val delay = i * .075
            val grow = smooth(((a - delay) / .32).coerceIn(0.0, 1.0))
            // Ink rings are wider than glow rings, leaving a dark rim. The gap of 6+i skips every
            // segment whose index divides by it; ring 0 draws 26 of its 32 segments.
            if (grow > 0) ring(b, m, e.target, axis, (.22 + i * .17 + grow * (.55 + i * .22)) * e.power.coerceAtMost(1.4), if (glow) .018 else .052, 32, a * (2 + i), if (glow) (if (i == 1) p.accent else p.core) else p.ink, lifetime * (1 - i * .18), budget, 6 + i)
        }

        // Nine sparks spaced 40 degrees apart, each jittered by up to .28 rad from hash. They
        // lengthen with age and tilt .08 along the beam.
        for (i in 0 until 9) {
            val angle = i * PI * 2 / 9 + hash(e.seed, i) * .28
            val horizontal = u.m_82490_(cos(angle)).m_82549_(v.m_82490_(sin(angle)))
            val start = e.target.m_82549_(horizontal.m_82490_(.12))
            val end = start.m_82549_(horizontal.m_82490_(.38 + i % 4 * .14 + a * .28)).m_82549_(axis.m_82490_(.08))
            line(b, m, start, end, if (glow) .015 else .046, if (glow) (if (i % 4 == 0) p.accent else p.core) else p.ink, lifetime, budget)
        }
    }

    /**
     * Unknown themes fall through to the last palette.
     */
    private fun palette(theme: String): Palette = when (theme) {
        "lucifer" -> Palette(Color(255, 209, 46), Color(245, 39, 48), Color(26, 5, 4), 0)
        "sonic" -> Palette(Color(25, 201, 255), Color(255, 211, 38), Color(2, 8, 29), 2)
        "adam" -> Palette(Color(255, 240, 132), Color(255, 143, 22), Color(22, 15, 2), 0)
        "alastor" -> Palette(Color(64, 255, 105), Color(190, 25, 46), Color(2, 14, 5), 4)
        "vox" -> Palette(Color(15, 229, 255), Color(255, 38, 126), Color(1, 8, 21), 1)
        "chara" -> Palette(Color(255, 36, 61), Color(255, 245, 220), Color(24, 1, 7), 4)
        "eggman" -> Palette(Color(255, 38, 43), Color(255, 206, 35), Color(18, 3, 5), 2)
        "husker" -> Palette(Color(220, 25, 91), Color(255, 191, 31), Color(22, 4, 9), 3)
        "charlie" -> Palette(Color(255, 211, 55), Color(255, 111, 92), Color(25, 2, 7), 0)
        else -> Palette(Color(35, 193, 255), Color(255, 231, 45), Color(1, 5, 18), 4)
    }

    private fun star(b: BufferBuilder, m: Matrix4f, c: Vec3, axis: Vec3, s: Double, col: Color, a: Double, budget: Budget) {
        val (u, v) = basis(axis)
        // Eight spokes every 45 degrees, alternating long (1.35 s) and short (.72 s), each
        // starting .2 s from the centre.
        for (i in 0 until 8) {
            val angle = i * PI / 4
            val direction = u.m_82490_(cos(angle)).m_82549_(v.m_82490_(sin(angle)))
            val inner = c.m_82549_(direction.m_82490_(s * .20))
            val outer = c.m_82549_(direction.m_82490_(s * if (i % 2 == 0) 1.35 else .72))
            line(b, m, inner, outer, s * .13, col, a, budget)
        }
    }

    private fun diamond(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: Color, a: Double, budget: Budget) {
        // Corners at ±s along v and u, which gives a rhombus in the plane across the beam.
        quad(b, m, c.m_82549_(v.m_82490_(s)), c.m_82549_(u.m_82490_(s)), c.m_82546_(v.m_82490_(s)), c.m_82546_(u.m_82490_(s)), col, a, budget)
    }

    private fun chevron(b: BufferBuilder, m: Matrix4f, c: Vec3, axis: Vec3, u: Vec3, s: Double, col: Color, a: Double, budget: Budget) {
        // Both strokes run from behind the centre, offset to either side, to a tip s ahead along
        // the beam.
        line(b, m, c.m_82546_(axis.m_82490_(s)).m_82549_(u.m_82490_(s)), c.m_82549_(axis.m_82490_(s)), s * .14, col, a, budget)
        line(b, m, c.m_82546_(axis.m_82490_(s)).m_82546_(u.m_82490_(s)), c.m_82549_(axis.m_82490_(s)), s * .14, col, a, budget)
    }

    private fun card(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: Color, a: Double, budget: Budget) {
        // A rectangle 2s wide along u and 1.4s tall along v.
        quad(b, m, c.m_82546_(u.m_82490_(s)).m_82546_(v.m_82490_(s * .7)), c.m_82549_(u.m_82490_(s)).m_82546_(v.m_82490_(s * .7)), c.m_82549_(u.m_82490_(s)).m_82549_(v.m_82490_(s * .7)), c.m_82546_(u.m_82490_(s)).m_82549_(v.m_82490_(s * .7)), col, a, budget)
    }

    private fun broken(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: Color, a: Double, budget: Budget) {
        // Two joined strokes forming a zigzag.
        line(b, m, c.m_82546_(u.m_82490_(s)), c.m_82549_(v.m_82490_(s * .35)), s * .15, col, a, budget)
        line(b, m, c.m_82549_(v.m_82490_(s * .35)), c.m_82549_(u.m_82490_(s)).m_82546_(v.m_82490_(s * .20)), s * .15, col, a, budget)
    }

    private fun ring(b: BufferBuilder, m: Matrix4f, c: Vec3, axis: Vec3, r: Double, w: Double, n: Int, spin: Double, col: Color, a: Double, budget: Budget, gap: Int) {
        val (u, v) = basis(axis)
        for (i in 0 until n) {
            // Skipped segments leave the gaps in the ring.
            if (i % gap == 0) continue
            val a0 = spin + i * PI * 2 / n
            val a1 = spin + (i + 1) * PI * 2 / n
            val d0 = u.m_82490_(cos(a0)).m_82549_(v.m_82490_(sin(a0)))
            val d1 = u.m_82490_(cos(a1)).m_82549_(v.m_82490_(sin(a1)))
            // Each segment is a band from r-w to r+w between two consecutive angles, rotated by
            // spin.
            quad(b, m, c.m_82549_(d0.m_82490_(r - w)), c.m_82549_(d0.m_82490_(r + w)), c.m_82549_(d1.m_82490_(r + w)), c.m_82549_(d1.m_82490_(r - w)), col, a, budget)
        }
    }

    // Camera-facing ribbon between two points.
    private fun line(b: BufferBuilder, m: Matrix4f, a: Vec3, c: Vec3, w: Double, col: Color, alpha: Double, budget: Budget) {
        // Segments shorter than about 1e-4.5 are skipped, since their direction is meaningless.
        if (a.m_82557_(c) < 1.0e-9) return
        val t = dir(c.m_82546_(a))
        val toCamera = camera.m_82546_(a.m_82549_(c).m_82490_(.5))
        // The side vector is perpendicular to both the segment and the view direction, so the
        // ribbon faces the camera. When looking straight along the segment, the up axis is used
        // instead.
        val side = t.m_82537_(dir(toCamera)).let { if (it.m_82556_() < 1.0e-8) t.m_82537_(Vec3(0.0, 1.0, 0.0)) else it }.let(::dir).m_82490_(w)
        quad(b, m, a.m_82546_(side), a.m_82549_(side), c.m_82549_(side), c.m_82546_(side), col, alpha, budget)
    }

    private fun quad(b: BufferBuilder, m: Matrix4f, p0: Vec3, p1: Vec3, p2: Vec3, p3: Vec3, col: Color, alpha: Double, budget: Budget) {
        // Six vertices per quad; a quad that would overflow the budget is dropped whole, and
        // nearly transparent ones are skipped.
        if (alpha <= .002 || !budget.take(6)) return
        // Two triangles share the diagonal p0-p2.
        vertex(b, m, p0, col, alpha); vertex(b, m, p1, col, alpha); vertex(b, m, p2, col, alpha)
        vertex(b, m, p0, col, alpha); vertex(b, m, p2, col, alpha); vertex(b, m, p3, col, alpha)
    }

    private fun vertex(b: BufferBuilder, m: Matrix4f, p: Vec3, col: Color, alpha: Double) {
        // Positions are relative to camera before the pose matrix is applied, and alpha is clamped
        // to 0..255.
        b.m_252986_(m, (p.f_82479_ - camera.f_82479_).toFloat(), (p.f_82480_ - camera.f_82480_).toFloat(), (p.f_82481_ - camera.f_82481_).toFloat())
            .m_6122_(col.red, col.green, col.blue, (alpha.coerceIn(0.0, 1.0) * 255).toInt())
            .m_5752_()
    }

    private fun basis(v: Vec3): Pair<Vec3, Vec3> {
        val a = dir(v)
        // u is perpendicular to the axis and world up; a vertical axis uses the x axis instead.
        val u = a.m_82537_(Vec3(0.0, 1.0, 0.0)).let { if (it.m_82556_() < 1.0e-8) a.m_82537_(Vec3(1.0, 0.0, 0.0)) else it }.let(::dir)
        // v completes the frame with the axis and u.
        return u to dir(a.m_82537_(u))
    }
    /**
     * Normalizes; a near-zero vector becomes world up, so callers never get NaN.
     */
    private fun dir(v: Vec3): Vec3 = if (v.m_82556_() < 1.0e-12) Vec3(0.0, 1.0, 0.0) else v.m_82541_()
    /**
     * Seconds since the effect was born, never negative.
     */
    private fun age(n: Long, e: Effect): Double = (n - e.born).coerceAtLeast(0) / 1.0e9
    /**
     * Smoothstep: .25 maps to .15625, .5 to .5.
     */
    private fun smooth(v: Double): Double = v.coerceIn(0.0, 1.0).let { it * it * (3.0 - 2.0 * it) }
    private fun Vec3.finite(): Boolean = f_82479_.isFinite() && f_82480_.isFinite() && f_82481_.isFinite()
    // Deterministic value in [-1, 1) derived from the seed and index.
    private fun hash(seed: Long, i: Int): Double {
        // Mixes seed and index, so each spark keeps the same jitter from frame to frame.
        var x = seed xor (i.toLong() * -7046029254386353131L)
        x = (x xor (x ushr 30)) * -4658895280553007687L
        return ((x xor (x ushr 27)) ushr 11) / 9.007199254740992e15 * 2 - 1
    }
}
