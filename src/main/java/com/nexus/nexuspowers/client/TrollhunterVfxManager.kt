/*
 * Queues short-lived world-space effects on the client and draws them as camera-facing triangle
 * geometry after particles render. spawn checks the input and appends a timestamped Fx, keeping at
 * most 48. Each AFTER_PARTICLES event drops expired effects, picks up to 34 near and on-screen
 * ones, and draws them twice: a normally blended depth-writing pass, then an additive pass without
 * depth writes. Each type routine builds rings, ribbons, lines and diamonds, all ending in quad,
 * which spends a per-pass vertex budget. The camera field is set only for the duration of render,
 * and the geometry helpers read it to face the viewer and to place vertices relative to it.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import java.util.concurrent.CopyOnWriteArrayList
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
 * Registers the object on the Forge event bus for the client dist, so the render handler receives
 * level render events.
 */
@Mod.EventBusSubscriber(
    modid = "nexuspowers",
    value = [Dist.CLIENT]
)
object TrollhunterVfxManager {
    /**
     * One queued effect. type picks both the draw routine and the lifetime, and born is the
     * creation time in nanoseconds that age measures from.
     */
    private data class Fx(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Float,
        val born: Long = System.nanoTime()
    )

    /**
     * Colour channels in the 0..255 range, passed straight to vertex colours.
     */
    private data class Rgb(val r: Int, val g: Int, val b: Int)

    // Caps the number of vertices emitted per render pass.
    private class Budget(private val max: Int) {
        /**
         * Counts the vertices already accepted; render creates a fresh Budget for each pass, so
         * the count restarts per pass.
         */
        var used = 0
        /**
         * Grants a request whole or not at all. With max 136000 and six vertices per quad, 22666
         * quads bring used to 135996, and every later take(6) fails without changing used.
         */
        fun take(count: Int): Boolean {
            if (used + count > max) return false
            used += count
            return true
        }
    }

    /**
     * Iteration works on a snapshot of the array, so an add during render cannot throw
     * ConcurrentModificationException.
     */
    private val effects = CopyOnWriteArrayList<Fx>()
    /**
     * Holds the event camera position only while render runs; ribbon, line and vertex read it, and
     * the finally block resets it to ZERO.
     */
    private var camera = Vec3.ZERO

    private val INK = Rgb(5, 15, 27)
    private val DAYLIGHT = Rgb(76, 204, 255)
    private val ICE = Rgb(190, 247, 255)
    private val GOLD = Rgb(255, 209, 91)
    private val SILVER = Rgb(226, 240, 244)
    private val ECLIPSE = Rgb(255, 49, 60)
    private val EMBER = Rgb(125, 20, 31)

