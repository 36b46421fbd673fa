/*
 * Queues short-lived visual bursts and trail polylines, then draws them each frame after the
 * particle stage as alpha-blended triangles. spawn and trail check their input, drop the oldest
 * entries to stay under a cap, and stamp a birth time. render prunes expired entries, culls them
 * by distance and frustum, and draws everything twice: a dark normal-blended base and an additive
 * glow. The shape helpers feed quad, tri and vertex. These helpers read the shared camera field,
 * which render sets, to face the camera and to place vertices relative to it, so they must run
 * only inside render.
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
import kotlin.math.sqrt
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Matrix4f

@Mod.EventBusSubscriber(modid = "nexuspowers", value = [Dist.CLIENT])
object SonicVfxManager {
    /**
     * One queued burst. type picks the routine in drawEffect and the lifetime in life, seed feeds
     * hash for per-burst variation, and born is the nanoTime from which age is measured.
     */
    private data class Effect(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Double,
        val born: Long = System.nanoTime(),
    )

    /**
     * A polyline drawn as fading ribbons for .34 seconds. charged widens the core ribbon and turns
     * the upper side ribbon gold in the glow pass.
     */
    private data class Trail(
        val points: List<Vec3>,
        val seed: Long,
        val charged: Boolean,
        val born: Long = System.nanoTime(),
    )

    private data class Rgb(val r: Int, val g: Int, val b: Int)

    // Caps the number of vertices emitted per render pass.
    private class Budget(private val limit: Int) {
        var used: Int = 0
        /**
         * All-or-nothing: a request that would pass the limit returns false and leaves used
         * unchanged, so a later smaller request can still fit. Example: with limit 10 and used 6,
         * take(6) fails, then take(3) succeeds and used becomes 9.
         */
        fun take(n: Int): Boolean {
            if (used + n > limit) return false
            used += n; return true
        }
    }

    /**
     * Copy-on-write lists let spawn and trail add entries while render iterates a snapshot; each
     * add or remove copies the backing array.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    private val trails = CopyOnWriteArrayList<Trail>()
    /**
     * World position of the camera during render. vertex subtracts it and the billboard helpers
     * face toward it; it is reset to ZERO outside a render.
     */
    private var camera: Vec3 = Vec3.ZERO

    private val NAVY = Rgb(2, 8, 30)
    private val BLUE = Rgb(22, 89, 255)
    private val CYAN = Rgb(26, 219, 255)
    private val WHITE = Rgb(244, 255, 255)
    private val GOLD = Rgb(255, 207, 39)
    private val RED = Rgb(245, 38, 48)

    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        // Rejects types that drawEffect does not handle and any NaN or infinite coordinate or
        // intensity, which would otherwise reach vertex positions.
        if (type !in 0..5 || !finite(source) || !finite(target) || !intensity.isFinite()) return
        // Removes from the front, so the oldest bursts go first and at most 72 stay queued.
        while (effects.size >= 72) effects.removeAt(0)
        // Intensity is clamped to 0.2..3.0; only spinDash reads it, and it caps it again at 1.5.
        effects.add(Effect(type, source, target, seed, intensity.toDouble().coerceIn(0.2, 3.0)))
    }

    @JvmStatic
    fun trail(points: List<Vec3>, seed: Long, charged: Boolean) {
        // NaN and infinite points are dropped before the newest 18 are kept. For example, 20
        // points ending in two NaNs keep the last 18 finite ones; fewer than three survivors means
        // nothing is stored.
        val clean = points.filter(::finite).takeLast(18)
        if (clean.size < 3) return
        while (trails.size >= 40) trails.removeAt(0)
        trails.add(Trail(clean, seed, charged))
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // && binds tighter than ||, so this returns at any other stage and also when both lists
        // are empty.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty() && trails.isEmpty()) return
        val now = System.nanoTime()
        // A burst expires once its age passes life(type), for example a type 1 burst after .72 s;
        // trails expire after .34 s.
        effects.removeIf { age(now, it) > life(it.type) }
        trails.removeIf { trailAge(now, it) > .34 }
        camera = event.camera.position
        // Keeps bursts whose nearer endpoint is within 192 units (36864 is compared to a squared
        // distance) and whose inflated bounds touch the frustum, taking at most 64 in queue order,
        // so the oldest win.
        val visible = effects.asSequence()
            .filter { min(it.source.distanceToSqr(camera), it.target.distanceToSqr(camera)) < 36864.0 }
            .filter { event.frustum.isVisible(bounds(it)) }
            .take(64).toList()
        // Trails need their last point within 96 units and a box over their first and last points,
        // inflated by 4, inside the frustum; at most 24 are kept.
        val visibleTrails = trails.asSequence()
            .filter { it.points.last().distanceToSqr(camera) < 9216.0 }
            .filter { event.frustum.isVisible(AABB(it.points.first(), it.points.last()).inflate(4.0)) }
            .take(24).toList()
        // Nothing is visible, so camera is cleared and no GL state is touched.
        if (visible.isEmpty() && visibleTrails.isEmpty()) { camera = Vec3.ZERO; return }
        // The shader colour is copied so the finally block can restore it.
        val old = RenderSystem.getShaderColor().copyOf()
        event.poseStack.pushPose()
        try {
            // The false pass draws NAVY/BLUE bases with normal blending and depth writes. The true
            // pass draws bright colours additively without depth writes, so glow layers do not
            // hide each other. Each pass starts a fresh batch with its own 76000-vertex budget,
            // and trails go first, so bursts are dropped first when the budget runs out.
            for (glow in listOf(false, true)) {
                begin(glow)
                val b = Tesselator.getInstance().builder
                val q = Budget(76000)
                for (t in visibleTrails) drawTrail(b, event.poseStack.last().pose(), t, trailAge(now, t), glow, q)
                for (e in visible) drawEffect(b, event.poseStack.last().pose(), e, age(now, e), glow, q)
                Tesselator.getInstance().end()
            }
        } finally {
            // Restores default depth, cull and blend state and clears camera even if drawing
            // throws.
            RenderSystem.depthMask(true)
            RenderSystem.enableDepthTest()
            RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.setShaderColor(old[0], old[1], old[2], old[3])
            event.poseStack.popPose()
            camera = Vec3.ZERO
        }
    }

    /**
     * Culling is disabled so the flat shapes show from both sides whatever their winding. The
     * TRIANGLES batch begun here is ended by render after each pass.
     */
    private fun begin(glow: Boolean) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader)
        RenderSystem.enableBlend(); RenderSystem.enableDepthTest(); RenderSystem.disableCull()
        if (glow) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
            RenderSystem.depthMask(false)
        } else {
            RenderSystem.defaultBlendFunc()
            RenderSystem.depthMask(true)
        }
        Tesselator.getInstance().builder.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR)
    }

    private fun drawEffect(b: BufferBuilder, m: Matrix4f, e: Effect, a: Double, g: Boolean, q: Budget) =
        when (e.type) {
            0 -> speedOn(b, m, e, a, g, q)
            1 -> speedOff(b, m, e, a, g, q)
            2 -> homing(b, m, e, a, g, q)
            3 -> spinDash(b, m, e, a, g, q)
            4 -> steal(b, m, e, a, g, q)
            5 -> boost(b, m, e, a, g, q)
            else -> Unit
        }

    /**
     * Seven stacked, gapped ground rings expand from the source, eighteen blades fan outward and
     * spin, and a vertical ring stands at chest height.
     */
    private fun speedOn(b: BufferBuilder, m: Matrix4f, e: Effect, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, .035, life(e.type), .35)
        val up = Vec3(0.0, 1.0, 0.0)
        // grow eases from 0 to 1 over the first .26 s; at a=.13 the input is .5, and smoothstep
        // gives .5.
        val grow = smooth((a / .26).coerceIn(0.0, 1.0))
        val c = e.source.add(0.0, .08, 0.0)
        repeat(7) { i ->
            val r = (.36 + i * .32 + a * (2.4 + i * .12)) * grow
            val y = c.add(0.0, i * .025, 0.0)
            // The glow pass uses thinner bands (.025 against .075 half-width). The gap values
            // cycle 8, 7, 6, so every 8th, 7th or 6th segment is left out.
            ring(b, m, y, up, r, if (g) .025 else .075, 52, a * (2.0 + i * .13),
                if (g) if (i % 3 == 0) WHITE else if (i % 2 == 0) CYAN else GOLD else NAVY,
                fade * (1 - i * .075), q, 8 - (i % 3))
        }
        repeat(18) { i ->
            val ang = i * 2.399963 + a * 8.0
            val dir = Vec3(cos(ang), 0.0, sin(ang))
            val p = c.add(dir.scale(.3)).add(0.0, .08 + (i % 4) * .13, 0.0)
            val tip = p.add(dir.scale(1.1 + (i % 5) * .23))
            speedBlade(b, m, p, tip, .12 + (i % 3) * .025, if (g) if (i % 4 == 0) GOLD else CYAN else NAVY, fade, q)
        }
        val spine = e.source.add(0.0, 1.05, 0.0)
        // This ring's plane faces the flattened source-to-target direction, so it stands upright.
        ring(b, m, spine, horizontalFacing(e), 1.02 * grow, if (g) .055 else .13, 64, -a * 3.0,
            if (g) GOLD else NAVY, fade, q, 0)
    }

    /**
     * Four rings slide backward along the travel axis as they widen, and fourteen red/blue blades
     * splay out around the source.
     */
    private fun speedOff(b: BufferBuilder, m: Matrix4f, e: Effect, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, .02, life(e.type), .32)
        val axis = direction(e.target.subtract(e.source))
        val (u, v) = basis(axis)
        repeat(4) { i ->
            val vanish = smooth((a / .34 - i * .055).coerceIn(0.0, 1.0))
            val c = e.source.subtract(axis.scale(vanish * (.6 + i * .38)))
            ring(b, m, c, axis, .42 + i * .26 + vanish * .7, if (g) .026 else .09, 38, a * 4 + i,
                if (g) if (i == 0) WHITE else CYAN else NAVY, fade * (1 - i * .12), q, 6)
        }
        repeat(14) { i ->
            val ang = i * PI * 2 / 14 + hash(e.seed, i, 2) * .3
            val out = u.scale(cos(ang)).add(v.scale(sin(ang)))
            val start = e.source.add(out.scale(.35 + (i % 3) * .18))
            val end = start.add(out.scale(.65 + (i % 5) * .25)).subtract(axis.scale(.4))
            speedBlade(b, m, start, end, .08, if (g) if (i % 5 == 0) RED else BLUE else NAVY, fade, q)
        }
    }

    /**
     * Draws a quadratic Bezier arc from source to target as two ribbons, with pulsing rings and
     * eight spokes at the target.
     */
    private fun homing(b: BufferBuilder, m: Matrix4f, e: Effect, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, .025, life(e.type), .28)
        val axis = direction(e.target.subtract(e.source))
        val dist = max(.2, e.source.distanceTo(e.target))
        val (u, v) = basis(axis)
        // The sign of hash picks which side the arc bulges toward. The sideways bulge is capped at
        // 3; for example, dist 10 gives 2.2 along u plus 1.6 along v.
        val bend = u.scale(minOf(3.0, dist * .22) * if (hash(e.seed, 1, 1) > 0) 1.0 else -1.0)
            .add(v.scale(1.1 + dist * .05))
        val points = ArrayList<Vec3>(25)
        repeat(25) { i ->
            val t = i / 24.0
            // This is (1-t)²·source + 2(1-t)t·control + t²·target, where the control point is the
            // midpoint plus bend.
            val base = e.source.scale((1 - t) * (1 - t))
                .add(e.source.add(e.target).scale(.5).add(bend).scale(2 * (1 - t) * t))
                .add(e.target.scale(t * t))
            // sin(t·π) makes the wobble zero at both ends, so the ribbon meets source and target
            // exactly.
            val offset = sin(t * PI) * sin(t * 18 - a * 17) * .12
            points.add(base.add(u.scale(offset)))
        }
        ribbon(b, m, points, if (g) .12 else .24, if (g) CYAN else NAVY, fade, q, .04)
        // The second, thinner ribbon waves along v rather than u, so the two strands cross.
        val magnetic = points.mapIndexed { i, p -> p.add(v.scale(sin(i * .85 - a * 20) * .16)) }
        ribbon(b, m, magnetic, if (g) .028 else .065, if (g) WHITE else BLUE, fade, q, .01)
        repeat(5) { i ->
            val rr = .42 + i * .22 + sin(a * 12 + i) * .04
            ring(b, m, e.target, axis, rr, if (g) .025 else .075, 40,
                a * if (i % 2 == 0) 3.0 else -2.0, if (g) if (i % 2 == 0) GOLD else CYAN else NAVY, fade, q,
                5 + i % 2)
        }
        repeat(8) { i ->
            val dir = u.scale(cos(i * PI / 4)).add(v.scale(sin(i * PI / 4)))
            val start = e.target.add(dir.scale(.18))
            val end = e.target.add(dir.scale(1.2 + (i % 2) * .3))
            speedBlade(b, m, start, end, .08, if (g) WHITE else NAVY, fade, q)
        }
    }

    /**
     * Builds a sphere out of seven counter-rotating latitude rings around a point above the
     * source. Spinning blades and expanding ground rings surround it.
     */
    private fun spinDash(b: BufferBuilder, m: Matrix4f, e: Effect, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, .025, life(e.type), .3)
        val temple = e.source.add(0.0, .72, 0.0)
        val axis = direction(e.target.subtract(e.source))
        val (u, v) = basis(axis)
        // With intensity 1 and the sine at 0, r is .82. The sine adds at most 4.5% of fast
        // pulsing.
        val r = .82 * e.intensity.coerceAtMost(1.5) * (1 + sin(a * 31) * .045)
        repeat(7) { lat ->
            val y = (lat - 3) * r / 3.4
            // Pythagoras gives each latitude's radius. Example: r=.82 and lat 0 give y≈-.72, so rr
            // = sqrt(.672-.523) ≈ .39.
            val rr = sqrt(max(0.0, r * r - y * y))
            ring(b, m, temple.add(v.scale(y)), v, rr, if (g) .024 else .075, 38,
                a * (7.0 + (lat % 2) * 2) * if (lat % 2 == 0) 1.0 else -1.0,
                if (g) if (lat % 3 == 0) WHITE else CYAN else NAVY, fade, q, 7)
        }
        repeat(10) { i ->
            val ang = i * PI / 5 + a * 13
            val out = u.scale(cos(ang)).add(v.scale(sin(ang)))
            val start = temple.add(out.scale(r * .58))
            val end = temple.add(out.scale(r * 1.75)).subtract(axis.scale(.34))
            speedBlade(b, m, start, end, .11, if (g) if (i % 3 == 0) GOLD else BLUE else NAVY, fade, q)
        }
        repeat(4) { i ->
            ring(b, m, e.source.add(0.0, .035 + i * .015, 0.0), Vec3(0.0, 1.0, 0.0), .72 + i * .38 + a * (1.4 + i * .2),
                if (g) .024 else .08, 44, -a * (3 + i), if (g) if (i == 2) GOLD else CYAN else NAVY,
                fade * (1 - i * .12), q, 6)
        }
    }

    /**
     * Four helical arms run from target back to source, with diamonds travelling the same way and
     * rings above the source. The axis points from target toward source.
     */
    private fun steal(b: BufferBuilder, m: Matrix4f, e: Effect, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, .035, life(e.type), .38)
        val axis = direction(e.source.subtract(e.target))
        val len = e.target.distanceTo(e.source)
        val (u, v) = basis(axis)
        repeat(4) { arm ->
            var prev = e.target
            repeat(34) { i ->
                val t = (i + 1) / 34.0
                val ang = t * PI * (5 + arm) + a * (5 + arm) + arm * PI / 2
                // sin(t·π) pinches each helix to zero radius at both ends.
                val rr = sin(t * PI) * (.34 + arm * .07) * (1 - t * .35)
                val cur = e.target.add(axis.scale(len * t)).add(u.scale(cos(ang) * rr)).add(v.scale(sin(ang) * rr))
                line(b, m, prev, cur, if (g) .025 else .07,
                    if (g) when (arm) { 0 -> GOLD; 1 -> WHITE; else -> CYAN } else NAVY, fade, q)
                prev = cur
            }
        }
        repeat(11) { i ->
            val t = ((i / 11.0 + a * 1.7)) % 1.0
            val c = e.target.add(axis.scale(len * t))
            diamond(b, m, c, u, v, .08 + (1 - t) * .08, if (g) if (i % 4 == 0) GOLD else CYAN else BLUE,
                fade * (.5 + .5 * t), q)
        }
        repeat(5) { i ->
            ring(b, m, e.source.add(0.0, .7, 0.0), Vec3(0.0, 1.0, 0.0), .35 + i * .2 + a * .28,
                if (g) .02 else .07, 36, a * (2 + i), if (g) if (i % 2 == 0) GOLD else WHITE else NAVY,
                fade, q, 7)
        }
    }

    /**
     * Six cones recede behind the source while twelve blades streak backward at least 3 units
     * long.
     */
    private fun boost(b: BufferBuilder, m: Matrix4f, e: Effect, a: Double, g: Boolean, q: Budget) {
        val fade = envelope(a, .018, life(e.type), .34)
        val axis = direction(e.target.subtract(e.source))
        val (u, v) = basis(axis)
        val length = max(3.0, e.source.distanceTo(e.target))
        repeat(6) { i ->
            val c = e.source.subtract(axis.scale(.25 + i * .58 + a * (3.5 + i * .35)))
            val r = .35 + i * .2 + a * (1.1 + i * .1)
            // coneRing puts its apex length units along axis from c, so each cone points forward.
            coneRing(b, m, c, axis, r, .72 + i * .18,
                if (g) if (i % 3 == 0) WHITE else if (i % 2 == 0) GOLD else CYAN else NAVY,
                fade * (1 - i * .09), q)
        }
        repeat(12) { i ->
            val ang = i * PI / 6 + hash(e.seed, i, 3) * .18
            val out = u.scale(cos(ang)).add(v.scale(sin(ang)))
            val start = e.source.add(out.scale(.3))
            val end = start.subtract(axis.scale(length * (.45 + (i % 5) * .11)))
                .add(out.scale(.2 + (i % 3) * .12))
            speedBlade(b, m, start, end, .07 + (i % 3) * .02, if (g) if (i % 5 == 0) GOLD else BLUE else NAVY, fade, q)
        }
    }

    private fun drawTrail(b: BufferBuilder, m: Matrix4f, t: Trail, a: Double, g: Boolean, q: Budget) {
        // Full strength until .12 s, then it eases to zero at .34 s; at a=.23 the input is .5, and
        // smoothstep gives .5.
        val fade = smooth(((.34 - a) / .22).coerceIn(0.0, 1.0))
        if (t.points.size < 3) return
        // With three subdivisions, 18 control points become 17*3+1 = 52 points.
        val smooth = catmull(t.points, 3)
        val pts = smooth.mapIndexed { i, p -> p.add(0.0, .18 + sin(i * .42 + t.seed * 1e-4) * .025, 0.0) }
        ribbon(b, m, pts, if (g) if (t.charged) .105 else .06 else if (t.charged) .21 else .12,
            if (g) CYAN else NAVY, fade, q, .008)
        val l = ArrayList<Vec3>(pts.size)
        val r = ArrayList<Vec3>(pts.size)
        pts.forEachIndexed { i, p ->
            val tan = direction(pts[min(i + 1, pts.lastIndex)].subtract(pts[max(0, i - 1)]))
            var side = tan.cross(Vec3(0.0, 1.0, 0.0))
            // If the tangent is vertical, the cross product with up vanishes, so +X is used
            // instead.
            if (side.lengthSqr() < 1e-8) side = Vec3(1.0, 0.0, 0.0)
            side = direction(side)
            // Half-width tapers from about .40 at the first point toward .18 at the last.
            val width = .18 + (1 - i / pts.size.toDouble()) * .22
            // The two side ribbons sit on opposite sides at different heights, .22 and .62 above
            // the core.
            l.add(p.add(side.scale(width)).add(0.0, .22, 0.0))
            r.add(p.subtract(side.scale(width)).add(0.0, .62, 0.0))
        }
        ribbon(b, m, l, if (g) .027 else .065, if (g) WHITE else BLUE, fade * .9, q, .004)
        ribbon(b, m, r, if (g) .022 else .055, if (g) if (t.charged) GOLD else CYAN else NAVY, fade * .8, q, .004)
        // A diamond goes at every sixth point from index 2, so i-1 is never negative.
        for (i in 2 until pts.size step 6) {
            val tan = direction(pts[min(i + 1, pts.lastIndex)].subtract(pts[i - 1]))
            val (u, v) = basis(tan)
            diamond(b, m, pts[i], u, v, .08 + (i % 4) * .018,
                if (g) if (i % 3 == 0) GOLD else WHITE else NAVY, fade * (1 - i / pts.size.toDouble() * .55), q)
        }
    }

    // Catmull-Rom subdivision; endpoints are clamped to the first/last control point.
    private fun catmull(points: List<Vec3>, sub: Int): List<Vec3> {
        // Fewer than four points are returned unchanged. Otherwise each segment gives sub samples
        // at t = 0..(sub-1)/sub, starting exactly at p1, and the last point is appended; for
        // example, 4 points with sub 3 give 10.
        if (points.size < 4) return points
        val out = ArrayList<Vec3>((points.size - 1) * sub + 1)
        for (i in 0 until points.lastIndex) {
            // Clamping the indices repeats the end points as p0 or p3 on the first and last
            // segments.
            val p0 = points[max(0, i - 1)]; val p1 = points[i]
            val p2 = points[i + 1]; val p3 = points[min(points.lastIndex, i + 2)]
            for (s in 0 until sub) {
                val t = s / sub.toDouble()
                val t2 = t * t; val t3 = t2 * t
                out.add(Vec3(
                    .5 * (2 * p1.x + (-p0.x + p2.x) * t + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2 + (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * t3),
                    .5 * (2 * p1.y + (-p0.y + p2.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2 + (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * t3),
                    .5 * (2 * p1.z + (-p0.z + p2.z) * t + (2 * p0.z - 5 * p1.z + 4 * p2.z - p3.z) * t2 + (-p0.z + 3 * p1.z - 3 * p2.z + p3.z) * t3)))
            }
        }
        out.add(points.last())
        return out
    }

    /**
     * A triangle with a base 2w wide at a and its tip at z. The base runs perpendicular to both
     * the blade and the view direction, so it faces the camera.
     */
    private fun speedBlade(b: BufferBuilder, m: Matrix4f, a: Vec3, z: Vec3, w: Double, c: Rgb, alpha: Double, q: Budget) {
        val axis = direction(z.subtract(a))
        val toCam = camera.subtract(a.add(z).scale(.5))
        var side = axis.cross(direction(toCam))
        // This fallback applies when the blade points straight at the camera and the cross product
        // vanishes.
        if (side.lengthSqr() < 1e-8) side = axis.cross(Vec3(0.0, 1.0, 0.0))
        side = direction(side)
        val aa = a.subtract(side.scale(w))
        val ab = a.add(side.scale(w))
        tri(b, m, aa, ab, z, c, alpha, q)
    }

    /**
     * Twenty-four triangles fan from the apex to a circle of radius r around c.
     */
    private fun coneRing(b: BufferBuilder, m: Matrix4f, c: Vec3, axis: Vec3, r: Double, length: Double, color: Rgb, a: Double, q: Budget) {
        val (u, v) = basis(axis)
        val sub = 24
        for (i in 0 until sub) {
            val a0 = i * PI * 2 / sub; val a1 = (i + 1) * PI * 2 / sub
            val p0 = c.add(u.scale(cos(a0) * r)).add(v.scale(sin(a0) * r))
            val p1 = c.add(u.scale(cos(a1) * r)).add(v.scale(sin(a1) * r))
            tri(b, m, c.add(axis.scale(length)), p0, p1, color, a, q)
        }
    }

    private fun diamond(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: Rgb, a: Double, q: Budget) {
        quad(b, m, c.add(v.scale(s)), c.add(u.scale(s)), c.subtract(v.scale(s)), c.subtract(u.scale(s)), col, a, q)
    }

    /**
     * Draws an annulus of n quads between radii r-w and r+w in the plane perpendicular to axis,
     * rotated by spin. A positive gap skips segments with i % gap == 0; for example, n=52 and gap
     * 8 skip 7 segments and draw 45.
     */
    private fun ring(
        b: BufferBuilder, m: Matrix4f, c: Vec3, axis: Vec3, r: Double, w: Double, n: Int, spin: Double,
        col: Rgb, a: Double, q: Budget, gap: Int = 0,
    ) {
        val (u, v) = basis(axis)
        repeat(n) { i ->
            if (gap <= 0 || i % gap != 0) {
                val a0 = spin + i * PI * 2 / n
                val a1 = spin + (i + 1) * PI * 2 / n
                val d0 = u.scale(cos(a0)).add(v.scale(sin(a0)))
                val d1 = u.scale(cos(a1)).add(v.scale(sin(a1)))
                quad(b, m, c.add(d0.scale(r - w)), c.add(d0.scale(r + w)), c.add(d1.scale(r + w)), c.add(d1.scale(r - w)),
                    col, a, q)
            }
        }
    }

    /**
     * Draws a camera-facing strip whose half-width falls linearly from w to 10% of w at the end,
     * floored at minWidth. Example: w=.24 and minWidth .04 give a floor ratio of .167, so the end
     * half-width is .04.
     */
    private fun ribbon(b: BufferBuilder, m: Matrix4f, p: List<Vec3>, w: Double, c: Rgb, a: Double, q: Budget, minWidth: Double) {
        if (p.size < 2) return
        for (i in 0 until p.lastIndex) {
            val aa = p[i]; val z = p[i + 1]
            val axis = direction(z.subtract(aa))
            val toCam = camera.subtract(aa.add(z).scale(.5))
            var side = axis.cross(direction(toCam))
            if (side.lengthSqr() < 1e-8) side = axis.cross(Vec3(0.0, 1.0, 0.0))
            side = direction(side)
            val ta = maxOf(minWidth / w, 1 - i / p.lastIndex.toDouble() * .9)
            val tb = maxOf(minWidth / w, 1 - (i + 1) / p.lastIndex.toDouble() * .9)
            quad(b, m, aa.subtract(side.scale(w * ta)), aa.add(side.scale(w * ta)),
                z.add(side.scale(w * tb)), z.subtract(side.scale(w * tb)), c, a, q)
        }
    }

    private fun line(b: BufferBuilder, m: Matrix4f, a: Vec3, z: Vec3, w: Double, c: Rgb, alpha: Double, q: Budget) {
        // Near-coincident ends would give no usable direction, so nothing is drawn.
        if (a.distanceToSqr(z) < 1e-10) return
        val axis = direction(z.subtract(a))
        val toCam = camera.subtract(a.add(z).scale(.5))
        var side = axis.cross(direction(toCam))
        if (side.lengthSqr() < 1e-8) side = axis.cross(Vec3(0.0, 1.0, 0.0))
        side = direction(side).scale(w)
        quad(b, m, a.subtract(side), a.add(side), z.add(side), z.subtract(side), c, alpha, q)
    }

    private fun tri(b: BufferBuilder, m: Matrix4f, a: Vec3, z: Vec3, c: Vec3, col: Rgb, alpha: Double, q: Budget) {
        // Faint shapes and over-budget shapes are skipped whole, before any vertex is written.
        if (alpha <= .002 || !q.take(3)) return
        vertex(b, m, a, col, alpha); vertex(b, m, z, col, alpha); vertex(b, m, c, col, alpha)
    }

    /**
     * Emits two triangles, (a,z,c) and (a,c,d), as six vertices, taking six from the budget at
     * once.
     */
    private fun quad(b: BufferBuilder, m: Matrix4f, a: Vec3, z: Vec3, c: Vec3, d: Vec3, col: Rgb, alpha: Double, q: Budget) {
        if (alpha <= .002 || !q.take(6)) return
        vertex(b, m, a, col, alpha); vertex(b, m, z, col, alpha); vertex(b, m, c, col, alpha)
        vertex(b, m, a, col, alpha); vertex(b, m, c, col, alpha); vertex(b, m, d, col, alpha)
    }

    private fun vertex(b: BufferBuilder, m: Matrix4f, p: Vec3, c: Rgb, a: Double) {
        // Subtracting the camera before the Float conversion keeps coordinates small. Alpha is
        // clamped to 0..1 and scaled, so .5 becomes 127.
        b.vertex(m, (p.x - camera.x).toFloat(), (p.y - camera.y).toFloat(), (p.z - camera.z).toFloat())
            .color(c.r, c.g, c.b, (a.coerceIn(0.0, 1.0) * 255).toInt()).endVertex()
    }

    /**
     * Returns two unit vectors that are perpendicular to axis and to each other. +X is used when
     * axis is vertical.
     */
    private fun basis(axis: Vec3): Pair<Vec3, Vec3> {
        val n = direction(axis)
        var u = n.cross(Vec3(0.0, 1.0, 0.0))
        if (u.lengthSqr() < 1e-8) u = n.cross(Vec3(1.0, 0.0, 0.0))
        u = direction(u)
        return u to direction(n.cross(u))
    }

    private fun horizontalFacing(e: Effect): Vec3 {
        val d = e.target.subtract(e.source)
        val flat = Vec3(d.x, 0.0, d.z)
        // Falls back to +Z when the target lies straight above or below the source.
        return if (flat.lengthSqr() < 1e-8) Vec3(0.0, 0.0, 1.0) else flat.normalize()
    }

    /**
     * Homing (type 2) gets extra margin because its arc bulges sideways away from the straight
     * line.
     */
    private fun bounds(e: Effect) = AABB(
        min(e.source.x, e.target.x), min(e.source.y, e.target.y), min(e.source.z, e.target.z),
        max(e.source.x, e.target.x), max(e.source.y, e.target.y), max(e.source.z, e.target.z),
    ).inflate(if (e.type == 2) 5.0 else 3.5)

    /**
     * Elapsed seconds, floored at zero.
     */
    private fun age(n: Long, e: Effect) = (n - e.born).coerceAtLeast(0L) / 1_000_000_000.0
    private fun trailAge(n: Long, t: Trail) = (n - t.born).coerceAtLeast(0L) / 1_000_000_000.0

    private fun life(t: Int) = when (t) {
        0 -> 1.25; 1 -> .72; 2 -> .92; 3 -> .88; 4 -> 1.35; 5 -> .82; else -> .6
    }

    /**
     * The fade-in length is at least .055 s and the fade-out lasts fo before life. Example for
     * speedOn at a=1.1: (1.25-1.1)/.35 ≈ .43, and smoothstep gives about .39.
     */
    private fun envelope(a: Double, fi: Double, l: Double, fo: Double): Double =
        smooth((a / max(fi, if (l > 1.4) .14 else .055)).coerceIn(0.0, 1.0)) *
            smooth(((l - a) / fo).coerceIn(0.0, 1.0))

    /**
     * Smoothstep: clamps the input to 0..1, then applies 3x²-2x³, so the curve is flat at both
     * ends.
     */
    private fun smooth(v: Double): Double { val x = v.coerceIn(0.0, 1.0); return x * x * (3 - 2 * x) }
    /**
     * A zero-length vector maps to +Y instead of dividing by zero.
     */
    private fun direction(v: Vec3): Vec3 = if (v.lengthSqr() < 1e-12) Vec3(0.0, 1.0, 0.0) else v.normalize()

    private fun finite(v: Vec3): Boolean =
        v.x.isFinite() && v.y.isFinite() && v.z.isFinite()

    // Deterministic bit mix of (seed, index, channel) mapped to [-1, 1).
    private fun hash(seed: Long, index: Int, channel: Int): Double {
        var x = seed xor (index * -7046029254386353131L) xor (channel * -3335678366873096957L)
        x = x xor (x ushr 30); x *= -4658895280553007687L
        x = x xor (x ushr 27); x *= -7723592293110705685L
        return ((x xor (x ushr 31)) ushr 11) / 9.007199254740992E15 * 2 - 1
    }
}
