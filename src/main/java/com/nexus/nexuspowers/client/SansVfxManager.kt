/*
 * Keeps a list of short-lived ability effects and redraws them every frame until each one's
 * lifetime runs out. spawn checks and appends records, and render expires old ones, culls by range
 * and frustum, and replays the survivors in two passes. Each numbered type maps to a builder that
 * combines rings, prisms, lines and diamonds, and every primitive ends in quad, which writes two
 * triangles into the shared buffer that begin opened. The camera field is set at the start of
 * render and read by the builders and vertex for facing and camera-relative positions, then reset
 * when drawing ends. Builders choose the dark or bright palette from the glow flag, which is the
 * pass's additive flag.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Matrix4f
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Client-side geometry for the Sans ability effects: each frame draws a dark
// translucent pass followed by an additive glow pass, capped by a vertex budget.
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "nexuspowers")
object SansVfxManager {

    private data class Rgb(val r: Int, val g: Int, val b: Int)

    /**
     * Counts vertices against a fixed limit. take is all-or-nothing: with limit 72,000 and used
     * 71,998, take(6) would reach 72,004, so it returns false and leaves used unchanged, and the
     * whole quad is skipped.
     */
    private class Budget(private val limit: Int) {
        var used = 0

        fun take(n: Int): Boolean {
            if (used + n > limit) return false
            used += n
            return true
        }
    }

    /**
     * born is stamped with System.nanoTime() when the record is built, and age and expiry are
     * measured from it. type selects both the builder in draw and the lifetime in life.
     */
    private data class Effect(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Double,
        val born: Long = System.nanoTime(),
    )

    private val BLACK = Rgb(1, 3, 12)
    private val NAVY  = Rgb(2, 15, 38)
    private val BLUE  = Rgb(19, 92, 255)
    private val CYAN  = Rgb(25, 210, 255)
    private val WHITE = Rgb(250, 255, 255)
    private val YELLOW = Rgb(255, 224, 42)

    /**
     * spawn appends to this list and render removes from it. Iterating a CopyOnWriteArrayList
     * walks a snapshot, so a spawn during drawing does not disturb the loop.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * Holds the position read by render for the current frame. line, vertex and the camera-facing
     * builders read it, so it is only meaningful between its assignment in render and the reset in
     * the finally block.
     */
    private var camera = Vec3.f_82478_

    /**
     * Silently drops a type outside 0..6 and any non-finite coordinate or intensity, so NaN never
     * reaches coerceIn. It then evicts the oldest records until fewer than 84 remain, keeping at
     * most 84. Intensity is clamped, so 5.0 becomes 3.0 and 0.0 becomes 0.15.
     */
    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        if (type !in 0..6) return
        if (!finite(source) || !finite(target)) return
        if (!intensity.isFinite()) return
        while (effects.size >= 84) effects.removeAt(0)
        effects += Effect(type, source, target, seed, intensity.toDouble().coerceIn(0.15, 3.0))
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // Drawing only at this one stage keeps each effect from being emitted again by other stage
        // events in the same frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return
        if (effects.isEmpty()) return
        val now = System.nanoTime()
        // age is in seconds, so a type 2 record, with life 1.18, is removed on the first frame
        // after it is 1.18 s old.
        effects.removeIf { age(now, it) > life(it.type) }
        // This must come before the range filter and drawing, because both measure against camera.
        camera = event.camera.m_90583_()
        // An effect is kept when either endpoint's m_82557_ to the camera is below 192.0 * 192.0 =
        // 36864 and its padded bounds pass the frustum test. take(68) then keeps the first 68 in
        // list order, which favours older records.
        val visible = effects.asSequence()
            .filter { min(it.source.m_82557_(camera), it.target.m_82557_(camera)) < 192.0 * 192.0 }
            .filter { event.frustum.m_113029_(bounds(it)) }
            .take(68).toList()
        // The reset also happens on this early exit, so no frame leaves a stale camera behind.
        if (visible.isEmpty()) { camera = Vec3.f_82478_; return }
        // The shader color is copied here so the finally block can put back exactly what was set
        // before.
        val oldColor = RenderSystem.getShaderColor().copyOf()
        // Paired with m_85849_ in the finally block, so the pose stack stays balanced even if a
        // builder throws.
        event.poseStack.m_85836_()
        try {
        // The dark pass runs first with depth writes on, then the glow pass blends on top without
        // writing depth. Each pass gets a fresh Budget, so the glow pass is not starved by the
        // dark one.
        for (additive in listOf(false, true)) {
            // begin opens the shared buffer in TRIANGLES mode, so it must run before the buffer is
            // fetched and filled.
            begin(additive)
            val buffer = Tesselator.m_85913_().m_85915_()
            // 72,000 vertices is 12,000 quads, shared by all visible effects in this pass. Once it
            // runs out, later effects in the list lose their remaining quads.
            val budget = Budget(72_000)
            for (effect in visible) {
                // Vertices are written relative to camera, so this matrix only needs to carry the
                // pose-stack transform.
                val matrix = event.poseStack.m_85850_().m_252922_()
                draw(buffer, matrix, effect, age(now, effect), additive, budget)
            }
            // Closes the buffer that begin opened, once per pass after every effect has written
            // into it.
            Tesselator.m_85913_().m_85914_()
        }
        } finally {
            // Restores depth writes, depth test, culling, default blending with blending off, and
            // the saved shader color whatever happened while drawing, so later rendering does not
            // inherit this pass's state.
            RenderSystem.depthMask(true)
            RenderSystem.enableDepthTest()
            RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.setShaderColor(oldColor[0], oldColor[1], oldColor[2], oldColor[3])
            event.poseStack.m_85849_()
            camera = Vec3.f_82478_
        }
    }

    /**
     * Both passes use the same shader with depth testing on and culling off, so quads show from
     * either side whatever their winding. The additive pass uses SRC_ALPHA, ONE and stops writing
     * depth, so overlapping glow quads add up instead of hiding one another. The buffer is opened
     * in TRIANGLES mode, which matches the six vertices quad writes.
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
        Tesselator.m_85913_().m_85915_().m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)
    }

    /**
     * Builders name the additive flag glow and use it only to pick colors and widths. Types
     * outside 0..6 draw nothing, and spawn rejects them anyway.
     */
    private fun draw(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, time: Double, additive: Boolean, budget: Budget) {
        when (effect.type) {
            0 -> boneThrow(buffer, matrix, effect, time, additive, budget)
            1 -> teleport(buffer, matrix, effect, time, additive, budget)
            2 -> blaster(buffer, matrix, effect, time, additive, budget)
            3 -> soulGrab(buffer, matrix, effect, time, additive, budget)
            4 -> groundBones(buffer, matrix, effect, time, additive, budget)
            5 -> eyeOverload(buffer, matrix, effect, time, additive, budget)
            6 -> impact(buffer, matrix, effect, time, additive, budget)
        }
    }

    /**
     * The shaft length is clamped to 1.4..7.0 and its width scales with intensity (0.18 at
     * intensity 1). Twelve runes circle the shaft and slide along it: for i = 3 at time 0.5, along
     * = (0.25 + 1.4) % 1 = 0.65, so its alpha is fade × 0.74. Every fourth rune is YELLOW in the
     * glow pass.
     */
    private fun boneThrow(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, time: Double, glow: Boolean, budget: Budget) {
        val fade = env(time, 0.02, life(effect.type), 0.24)
        val axis = direction(effect.target.m_82546_(effect.source))
        val length = min(7.0, max(1.4, effect.source.m_82554_(effect.target)))
        val body = effect.source.m_82549_(axis.m_82490_(length))
        bone(buffer, matrix, effect.source, body, 0.18 * effect.intensity, if (glow) WHITE else NAVY, fade, glow, budget)
        val (u, v) = basis(axis)
        for (i in 0 until 12) {
            val along = ((i / 12.0) + time * 2.8) % 1.0
            val center = effect.source.m_82549_(axis.m_82490_(length * along))
            val angle = i * 2.399963 + time * 5.0
            val offset = u.m_82490_(cos(angle) * 0.32).m_82549_(v.m_82490_(sin(angle) * 0.32))
            boneRune(buffer, matrix, center.m_82549_(offset), u, v, 0.11, if (glow) (if (i % 4 == 0) YELLOW else CYAN) else BLACK, fade * (1.0 - along * 0.4), budget)
        }
    }

    /**
     * Draws the same figure at both endpoints. The width factor is 1 − retreat × 0.65 at the
     * source and 0.35 + retreat × 0.65 at the target, and since retreat runs 1→0 and 0→1
     * respectively, both go from 0.35 at birth to 1.0 at life's end. The seven slats sit at
     * heights 0.08 to 1.94.
     */
    private fun teleport(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, time: Double, glow: Boolean, budget: Budget) {
        val fade = env(time, 0.015, life(effect.type), 0.28)
        for (endpoint in 0..1) {
            val center = if (endpoint == 0) effect.source else effect.target
            val retreat = if (endpoint == 0) 1.0 - (time / life(effect.type)) else time / life(effect.type)
            for (slat in 0 until 7) {
                val y = 0.08 + slat * 0.31
                val width = (0.55 + sin(slat * 1.7) * 0.11) * (if (endpoint == 0) 1.0 - retreat * 0.65 else 0.35 + retreat * 0.65)
                // The middle component is zeroed, so the slats turn only about the vertical axis
                // toward the camera.
                val toCamera = direction(Vec3(camera.f_82479_ - center.f_82479_, 0.0, camera.f_82481_ - center.f_82481_))
                val across = direction(toCamera.m_82537_(Vec3(0.0, 1.0, 0.0)))
                val p = center.m_82520_(0.0, y, 0.0)
                // hash returns a value in [-1, 1), so each slat is skewed by up to ±0.15 in a way
                // that stays the same from frame to frame for a given seed.
                val depth = hash(effect.seed, slat, endpoint) * 0.15
                line(buffer, matrix,
                    p.m_82546_(across.m_82490_(width)).m_82549_(toCamera.m_82490_(depth)),
                    p.m_82549_(across.m_82490_(width)).m_82546_(toCamera.m_82490_(depth)),
                    if (glow) 0.025 else 0.075,
                    if (glow) (if ((slat + endpoint) % 3 == 0) YELLOW else CYAN) else BLACK,
                    fade,
                    budget)
            }
            // The rings spin the opposite way at the two endpoints, grow by 0.22 per second, and
            // leave out every seventh segment.
            for (ring in 0 until 4) {
                val spin = time * (2.0 + ring) * if (endpoint == 0) -1.0 else 1.0
                ring(buffer, matrix, center.m_82520_(0.0, 0.04 + ring * 0.015, 0.0), Vec3(0.0, 1.0, 0.0),
                    0.42 + ring * 0.24 + time * 0.22, if (glow) 0.022 else 0.07, 36, spin,
                    if (glow) (if (ring == 2) YELLOW else BLUE) else NAVY, fade * (1.0 - ring * 0.12), budget, 7)
            }
        }
    }

    /**
     * open eases from 0 to 1 over the first 0.18 s and scales the radii of the six rings set
     * behind the source. Four outline lines and five teeth follow, with the middle tooth longest:
     * i = 2 gives 0.42 and i = 0 gives 0.31.
     */
    private fun blaster(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, time: Double, glow: Boolean, budget: Budget) {
        val fade = env(time, 0.025, life(effect.type), 0.32)
        val axis = direction(effect.target.m_82546_(effect.source))
        val (u, v) = basis(axis)
        val open = smooth((time / 0.18).coerceIn(0.0, 1.0))
        repeat(6) { i ->
            val radius = (0.42 + i * 0.16) * open
            val thickness = if (glow) 0.025 else 0.08
            ring(buffer, matrix, effect.source.m_82546_(axis.m_82490_(0.18 + i * 0.035)), axis, radius, thickness, 42,
                -time * (2.0 + i * 0.25), if (glow) (if (i % 3 == 0) WHITE else if (i == 4) YELLOW else CYAN) else BLACK, fade * (1.0 - i * 0.07), budget, 6 + i % 2)
        }
        val top = effect.source.m_82549_(v.m_82490_(0.72))
        val left = effect.source.m_82546_(u.m_82490_(0.68)).m_82546_(v.m_82490_(0.16))
        val right = effect.source.m_82549_(u.m_82490_(0.68)).m_82546_(v.m_82490_(0.16))
        val bottom = effect.source.m_82546_(v.m_82490_(0.68))
        line(buffer, matrix, top, left, if (glow) 0.035 else 0.12, if (glow) WHITE else BLACK, fade, budget)
        line(buffer, matrix, top, right, if (glow) 0.035 else 0.12, if (glow) WHITE else BLACK, fade, budget)
        line(buffer, matrix, left, bottom, if (glow) 0.03 else 0.1, if (glow) CYAN else NAVY, fade, budget)
        line(buffer, matrix, right, bottom, if (glow) 0.03 else 0.1, if (glow) CYAN else NAVY, fade, budget)
        for (i in 0 until 5) {
            val x = (i - 2) * 0.17
            val start = effect.source.m_82549_(u.m_82490_(x)).m_82546_(v.m_82490_(0.20))
            line(buffer, matrix, start, start.m_82546_(v.m_82490_(0.42 - abs(i - 2) * 0.055)),
                if (glow) 0.022 else 0.065, if (glow) WHITE else BLACK, fade, budget)
        }
        // The beam starts at 0.13 s, reaches full strength 0.06 s later, and fades over the last
        // 0.30 s of the 1.18 s life. At time 0.16 the first factor is smooth(0.5) = 0.5 and the
        // second is 1, so fire is 0.5.
        val fire = smooth(((time - 0.13) / 0.06).coerceIn(0.0, 1.0)) *
            smooth(((life(effect.type) - time) / 0.30).coerceIn(0.0, 1.0))
        // Before 0.13 s fire is 0, so the beam and its travelling rings use no budget at all.
        if (fire > 0.001) {
            // The beam length is clamped to 4..32. Seven rings ride along it, shrinking from
            // radius 1.0 at the start to 0.55 at the far end.
            val length = min(32.0, max(4.0, effect.source.m_82554_(effect.target)))
            prism(buffer, matrix, effect.source.m_82549_(axis.m_82490_(0.15)), axis, length, if (glow) 0.48 else 0.28, 10,
                if (glow) WHITE else BLACK, fade * fire, budget)
            prism(buffer, matrix, effect.source.m_82549_(axis.m_82490_(0.18)), axis, length, if (glow) 0.52 else 0.31, 12,
                if (glow) CYAN else BLUE, fade * fire * if (glow) 0.62 else 0.7, budget)
            repeat(7) { i ->
                val along = ((i / 7.0) + time * 2.3) % 1.0
                ring(buffer, matrix, effect.source.m_82549_(axis.m_82490_(length * along)), axis, 0.55 + (1.0 - along) * 0.45,
                    if (glow) 0.02 else 0.065, 30, time * (3.0 + i * 0.2),
                    if (glow) (if (i % 3 == 0) YELLOW else CYAN) else NAVY, fade * fire * (1.0 - along * 0.45), budget, 6)
            }
        }
    }

    /**
     * Centred 0.9 above the target and oriented by facing and right. A heart, four wobbling rings
     * with alternating spin, five waving ribbons running back toward the source, and a
     * three-by-three grid of lines are drawn.
     */
    private fun soulGrab(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, time: Double, glow: Boolean, budget: Budget) {
        val fade = env(time, 0.02, life(effect.type), 0.28)
        val center = effect.target.m_82520_(0.0, 0.9, 0.0)
        val facing = direction(camera.m_82546_(center))
        val right = direction(facing.m_82537_(Vec3(0.0, 1.0, 0.0)))
        heart(buffer, matrix, center, right, Vec3(0.0, 1.0, 0.0), 0.44, if (glow) CYAN else BLACK, fade, budget)
        repeat(4) { i ->
            val radius = 0.58 + i * 0.20 + sin(time * 7.0 + i) * 0.035
            ring(buffer, matrix, center, facing, radius, if (glow) 0.020 else 0.065, 36,
                time * if (i % 2 == 0) 2.0 else -2.0, if (glow) (if (i == 2) YELLOW else BLUE) else NAVY, fade * (1.0 - i * 0.12), budget, 6)
        }
        val direction = direction(effect.source.m_82546_(center))
        val distance = center.m_82554_(effect.source)
        repeat(5) { ribbon ->
            var old = center
            repeat(22) { segment ->
                val t = (segment + 1) / 22.0
                // The sin(t·π) envelope is zero at t = 1, so every ribbon lands exactly on the
                // source. At t = 0.5 the sideways swing can reach its full 0.12.
                val wave = right.m_82490_(sin(t * Math.PI * 3.0 + ribbon * 1.26 + time * 5.0) * 0.12 * sin(t * Math.PI))
                val new = center.m_82549_(direction.m_82490_(distance * t)).m_82549_(wave)
                line(buffer, matrix, old, new, if (glow) 0.018 else 0.055, if (glow) (if (ribbon == 0) YELLOW else CYAN) else BLACK, fade * (1.0 - t * 0.35), budget)
                old = new
            }
        }
        repeat(3) { i ->
            val y = (i - 1) * 0.55
            line(buffer, matrix, center.m_82549_(right.m_82490_(-0.72)).m_82520_(0.0, y, 0.0), center.m_82549_(right.m_82490_(0.72)).m_82520_(0.0, y, 0.0),
                if (glow) 0.018 else 0.055, if (glow) BLUE else NAVY, fade, budget)
        }
        repeat(3) { i ->
            val x = (i - 1) * 0.55
            line(buffer, matrix, center.m_82549_(right.m_82490_(x)).m_82520_(0.0, -0.72, 0.0), center.m_82549_(right.m_82490_(x)).m_82520_(0.0, 0.72, 0.0),
                if (glow) 0.018 else 0.055, if (glow) CYAN else BLACK, fade, budget)
        }
    }

    /**
     * Six rings widen by 0.24 per second and have gaps every 8, 7, 6, 8, 7 and 6 segments. Fifteen
     * bones form three layers of five, at radii 0.45, 1.23 and 2.01, with each layer turned 0.58
     * rad further.
     */
    private fun groundBones(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, time: Double, glow: Boolean, budget: Budget) {
        val fade = env(time, 0.02, life(effect.type), 0.44)
        val center = effect.target
        repeat(6) { ring ->
            ring(buffer, matrix, center.m_82520_(0.0, 0.022 + ring * 0.009, 0.0), Vec3(0.0, 1.0, 0.0), 0.48 + ring * 0.39 + time * 0.24,
                if (glow) 0.016 else 0.052, 48, -time * (1.25 + ring * 0.16), if (glow) (if (ring == 4) YELLOW else CYAN) else BLACK, fade * (1.0 - ring * 0.085), budget, 8 - ring % 3)
        }
        repeat(15) { i ->
            val layer = i / 5
            val slot = i % 5
            val angle = slot * Math.PI * 2.0 / 5.0 + layer * 0.58
            val radius = 0.45 + layer * 0.78
            // Outer layers and odd slots rise later. For i = 7 (layer 1, slot 2) the delay is
            // 0.08, so at time 0.26 progress is smooth(0.5) = 0.5. The start then sits 0.525 below
            // origin and the end climbs rise × 0.5 = 2.17 × 0.5 = 1.085.
            val delay = layer * 0.08 + (slot % 2) * 0.028
            val progress = smooth(((time - delay) / 0.36).coerceIn(0.0, 1.0))
            val side = Vec3(cos(angle), 0.0, sin(angle))
            val origin = center.m_82549_(side.m_82490_(radius))
            val rise = 1.45 + layer * 0.38 + (slot % 3) * 0.17
            val start = origin.m_82520_(0.0, -1.05 + progress * 1.05, 0.0)
            val end = start.m_82549_(side.m_82490_(0.18 + layer * 0.07)).m_82520_(0.0, rise * progress, 0.0)
            emergentBone(buffer, matrix, start, end, 0.15 - layer * 0.012, if (glow) (if ((i + layer) % 7 == 0) YELLOW else WHITE) else NAVY, fade, glow, budget)
            // The three cracks per bone fade in with that bone's progress, so they appear only as
            // it emerges.
            repeat(3) { crack ->
                val tangent = Vec3(-side.f_82481_, 0.0, side.f_82479_)
                val startCrack = origin.m_82549_(side.m_82490_(0.12 + crack * 0.15)).m_82549_(tangent.m_82490_((crack - 1) * 0.11))
                line(buffer, matrix, origin.m_82520_(0.0, 0.018, 0.0), startCrack.m_82520_(0.0, 0.02, 0.0),
                    if (glow) 0.012 else 0.038, if (glow) BLUE else BLACK, fade * progress, budget)
            }
        }
    }

    private fun eyeOverload(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, time: Double, glow: Boolean, budget: Budget) {
        // This is the only builder that scales alpha by intensity, capped at 1: intensity 0.5
        // halves it, and anything above 1 adds nothing.
        val fade = env(time, 0.03, life(effect.type), 0.25) * effect.intensity.coerceAtMost(1.0)
        val center = effect.source.m_82520_(0.0, 0.045, 0.0)
        repeat(4) { i ->
            ring(buffer, matrix, center.m_82520_(0.0, i * 0.012, 0.0), Vec3(0.0, 1.0, 0.0), 0.42 + i * 0.22 + sin(time * 5.0 + i) * 0.04,
                if (glow) 0.020 else 0.060, 36, time * (2 + i) * if (i % 2 == 0) 1.0 else -1.0,
                if (glow) (if (i % 2 == 0) CYAN else YELLOW) else BLACK, fade * (1.0 - i * 0.13), budget, 6)
        }
        val facing = direction(Vec3(camera.f_82479_ - center.f_82479_, 0.0, camera.f_82481_ - center.f_82481_))
        val right = direction(facing.m_82537_(Vec3(0.0, 1.0, 0.0)))
        diamond(buffer, matrix, center.m_82520_(0.0, 0.12, 0.0), right, facing, 0.22, if (glow) CYAN else NAVY, fade, budget)
        line(buffer, matrix, center.m_82520_(0.0, 0.12, 0.0).m_82549_(right.m_82490_(-0.08)), center.m_82520_(0.0, 0.12, 0.0).m_82549_(right.m_82490_(0.08)),
            if (glow) 0.028 else 0.070, if (glow) WHITE else BLACK, fade, budget)
    }

    /**
     * Ring i starts at radius 0.22 + i × 0.22 and widens by 1.8 + i × 0.18 per second. The 18
     * spikes sit 20° apart, each shifted by up to 0.22 rad by hash channel 7 and along the axis by
     * up to ±0.45 by channel 8.
     */
    private fun impact(buffer: BufferBuilder, matrix: Matrix4f, effect: Effect, time: Double, glow: Boolean, budget: Budget) {
        val fade = env(time, 0.01, life(effect.type), 0.34)
        val axis = direction(effect.target.m_82546_(effect.source))
        val (u, v) = basis(axis)
        repeat(7) { i ->
            ring(buffer, matrix, effect.source, axis, 0.22 + i * 0.22 + time * (1.8 + i * 0.18),
                if (glow) 0.024 else 0.075, 42, time * (2.0 + i * 0.17),
                if (glow) (if (i % 3 == 0) WHITE else if (i == 4) YELLOW else CYAN) else BLACK, fade * (1.0 - i * 0.09), budget, 6 + i % 3)
        }
        repeat(18) { i ->
            val angle = i * Math.PI * 2.0 / 18.0 + hash(effect.seed, i, 7) * 0.22
            val leaf = u.m_82490_(cos(angle)).m_82549_(v.m_82490_(sin(angle)))
            val inner = effect.source.m_82549_(leaf.m_82490_(0.12))
            // By operator precedence the length term is (i % 5) × 0.28, so spike 7 reaches 0.80 +
            // 0.56 = 1.36.
            val outer = effect.source.m_82549_(leaf.m_82490_(0.80 + i % 5 * 0.28))
                .m_82549_(axis.m_82490_(hash(effect.seed, i, 8) * 0.45))
            line(buffer, matrix, inner, outer, if (glow) 0.025 else 0.075,
                if (glow) (if (i % 5 == 0) YELLOW else WHITE) else NAVY, fade, budget)
        }
    }

    /**
     * The shaft starts width × 0.45 in from start and is shortened by width × 0.9, with a floor of
     * 0.01, so it sits between the end knobs. At width 0.18 that is 0.081 and 0.162. Each end gets
     * two diamonds offset ±width × 0.68 sideways, and these are forced WHITE in the glow pass.
     */
    private fun bone(buffer: BufferBuilder, matrix: Matrix4f, start: Vec3, end: Vec3, width: Double, color: Rgb, alpha: Double, glow: Boolean, budget: Budget) {
        val axis = direction(end.m_82546_(start)); val (u, v) = basis(axis)
        prism(buffer, matrix, start.m_82549_(axis.m_82490_(width * 0.45)), axis, max(0.01, start.m_82554_(end) - width * 0.9), width, 8, color, alpha, budget)
        for (cap in 0..1) {
            val c = if (cap == 0) start else end
            for (side in listOf(-1.0, 1.0)) orbDiamond(buffer, matrix, c.m_82549_(u.m_82490_(side * width * 0.68)), u, v, width * 0.62, if (glow) WHITE else color, alpha, budget)
        }
    }

    /**
     * The shaft tapers from width to width × 0.16 at end. A collar ring and two joint diamonds sit
     * near start, the end that rises from the ground in groundBones.
     */
    private fun emergentBone(buffer: BufferBuilder, matrix: Matrix4f, start: Vec3, end: Vec3, width: Double, color: Rgb, alpha: Double, glow: Boolean, budget: Budget) {
        val axis = direction(end.m_82546_(start)); val (u, v) = basis(axis)
        val length = start.m_82554_(end)
        taperedPrism(buffer, matrix, start, axis, length, width, width * 0.16, 8, color, alpha, budget)
        ring(buffer, matrix, start.m_82549_(axis.m_82490_(width * 0.42)), axis, width * 1.23,
            if (glow) 0.015 else 0.045, 24, 0.0, if (glow) CYAN else BLACK, alpha, budget)
        for (side in listOf(-1.0, 1.0)) {
            val jointCenter = start.m_82549_(axis.m_82490_(width * 0.22)).m_82549_(u.m_82490_(side * width * 0.72))
            orbDiamond(buffer, matrix, jointCenter, u, v, width * 0.44, if (glow) WHITE else color, alpha, budget)
        }
    }

    /**
     * A crossbar of half-length s × 0.7 along u, with a bar of half-length s × 0.35 along v at
     * each end.
     */
    private fun boneRune(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: Rgb, a: Double, budget: Budget) {
        line(buffer, matrix, c.m_82546_(u.m_82490_(s * 0.7)), c.m_82549_(u.m_82490_(s * 0.7)), s * 0.18, col, a, budget)
        for (end in listOf(-1.0, 1.0)) line(buffer, matrix, c.m_82549_(u.m_82490_(end * s * 0.7)).m_82546_(v.m_82490_(s * 0.35)), c.m_82549_(u.m_82490_(end * s * 0.7)).m_82549_(v.m_82490_(s * 0.35)), s * 0.15, col, a, budget)
    }

    /**
     * Seven points traced as six segments. The last point equals the first, so the outline closes
     * at the bottom tip.
     */
    private fun heart(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: Rgb, a: Double, budget: Budget) {
        val pts = listOf(
            c.m_82546_(v.m_82490_(s)), c.m_82546_(u.m_82490_(s)).m_82549_(v.m_82490_(s * 0.25)), c.m_82546_(u.m_82490_(s * 0.52)).m_82549_(v.m_82490_(s * 0.82)),
            c.m_82549_(v.m_82490_(s * 0.48)), c.m_82549_(u.m_82490_(s * 0.52)).m_82549_(v.m_82490_(s * 0.82)), c.m_82549_(u.m_82490_(s)).m_82549_(v.m_82490_(s * 0.25)), c.m_82546_(v.m_82490_(s)),
        )
        for (i in 0 until pts.lastIndex) line(buffer, matrix, pts[i], pts[i + 1], s * 0.13, col, a, budget)
    }

    private fun squareRune(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, s: Double, col: Rgb, a: Double, budget: Budget) {
        val u = Vec3(1.0, 0.0, 0.0); val v = Vec3(0.0, 0.0, 1.0)
        val p = listOf(c.m_82546_(u.m_82490_(s)).m_82546_(v.m_82490_(s)), c.m_82549_(u.m_82490_(s)).m_82546_(v.m_82490_(s)), c.m_82549_(u.m_82490_(s)).m_82549_(v.m_82490_(s)), c.m_82546_(u.m_82490_(s)).m_82549_(v.m_82490_(s)), c.m_82546_(u.m_82490_(s)).m_82546_(v.m_82490_(s)))
        for (i in 0 until 4) line(buffer, matrix, p[i], p[i + 1], 0.045, col, a, budget)
    }

    /**
     * One quad whose corners lie s out along +v, +u, −v and −u from c.
     */
    private fun orbDiamond(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: Rgb, a: Double, budget: Budget) {
        quad(buffer, matrix, c.m_82549_(v.m_82490_(s)), c.m_82549_(u.m_82490_(s)), c.m_82546_(v.m_82490_(s)), c.m_82546_(u.m_82490_(s)), col, a, budget)
    }

    private fun diamond(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, u: Vec3, v: Vec3, s: Double, col: Rgb, a: Double, budget: Budget) =
        orbDiamond(buffer, matrix, c, u, v, s, col, a, budget)

    /**
     * Draws n side quads between the two end circles of radius r and no end caps, so it costs 6n
     * vertices: 60 for n = 10.
     */
    private fun prism(buffer: BufferBuilder, matrix: Matrix4f, start: Vec3, axis: Vec3, length: Double, r: Double, n: Int, col: Rgb, a: Double, budget: Budget) {
        val (u, v) = basis(axis); val end = start.m_82549_(axis.m_82490_(length))
        for (i in 0 until n) {
            val t0 = Math.PI * 2 * i / n; val t1 = Math.PI * 2 * (i + 1) / n
            val d0 = u.m_82490_(cos(t0) * r).m_82549_(v.m_82490_(sin(t0) * r)); val d1 = u.m_82490_(cos(t1) * r).m_82549_(v.m_82490_(sin(t1) * r))
            quad(buffer, matrix, start.m_82549_(d0), start.m_82549_(d1), end.m_82549_(d1), end.m_82549_(d0), col, a, budget)
        }
    }

    /**
     * The same as prism, except the circle at end has radius r1 instead of r0.
     */
    private fun taperedPrism(buffer: BufferBuilder, matrix: Matrix4f, start: Vec3, axis: Vec3, length: Double, r0: Double, r1: Double, n: Int, col: Rgb, a: Double, budget: Budget) {
        val (u, v) = basis(axis); val end = start.m_82549_(axis.m_82490_(length))
        for (i in 0 until n) {
            val t0 = Math.PI * 2 * i / n; val t1 = Math.PI * 2 * (i + 1) / n
            val s0 = u.m_82490_(cos(t0) * r0).m_82549_(v.m_82490_(sin(t0) * r0)); val s1 = u.m_82490_(cos(t1) * r0).m_82549_(v.m_82490_(sin(t1) * r0))
            val e0 = u.m_82490_(cos(t0) * r1).m_82549_(v.m_82490_(sin(t0) * r1)); val e1 = u.m_82490_(cos(t1) * r1).m_82549_(v.m_82490_(sin(t1) * r1))
            quad(buffer, matrix, start.m_82549_(s0), start.m_82549_(s1), end.m_82549_(e1), end.m_82549_(e0), col, a, budget)
        }
    }

    /**
     * A band between radii r − w and r + w, split into n segments and rotated by spin. Any segment
     * whose index is divisible by gap is skipped, index 0 included: n = 36 with gap 7 drops 0, 7,
     * 14, 21, 28 and 35, leaving 30. gap 0 draws the full ring.
     */
    private fun ring(buffer: BufferBuilder, matrix: Matrix4f, c: Vec3, axis: Vec3, r: Double, w: Double, n: Int, spin: Double, col: Rgb, a: Double, budget: Budget, gap: Int = 0) {
        val (u, v) = basis(axis)
        for (i in 0 until n) {
            if (gap > 0 && i % gap == 0) continue
            val t0 = spin + Math.PI * 2 * i / n; val t1 = spin + Math.PI * 2 * (i + 1) / n
            val d0 = u.m_82490_(cos(t0)).m_82549_(v.m_82490_(sin(t0))); val d1 = u.m_82490_(cos(t1)).m_82549_(v.m_82490_(sin(t1)))
            quad(buffer, matrix, c.m_82549_(d0.m_82490_(r - w)), c.m_82549_(d0.m_82490_(r + w)), c.m_82549_(d1.m_82490_(r + w)), c.m_82549_(d1.m_82490_(r - w)), col, a, budget)
        }
    }

    /**
     * Endpoints closer than the 1e-10 threshold draw nothing. side is built from the axis and the
     * direction to the camera from the segment's midpoint, so the strip faces the viewer. If that
     * result falls below 1e-8, world up is used instead. width is applied on both sides, so the
     * strip is twice width across.
     */
    private fun line(buffer: BufferBuilder, matrix: Matrix4f, start: Vec3, end: Vec3, width: Double, color: Rgb, alpha: Double, budget: Budget) {
        if (start.m_82557_(end) < 1.0e-10) return
        val axis = direction(end.m_82546_(start)); var side = axis.m_82537_(direction(camera.m_82546_(start.m_82549_(end).m_82490_(0.5))))
        if (side.m_82556_() < 1.0e-8) side = axis.m_82537_(Vec3(0.0, 1.0, 0.0))
        side = direction(side).m_82490_(width)
        quad(buffer, matrix, start.m_82546_(side), start.m_82549_(side), end.m_82549_(side), end.m_82546_(side), color, alpha, budget)
    }
    /**
     * Quads that are nearly transparent return before take, so invisible geometry never uses
     * budget. Every other quad becomes triangles p0,p1,p2 and p0,p2,p3.
     */
    private fun quad(buffer: BufferBuilder, matrix: Matrix4f, p0: Vec3, p1: Vec3, p2: Vec3, p3: Vec3, col: Rgb, a: Double, budget: Budget) {
        if (a <= 0.002 || !budget.take(6)) return
        vertex(buffer, matrix, p0, col, a); vertex(buffer, matrix, p1, col, a); vertex(buffer, matrix, p2, col, a)
        vertex(buffer, matrix, p0, col, a); vertex(buffer, matrix, p2, col, a); vertex(buffer, matrix, p3, col, a)
    }
    /**
     * The camera is subtracted in double before conversion to float, so large world coordinates
     * keep their precision. Alpha is clamped to 0..1 and truncated, so 0.5 becomes 127.
     */
    private fun vertex(buffer: BufferBuilder, matrix: Matrix4f, p: Vec3, col: Rgb, a: Double) {
        buffer.m_252986_(matrix, (p.f_82479_ - camera.f_82479_).toFloat(), (p.f_82480_ - camera.f_82480_).toFloat(), (p.f_82481_ - camera.f_82481_).toFloat())
            .m_6122_(col.r, col.g, col.b, (a.coerceIn(0.0, 1.0) * 255).toInt()).m_5752_()
    }
    /**
     * Returns two directions built from axis for placing points around it. When combining with (0,
     * 1, 0) gives less than 1e-8, (1, 0, 0) is used instead.
     */
    private fun basis(axis: Vec3): Pair<Vec3, Vec3> { val n = direction(axis); var u = n.m_82537_(Vec3(0.0, 1.0, 0.0)); if (u.m_82556_() < 1.0e-8) u = n.m_82537_(Vec3(1.0, 0.0, 0.0)); u = direction(u); return u to direction(n.m_82537_(u)) }
    /**
     * Near-zero input returns (0, 1, 0) rather than going through m_82541_, so coinciding
     * endpoints still give a usable axis.
     */
    private fun direction(v: Vec3): Vec3 = if (v.m_82556_() < 1.0e-12) Vec3(0.0, 1.0, 0.0) else v.m_82541_()
    /**
     * A box spanning both endpoints, passed through m_82400_ with 5.0 for type 2 and 3.5 for every
     * other type, for the frustum test in render.
     */
    private fun bounds(effect: Effect) = AABB(min(effect.source.f_82479_, effect.target.f_82479_), min(effect.source.f_82480_, effect.target.f_82480_), min(effect.source.f_82481_, effect.target.f_82481_),
        max(effect.source.f_82479_, effect.target.f_82479_), max(effect.source.f_82480_, effect.target.f_82480_), max(effect.source.f_82481_, effect.target.f_82481_)).m_82400_(if (effect.type == 2) 5.0 else 3.5)
    /**
     * Nanoseconds to seconds, floored at 0: a gap of 250,000,000 ns gives 0.25.
     */
    private fun age(now: Long, effect: Effect) = max(0L, now - effect.born) / 1.0e9
    /**
     * Lifetimes in seconds per type. The else branch covers types that spawn already rejects.
     */
    private fun life(type: Int) = when (type) { 0 -> 0.76; 1 -> 0.82; 2 -> 1.18; 3 -> 0.96; 4 -> 1.82; 5 -> 0.72; 6 -> 0.84; else -> 0.6 }
    /**
     * The fade-in time is at least 0.055 s, or 0.14 s for lifetimes over 1.4 s, which among these
     * types is only type 4. For life 0.76, fadeOut 0.24 and time 0.6, the fade-out is smooth(0.16
     * / 0.24) = smooth(0.667) ≈ 0.741.
     */
    private fun env(time: Double, fadeIn: Double, life: Double, fadeOut: Double): Double {
        val inTime = max(fadeIn, if (life > 1.4) 0.14 else 0.055)
        return smooth((time / inTime).coerceIn(0.0, 1.0)) * smooth(((life - time) / fadeOut).coerceIn(0.0, 1.0))
    }
    /**
     * Computes 3x² − 2x³ on the clamped input, so 0.25 maps to 0.15625 and 0.5 stays 0.5.
     */
    private fun smooth(value: Double): Double { val x = value.coerceIn(0.0, 1.0); return x * x * (3.0 - 2.0 * x) }
    private fun finite(value: Vec3) = value.f_82479_.isFinite() && value.f_82480_.isFinite() && value.f_82481_.isFinite()
    /**
     * Mixes seed, index and channel into the top 53 bits, scales them to [0, 1), then maps that to
     * [-1, 1). The same inputs always give the same value, so jitter stays stable from frame to
     * frame, and each channel gives an independent value per index.
     */
    private fun hash(seed: Long, index: Int, channel: Int): Double {
        var v = seed xor (index * -0x61c8864680b583ebL) xor (channel * -3335678366873096957L)
        v = (v xor (v ushr 30)) * -0x40a7b892e31b1a47L
        v = (v xor (v ushr 27)) * -0x6b2fb644ecceee15L
        return (((v xor (v ushr 31)) ushr 11).toDouble() / (1L shl 53).toDouble()) * 2.0 - 1.0
    }
}
