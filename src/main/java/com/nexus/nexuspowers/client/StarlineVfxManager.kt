/*
 * Draws short-lived line-and-ring effects between two world points on the client, as dark
 * underlays with additive glow on top. spawn validates and queues an Fx with its birth time. Once
 * per frame, at the after-particles stage, render drops expired effects, keeps up to 28 nearby
 * visible ones, and draws them in two passes. In each pass, draw dispatches on type to one shape
 * builder, and all builders reduce to line, ring, ribbon and quad geometry in vertex. The camera
 * field is set only for the length of render, because billboarding and camera-relative vertex
 * positions read it.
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

@Mod.EventBusSubscriber(
    modid = "nexuspowers",
    bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = [Dist.CLIENT]
)
object StarlineVfxManager {

    /**
     * Kept in insertion order, so index 0 is always the oldest. Iteration in render walks a
     * snapshot, so a spawn that runs while a frame is being drawn cannot break the loop.
     */
    private val effects = CopyOnWriteArrayList<Fx>()
    /**
     * Set from the event camera only while render draws, and reset in its finally block, so no
     * stale position leaks into the next frame.
     */
    private var camera = Vec3.f_82478_

    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        // Rejects any NaN or infinite coordinate or intensity, so such values never reach the
        // vertex math.
        if (!finite(source) || !finite(target) || !intensity.isFinite()) return

        // Drop the oldest effects once the cap is reached
        while (effects.size >= 40) {
            // Trims before adding, so the list never holds more than 40 effects.
            effects.removeAt(0)
        }

        effects.add(
            Fx(
                type = type,
                source = source,
                target = target,
                seed = seed,
                intensity = intensity.coerceIn(0.25f, 2.2f)
            )
        )
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // The event fires once per stage, so without this check the effects would be drawn several
        // times in a frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return
        if (effects.isEmpty()) return

        val now = System.nanoTime()
        // Expiry uses the per-type lifetime table, which must match the life value each builder
        // passes to envelope.
        effects.removeIf { isExpired(now, it) }

        // Takes the first 28 matches in list order, oldest first, not the nearest 28.
        val visible = effects.asSequence()
            .filter { isNear(event, it) }
            .filter { isVisible(event, it) }
            .take(28)
            .toList()

        if (visible.isEmpty()) return

        // Must be set before any draw call, since line, ribbon and vertex all subtract or face
        // this position.
        camera = event.camera.m_90583_()

        // Copied so the shader colour can be put back exactly in the finally block.
        val color = RenderSystem.getShaderColor().copyOf()
        val pose = event.poseStack

        pose.m_85836_()

        try {
            // First pass draws the dark underlay, second pass the additive glow
            for (pass in 0..1) {
                // Pass 0 writes depth with normal blending, so the dark INK underlay sorts against
                // the world. Pass 1 adds light with SRC_ALPHA, ONE and no depth writes, so
                // overlapping glow strips brighten each other instead of hiding each other.
                val additive = pass == 1

                RenderSystem.setShader(GameRenderer::m_172811_)
                RenderSystem.enableBlend()
                RenderSystem.enableDepthTest()
                RenderSystem.disableCull()

                if (additive) {
                    RenderSystem.blendFunc(
                        GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE
                    )
                    RenderSystem.depthMask(false)
                } else {
                    RenderSystem.defaultBlendFunc()
                    RenderSystem.depthMask(true)
                }

                val tesselator = Tesselator.m_85913_()
                val builder = tesselator.m_85915_()
                builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)

                // Caps the number of vertices emitted per pass
                val budget = Budget(118_000)

                for (fx in visible) {
                    val matrix = event.poseStack.m_85850_().m_252922_()
                    // Both passes use the same now, so the underlay and the glow of one effect
                    // line up exactly.
                    draw(builder, matrix, fx, ageOf(now, fx), additive, budget)
                }

                tesselator.m_85914_()
            }
        } finally {
            RenderSystem.depthMask(true)
            RenderSystem.enableDepthTest()
            RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3])
            pose.m_85849_()
            camera = Vec3.f_82478_
        }
    }

    private fun draw(
        b: BufferBuilder,
        m: Matrix4f,
        fx: Fx,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        // Any type other than 0 to 5 falls through to the death effect. The lifetime table sends
        // types above 6 to the same index, 6.
        when (fx.type) {
            0 -> warp(b, m, fx, age, glow, budget)
            1 -> speed(b, m, fx, age, glow, budget)
            2 -> aerial(b, m, fx, age, glow, budget)
            3 -> power(b, m, fx, age, glow, budget)
            4 -> hypno(b, m, fx, age, glow, budget)
            5 -> singularity(b, m, fx, age, glow, budget)
            else -> death(b, m, fx, age, glow, budget)
        }
    }

    private fun warp(
        b: BufferBuilder,
        m: Matrix4f,
        fx: Fx,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        // Must equal lifetime(0), or the fade would end before or after removal.
        val life = 1.12
        val alpha = envelope(age, 0.04, life, 0.28)
        val delta = fx.target.m_82546_(fx.source)
        val axis = dir(delta)
        val (u, v) = basis(axis)

        for (i in 0 until 7) {
            val t = i / 6.0
            val c = fx.source.m_165921_(fx.target, t)
            // The sine term makes the middle rings widest. For example, at i = 3 we get t = 0.5,
            // so radius = (0.48 + 0.62 + 0.105) × intensity = 1.205 × intensity.
            val radius = (0.48 + sin(t * PI) * 0.62 + i * 0.035) * fx.intensity
            // The gap 6 + i % 3 changes which segments are cut from ring to ring, and alpha drops
            // by 7% per ring, to 0.58 for the last ring.
            ring(
                b, m, c, axis, radius,
                if (glow) 0.022 else 0.075, 42, age * (2.4 + i * 0.17),
                if (glow) (if (i % 3 == 0) WHITE else TOPAZ) else INK,
                alpha * (1.0 - i * 0.07), budget, 6 + i % 3
            )
        }

        repeat(5) { rail ->
            val points = List(28) { i ->
                val t = i / 27.0
                // Offsetting each of the 5 rails by 2π/5 spreads them evenly around the axis, and
                // adding age makes the helix spin over time.
                val phase = t * PI * 3.4 + age * 6.0 + rail * PI * 2 / 5
                // sin(tπ) is zero at both ends, so every rail pinches down to the source and the
                // target.
                val radius = 0.48 * sin(t * PI)
                val base = fx.source.m_165921_(fx.target, t)
                base.m_82549_(u.m_82490_(cos(phase) * radius)).m_82549_(v.m_82490_(sin(phase) * radius))
            }

            ribbon(
                b, m, points,
                if (glow) 0.014 else 0.043,
                if (glow) (if (rail % 2 == 0) VIOLET else TOPAZ) else INK,
                alpha, budget
            )
        }
    }

    private fun speed(
        b: BufferBuilder,
        m: Matrix4f,
        fx: Fx,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val alpha = envelope(age, 0.02, 0.92, 0.25)
        val delta = fx.target.m_82546_(fx.source)
        val axis = dir(delta)
        val (u, v) = basis(axis)

        repeat(4) { rail ->
            val points = List(36) { i ->
                val t = i / 35.0
                val base = fx.source.m_165921_(fx.target, t)
                // A quarter-turn offset per rail, and the minus sign on age spins these rails the
                // other way from warp.
                val phase = t * PI * 6 + rail * PI / 2 - age * 9
                val r = 0.16 + sin(t * PI) * 0.22
                base.m_82549_(u.m_82490_(cos(phase) * r)).m_82549_(v.m_82490_(sin(phase) * r))
            }

            ribbon(
                b, m, points,
                if (glow) 0.012 else 0.037,
                if (glow) (if (rail == 0) WHITE else VIOLET) else INK,
                alpha, budget
            )
        }

        repeat(8) { i ->
            val t = (i / 8.0 + age * 0.65) % 1.0
            val p = fx.source.m_165921_(fx.target, t)
            chevron(
                b, m, p, axis, 0.18,
                if (glow) TOPAZ else INK, alpha, budget
            )
        }
    }

    private fun aerial(
        b: BufferBuilder,
        m: Matrix4f,
        fx: Fx,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val alpha = envelope(age, 0.03, 1.15, 0.25)
        // Uses world up rather than the source-to-target direction, so the rings stay horizontal
        // whatever the path slope.
        val up = Vec3(0.0, 1.0, 0.0)
        val (u, v) = basis(up)

        repeat(5) { rail ->
            val points = List(42) { i ->
                val t = i / 41.0
                val base = fx.source.m_165921_(fx.target, t)
                val phase = t * PI * 4.6 + rail * PI * 2 / 5 + age * 4
                // The radius widens from 0.26 at the source to 0.66 at the target.
                val r = 0.26 + t * 0.4
                base.m_82549_(u.m_82490_(cos(phase) * r)).m_82549_(v.m_82490_(sin(phase) * r))
            }

            ribbon(
                b, m, points,
                if (glow) 0.014 else 0.047,
                if (glow) (if (rail % 2 == 0) TOPAZ else VIOLET) else INK,
                alpha, budget
            )
        }

        repeat(7) { i ->
            val p = fx.source.m_165921_(fx.target, (i / 7.0 + age * 0.48) % 1.0)
            ring(
                b, m, p, up, 0.24 + i * 0.095,
                if (glow) 0.018 else 0.06, 34, -age * 4,
                if (glow) GOLD else INK, alpha * 0.78, budget, 6
            )
        }
    }

    private fun power(
        b: BufferBuilder,
        m: Matrix4f,
        fx: Fx,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val alpha = envelope(age, 0.015, 1.05, 0.34)
        // Centred on the target only; the source is not used by this effect.
        val c = fx.target
        val up = Vec3(0.0, 1.0, 0.0)
        val (u, _) = basis(up)

        repeat(8) { i ->
            val lift = 0.05 + i * 0.035
            val p = c.m_82520_(0.0, lift, 0.0)
            ring(
                b, m, p, up,
                0.35 + age * (3.1 + i * 0.3),
                if (glow) 0.026 else 0.085,
                48, age * (2 + i * 0.17),
                if (glow) (if (i % 2 == 0) GOLD else MAGENTA) else INK,
                alpha * (1.0 - i * 0.065), budget, 5 + i % 3
            )
        }

        repeat(20) { i ->
            val angle = i * PI * 2 / 20 + age * 0.4
            // The second vector of basis(up) is the one the destructuring above discards, so the
            // direction is a unit circle in the horizontal plane.
            val horizontal = u.m_82490_(cos(angle)).m_82549_(basis(up).second.m_82490_(sin(angle)))
            val inner = c.m_82549_(horizontal.m_82490_(0.25))
            // The outer end grows 5.2 units per second, and sin(i × 1.7) varies the height from
            // spoke to spoke.
            val outer = c.m_82549_(horizontal.m_82490_(1.5 + age * 5.2)).m_82520_(0.0, sin(i * 1.7) * 0.16, 0.0)

            line(
                b, m, inner, outer,
                if (glow) 0.024 else 0.075,
                if (glow) (if (i % 3 == 0) WHITE else GOLD) else INK,
                alpha, budget
            )
        }
    }

    private fun hypno(
        b: BufferBuilder,
        m: Matrix4f,
        fx: Fx,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val alpha = envelope(age, 0.02, 1.0, 0.22)
        val axis = dir(fx.target.m_82546_(fx.source))
        val (u, v) = basis(axis)
        // The effect sits 58% of the way from source to target.
        val c = fx.source.m_165921_(fx.target, 0.58)

        repeat(9) { i ->
            val p = c.m_82549_(axis.m_82490_((i - 4) * 0.075))
            val phase = age * 1.1 + i * 0.07
            ring(
                b, m, p, axis, 0.22 + i * 0.17 + phase % 0.5,
                if (glow) 0.018 else 0.06, 48, age * (3.4 + i * 0.2),
                if (glow) (if (i % 3 == 0) WHITE else MAGENTA) else INK,
                alpha * (1.0 - i * 0.055), budget, 4
            )
        }

        // Two short crossed bars, 0.7 long, mark the centre.
        line(b, m, c.m_82546_(u.m_82490_(0.35)), c.m_82549_(u.m_82490_(0.35)), if (glow) 0.03 else 0.075, if (glow) TOPAZ else INK, alpha, budget)
        line(b, m, c.m_82546_(v.m_82490_(0.35)), c.m_82549_(v.m_82490_(0.35)), if (glow) 0.018 else 0.055, if (glow) GOLD else INK, alpha, budget)
    }

    private fun singularity(
        b: BufferBuilder,
        m: Matrix4f,
        fx: Fx,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val alpha = envelope(age, 0.03, 1.6, 0.46)
        val c = fx.target
        val up = Vec3(0.0, 1.0, 0.0)
        val (u, v) = basis(up)

        repeat(14) { i ->
            val phase = (age * (0.34 + i * 0.014) + i / 14.0) % 1.0
            // The radius shrinks from 4.78 at phase 0 to 0.18 at phase 1, and alpha falls as 1 -
            // phase, so rings fade as they collapse inward.
            val r = 4.6 * (1.0 - phase) + 0.18
            val wobble = c.m_82520_(0.0, sin(age * 3 + i) * 0.12, 0.0)
            ring(
                b, m, wobble, up, r,
                if (glow) 0.028 else 0.09,
                58, -age * (2.0 + i * 0.12),
                if (glow) (if (i % 4 == 0) WHITE else TOPAZ) else INK,
                alpha * (1.0 - phase), budget, 6 + i % 3
            )
        }

        repeat(24) { i ->
            val a = i * PI * 2 / 24 + age * 0.8
            // A unit vector in the horizontal plane, turning at 0.8 radians per second.
            val dir = u.m_82490_(cos(a)).m_82549_(v.m_82490_(sin(a)))
            line(
                b, m,
                c.m_82549_(dir.m_82490_(4.7)).m_82520_(0.0, sin(a * 3 + age * 5) * 0.35, 0.0),
                c.m_82549_(dir.m_82490_(0.22)),
                if (glow) 0.022 else 0.07,
                if (glow) (if (i % 3 == 0) GOLD else VIOLET) else INK,
                alpha, budget
            )
        }
    }

    private fun death(
        b: BufferBuilder,
        m: Matrix4f,
        fx: Fx,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val alpha = envelope(age, 0.02, 1.45, 0.5)
        // Centred on the source, unlike power and singularity, which use the target.
        val c = fx.source

        repeat(14) { i ->
            val p = c.m_82520_(0.0, i * 0.055, 0.0)
            ring(
                b, m, p, Vec3(0.0, 1.0, 0.0),
                0.25 + age * (3.7 + i * 0.24),
                if (glow) 0.03 else 0.095,
                54, age * (1.8 + i * 0.11),
                if (glow) (if (i % 3 == 0) WHITE else VIOLET) else INK,
                alpha * (1.0 - i * 0.045), budget, 6
            )
        }

        repeat(32) { i ->
            val angle = i * PI * 2 / 32
            val lift = 0.2 + sin(i * 2.2) * 0.09
            // The small lift tilts each ray upward by varying amounts before it is normalised.
            val dir = Vec3(cos(angle), lift, sin(angle)).m_82541_()
            val start = c.m_82549_(dir.m_82490_(0.2))
            // Ray length grows 8 units per second, and i % 4 staggers the lengths in four steps of
            // 0.22.
            val end = c.m_82549_(dir.m_82490_(1.3 + age * 8.0 + i % 4 * 0.22))

            line(
                b, m, start, end,
                if (glow) 0.025 else 0.075,
                if (glow) (if (i % 2 == 0) MAGENTA else TOPAZ) else INK,
                alpha, budget
            )
        }
    }

    private fun chevron(
        b: BufferBuilder,
        m: Matrix4f,
        c: Vec3,
        axis: Vec3,
        size: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val (u, v) = basis(axis)
        // Chevrons receive no glow flag, so the pass is inferred from the colour: the INK underlay
        // gets the wider stroke.
        val w = if (color == INK) 0.06 else 0.025
        // The two arms meet at c; both ends sit at -0.55 × size along v, one on each side along u.
        val a = c.m_82546_(u.m_82490_(size)).m_82546_(v.m_82490_(size * 0.55))
        val bb = c.m_82549_(u.m_82490_(size)).m_82546_(v.m_82490_(size * 0.55))
        line(b, m, a, c, w, color, alpha, budget)
        line(b, m, c, bb, w, color, alpha, budget)
    }

    private fun ring(
        b: BufferBuilder,
        m: Matrix4f,
        c: Vec3,
        axis: Vec3,
        radius: Double,
        width: Double,
        segments: Int,
        rotation: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget,
        gap: Int
    ) {
        val (u, v) = basis(axis)

        for (i in 0 until segments) {
            // Every gap-th segment is left out to break the ring up
            if (gap > 0 && i % gap == 0) continue

            val a0 = rotation + i * PI * 2 / segments
            val a1 = rotation + (i + 1) * PI * 2 / segments

            val d0 = u.m_82490_(cos(a0)).m_82549_(v.m_82490_(sin(a0)))
            val d1 = u.m_82490_(cos(a1)).m_82549_(v.m_82490_(sin(a1)))

            // Each segment is a band from radius - width to radius + width. Width is a half-width,
            // so the stroke is twice as wide.
            quad(
                b, m,
                c.m_82549_(d0.m_82490_(radius - width)),
                c.m_82549_(d0.m_82490_(radius + width)),
                c.m_82549_(d1.m_82490_(radius + width)),
                c.m_82549_(d1.m_82490_(radius - width)),
                color, alpha, budget
            )
        }
    }

    private fun ribbon(
        b: BufferBuilder,
        m: Matrix4f,
        points: List<Vec3>,
        width: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        // Each segment is billboarded on its own, so neighbouring quads need not share edges where
        // the path bends.
        for (i in 0 until points.lastIndex) {
            val tangent = dir(points[i + 1].m_82546_(points[i]))
            val view = dir(camera.m_82546_(points[i]))
            // Billboard each segment towards the camera
            var side = tangent.m_82537_(view)

            // When the segment points straight at the camera, the side vector is near zero, so
            // world up is used instead.
            if (side.m_82556_() < 1.0e-8) {
                side = tangent.m_82537_(Vec3(0.0, 1.0, 0.0))
            }

            side = dir(side).m_82490_(width)

            quad(
                b, m,
                points[i].m_82546_(side),
                points[i].m_82549_(side),
                points[i + 1].m_82549_(side),
                points[i + 1].m_82546_(side),
                color, alpha, budget
            )
        }
    }

    private fun line(
        b: BufferBuilder,
        m: Matrix4f,
        start: Vec3,
        end: Vec3,
        width: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        // Endpoints that nearly coincide produce nothing, which avoids a meaningless tangent.
        if (start.m_82557_(end) < 1.0e-9) return

        val tangent = dir(end.m_82546_(start))
        // Faces the camera from the midpoint, so one side vector serves the whole strip.
        val view = dir(camera.m_82546_(start.m_82549_(end).m_82490_(0.5)))
        var side = tangent.m_82537_(view)

        if (side.m_82556_() < 1.0e-8) {
            side = tangent.m_82537_(Vec3(0.0, 1.0, 0.0))
        }

        side = dir(side).m_82490_(width)

        quad(
            b, m,
            start.m_82546_(side),
            start.m_82549_(side),
            end.m_82549_(side),
            end.m_82546_(side),
            color, alpha, budget
        )
    }

    private fun quad(
        b: BufferBuilder,
        m: Matrix4f,
        p1: Vec3,
        p2: Vec3,
        p3: Vec3,
        p4: Vec3,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        // Invisible quads are skipped before the budget check, so they cost nothing. Once the
        // budget is spent, each further quad is dropped whole.
        if (alpha <= 0.002 || !budget.take(6)) return

        vertex(b, m, p1, color, alpha)
        vertex(b, m, p2, color, alpha)
        vertex(b, m, p3, color, alpha)

        // The buffer is in TRIANGLES mode, so each quad is split into (p1, p2, p3) and (p1, p3,
        // p4).
        vertex(b, m, p1, color, alpha)
        vertex(b, m, p3, color, alpha)
        vertex(b, m, p4, color, alpha)
    }

    private fun vertex(
        b: BufferBuilder,
        m: Matrix4f,
        p: Vec3,
        color: Rgb,
        alpha: Double
    ) {
        // Positions are emitted relative to the camera
        b.m_252986_(
            m,
            (p.f_82479_ - camera.f_82479_).toFloat(),
            (p.f_82480_ - camera.f_82480_).toFloat(),
            (p.f_82481_ - camera.f_82481_).toFloat()
        ).m_6122_(
            color.r,
            color.g,
            color.b,
            (alpha.coerceIn(0.0, 1.0) * 255).toInt()
        ).m_5752_()
    }

    private fun basis(axis: Vec3): Pair<Vec3, Vec3> {
        val w = dir(axis)
        // When the axis is vertical, this first choice is near zero length, so the x axis is used
        // instead. u and v both end up perpendicular to the axis and to each other.
        var u = w.m_82537_(Vec3(0.0, 1.0, 0.0))

        if (u.m_82556_() < 1.0e-8) {
            u = w.m_82537_(Vec3(1.0, 0.0, 0.0))
        }

        u = dir(u)
        val v = dir(w.m_82537_(u))

        return u to v
    }

    private fun dir(v: Vec3): Vec3 {
        // A near-zero vector maps to world up instead of being normalised, so a source equal to
        // its target still yields a usable axis.
        return if (v.m_82556_() < 1.0e-12) {
            Vec3(0.0, 1.0, 0.0)
        } else {
            v.m_82541_()
        }
    }

    private fun finite(v: Vec3): Boolean {
        return v.f_82479_.isFinite() && v.f_82480_.isFinite() && v.f_82481_.isFinite()
    }

    private fun ageOf(now: Long, fx: Fx): Double {
        // Converts nanoseconds to seconds and clamps negative ages to zero.
        return max(0L, now - fx.born) / 1_000_000_000.0
    }

    private fun lifetime(type: Int): Double {
        return doubleArrayOf(1.12, 0.92, 1.15, 1.05, 1.0, 1.6, 1.45)[type.coerceIn(0, 6)]
    }

    /**
     * Ramps in over fadeIn seconds and out over the last fadeOut seconds of life. For warp (0.04,
     * 1.12, 0.28), age 0.02 gives 0.5 × 1 = 0.5, and age 0.98 gives 1 × 0.5 = 0.5.
     */
    private fun envelope(age: Double, fadeIn: Double, life: Double, fadeOut: Double): Double {
        val a = smooth((age / fadeIn).coerceIn(0.0, 1.0))
        val b = smooth(((life - age) / fadeOut).coerceIn(0.0, 1.0))
        return a * b
    }

    private fun smooth(x: Double): Double {
        val v = x.coerceIn(0.0, 1.0)
        // The smoothstep 3v² - 2v³ has zero slope at both ends, so fades start and stop gently.
        // For example, 0.5 maps to 0.5.
        return v * v * (3 - 2 * v)
    }

    private fun isExpired(now: Long, fx: Fx): Boolean {
        return ageOf(now, fx) > lifetime(fx.type)
    }

    private fun isNear(event: RenderLevelStageEvent, fx: Fx): Boolean {
        val distance = min(
            fx.source.m_82557_(event.camera.m_90583_()),
            fx.target.m_82557_(event.camera.m_90583_())
        )

        // Squared distances are compared, so 192 is in blocks. An effect is kept if either
        // endpoint is within range.
        return distance < 192.0 * 192.0
    }

    private fun isVisible(event: RenderLevelStageEvent, fx: Fx): Boolean {
        // The 12-unit margin around the box keeps geometry that reaches past the endpoints from
        // being culled early.
        return event.frustum.m_113029_(AABB(fx.source, fx.target).m_82400_(12.0))
    }

    private data class Fx(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Float,
        val born: Long = System.nanoTime()
    )

    private data class Rgb(
        val r: Int,
        val g: Int,
        val b: Int
    )

    private class Budget(private val max: Int) {
        var used = 0

        fun take(count: Int): Boolean {
            // All-or-nothing: a request that does not fit takes nothing, so used never exceeds
            // max.
            if (used + count > max) return false

            used += count
            return true
        }
    }

    /**
     * Dark underlay colour. chevron also compares against it to tell the passes apart.
     */
    private val INK = Rgb(8, 5, 20)
    private val VIOLET = Rgb(180, 77, 255)
    private val TOPAZ = Rgb(104, 232, 255)
    private val MAGENTA = Rgb(255, 64, 184)
    private val GOLD = Rgb(255, 205, 58)
    private val WHITE = Rgb(244, 250, 255)
}