    /**
     * Silently ignores NaN or infinite input. Intensity is clamped, so 3.0 is stored as 2.4 and
     * 0.1 as 0.25.
     */
    @JvmStatic fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        if (!source.isFinite() || !target.isFinite() || !intensity.isFinite()) return
        // Evicts from the head, where the oldest effects sit, so the list never exceeds 48 after
        // the add.
        while (effects.size >= 48) effects.removeAt(0)
        effects.add(Fx(type, source, target, seed, intensity.coerceIn(0.25f, 2.4f)))
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // Returns before touching any state when the list is empty or the stage is not
        // AFTER_PARTICLES.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return
        val now = System.nanoTime()
        // An effect is removed once its age passes its type's lifetime; type 1, for example, goes
        // after 1.0 s.
        effects.removeIf { age(now, it) > lifetime(it.type) }
        camera = event.camera.position
        // 48_400 is a squared distance (220 blocks) to the nearer endpoint. The frustum box spans
        // both endpoints plus 14 blocks, and take(34) keeps the oldest survivors in list order.
        val visible = effects.asSequence()
            .filter { it.minDistanceToCamera() < 48_400.0 }
            .filter { event.frustum.isVisible(AABB(it.source, it.target).inflate(14.0)) }
            .take(34).toList()
        if (visible.isEmpty()) return
        // Paired with popPose in the finally block, so the pose stack stays balanced even if
        // drawing throws.
        event.poseStack.pushPose()
        try {
            // First pass draws solid geometry, second pass adds an additive glow.
            for (glow in listOf(false, true)) {
                RenderSystem.setShader(GameRenderer::getPositionColorShader)
                RenderSystem.enableBlend(); RenderSystem.enableDepthTest(); RenderSystem.disableCull()
                // SRC_ALPHA with ONE adds colour, and turning off depth writes keeps glow quads
                // from hiding each other or later geometry.
                if (glow) { RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); RenderSystem.depthMask(false) }
                else { RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(true) }
                val buffer = Tesselator.getInstance().builder
                buffer.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR)
                val budget = Budget(136_000)
                // Every effect shares the same pose matrix, because vertex already subtracts the
                // camera position.
                for (fx in visible) draw(buffer, event.poseStack.last().pose(), fx, age(now, fx), glow, budget)
                Tesselator.getInstance().end()
            }
        } finally {
            // Restores the blend, depth and cull state whatever happened in the passes.
            RenderSystem.depthMask(true); RenderSystem.enableDepthTest(); RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); event.poseStack.popPose(); camera = Vec3.ZERO
        }
    }

    private fun Fx.minDistanceToCamera(): Double = min(source.distanceToSqr(camera), target.distanceToSqr(camera))

    /**
     * Types 0 to 7 map one to one. Any other value, negative or above 7, draws eclipse.
     */
    private fun draw(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        when (fx.type) {
            0 -> transform(buffer, matrix, fx, elapsed, glow, budget)
            1 -> slash(buffer, matrix, fx, elapsed, glow, budget)
            2 -> recall(buffer, matrix, fx, elapsed, glow, budget)
            3 -> glaives(buffer, matrix, fx, elapsed, glow, budget)
            4 -> aegis(buffer, matrix, fx, elapsed, glow, budget)
            5 -> helmet(buffer, matrix, fx, elapsed, glow, budget)
            6 -> arc(buffer, matrix, fx, elapsed, glow, budget)
            7 -> death(buffer, matrix, fx, elapsed, glow, budget)
            else -> eclipse(buffer, matrix, fx, elapsed, glow, budget)
        }
    }

    /**
     * Nine horizontal rings stacked 0.12 apart around the raised target, with radii from 0.32 to
     * 1.2 and alpha falling to 0.56 for the top ring. Twelve rotating rays lengthen over time, and
     * a diamond sits at the centre. Glow widths are about a third of the solid widths.
     */
    private fun transform(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(elapsed, 0.03, 1.35, 0.32)
        val center = fx.target.add(0.0, 1.05, 0.0)
        repeat(9) { i ->
            val radius = 0.32 + i * 0.11 + sin(elapsed * 4.2 + i) * 0.035
            val ringCenter = center.add(0.0, (i - 4) * 0.12, 0.0)
            ring(buffer, matrix, ringCenter, Vec3(0.0, 1.0, 0.0), radius, if (glow) 0.024 else 0.07, 52, elapsed * (1.8 + i * 0.11), if (i % 3 == 0) GOLD else DAYLIGHT, fade * (1.0 - i * .055), budget, 6)
        }
        repeat(12) { i ->
            val angle = Math.PI * 2.0 * i / 12.0 + elapsed * 0.7
            val ray = Vec3(cos(angle), 0.1 + sin(i * 2.3) * 0.08, sin(angle))
            line(buffer, matrix, center.add(ray.scale(0.25)), center.add(ray.scale(1.35 + elapsed * 2.2)), if (glow) 0.022 else 0.064, if (i % 2 == 0) ICE else GOLD, fade, budget)
        }
        runeDiamond(buffer, matrix, center, 0.42 + elapsed * 0.07, if (glow) ICE else DAYLIGHT, fade, budget)
    }

    /**
     * Three bowed arcs centred 62% of the way from source to target run along the travel axis,
     * spanning 2.3 plus intensity blocks. A dashed ring perpendicular to the axis grows at the
     * target and spins backwards.
     */
    private fun slash(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(elapsed, 0.02, 1.0, 0.24)
        val forward = fx.target.subtract(fx.source); val axis = dir(forward); val (u, v) = basis(axis)
        val center = fx.source.lerp(fx.target, 0.62).add(0.0, 1.0, 0.0)
        repeat(3) { pass ->
            val points = ArrayList<Vec3>(34)
            repeat(34) { i ->
                val t = i / 33.0
                points += center.add(axis.scale((t - 0.5) * (2.3 + fx.intensity))).add(u.scale(sin(t * Math.PI) * (0.28 + pass * 0.1))).add(v.scale((t - 0.5) * (0.18 + pass * 0.05)))
            }
            ribbon(buffer, matrix, points, if (glow) 0.018 else 0.055, when (pass) { 0 -> ICE; 1 -> DAYLIGHT; else -> GOLD }, fade * (1.0 - pass * 0.15), budget)
        }
        ring(buffer, matrix, fx.target.add(0.0, 1.0, 0.0), axis, 0.45 + elapsed * 0.55, if (glow) 0.025 else 0.075, 40, -elapsed * 4.0, GOLD, fade, budget, 5)
    }

    /**
     * Five helical strands, offset by 2π/5, have radius sin(tπ), which is zero at t=0 and t=1, so
     * they pinch together at both endpoints. Seven rings slide along the path, wrapping back to
     * the source through the modulo.
     */
    private fun recall(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(elapsed, 0.015, 1.55, 0.3)
        val axis = dir(fx.target.subtract(fx.source)); val (u, v) = basis(axis)
        repeat(5) { strand ->
            val points = ArrayList<Vec3>(46)
            repeat(46) { i ->
                val t = i / 45.0
                val angle = t * Math.PI * 5.5 - elapsed * 10.0 + strand * Math.PI * 2.0 / 5.0
                points += fx.source.lerp(fx.target, t).add(0.0, 1.0 + sin(t * Math.PI) * 0.4, 0.0).add(u.scale(cos(angle) * sin(t * Math.PI) * (0.24 + 0.12 * fx.intensity))).add(v.scale(sin(angle) * sin(t * Math.PI) * (0.24 + 0.12 * fx.intensity)))
            }
            ribbon(buffer, matrix, points, if (glow) 0.014 else 0.045, if (strand % 2 == 0) DAYLIGHT else GOLD, fade, budget)
        }
        repeat(7) { i ->
            val t = (elapsed * 0.72 + i / 7.0) % 1.0
            val center = fx.source.lerp(fx.target, t).add(0.0, 1.0, 0.0)
            ring(buffer, matrix, center, axis, 0.18 + i * 0.055, if (glow) 0.018 else 0.055, 36, elapsed * 3.0, ICE, fade * 0.82, budget, 6)
        }
        runeDiamond(buffer, matrix, fx.target.add(0.0, 1.05, 0.0), 0.30 + elapsed * 0.12, if (glow) ICE else GOLD, fade, budget)
    }

    /**
     * Two arcs bow up to 2.1 blocks to opposite sides of the path. Both end near the target raised
     * by 1, where a ring spins in the direction given by its side.
     */
    private fun glaives(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(elapsed, 0.02, 1.18, 0.28)
        val axis = dir(fx.target.subtract(fx.source)); val (u, v) = basis(axis)
        repeat(2) { wing ->
            val side = if (wing == 0) -1.0 else 1.0
            val points = ArrayList<Vec3>(42)
            repeat(42) { i ->
                val t = i / 41.0
                points += fx.source.lerp(fx.target, t).add(0.0, 1.0 + sin(t * Math.PI) * .25, 0.0).add(u.scale(side * sin(t * Math.PI) * 2.1)).add(v.scale(sin(t * Math.PI * 2.0 + elapsed * 8.0) * 0.09))
            }
            ribbon(buffer, matrix, points, if (glow) 0.022 else 0.072, if (wing == 0) ICE else DAYLIGHT, fade, budget)
            // The last point has t=1, so sin(tπ) is about 0 and the tip sits near the raised
            // target, apart from the small v wobble.
            val tip = points.last()
            ring(buffer, matrix, tip, axis, 0.38 + elapsed * 0.18, if (glow) .025 else .085, 28, elapsed * (if (side > 0.0) 9.0 else -9.0), if (wing == 0) GOLD else ICE, fade, budget, 4)
        }
    }

    /**
     * A hexagon of radius 1.1 pulsing by ±0.08, with corners at 30° plus 60° steps and a slight
     * vertical jitter. Around it go an outer dashed ring and a small diamond on each corner.
     */
    private fun aegis(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(elapsed, 0.02, 1.05, 0.24)
        val center = fx.target.add(0.0, 1.0, 0.0)
        val hex = ArrayList<Vec3>(7)
        repeat(6) { i ->
            val angle = Math.PI / 6.0 + i * Math.PI * 2.0 / 6.0
            hex += center.add(cos(angle) * (1.1 + sin(elapsed * 2.0) * 0.08), sin(i * 1.6 + elapsed) * 0.12, sin(angle) * (1.1 + sin(elapsed * 2.0) * 0.08))
        }
        // (i + 1) % 6 joins corner 5 back to corner 0, closing the outline.
        repeat(6) { i -> line(buffer, matrix, hex[i], hex[(i + 1) % 6], if (glow) .03 else .09, if (i % 2 == 0) ICE else DAYLIGHT, fade, budget) }
        ring(buffer, matrix, center, Vec3(0.0, 1.0, 0.0), 1.46 + sin(elapsed * 3.0) * .08, if (glow) .018 else .055, 48, -elapsed * 2.0, GOLD, fade * .8, budget, 7)
        hex.forEachIndexed { i, p -> runeDiamond(buffer, matrix, p, 0.11 + 0.025 * sin(elapsed * 4 + i), if (i % 2 == 0) ICE else GOLD, fade, budget) }
    }

    /**
     * Four wavy strands arc from source to target, lifted up to 0.35 at mid-path, with a widening
     * ring at the target.
     */
    private fun arc(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(elapsed, 0.02, 1.22, 0.27)
        val axis = dir(fx.target.subtract(fx.source)); val (u, v) = basis(axis)
        repeat(4) { strand ->
            val points = ArrayList<Vec3>(28)
            repeat(28) { i ->
                val t = i / 27.0; val p = fx.source.lerp(fx.target, t).add(0.0, 1.05 + sin(t * Math.PI) * .35, 0.0)
                points += p.add(u.scale(sin(t * Math.PI * 3.0 + elapsed * 8.0 + strand) * 0.13)).add(v.scale(cos(t * Math.PI * 2.0 + strand) * 0.09))
            }
            ribbon(buffer, matrix, points, if (glow) .014 else .042, if (strand % 2 == 0) DAYLIGHT else GOLD, fade, budget)
        }
        ring(buffer, matrix, fx.target.add(0.0, 1.0, 0.0), axis, .50 + elapsed * .42, if (glow) .022 else .07, 42, elapsed * 4.0, ICE, fade, budget, 5)
    }

    /**
     * Centred 0.55 above the target: five expanding rings, plus twelve rays split into three
     * heights, -0.22, 0 and 0.22, by i % 3 - 1.
     */
    private fun helmet(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(elapsed, 0.02, 1.25, 0.28); val center = fx.target.add(0.0, 0.55, 0.0)
        repeat(5) { i -> ring(buffer, matrix, center, Vec3(0.0, 1.0, 0.0), 0.28 + i * 0.14 + elapsed * 0.16, if (glow) .018 else .055, 38, elapsed * (2.0 + i * 0.3), if (i % 2 == 0) ICE else GOLD, fade, budget, 5) }
        repeat(12) { i ->
            val angle = Math.PI * 2.0 * i / 12.0 + elapsed; val ray = Vec3(cos(angle), (i % 3 - 1) * 0.22, sin(angle)).normalize()
            line(buffer, matrix, center.add(ray.scale(0.32)), center.add(ray.scale(1.25 + elapsed * 0.8)), if (glow) .018 else .052, if (i % 3 == 0) GOLD else DAYLIGHT, fade * .8, budget)
        }
        runeDiamond(buffer, matrix, center, 0.34 + elapsed * .06, ICE, fade, budget)
    }

    /**
     * Fifteen rings shrink inward on a repeating cycle. Ring 0 starts at 4.6·1+0.2 = 4.8, and at
     * elapsed 1 it is 4.6·0.52+0.2 ≈ 2.59. Thirty long rays reach 4 + 7·elapsed blocks.
     */
    private fun eclipse(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(elapsed, 0.025, 1.80, 0.48); val center = fx.target.add(0.0, 1.05, 0.0)
        repeat(15) { i ->
            val radius = 4.6 * (1.0 - ((elapsed * 0.48 + i / 15.0) % 1.0)) + 0.2
            ring(buffer, matrix, center.add(0.0, sin(elapsed * 3 + i) * 0.08, 0.0), Vec3(0.0, 1.0, 0.0), radius, if (glow) .028 else .09, 58, -elapsed * (2.0 + i * .13), if (i % 4 == 0) GOLD else ECLIPSE, fade * (1.0 - i * .045), budget, 7)
        }
        repeat(30) { i ->
            val angle = Math.PI * 2.0 * i / 30.0 + elapsed * .45; val ray = Vec3(cos(angle), .15 + sin(i * 2.4) * .15, sin(angle))
            line(buffer, matrix, center.add(ray.scale(.3)), center.add(ray.scale(4.0 + elapsed * 7.0)), if (glow) .023 else .072, if (i % 4 == 0) GOLD else if (i % 2 == 0) ECLIPSE else EMBER, fade, budget)
        }
        runeDiamond(buffer, matrix, center, 0.7 + elapsed * .2, if (glow) ECLIPSE else SILVER, fade, budget)
    }

    /**
     * Unlike the other types it centres on source, not target: fourteen rapidly expanding rings
     * and twenty-six radial rays.
     */
    private fun death(buffer: BufferBuilder, matrix: Matrix4f, fx: Fx, elapsed: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(elapsed, 0.02, 1.50, 0.5); val center = fx.source.add(0.0, .75, 0.0)
        repeat(14) { i ->
            val yOffset = i * .05; ring(buffer, matrix, center.add(0.0, yOffset, 0.0), Vec3(0.0, 1.0, 0.0), .28 + elapsed * (3.4 + i * .2), if (glow) .028 else .09, 54, elapsed * (1.8 + i * .11), if (i % 3 == 0) ICE else GOLD, fade * (1 - i * .045), budget, 6)
        }
        repeat(26) { i ->
            val angle = Math.PI * 2.0 * i / 26.0; val ray = Vec3(cos(angle), .2 + sin(i * 2.1) * .1, sin(angle)).normalize()
            line(buffer, matrix, center.add(ray.scale(.2)), center.add(ray.scale(1.2 + elapsed * 7.0)), if (glow) .024 else .07, if (i % 2 == 0) DAYLIGHT else GOLD, fade, budget)
        }
    }

    /**
     * Draws a rhombus in the world X-Y plane, half-width size and half-height 0.55·size, at a
     * fixed 0.035 width in both passes.
     */
    private fun runeDiamond(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, size: Double, color: Rgb, alpha: Double, budget: Budget) {
        line(buffer, matrix, c.add(-size, 0.0, 0.0), c.add(0.0, size * 0.55, 0.0), .035, color, alpha, budget)
        line(buffer, matrix, c.add(0.0, size * 0.55, 0.0), c.add(size, 0.0, 0.0), .035, color, alpha, budget)
        line(buffer, matrix, c.add(size, 0.0, 0.0), c.add(0.0, -size * 0.55, 0.0), .035, color, alpha, budget)
        line(buffer, matrix, c.add(0.0, -size * 0.55, 0.0), c.add(-size, 0.0, 0.0), .035, color, alpha, budget)
    }

    /**
     * Builds an annulus from radius-width to radius+width in the plane normal to axis, with spin
     * rotating the start angle. When gap is positive, segments with i % gap == 0 are skipped; 52
     * segments with gap 6 skip 9 and draw 43.
     */
    private fun ring(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, axis: Vec3, radius: Double, width: Double, segments: Int, spin: Double, color: Rgb, alpha: Double, budget: Budget, gap: Int) {
        val (u, v) = basis(axis)
        repeat(segments) { i ->
            // Every gap-th segment is left out to break the ring into dashes.
            if (gap > 0 && i % gap == 0) return@repeat
            val a0 = spin + Math.PI * 2.0 * i / segments; val a1 = spin + Math.PI * 2.0 * (i + 1) / segments
            val d0 = u.scale(cos(a0)).add(v.scale(sin(a0))); val d1 = u.scale(cos(a1)).add(v.scale(sin(a1)))
            quad(buffer, matrix, c.add(d0.scale(radius - width)), c.add(d0.scale(radius + width)), c.add(d1.scale(radius + width)), c.add(d1.scale(radius - width)), color, alpha, budget)
        }
    }

    /**
     * Emits one quad per consecutive point pair. Each quad is widened along the cross product of
     * the segment and the view direction, so it faces the camera.
     */
    private fun ribbon(buffer: BufferBuilder, matrix: Matrix4f, points: List<Vec3>, width: Double, color: Rgb, alpha: Double, budget: Budget) {
        for (i in 0 until points.lastIndex) {
            val axis = dir(points[i + 1].subtract(points[i])); var side = axis.cross(dir(camera.subtract(points[i])))
            // When the segment points straight at the camera the cross product vanishes, so the
            // world up axis gives the width direction instead.
            if (side.lengthSqr() < 1.0E-8) side = axis.cross(Vec3(0.0, 1.0, 0.0))
            side = dir(side).scale(width)
            quad(buffer, matrix, points[i].subtract(side), points[i].add(side), points[i + 1].add(side), points[i + 1].subtract(side), color, alpha, budget)
        }
    }

    private fun line(buffer: BufferBuilder, matrix: Matrix4f, start: Vec3, end: Vec3, width: Double, color: Rgb, alpha: Double, budget: Budget) {
        // Endpoints closer than about 3e-5 would yield no usable direction, so the line is
        // skipped.
        if (start.distanceToSqr(end) < 1.0E-9) return
        val axis = dir(end.subtract(start)); var side = axis.cross(dir(camera.subtract(start.add(end).scale(.5))))
        if (side.lengthSqr() < 1.0E-8) side = axis.cross(Vec3(0.0, 1.0, 0.0)); side = dir(side).scale(width)
        quad(buffer, matrix, start.subtract(side), start.add(side), end.add(side), end.subtract(side), color, alpha, budget)
    }

    /**
     * Emits two triangles, a-b-c and a-c-d. Near-invisible quads return before spending any
     * budget.
     */
    private fun quad(buffer: BufferBuilder, matrix: Matrix4f, a: Vec3, b: Vec3, c: Vec3, d: Vec3, color: Rgb, alpha: Double, budget: Budget) {
        if (alpha <= .002 || !budget.take(6)) return
        vertex(buffer, matrix, a, color, alpha); vertex(buffer, matrix, b, color, alpha); vertex(buffer, matrix, c, color, alpha)
        vertex(buffer, matrix, a, color, alpha); vertex(buffer, matrix, c, color, alpha); vertex(buffer, matrix, d, color, alpha)
    }

    /**
     * Positions are written relative to the camera, and alpha is clamped and scaled, so 0.5
     * becomes 127.
     */
    private fun vertex(buffer: BufferBuilder, matrix: Matrix4f, p: Vec3, c: Rgb, alpha: Double) =
        buffer.vertex(matrix, (p.x - camera.x).toFloat(), (p.y - camera.y).toFloat(), (p.z - camera.z).toFloat())
            .color(c.r, c.g, c.b, (255.0 * alpha.coerceIn(.0, 1.0)).toInt()).endVertex()

    /**
     * Returns two unit vectors perpendicular to axis and to each other. For the vertical axis
     * (0,1,0) the up cross product is zero, so it falls back to X, giving u=(0,0,-1) and
     * v=(-1,0,0), which makes the rings horizontal.
     */
    private fun basis(axis: Vec3): Pair<Vec3, Vec3> {
        val n = dir(axis); var u = n.cross(Vec3(0.0, 1.0, 0.0))
        if (u.lengthSqr() < 1.0E-8) u = n.cross(Vec3(1.0, 0.0, 0.0)); u = dir(u)
        return u to dir(n.cross(u))
    }

    /**
     * Near-zero vectors map to up instead of producing NaN from normalize.
     */
    private fun dir(v: Vec3): Vec3 = if (v.lengthSqr() < 1.0E-12) Vec3(0.0, 1.0, 0.0) else v.normalize()

    private fun Vec3.isFinite() = x.isFinite() && y.isFinite() && z.isFinite()
    /**
     * Converts nanoseconds to seconds, clamped at zero.
     */
    private fun age(now: Long, fx: Fx) = max(0L, now - fx.born).toDouble() / 1_000_000_000.0
    /**
     * Entries match the length argument of each type's envelope, so an effect has faded out by the
     * time it is removed. Out-of-range types are clamped to index 0 or 8.
     */
    private fun lifetime(type: Int) = doubleArrayOf(1.35, 1.0, 1.55, 1.18, 1.05, 1.25, 1.22, 1.50, 1.80)[type.coerceIn(0, 8)]
    /**
     * Multiplies a smoothed fade-in by a smoothed fade-out. For transform at elapsed 1.2, the
     * fade-in is saturated and (1.35-1.2)/0.32 ≈ 0.469 smooths to about 0.45.
     */
    private fun envelope(elapsed: Double, fadeIn: Double, length: Double, fadeOut: Double) = smooth((elapsed / fadeIn).coerceIn(0.0, 1.0)) * smooth(((length - elapsed) / fadeOut).coerceIn(0.0, 1.0))
    /**
     * Smoothstep, 3x² - 2x³, on the clamped input.
     */
    private fun smooth(x: Double) = x.coerceIn(0.0, 1.0).let { it * it * (3.0 - 2.0 * it) }
}
