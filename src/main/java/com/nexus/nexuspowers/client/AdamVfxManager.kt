/*
 * Draws short-lived world-space effects made of lines, rings and cones, queued by spawn and drawn
 * on every level render. spawn checks input and appends an effect to a list capped at 96 entries.
 * On each AFTER_PARTICLES render, the list drops expired effects and keeps up to 64 that are near
 * the camera and inside the frustum. It draws them twice: a dark pass with normal blending, then
 * an additive glow pass. Each type routes through draw to a builder that combines primitives
 * ending in quad and vertex. The camera field is set only during render and read by several
 * helpers, so those helpers give camera-relative results only inside render.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import java.util.concurrent.CopyOnWriteArrayList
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

@Mod.EventBusSubscriber(modid = "nexuspowers", value = [Dist.CLIENT])
object AdamVfxManager {
    /**
     * spawn accepts only ids from GUITAR_SLASH through FLIGHT, so any new id must keep that range
     * contiguous or change the check.
     */
    const val GUITAR_SLASH = 0
    const val ANGELIC_BLAST = 1
    const val PORTAL = 2
    const val EXORCISTS = 3
    const val FLIGHT = 4

    /**
     * age() measures time from born, which is taken from System.nanoTime when the effect is
     * constructed, so spawn time is the start of the animation.
     */
    private data class Effect(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Double,
        val born: Long = System.nanoTime()
    )
    /**
     * Components are 0–255 and go straight to BufferBuilder.color; alpha is supplied separately
     * per vertex.
     */
    private data class Rgb(val r: Int, val g: Int, val b: Int)

    /**
     * INK and BLACK are the dark-pass colors, the rest are glow colors; guitarPick compares
     * against BLACK with data-class equality to choose a thicker stroke.
     */
    private val INK = Rgb(20, 14, 5)
    private val GOLD = Rgb(255, 203, 34)
    private val AMBER = Rgb(255, 126, 12)
    private val PEARL = Rgb(255, 250, 218)
    private val HEAVEN = Rgb(255, 244, 146)
    private val BLACK = Rgb(2, 2, 1)
    /**
     * A copy-on-write list lets spawn append while render iterates; with at most 96 entries the
     * per-write copy stays small.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * Camera world position for the current render only; vertex subtracts it, and line, ribbon and
     * portal use it to face the camera. It is reset to ZERO after each render.
     */
    private var camera = Vec3.ZERO

    /**
     * Invalid type or non-finite coordinates or intensity are dropped silently; intensity is
     * clamped to 0.2..3.0, so 5f becomes 3.0 and 0f becomes 0.2.
     */
    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        if (type !in GUITAR_SLASH..FLIGHT || !source.finite() || !target.finite() ||
            !intensity.isFinite()
        ) return
        // add appends, so index 0 is the oldest effect; the loop keeps evicting until there is
        // room, holding the list at 96 or fewer.
        while (effects.size >= 96) effects.removeAt(0)
        effects.add(Effect(type, source, target, seed, intensity.toDouble().coerceIn(0.2, 3.0)))
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // With no effects the method returns before any GL state is touched.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return
        val now = System.nanoTime()
        // Expiry uses the per-type lifetime, e.g. a PORTAL aged 2.5 s exceeds 2.45 and is removed;
        // this runs before culling, so offscreen effects expire too.
        effects.removeIf { age(now, it) > life(it.type) }
        camera = event.camera.position
        // 36 864 is 192 squared, so an effect stays when either endpoint is within 192 blocks; the
        // frustum test uses the inflated bounds and at most 64 survive, oldest first.
        val visible = effects.asSequence()
            .filter { minOf(it.source.distanceToSqr(camera), it.target.distanceToSqr(camera)) < 36_864.0 }
            .filter { event.frustum.isVisible(bounds(it)) }
            .take(64)
            .toList()
        // camera is cleared on this early exit as well, so no stale position remains between
        // frames.
        if (visible.isEmpty()) { camera = Vec3.ZERO; return }

        // A copy of the current shader color is kept so the finally block can restore it.
        val old = RenderSystem.getShaderColor().clone()
        event.poseStack.pushPose()
        try {
            // First pass draws the dark ink layer, second the additive glow layer.
            for (glow in listOf(false, true)) {
                // begin must run first: it sets the shader and blend state and starts the shared
                // builder in TRIANGLES/POSITION_COLOR mode.
                begin(glow)
                val buf = Tesselator.getInstance().builder
                // Each pass gets 44 000 vertices, about 7 333 quads; once spent, later quads are
                // skipped, so effects late in the list lose geometry first.
                val budget = Budget(44_000)
                for (effect in visible) {
                    val pose = event.poseStack.last().pose()
                    draw(buf, pose, effect, age(now, effect), glow, budget)
                }
                // Draws everything buffered since begin in one batch.
                Tesselator.getInstance().end()
            }
        } finally {
            // Runs even if drawing throws, leaving depth writes, depth test and culling on and
            // blending reset and off.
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
     * Glow uses SRC_ALPHA, ONE so overlaps add up brighter and skips depth writes so glow never
     * hides other geometry; culling is off so quads show from both sides whatever their vertex
     * order.
     */
    private fun begin(glow: Boolean) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader)
        RenderSystem.enableBlend()
        if (glow) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE)
            RenderSystem.depthMask(false)
        } else {
            RenderSystem.defaultBlendFunc()
            RenderSystem.depthMask(true)
        }
        RenderSystem.enableDepthTest()
        RenderSystem.disableCull()
        Tesselator.getInstance().builder.begin(VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.POSITION_COLOR)
    }

    /**
     * Unknown types draw nothing; spawn already rejects them.
     */
    private fun draw(
        buf: BufferBuilder,
        pose: Matrix4f,
        effect: Effect,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) = when (effect.type) {
        GUITAR_SLASH -> slash(buf, pose, effect, age, glow, budget)
        ANGELIC_BLAST -> blast(buf, pose, effect, age, glow, budget)
        PORTAL -> portal(buf, pose, effect, age, glow, budget)
        EXORCISTS -> exorcists(buf, pose, effect, age, glow, budget)
        FLIGHT -> flight(buf, pose, effect, age, glow, budget)
        else -> {}
    }

    private fun slash(
        buf: BufferBuilder,
        pose: Matrix4f,
        effect: Effect,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        // reveal eases from 0 to 1 over 0.18 s, moving head from source to target.
        val fade = envelope(age, 0.018, life(0), 0.30)
        val reveal = smooth((age / 0.18).coerceIn(0.0, 1.0))
        val axis = direction(effect.target.subtract(effect.source))
        val (u, v) = basis(axis)
        val head = effect.source.lerp(effect.target, reveal)
        for (strand in 0..5) {
            // At intensity 1 the six strand offsets are -0.40, -0.24, -0.08, 0.08, 0.24 and 0.40;
            // ends pull in to 28% of that at head, so the strands converge.
            val offset = (strand - 2.5) * 0.16 * effect.intensity
            val start = effect.source.add(u.scale(offset)).add(v.scale(abs(offset) * 0.12))
            val end = head.add(u.scale(offset * 0.28))
            line(buf, pose, start, end, if (glow) 0.018 else 0.065,
                if (glow) if (strand % 2 == 0) GOLD else PEARL else INK,
                fade * (0.95 - strand * 0.045), budget)
        }
        for (front in 0..4) {
            // Each pick loops along the path every 1/2.1 ≈ 0.48 s, staggered by 0.18; clamping to
            // reveal stops picks passing the head, and size peaks at mid-path at 1.63 × intensity.
            val t = ((age * 2.1 + front * 0.18) % 1.0).coerceAtMost(reveal)
            val c = effect.source.lerp(effect.target, t)
            guitarPick(buf, pose, c, u, v,
                (0.38 + sin(t * Math.PI) * 1.25) * effect.intensity,
                if (glow) if (front % 2 == 0) PEARL else GOLD else BLACK,
                fade * (1.0 - t * 0.55), budget)
        }
        // Trapezoid blade 0.82 behind head: 2.9 × intensity wide at the back, narrowing to 0.48 at
        // head.
        val bladeBack = head.subtract(axis.scale(0.82))
        quad(buf, pose,
            bladeBack.subtract(u.scale(1.45 * effect.intensity)),
            bladeBack.add(u.scale(1.45 * effect.intensity)),
            head.add(u.scale(0.24)), head.subtract(u.scale(0.24)),
            if (glow) HEAVEN else INK, fade * if (glow) 0.68 else 0.82, budget)
    }

    private fun blast(
        buf: BufferBuilder,
        pose: Matrix4f,
        effect: Effect,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val fade = envelope(age, 0.012, life(1), 0.42)
        val axis = direction(effect.target.subtract(effect.source))
        val pulse = 1.0 + sin(age * 30.0) * 0.06
        // Seven nested cones: radius falls from 2.2 to 0.58, pulses ±6%, segments rise from 12 to
        // 24 and alpha from 0.36 to 0.84.
        for (layer in 0..6) {
            val d = (2.2 - layer * 0.27) * pulse
            val count = 12 + layer * 2
            val spin = age * (0.35 + layer * 0.11)
            val color = if (glow) when (layer % 3) {
                0 -> GOLD; 1 -> PEARL; else -> HEAVEN
            } else if (layer < 2) BLACK else INK
            beam(buf, pose, effect.source, effect.target, d, count, spin, color,
                fade * (0.36 + layer * 0.08), budget)
        }
        for (band in 0..8) {
            // Nine rings spaced 1/9 apart sweep the axis 2.45 times per second, shrinking from
            // radius 2.72 at source to 0.62 at target.
            val t = (age * 2.45 + band / 9.0) % 1.0
            val center = effect.source.lerp(effect.target, t)
            ring(buf, pose, center, axis, 0.62 + (1.0 - t) * 2.1,
                if (glow) 0.03 else 0.12, 44, if (glow) {
                    if (band % 2 == 0) PEARL else GOLD } else BLACK,
                fade * (1.0 - t * 0.48), budget)
        }
        val (u, v) = basis(axis)
        // Twelve spokes 30° apart span 2.0 to 3.8 from source and turn at 1.2 rad/s.
        for (spoke in 0..11) {
            val a = spoke * Math.PI / 6.0 + age * 1.2
            val d = u.scale(cos(a)).add(v.scale(sin(a)))
            line(buf, pose, effect.source.add(d.scale(2.0)), effect.source.add(d.scale(3.8)),
                if (glow) 0.026 else 0.08, if (glow) AMBER else INK, fade, budget)
        }
    }

    private fun portal(
        buf: BufferBuilder,
        pose: Matrix4f,
        effect: Effect,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        // Only source is used; grow scales the base rings up from zero over 0.38 s, and ring skips
        // them while the radius is about zero.
        val fade = envelope(age, 0.04, life(2), 0.50)
        val grow = smooth((age / 0.38).coerceIn(0.0, 1.0))
        val c = effect.source.add(0.0, 0.06, 0.0)
        for (layer in 0..4) {
            val vec = c.add(0.0, layer * 0.025, 0.0)
            ring(buf, pose, vec, Vec3(0.0, 1.0, 0.0), (1.1 + layer * 0.32) * grow,
                if (glow) 0.025 else 0.10, 52, if (glow) {
                    if (layer % 2 == 0) GOLD else PEARL} else INK,
                fade * (1.0 - layer * 0.10), budget)
        }
        // Horizontal direction toward the camera; with the camera straight above c, both facing
        // and side fall back to the up vector.
        val facing = direction(Vec3(camera.x - c.x, 0.0, camera.z - c.z))
        val side = direction(facing.cross(Vec3(0.0, 1.0, 0.0)))
        val up = Vec3(0.0, 1.0, 0.0)
        val center = c.add(0.0, 1.70, 0.0)
        // Closed kite centred 1.76 above source: top 1.55 up, sides 1.18 out and 0.32 down, bottom
        // 1.42 down; the first point is repeated to close it.
        val outline = listOf(center.add(up.scale(1.55)), center.add(side.scale(1.18))
            .subtract(up.scale(0.32)), center.subtract(up.scale(1.42)),
            center.subtract(side.scale(1.18)).subtract(up.scale(0.32)),
            center.add(up.scale(1.55)))
        for (i in 0 until outline.lastIndex) line(buf, pose, outline[i], outline[i + 1],
            if (glow) 0.04 else 0.13, if (glow) PEARL else BLACK, fade, budget)
        for (rung in 0..6) {
            // Seven rungs from -1.15 to 1.13 relative to center, each 1.44 wide.
            val yy = -1.15 + rung * 0.38
            val p1 = center.add(side.scale(-0.72)).add(up.scale(yy))
            val p2 = center.add(side.scale(0.72)).add(up.scale(yy))
            line(buf, pose, p1, p2, if (glow) 0.018 else 0.055, if (glow) GOLD else INK,
                fade * 0.68, budget)
        }
    }

    private fun exorcists(
        buf: BufferBuilder,
        pose: Matrix4f,
        effect: Effect,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val fade = envelope(age, 0.025, life(3), 0.40)
        for (i in 0..2) {
            // Three stations 120° apart on a 2.3-radius circle around source, orbiting at 0.22
            // rad/s.
            val a = i * Math.PI * 2.0 / 3.0 + age * 0.22
            val c = effect.source.add(cos(a) * 2.3, 0.05, sin(a) * 2.3)
            // The pillar top starts 3.8 above c and eases down to c over 0.55 s.
            val drop = 3.8 * smooth((1.0 - age / 0.55).coerceIn(0.0, 1.0))
            for (band in 0..2) {
                val vec = c.add(0.0, band * 0.06, 0.0)
                ring(buf, pose, vec, Vec3(0.0, 1.0, 0.0), (0.8 + band * 0.34) * effect.intensity,
                    if (glow) 0.025 else 0.10, 40, if (glow) {
                        if (band == 1) PEARL else GOLD } else INK, fade, budget)
            }
            val vec = c.add(0.0, drop, 0.0)
            val vec1 = c.add(0.0, 0.08, 0.0)
            line(buf, pose, vec, vec1, if (glow) 0.035 else 0.13,
                if (glow) HEAVEN else BLACK, fade, budget)
            val vec2 = c.add(0.0, 2.25, 0.0)
            // Adding i to age offsets each halo's spoke rotation by one radian.
            halo(buf, pose, vec2, 0.58, age + i, glow, fade, budget)
        }
    }

    private fun flight(
        buf: BufferBuilder,
        pose: Matrix4f,
        effect: Effect,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val fade = envelope(age, 0.012, life(4), 0.17)
        // Horizontal travel direction; when source and target are nearly vertically aligned it
        // falls back to +z.
        val forward = effect.target.subtract(effect.source).let { Vec3(it.x, 0.0, it.z) }
            .let { if (it.lengthSqr() < 1.0E-7) Vec3(0.0, 0.0, 1.0) else it.normalize() }
        val side = direction(forward.cross(Vec3(0.0, 1.0, 0.0)))
        for (wing in 0..1) {
            // s mirrors the wing to either side.
            val s = if (wing == 0) -1.0 else 1.0
            val root = effect.source.add(side.scale(s * 0.17))
            val points = ArrayList<Vec3>()
            for (step in 0..7) {
                val t = step / 7.0
                // Eight points run from 0.39 to 1.57 sideways and 0.48 back; height arcs up, then
                // ends 0.64 below the start.
                points.add(root.add(side.scale(s * (0.22 + t * 1.18)))
                    .add(forward.scale(-t * 0.48))
                    .add(0.0, 0.08 + sin(t * Math.PI) * 0.42 - t * 0.72, 0.0))
            }
            ribbon(buf, pose, points, if (glow) 0.035 else 0.14,
                if (glow) if (wing == 0) GOLD else PEARL else INK, fade, budget)
            for (feather in 0..3) {
                // t = 0.28, 0.45, 0.62, 0.79 picks points 1, 3, 4 and 5 by truncation.
                val t = 0.28 + feather * 0.17
                val p = points[(t * 7.0).toInt().coerceIn(0, 7)]
                val vec1 = p.add(forward.scale(-0.22 - feather * 0.10))
                    .add(0.0, -0.34 - feather * 0.12, 0.0)
                line(buf, pose, p, vec1, if (glow) 0.022 else 0.075,
                    if (glow) HEAVEN else BLACK, fade, budget)
            }
        }
        for (band in 0..2) {
            val vec1 = effect.source.add(0.0, -0.08 - band * 0.10, 0.0)
            // Three rings under source grow by 0.55 per second.
            ring(buf, pose, vec1, Vec3(0.0, 1.0, 0.0), 0.38 + band * 0.22 + age * 0.55,
                if (glow) 0.022 else 0.07, 28, if (glow) GOLD else INK,
                fade * (1.0 - band * 0.18), budget)
        }
    }

    /**
     * Horizontal ring plus eight ticks 45° apart from 0.76 to 1.28 of radius, rotated by spin.
     */
    private fun halo(
        buf: BufferBuilder,
        pose: Matrix4f,
        center: Vec3,
        radius: Double,
        spin: Double,
        glow: Boolean,
        alpha: Double,
        budget: Budget
    ) {
        ring(buf, pose, center, Vec3(0.0, 1.0, 0.0), radius,
            if (glow) 0.03 else 0.10, 40, if (glow) GOLD else INK, alpha, budget)
        for (i in 0..7) {
            val x = i * Math.PI / 4.0 + spin
            val d = Vec3(cos(x), 0.0, sin(x))
            val vec = center.add(d.scale(radius * 0.76))
            val vec1 = center.add(d.scale(radius * 1.28))
            line(buf, pose, vec, vec1, if (glow) 0.018 else 0.055,
                if (glow) PEARL else BLACK, alpha, budget)
        }
    }

    private fun guitarPick(
        buf: BufferBuilder,
        pose: Matrix4f,
        center: Vec3,
        u: Vec3,
        v: Vec3,
        scale: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        // Triangle outline with apex along v and base corners along ±u; the apex is repeated so
        // three lines close it.
        val points = listOf(center.add(v.scale(scale)),
            center.add(u.scale(scale * 0.86)).subtract(v.scale(scale * 0.62)),
            center.subtract(u.scale(scale * 0.86)).subtract(v.scale(scale * 0.62)),
            center.add(v.scale(scale)))
        for (i in 0 until points.lastIndex) line(buf, pose, points[i], points[i + 1],
            if (color == BLACK) 0.085 else 0.025, color, alpha, budget)
    }

    private fun ribbon(
        buf: BufferBuilder,
        pose: Matrix4f,
        points: List<Vec3>,
        width: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        // Fewer than two points cannot form a segment.
        if (points.size < 2) return
        for (i in 0 until points.lastIndex) {
            val prev = points[i]
            val next = points[i + 1]
            val tangent = direction(next.subtract(prev))
            val toCamera = camera.subtract(prev.add(next).scale(0.5))
            // Each segment faces the camera by crossing its tangent with the view direction, using
            // world up when the two are parallel.
            var across = tangent.cross(direction(toCamera))
            if (across.lengthSqr() < 1.0E-8) across = tangent.cross(Vec3(0.0, 1.0, 0.0))
            across = direction(across)
            // Width tapers to 45% at the end: with 8 points, segment 0 spans 1.0 to about 0.921
            // and the last ends at 0.45.
            val ta = 1.0 - i.toDouble() / points.lastIndex * 0.55
            val tb = 1.0 - (i + 1).toDouble() / points.lastIndex * 0.55
            quad(buf, pose,
                prev.subtract(across.scale(width * ta)), prev.add(across.scale(width * ta)),
                next.add(across.scale(width * tb)), next.subtract(across.scale(width * tb)),
                color, alpha, budget)
        }
    }

    /**
     * Open cone of count quads around the start–end axis: full radius at start, 0.68 of it at end,
     * rotated by spin.
     */
    private fun beam(
        buf: BufferBuilder,
        pose: Matrix4f,
        start: Vec3,
        end: Vec3,
        radius: Double,
        count: Int,
        spin: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val axis = direction(end.subtract(start))
        val (u, v) = basis(axis)
        for (i in 0 until count) {
            val a0 = spin + i * Math.PI * 2.0 / count
            val a1 = spin + (i + 1) * Math.PI * 2.0 / count
            val d0 = u.scale(cos(a0)).add(v.scale(sin(a0)))
            val d1 = u.scale(cos(a1)).add(v.scale(sin(a1)))
            quad(buf, pose, start.add(d0.scale(radius)), start.add(d1.scale(radius)),
                end.add(d1.scale(radius * 0.68)), end.add(d0.scale(radius * 0.68)),
                color, alpha, budget)
        }
    }

    private fun ring(
        buf: BufferBuilder,
        pose: Matrix4f,
        center: Vec3,
        axis: Vec3,
        radius: Double,
        width: Double,
        count: Int,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        // Zero or tiny radius draws nothing.
        if (radius <= 0.001) return
        val (u, v) = basis(axis)
        for (i in 0 until count) {
            val a0 = i * Math.PI * 2.0 / count
            val a1 = (i + 1) * Math.PI * 2.0 / count
            val d0 = u.scale(cos(a0)).add(v.scale(sin(a0)))
            val d1 = u.scale(cos(a1)).add(v.scale(sin(a1)))
            // Annulus from radius − width to radius + width in the plane normal to axis.
            quad(buf, pose,
                center.add(d0.scale(radius - width)), center.add(d0.scale(radius + width)),
                center.add(d1.scale(radius + width)), center.add(d1.scale(radius - width)),
                color, alpha, budget)
        }
    }

    /**
     * Camera-facing strip of half-width width; zero-length segments are skipped, and world up is
     * used when the view runs along the line.
     */
    private fun line(
        buf: BufferBuilder,
        pose: Matrix4f,
        start: Vec3,
        end: Vec3,
        width: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        if (start.distanceToSqr(end) < 1.0E-9) return
        val dir = direction(end.subtract(start))
        val toCamera = camera.subtract(start.add(end).scale(0.5))
        var side = dir.cross(direction(toCamera))
        if (side.lengthSqr() < 1.0E-8) side = dir.cross(Vec3(0.0, 1.0, 0.0))
        side = direction(side).scale(width)
        quad(buf, pose, start.subtract(side), start.add(side), end.add(side), end.subtract(side),
            color, alpha, budget)
    }

    private fun quad(
        buf: BufferBuilder,
        pose: Matrix4f,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        d: Vec3,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        // A transparent quad spends no budget; the check comes before any vertex so all six are
        // written or none, keeping TRIANGLES whole.
        if (alpha <= 0.002 || !budget.take(6)) return
        // Two triangles, a-b-c and a-c-d.
        vertex(buf, pose, a, color, alpha)
        vertex(buf, pose, b, color, alpha)
        vertex(buf, pose, c, color, alpha)
        vertex(buf, pose, a, color, alpha)
        vertex(buf, pose, c, color, alpha)
        vertex(buf, pose, d, color, alpha)
    }

    /**
     * Positions go out camera-relative so float precision holds far from the world origin; alpha
     * 0.5 becomes 127.
     */
    private fun vertex(buf: BufferBuilder, pose: Matrix4f, point: Vec3, color: Rgb, alpha: Double) {
        buf.vertex(pose,
            (point.x - camera.x).toFloat(),
            (point.y - camera.y).toFloat(),
            (point.z - camera.z).toFloat()
        ).color(color.r, color.g, color.b, (alpha.coerceIn(0.0, 1.0) * 255.0).toInt()).endVertex()
    }

    /**
     * Returns two unit vectors perpendicular to vector and to each other, using the x axis when
     * vector is near vertical; for (0,1,0) that gives u = (0,0,-1) and v = (-1,0,0), the xz plane.
     */
    private fun basis(vector: Vec3): Pair<Vec3, Vec3> {
        val n = direction(vector)
        var u = n.cross(Vec3(0.0, 1.0, 0.0))
        if (u.lengthSqr() < 1.0E-7) u = n.cross(Vec3(1.0, 0.0, 0.0))
        u = u.normalize()
        return u to direction(n.cross(u))
    }

    /**
     * Near-zero vectors give world up instead of the result of normalizing a zero vector.
     */
    private fun direction(v: Vec3) =
        if (v.lengthSqr() < 1.0E-12) Vec3(0.0, 1.0, 0.0) else v.normalize()
    private fun Vec3.finite() =
        x.isFinite() && y.isFinite() && z.isFinite()
    /**
     * Box over both endpoints, widened 8 blocks for ANGELIC_BLAST and EXORCISTS and 5 for other
     * types.
     */
    private fun bounds(effect: Effect): AABB = AABB(
        min(effect.source.x, effect.target.x),
        min(effect.source.y, effect.target.y),
        min(effect.source.z, effect.target.z),
        max(effect.source.x, effect.target.x),
        max(effect.source.y, effect.target.y),
        max(effect.source.z, effect.target.z)
    ).inflate(if (effect.type == ANGELIC_BLAST || effect.type == EXORCISTS) 8.0 else 5.0)
    /**
     * Seconds since spawn, never negative.
     */
    private fun age(now: Long, effect: Effect) = (now - effect.born).coerceAtLeast(0L) / 1.0e9
    /**
     * Lifetime in seconds; FLIGHT and any other id get 0.50.
     */
    private fun life(type: Int) =
        when (type) {
            GUITAR_SLASH -> 0.82
            ANGELIC_BLAST -> 1.30
            PORTAL -> 2.45
            EXORCISTS -> 1.50
            else -> 0.50
        }
    /**
     * Product of eased fade-in and fade-out; fade-in lasts at least 0.14 s when life exceeds 1.4,
     * else 0.055, so every fadeIn passed here is raised to that floor. Slash at 0.6 s: (0.82 −
     * 0.6)/0.30 = 0.733, eased to 0.824.
     */
    private fun envelope(age: Double, fadeIn: Double, life: Double, fadeOut: Double): Double {
        val entrance = maxOf(fadeIn, if (life > 1.4) 0.14 else 0.055)
        return smooth((age / entrance).coerceIn(0.0, 1.0)) *
            smooth(((life - age) / fadeOut).coerceIn(0.0, 1.0))
    }
    /**
     * Smoothstep 3x² − 2x³ on input clamped to 0..1; 0.5 gives 0.5.
     */
    private fun smooth(value: Double): Double {
        val x = value.coerceIn(0.0, 1.0)
        return x * x * (3.0 - 2.0 * x)
    }

    // Caps the number of vertices emitted in one render pass.
    private class Budget(private val max: Int) {
        /**
         * Vertices reserved so far in this pass.
         */
        var used = 0
        /**
         * All-or-nothing reservation, so used never exceeds max.
         */
        fun take(n: Int): Boolean {
            if (used + n > max) return false
            used += n
            return true
        }
    }
}
