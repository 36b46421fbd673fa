/*
 * Draws short-lived client-side beams between two points, each styled by a skin that picks its
 * colours and a motif. spawn validates a beam and adds it to a shared list, and render draws the
 * live beams each frame at the after-particles stage, dropping expired ones first. Each frame runs
 * two passes over the same shapes: a dark ink pass that writes depth, then an additive glow pass
 * that does not, each with its own vertex budget. draw bends a curve for each beam, lays a
 * conduit, a motif and end rings along it, and every shape becomes quads of two triangles. The
 * camera field is set in render and read by the drawing helpers, so those helpers only work during
 * a render call.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.floor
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

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "nexuspowers")
object LilithShieldBeamVfx {
    /**
     * One spawned beam: s and t are the end points, skin is already lowercased, power is clamped
     * to 0.2..2.0, and born is the nanoTime at creation, which age measures from.
     */
    private data class Beam(
        val s: Vec3,
        val t: Vec3,
        val skin: String,
        val seed: Long,
        val power: Double,
        val born: Long = System.nanoTime()
    )

    /**
     * Colours for one skin: core, primary and secondary are used in the glow pass, and ink in the
     * dark pass. motif selects the branch in draw; 5 and any other value go to adam.
     */
    private data class Palette(
        val core: RgbColor,
        val primary: RgbColor,
        val secondary: RgbColor,
        val ink: RgbColor,
        val motif: Int
    )

    private data class RgbColor(val r: Int, val g: Int, val b: Int)

    /**
     * Per-pass vertex allowance. take either reserves all n vertices or none, so a quad is never
     * half written.
     */
    private class Budget(private val max: Int) {
        var used = 0
            private set

        /**
         * Example: with max 58,000 and 6 vertices per quad, at most 9,666 quads fit (57,996
         * vertices). The 9,667th call finds 57,996 + 6 > 58,000, returns false and leaves used
         * unchanged.
         */
        fun take(n: Int): Boolean =
            if (used + n <= max) {
                used += n
                true
            } else {
                false
            }
    }

    /**
     * Copy-on-write list: the loops in render iterate a snapshot, so a spawn during a frame does
     * not disturb them. New beams are appended, so index 0 holds the oldest.
     */
    private val beams = CopyOnWriteArrayList<Beam>()
    /**
     * Origin that vertex subtracts from every point, and the reference ribbon and line use to
     * orient strips. render sets it before drawing and resets it to f_82478_ afterwards.
     */
    private var camera = Vec3.f_82478_

    @JvmStatic
    fun spawn(
        s: Vec3,
        t: Vec3,
        skin: String,
        seed: Long,
        intensity: Float
    ) {
        // abs(x) <= MAX_VALUE is false for NaN and both infinities, so this drops non-finite end
        // points or intensity. It also drops beams whose ends give m_82557_ under 0.01.
        if (!s.finite() || !t.finite() || !(kotlin.math.abs(intensity) <= Float.MAX_VALUE) || s.m_82557_(t) < 0.01) {
            return
        }

        val normalized = skin.lowercase(Locale.ROOT)
        // A new beam replaces any beam of the same skin whose target lies within 0.35 by m_82557_,
        // so repeated hits on one spot don't stack.
        beams.removeIf { it.skin == normalized && it.t.m_82557_(t) < 0.35 }
        // Keeps at most 24 beams by evicting the oldest before the new one is appended.
        while (beams.size >= 24) {
            beams.removeAt(0)
        }
        // Example: intensity 5.0 gives power 2.0, and 0 or any negative intensity gives 0.2.
        beams.add(Beam(s, t, normalized, seed, intensity.toDouble().coerceIn(0.2, 2.0)))
    }

    @SubscribeEvent
    fun render(e: RenderLevelStageEvent) {
        // Returns before touching GL state when there is nothing to draw or when the stage is not
        // AFTER_PARTICLES.
        if (e.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || beams.isEmpty()) return

        val now = System.nanoTime()
        // Beams last 0.62 s, the same value at which the fade in draw reaches zero.
        beams.removeIf { age(now, it) > 0.62 }
        camera = e.camera.m_90583_()

        // A beam is kept if either end gives m_82557_ from the camera under 192*192 = 36,864 and
        // the frustum accepts the box from both ends passed through m_82400_(3.0).
        val visible = beams
            .asSequence()
            .filter { minOf(it.s.m_82557_(camera), it.t.m_82557_(camera)) < 192.0 * 192.0 }
            .filter { e.frustum.m_113029_(AABB(it.s, it.t).m_82400_(3.0)) }
            .take(40)
            .toList()
        // The camera is cleared here too, because the finally block below is not reached on this
        // path.
        if (visible.isEmpty()) {
            camera = Vec3.f_82478_
            return
        }

        // A copy of the current shader colour is kept so that finally can put it back after both
        // passes.
        val old: FloatArray = RenderSystem.getShaderColor().copyOf()
        e.poseStack.m_85836_()
        try {
            // The ink pass (false) runs first and writes depth. The glow pass (true) then
            // depth-tests against it without writing, so its additive layers never hide one
            // another.
            for (g in listOf(false, true)) {
                begin(g)
                val b = Tesselator.m_85913_().m_85915_()
                // Each pass gets a fresh budget, so the glow pass is not starved by the ink pass.
                val q = Budget(58_000)
                for (beam in visible) {
                    draw(b, e.poseStack.m_85850_().m_252922_(), beam, age(now, beam), g, q)
                }
                Tesselator.m_85913_().m_85914_()
            }
        } finally {
            // Restores depth writes, depth test, culling, blending, shader colour and the pose
            // stack even if drawing throws, so later rendering sees the usual state.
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
     * Sets the shader and blend state for one pass and begins the shared buffer in TRIANGLES mode,
     * which matches the six vertices per quad. The glow pass adds (SRC_ALPHA, ONE) so overlaps
     * brighten. The ink pass uses the default blend with depth writes.
     */
    private fun begin(g: Boolean) {
        RenderSystem.setShader { GameRenderer.m_172811_() }
        RenderSystem.enableBlend()
        RenderSystem.enableDepthTest()
        RenderSystem.disableCull()
        if (g) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
            RenderSystem.depthMask(false)
        } else {
            RenderSystem.defaultBlendFunc()
            RenderSystem.depthMask(true)
        }
        Tesselator.m_85913_().m_85915_().m_166779_(
            VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.f_85815_
        )
    }

    /**
     * a is the beam's age in seconds and g selects the glow pass. All motif shapes read the same
     * spine and u/v frame, so each pass draws the same geometry in different widths and colours.
     */
    private fun draw(b: BufferBuilder, m: Matrix4f, e: Beam, a: Double, g: Boolean, q: Budget) {
        val p = palette(e.skin)
        // Fade is a smooth ramp in over 0.045 s times a ramp out over the last 0.25 s. Example: at
        // a = 0.0225 it is 0.5; from 0.045 to 0.37 it is 1.0; at a = 0.5 the out ramp gets 0.48
        // and smooth gives about 0.47.
        val f = smooth((a / 0.045).coerceIn(0.0, 1.0)) * smooth(((0.62 - a) / 0.25).coerceIn(0.0, 1.0))
        val axis = dir(e.t.m_82546_(e.s))
        val len = e.s.m_82554_(e.t)
        val (u, v) = basis(axis)
        // The bend comes from fixed hash offsets per seed plus a slow sine sway. The u part is
        // scaled by min(1.3, len*0.08), which caps at len 16.25, and the v part by min(0.65,
        // len*0.045), which caps near len 14.4.
        val bend = u.m_82490_(
            (hash(e.seed, 2) * 0.72 +
                sin(a * 3.2 + hash(e.seed, 7) * Math.PI) * 0.12) * min(1.3, len * 0.08)
        )
            .m_82549_(v.m_82490_(
                (hash(e.seed, 3) * 0.66 +
                    sin(a * 2.4 + hash(e.seed, 9) * Math.PI) * 0.1) * min(0.65, len * 0.045)
            ))
        val center = e.s.m_165921_(e.t, 0.5).m_82549_(bend)
        // 42 samples at t = it/41, so the first and last samples are exactly s and t.
        val spine = List(42) {
            quadBezier(e.s, center, e.t, it / 41.0)
        }

        coherentConduit(b, m, e, p, spine, u, v, a, g, f, q)
        // Skin "mask" has motif 2 and so shares alastor's shapes with its own colours. Unknown
        // skins get motif 5 and take the else branch.
        when (p.motif) {
            0 -> charlie(b, m, e, p, spine, axis, u, v, a, g, f, q)
            1 -> lucifer(b, m, e, p, spine, axis, u, v, a, g, f, q)
            2 -> alastor(b, m, e, p, spine, axis, u, v, a, g, f, q)
            3 -> vox(b, m, e, p, spine, axis, u, v, a, g, f, q)
            4 -> husker(b, m, e, p, spine, axis, u, v, a, g, f, q)
            else -> adam(b, m, e, p, spine, axis, u, v, a, g, f, q)
        }

        // Four rings stacked back from t along the axis, radius 0.26 + 0.13i plus a small wobble.
        // Ink rings use width 0.05 against 0.018 for glow, so a dark outline shows around the
        // bright band. Each ring skips every 6th or 7th segment to leave gaps.
        for (i in 0 until 4) {
            val center2 = e.t.m_82546_(axis.m_82490_(i * 0.025))
            ring(
                b,
                m,
                center2,
                axis,
                0.26 + i * 0.13 + sin(a * 8 + i) * 0.018,
                if (g) 0.018 else 0.05,
                32,
                a * (1 + i * 0.2),
                if (g) (if (i == 0) p.core else p.secondary) else p.ink,
                f * (1 - i * 0.12),
                q,
                6 + i % 2
            )
        }
    }

    private fun coherentConduit(
        b: BufferBuilder,
        m: Matrix4f,
        e: Beam,
        p: Palette,
        s: List<Vec3>,
        u: Vec3,
        v: Vec3,
        a: Double,
        g: Boolean,
        f: Double,
        q: Budget
    ) {
        // Centre strip first, then three helical rails 2π/3 apart, then six rings travelling along
        // the curve.
        ribbon(b, m, s, if (g) 0.024 else 0.067, if (g) p.core else p.ink, f, q)
        for (rail in 0 until 3) {
            val points = s.mapIndexed { i, x ->
                val t = i / s.lastIndex.toDouble()
                // sin(t*π) is 0 at both ends, so the rails pinch into the end points and reach
                // full radius at the middle.
                val envelope = sin(t * Math.PI)
                val phase = t * (8.0 * Math.PI + rail * 0.7) - a * (5.0 + rail * 0.35) + rail * Math.PI * 2.0 / 3.0
                // Example: with power 1.0 the middle radius is 0.075 + 0.022 = 0.097.
                val radius = (0.075 + e.power * 0.022) * envelope
                x.m_82549_(u.m_82490_(cos(phase) * radius))
                    .m_82549_(v.m_82490_(sin(phase) * radius))
            }
            ribbon(b, m, points, if (g) 0.009 else 0.025, if (g) (if (rail == 0) p.core else p.secondary) else p.ink, f * 0.9, q)
        }
        for (i in 0 until 6) {
            // Adding a*0.85 and taking % 1.0 moves each ring along the curve and wraps it back to
            // the start.
            val t = (i / 6.0 + a * 0.85) % 1.0
            val c = sample(s, t)
            ring(b, m, c, dir(e.t.m_82546_(e.s)), 0.075 + e.power * 0.018, if (g) 0.008 else 0.021, 20, -a * 5 + i, if (g) (if (i % 3 == 0) p.core else p.primary) else p.ink, f * (1 - t * 0.35), q, 5)
        }
    }

    private fun charlie(b: BufferBuilder, m: Matrix4f, e: Beam, p: Palette, s: List<Vec3>, axis: Vec3, u: Vec3, v: Vec3, a: Double, g: Boolean, f: Double, q: Budget) {
        for (i in 0 until 5) {
            // Five parallel rows offset by (i-2)*0.045 along v, from -0.09 to 0.09. The middle row
            // takes the core colour in the glow pass.
            val row = s.map { it.m_82549_(v.m_82490_((i - 2) * 0.045)) }
            ribbon(b, m, row, if (g) 0.011 else 0.029, if (g) (if (i == 2) p.core else p.primary) else p.ink, f, q)
        }
        for (i in 0 until 7) {
            val t = (i / 7.0 + a * 0.9) % 1.0
            note(b, m, sample(s, t), u, v, 0.09 + (i % 2) * 0.025, if (g) (if (i % 3 == 0) p.core else p.secondary) else p.ink, f, q)
        }
    }

    private fun lucifer(b: BufferBuilder, m: Matrix4f, e: Beam, p: Palette, s: List<Vec3>, axis: Vec3, u: Vec3, v: Vec3, a: Double, g: Boolean, f: Double, q: Budget) {
        ribbon(b, m, s, if (g) 0.055 else 0.12, if (g) p.primary else p.ink, f, q)
        for (rail in 0 until 3) {
            // The rail angle grows by 0.48 per sample, so rails twist around the spine. Radii are
            // 0.15, 0.18 and 0.21.
            val pts = s.mapIndexed { i, x ->
                val angle = i * 0.48 + a * (3.0 + rail) + rail * Math.PI * 2.0 / 3.0
                x.m_82549_(u.m_82490_(cos(angle) * (0.15 + rail * 0.03))).m_82549_(v.m_82490_(sin(angle) * (0.15 + rail * 0.03)))
            }
            ribbon(b, m, pts, if (g) 0.014 else 0.036, if (g) (if (rail == 0) p.core else p.secondary) else p.ink, f, q)
        }
        for (i in 0 until 6) {
            val c = sample(s, (i / 6.0 + a * 0.55) % 1.0)
            star(b, m, c, axis, 0.10, if (g) (if (i % 2 == 0) p.core else p.secondary) else p.ink, f, q)
        }
    }

    private fun alastor(b: BufferBuilder, m: Matrix4f, e: Beam, p: Palette, s: List<Vec3>, axis: Vec3, u: Vec3, v: Vec3, a: Double, g: Boolean, f: Double, q: Budget) {
        for (rail in 0 until 4) {
            var prev = s.first()
            for (i in 1 until s.size) {
                // The hash seed adds floor(a*19), so the jitter is redrawn about 19 times a
                // second; for example a = 0.10 uses seed+1 and a = 0.11 uses seed+2. The sine
                // factor tapers it to zero at the ends.
                val dither = hash(e.seed + floor(a * 19).toLong(), i + rail * 71) *
                    (0.11 + rail * 0.025) *
                    sin(i / s.lastIndex.toDouble() * Math.PI)
                // The v offset uses only the beam seed, so that part of the shape stays fixed
                // while the u jitter flickers.
                val cur = s[i].m_82549_(u.m_82490_(dither)).m_82549_(v.m_82490_(hash(e.seed, i + rail * 101) * 0.08))
                line(b, m, prev, cur, if (g) 0.018 else 0.052, if (g) (if (rail == 0) p.core else p.primary) else p.ink, f, q)
                prev = cur
            }
        }
        for (i in 0 until 8) {
            val t = (i / 8.0 + a * 0.8) % 1.0
            val c = sample(s, t)
            radioTick(b, m, c, u, v, 0.09, if (g) (if (i % 3 == 0) p.secondary else p.core) else p.ink, f, q)
        }
    }

    private fun vox(b: BufferBuilder, m: Matrix4f, e: Beam, p: Palette, s: List<Vec3>, axis: Vec3, u: Vec3, v: Vec3, a: Double, g: Boolean, f: Double, q: Budget) {
        ribbon(b, m, s, if (g) 0.035 else 0.09, if (g) p.primary else p.ink, f, q)
        for (rail in 0 until 3) {
            var prev = s.first()
            for (i in 1 until s.size) {
                // Redrawn 18 times a second, as in alastor. Even samples move along u and odd ones
                // along v, which gives a stepped zigzag.
                val stepped = hash(e.seed + floor(a * 18).toLong(), i + rail * 61) * 0.12
                val cur = s[i].m_82549_(if (i % 2 == 0) u.m_82490_(stepped) else v.m_82490_(stepped))
                line(b, m, prev, cur, if (g) 0.015 else 0.044, if (g) (if (rail == 1) p.core else p.secondary) else p.ink, f, q)
                prev = cur
            }
        }
        for (i in 0 until 9) {
            val t = (i / 9.0 + a * 1.1) % 1.0
            diamond(b, m, sample(s, t), u, v, 0.08 + (i % 3) * 0.025, if (g) (if (i % 4 == 0) p.secondary else p.core) else p.ink, f, q)
        }
    }

    private fun husker(b: BufferBuilder, m: Matrix4f, e: Beam, p: Palette, s: List<Vec3>, axis: Vec3, u: Vec3, v: Vec3, a: Double, g: Boolean, f: Double, q: Budget) {
        for (i in 0 until 3) {
            // Three sine waves along u, phase-shifted by 2.1, with amplitudes 0.08, 0.105 and
            // 0.13.
            val points = s.mapIndexed { x, z ->
                z.m_82549_(u.m_82490_(sin(x * 0.55 + a * 4 + i * 2.1) * (0.08 + i * 0.025)))
            }
            ribbon(b, m, points, if (g) 0.016 else 0.045, if (g) (if (i == 0) p.core else p.primary) else p.ink, f, q)
        }
        for (i in 0 until 8) {
            val t = (i / 8.0 + a * 0.7) % 1.0
            card(b, m, sample(s, t), u, v, 0.09 + (i % 2) * 0.025, if (g) (if (i % 4 == 0) p.secondary else p.core) else p.ink, f, q)
        }
    }

    private fun adam(b: BufferBuilder, m: Matrix4f, e: Beam, p: Palette, s: List<Vec3>, axis: Vec3, u: Vec3, v: Vec3, a: Double, g: Boolean, f: Double, q: Budget) {
        for (i in 0 until 6) {
            // Six strands spaced 0.038 apart along v around the centre, from -0.095 to 0.095, each
            // with a 0.018 wobble.
            val points = s.mapIndexed { x, z ->
                z.m_82549_(v.m_82490_((i - 2.5) * 0.038 + sin(x * 0.72 + a * 3 + i) * 0.018))
            }
            ribbon(b, m, points, if (g) 0.012 else 0.032, if (g) (if (i % 2 == 0) p.core else p.primary) else p.ink, f, q)
        }
        for (i in 0 until 7) {
            val c = sample(s, (i / 7.0 + a * 0.72) % 1.0)
            guitarPick(b, m, c, u, v, 0.10, if (g) (if (i % 3 == 0) p.secondary else p.core) else p.ink, f, q)
        }
    }

    /**
     * Maps a lowercased skin name to its colours and motif. Any other name, including an empty
     * one, falls through to else.
     */
    private fun palette(s: String): Palette = when (s) {
        "charlie" -> Palette(
            RgbColor(255, 255, 230),
            RgbColor(255, 162, 25),
            RgbColor(255, 213, 57),
            RgbColor(27, 2, 8),
            0
        )
        "lucifer" -> Palette(
            RgbColor(255, 255, 236),
            RgbColor(255, 203, 36),
            RgbColor(245, 41, 51),
            RgbColor(31, 5, 3),
            1
        )
        "alastor" -> Palette(
            RgbColor(225, 255, 226),
            RgbColor(38, 225, 88),
            RgbColor(188, 22, 45),
            RgbColor(2, 15, 6),
            2
        )
        "vox" -> Palette(
            RgbColor(241, 255, 255),
            RgbColor(0, 220, 250),
            RgbColor(255, 38, 126),
            RgbColor(1, 8, 22),
            3
        )
        "husker" -> Palette(
            RgbColor(255, 247, 218),
            RgbColor(215, 24, 92),
            RgbColor(255, 183, 30),
            RgbColor(23, 4, 9),
            4
        )
        "mask" -> Palette(
            RgbColor(246, 255, 224),
            RgbColor(80, 244, 42),
            RgbColor(255, 214, 42),
            RgbColor(4, 24, 5),
            2
        )
        else -> Palette(
            RgbColor(255, 255, 255),
            RgbColor(255, 219, 75),
            RgbColor(255, 143, 22),
            RgbColor(28, 19, 2),
            5
        )
    }

    /**
     * A diamond head, plus a stem rising 1.6*s along v from an offset of 0.35*s along u, plus a
     * short flag back down.
     */
    private fun note(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: RgbColor, a: Double, q: Budget) {
        diamond(b, m, c, u, v, s * 0.52, col, a, q); line(b, m, c.m_82549_(u.m_82490_(s * 0.35)), c.m_82549_(u.m_82490_(s * 0.35)).m_82549_(v.m_82490_(s * 1.6)), s * 0.13, col, a, q)
        line(b, m, c.m_82549_(u.m_82490_(s * 0.35)).m_82549_(v.m_82490_(s * 1.6)), c.m_82549_(u.m_82490_(s * 1.05)).m_82549_(v.m_82490_(s * 1.28)), s * 0.1, col, a, q)
    }

    /**
     * Eight spokes at π/4 steps, starting 0.15*s from the centre and alternating between lengths
     * 1.35*s and 0.68*s.
     */
    private fun star(b: BufferBuilder, m: Matrix4f, c: Vec3, axis: Vec3, s: Double, col: RgbColor, a: Double, q: Budget) {
        val (u, v) = basis(axis)
        for (i in 0 until 8) {
            val angle = i * Math.PI / 4
            val d = u.m_82490_(cos(angle)).m_82549_(v.m_82490_(sin(angle)))
            line(b, m, c.m_82549_(d.m_82490_(s * 0.15)), c.m_82549_(d.m_82490_(s * if (i % 2 == 0) 1.35 else 0.68)), s * 0.13, col, a, q)
        }
    }

    /**
     * A cross with a ±s arm along u and a shorter ±0.65*s arm along v.
     */
    private fun radioTick(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: RgbColor, a: Double, q: Budget) {
        line(b, m, c.m_82546_(u.m_82490_(s)), c.m_82549_(u.m_82490_(s)), s * 0.13, col, a, q)
        line(b, m, c.m_82546_(v.m_82490_(s * 0.65)), c.m_82549_(v.m_82490_(s * 0.65)), s * 0.1, col, a, q)
    }

    /**
     * A rectangle 2*s by 1.36*s centred on c in the u/v plane.
     */
    private fun card(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: RgbColor, a: Double, q: Budget) {
        quad(
            b,
            m,
            c.m_82546_(u.m_82490_(s)).m_82546_(v.m_82490_(s * 0.68)),
            c.m_82549_(u.m_82490_(s)).m_82546_(v.m_82490_(s * 0.68)),
            c.m_82549_(u.m_82490_(s)).m_82549_(v.m_82490_(s * 0.68)),
            c.m_82546_(u.m_82490_(s)).m_82549_(v.m_82490_(s * 0.68)),
            col,
            a,
            q
        )
    }

    /**
     * An outline of three lines: top to right, right to bottom, then bottom back to a recomputed
     * top point.
     */
    private fun guitarPick(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: RgbColor, a: Double, q: Budget) {
        val top = c.m_82549_(v.m_82490_(s)); val right = c.m_82549_(u.m_82490_(s * 0.8)).m_82546_(v.m_82490_(s * 0.65)); val bottom = c.m_82546_(u.m_82490_(s * 0.8)).m_82546_(v.m_82490_(s * 0.65))
        line(b, m, top, right, s * 0.12, col, a, q); line(b, m, right, bottom, s * 0.12, col, a, q); line(b, m, bottom, c.m_82549_(v.m_82490_(s)), s * 0.12, col, a, q)
    }

    private fun diamond(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: RgbColor, a: Double, q: Budget) {
        quad(b, m, c.m_82549_(v.m_82490_(s)), c.m_82549_(u.m_82490_(s)), c.m_82546_(v.m_82490_(s)), c.m_82546_(u.m_82490_(s)), col, a, q)
    }

    /**
     * Converts t to an index into the points. Clamping t to 0.9999 keeps the index in range.
     * Example with 42 points: t = 0.5 gives index 21 and t = 1.0 gives 41.
     */
    private fun sample(p: List<Vec3>, t: Double): Vec3 = p[(t.coerceIn(0.0, 0.9999) * p.size).toInt().coerceIn(0, p.lastIndex)]

    /**
     * The three points are weighted by (1-t)^2, 2(1-t)t and t^2. At t = 0.5 the weights are 0.25,
     * 0.5 and 0.25.
     */
    private fun quadBezier(a: Vec3, c: Vec3, z: Vec3, t: Double): Vec3 =
        a.m_82490_((1 - t) * (1 - t)).m_82549_(c.m_82490_(2 * (1 - t) * t)).m_82549_(z.m_82490_(t * t))

    /**
     * Each of n segments spans angles x to y at radii r-w to r+w. Segments whose index is a
     * multiple of gap are skipped; with n = 32 and gap = 6, indices 0, 6, ..., 30 are skipped and
     * 26 are drawn.
     */
    private fun ring(b: BufferBuilder, m: Matrix4f, c: Vec3, axis: Vec3, r: Double, w: Double, n: Int, spin: Double, col: RgbColor, a: Double, q: Budget, gap: Int) {
        val (u, v) = basis(axis)
        for (i in 0 until n) {
            if (gap > 0 && i % gap == 0) continue
            val x = spin + i * 2 * Math.PI / n; val y = spin + (i + 1) * 2 * Math.PI / n
            val d0 = u.m_82490_(cos(x)).m_82549_(v.m_82490_(sin(x))); val d1 = u.m_82490_(cos(y)).m_82549_(v.m_82490_(sin(y)))
            quad(b, m, c.m_82549_(d0.m_82490_(r - w)), c.m_82549_(d0.m_82490_(r + w)), c.m_82549_(d1.m_82490_(r + w)), c.m_82549_(d1.m_82490_(r - w)), col, a, q)
        }
    }

    private fun ribbon(b: BufferBuilder, m: Matrix4f, p: List<Vec3>, w: Double, col: RgbColor, a: Double, q: Budget) {
        for (i in 0 until p.lastIndex) {
            // Strips are oriented per segment from the segment direction and the vector toward the
            // camera.
            val aa = p[i]; val z = p[i + 1]; val t = dir(z.m_82546_(aa)); val cam = camera.m_82546_(aa.m_82549_(z).m_82490_(0.5))
            // When that result falls under 1e-8, as for a segment aimed straight at the camera,
            // world up is used instead. The quad spans ±s, so the strip is 2*w wide.
            var s = t.m_82537_(dir(cam)); if (s.m_82556_() < 1e-8) s = t.m_82537_(Vec3(0.0, 1.0, 0.0)); s = dir(s).m_82490_(w)
            quad(b, m, aa.m_82546_(s), aa.m_82549_(s), z.m_82549_(s), z.m_82546_(s), col, a, q)
        }
    }

    private fun line(b: BufferBuilder, m: Matrix4f, a: Vec3, z: Vec3, w: Double, col: RgbColor, alpha: Double, q: Budget) {
        // Returns for end points closer than 1e-9, where no direction exists.
        if (a.m_82557_(z) < 1e-9) return
        val t = dir(z.m_82546_(a)); val cam = camera.m_82546_(a.m_82549_(z).m_82490_(0.5))
        var s = t.m_82537_(dir(cam)); if (s.m_82556_() < 1e-8) s = t.m_82537_(Vec3(0.0, 1.0, 0.0)); s = dir(s).m_82490_(w)
        quad(b, m, a.m_82546_(s), a.m_82549_(s), z.m_82549_(s), z.m_82546_(s), col, alpha, q)
    }

    private fun quad(b: BufferBuilder, m: Matrix4f, a: Vec3, z: Vec3, c: Vec3, d: Vec3, col: RgbColor, alpha: Double, q: Budget) {
        // Almost fully faded quads are skipped before they use any budget. Once the budget is
        // spent, the remaining quads of the pass are dropped.
        if (alpha <= 0.002 || !q.take(6)) return
        // Two triangles (a,z,c) and (a,c,d) share the a-to-c diagonal, matching the TRIANGLES mode
        // set in begin.
        vertex(b, m, a, col, alpha); vertex(b, m, z, col, alpha); vertex(b, m, c, col, alpha)
        vertex(b, m, a, col, alpha); vertex(b, m, c, col, alpha); vertex(b, m, d, col, alpha)
    }

    private fun vertex(b: BufferBuilder, m: Matrix4f, p: Vec3, c: RgbColor, a: Double) {
        // Positions are written relative to camera. Alpha is clamped to 0..1 and scaled to 0..255,
        // so 0.5 becomes 127.
        b.m_252986_(m, (p.f_82479_ - camera.f_82479_).toFloat(), (p.f_82480_ - camera.f_82480_).toFloat(), (p.f_82481_ - camera.f_82481_).toFloat())
            .m_6122_(c.r, c.g, c.b, (a.coerceIn(0.0, 1.0) * 255).toInt()).m_5752_()
    }

    private fun basis(v: Vec3): Pair<Vec3, Vec3> {
        // u is built from the axis and world up, falling back to the x axis when the axis lies
        // along up. v is then built from the axis and u, giving two side directions for rings and
        // offsets.
        val n = dir(v); var u = n.m_82537_(Vec3(0.0, 1.0, 0.0)); if (u.m_82556_() < 1e-8) u = n.m_82537_(Vec3(1.0, 0.0, 0.0)); u = dir(u); return u to dir(n.m_82537_(u))
    }

    /**
     * Returns world up for vectors with m_82556_ under 1e-12, so later steps never see a
     * zero-length result.
     */
    private fun dir(v: Vec3): Vec3 = if (v.m_82556_() < 1e-12) Vec3(0.0, 1.0, 0.0) else v.m_82541_()
    /**
     * Time since the beam's born mark in seconds, clamped to at least zero.
     */
    private fun age(n: Long, e: Beam): Double = (n - e.born).coerceAtLeast(0L) / 1_000_000_000.0
    /**
     * Smoothstep 3x² - 2x³ on the clamped input. Example: 0.25 gives 0.15625, and 0.5 gives 0.5.
     */
    private fun smooth(v: Double): Double = v.coerceIn(0.0, 1.0).let { it * it * (3 - 2 * it) }
    /**
     * Returns false when any component is NaN or infinite.
     */
    private fun Vec3.finite(): Boolean = kotlin.math.abs(f_82479_) <= Double.MAX_VALUE && kotlin.math.abs(f_82480_) <= Double.MAX_VALUE && kotlin.math.abs(f_82481_) <= Double.MAX_VALUE

    // Deterministic mix of seed and index into a value in [-1, 1).
    private fun hash(s: Long, i: Int): Double {
        // The same seed and index always give the same value. That keeps the beam's bend stable
        // across frames, while alastor and vox vary the seed over time to make jitter.
        var x = s xor (i * -0x61c8864680b583ebL)
        x = (x xor (x ushr 30)) * -0x40a7b892e31b1a47L
        x = (x xor (x ushr 27)) * -0x6b2fb644ecceee15L
        return (((x xor (x ushr 31)) ushr 11) / 9007199254740992.0) * 2.0 - 1.0
    }
}
