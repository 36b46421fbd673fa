/*
 * Keeps a capped, thread-shared list of short-lived client visual effects and draws each one every
 * frame until it expires. spawn checks an effect, clamps its intensity and appends it, dropping
 * the oldest entries at the cap. render runs at the after-particles stage: it removes expired
 * entries, keeps up to 64 that pass the range and frustum tests, and draws them in a dark
 * translucent pass and then an additive glow pass. Each per-type renderer builds shapes from
 * ribbon, thickLine and ring, which all end in quad and vertex and share one Budget per pass. The
 * camera field is set at the start of render and read by vertex and the billboard helpers, so
 * those helpers are only meaningful during render.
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
import kotlin.math.pow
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
object CharaVfxManager {
    /**
     * Type codes. spawn accepts only the range SLASH..SOUL_REFORM, and renderEffect and lifetime
     * branch on these same five values.
     */
    const val SLASH = 0
    const val TIME_FIELD = 1
    const val MARK = 2
    const val AURA = 3
    const val SOUL_REFORM = 4

    /**
     * spawn evicts the oldest entries once the list holds this many.
     */
    private const val MAX_EFFECTS = 112
    /**
     * Cap on effects drawn per frame, applied after sorting so the nearest ones are kept.
     */
    private const val MAX_VISIBLE = 64
    /**
     * Squared range (144 squared), compared against the squared-distance results of m_82557_
     * without taking a root.
     */
    private const val RANGE_SQR = 144.0 * 144.0
    /**
     * Vertex cap per pass. Every quad costs 6 vertices, so one pass fits at most 5666 quads (33996
     * vertices).
     */
    private const val VERTEX_BUDGET = 34_000

    /**
     * born defaults to System.nanoTime() at construction, and age() measures from it. intensity
     * arrives already clamped by spawn to 0.2..3.0.
     */
    data class Effect(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Double,
        val born: Long = System.nanoTime()
    )

    /**
     * Channels are ints passed straight to the vertex color, so each should stay within 0..255.
     */
    private data class Rgb(val r: Int, val g: Int, val b: Int) {
        fun shade(value: Double) = Rgb(
            (r * value).toInt().coerceIn(0, 255),
            (g * value).toInt().coerceIn(0, 255),
            (b * value).toInt().coerceIn(0, 255)
        )
    }

    /**
     * Counts vertices for one pass. take is all-or-nothing: with used at 33996, take(6) would
     * reach 34002, so it returns false and used stays unchanged. Every caller asks for 6, so once
     * one request fails every later quad in that pass is skipped.
     */
    private class Budget(private val limit: Int) {
        var used = 0

        fun take(count: Int): Boolean {
            if (used + count > limit) return false
            used += count
            return true
        }
    }

    /**
     * Dark colors are used in the non-emissive pass and bright ones in the glow pass.
     */
    private val VOID = Rgb(3, 0, 2)
    private val INK_RED = Rgb(35, 0, 5)
    private val BLOOD = Rgb(154, 0, 17)
    private val DETERMINATION = Rgb(255, 18, 38)
    private val HOT_RED = Rgb(255, 73, 80)
    private val BLADE = Rgb(255, 241, 232)

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so spawn may add entries from another thread
     * while render walks the list. spawn is synchronized on this object, but render is not.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * Camera position captured by render. It is reset to Vec3.f_82478_ in render's finally block.
     */
    private var camera = Vec3.f_82478_

    /**
     * Returns silently on an unknown type or a non-finite coordinate or intensity. Intensity is
     * clamped, so 5f becomes 3.0 and 0f becomes 0.2.
     */
    @JvmStatic
    @Synchronized
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        if (type !in SLASH..SOUL_REFORM || !finite(source) || !finite(target) || !intensity.isFinite()) return
        // New effects are appended at the end, so index 0 is always the oldest. At 112 entries one
        // removal happens before the add, which keeps the size at 112 or below.
        while (effects.size >= MAX_EFFECTS) effects.removeAt(0)
        effects += Effect(type, source, target, seed, intensity.toDouble().coerceIn(0.2, 3.0))
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // The event fires once per stage, so this handler acts only on AFTER_PARTICLES.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return

        val now = System.nanoTime()
        // Expiry uses the per-type lifetime. envelope's fade-out term has already reached 0 at
        // that age, so removal causes no visible pop.
        effects.removeIf { age(now, it) > lifetime(it.type) }
        if (effects.isEmpty()) return

        // Must be set before the filters and before drawing, because the sort, vertex and
        // billboard helpers all read camera.
        camera = event.camera.m_90583_()
        // Keeps effects whose nearer endpoint is within range and whose padded bounds pass the
        // frustum test. It then sorts by that nearer distance so take(64) keeps the closest ones.
        val visible = effects.asSequence()
            .filter { min(it.source.m_82557_(camera), it.target.m_82557_(camera)) <= RANGE_SQR }
            .filter { event.frustum.m_113029_(bounds(it)) }
            .sortedBy { min(it.source.m_82557_(camera), it.target.m_82557_(camera)) }
            .take(MAX_VISIBLE)
            .toList()
        if (visible.isEmpty()) return

        // The shader color is saved here and restored in finally, so the drawing leaves it as it
        // found it.
        val oldColor = RenderSystem.getShaderColor().copyOf()
        // Paired with m_85849_ in the finally block.
        event.poseStack.m_85836_()
        try {
            // Dark translucent pass first, then the additive glow pass on top.
            for (emissive in listOf(false, true)) {
                // beginPass must run before the builder is fetched, because it starts the batch on
                // the same Tesselator builder.
                beginPass(emissive)
                val builder = Tesselator.m_85913_().m_85915_()
                // A fresh budget per pass gives each pass its own 34000 vertices.
                val budget = Budget(VERTEX_BUDGET)
                for (effect in visible) {
                    renderEffect(builder, event.poseStack.m_85850_().m_252922_(), effect, age(now, effect), emissive, budget)
                }
                // Called once per pass to finish the batch that beginPass started.
                Tesselator.m_85913_().m_85914_()
            }
        } finally {
            // Runs even if drawing throws, restoring depth writes, depth test, culling and default
            // blending for later rendering.
            RenderSystem.depthMask(true)
            RenderSystem.enableDepthTest()
            RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.setShaderColor(oldColor[0], oldColor[1], oldColor[2], oldColor[3])
            event.poseStack.m_85849_()
            // Clears the camera so nothing keeps the value between frames.
            camera = Vec3.f_82478_
        }
    }

    /**
     * The glow pass uses SRC_ALPHA, ONE blending and turns depth writes off, so overlapping glow
     * adds up without layers hiding each other. The dark pass uses default blending and writes
     * depth. Culling is off because the quads are built with no fixed winding. The TRIANGLES mode
     * matches the six vertices quad emits per quad.
     */
    private fun beginPass(emissive: Boolean) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.enableBlend()
        if (emissive) {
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
     * Dispatches on the type code. A code outside the five draws nothing, and spawn never stores
     * one.
     */
    private fun renderEffect(
        builder: BufferBuilder,
        matrix: Matrix4f,
        e: Effect,
        age: Double,
        emissive: Boolean,
        budget: Budget
    ) {
        when (e.type) {
            SLASH -> renderSlash(builder, matrix, e, age, emissive, budget)
            TIME_FIELD -> renderTimeField(builder, matrix, e, age, emissive, budget)
            MARK -> renderMark(builder, matrix, e, age, emissive, budget)
            AURA -> renderAura(builder, matrix, e, age, emissive, budget)
            SOUL_REFORM -> renderSoul(builder, matrix, e, age, emissive, budget)
        }
    }

    private fun renderSlash(
        builder: BufferBuilder,
        matrix: Matrix4f,
        e: Effect,
        age: Double,
        emissive: Boolean,
        budget: Budget
    ) {
        // reveal climbs from 0 to 1 over 0.16 s. At age 0.08, 0.08/0.16 = 0.5 and smooth(0.5) =
        // 0.5.
        val fade = envelope(age, 0.025, lifetime(SLASH), 0.22)
        val reveal = smooth((age / 0.16).coerceIn(0.0, 1.0))
        val chord = e.target.m_82546_(e.source)
        val forward = direction(chord)
        val side = forward.m_82537_(Vec3(0.0, 1.0, 0.0)).let { if (it.m_82556_() < 1.0e-6) Vec3(1.0, 0.0, 0.0) else it.m_82541_() }
        val up = direction(side.m_82537_(forward))

        // Three echoes, each trailing the reveal by a further 0.085. With reveal 0.5, echo 0 keeps
        // t <= 0.5, which is indices 0..10 (11 points), and echo 2 keeps t <= 0.33, which is
        // indices 0..6 (7 points).
        for (echo in 0 until 3) {
            val phase = echo * 0.085
            val path = ArrayList<Vec3>()
            val points = 22
            for (index in 0 until points) {
                val t = index.toDouble() / (points - 1)
                if (t > reveal - phase) break
                // bow and sin(2πt) are both 0 at t = 0 and t = 1, so the sideways and upward
                // offsets vanish at both endpoints. The side bulge grows per echo (0.82, 1.01,
                // 1.20 times intensity) while the upward bulge shrinks (0.22, 0.15, 0.08).
                val bow = sin(t * PI)
                path += e.source.m_165921_(e.target, t)
                    .m_82549_(side.m_82490_(bow * (0.82 + echo * 0.19) * e.intensity))
                    .m_82549_(up.m_82490_(bow * (0.22 - echo * 0.07) + sin(t * PI * 2.0) * 0.08))
            }
            // An echo still too early in the reveal to have two points is skipped.
            if (path.size < 2) continue
            val plane = direction(forward.m_82537_(side))
            if (!emissive) {
                // Dark ribbon half-widths are 0.24, 0.199 and 0.158 times intensity, with alpha
                // factors 0.92, 0.74 and 0.56.
                ribbon(builder, matrix, path, plane, 0.24 * e.intensity * (1.0 - echo * 0.17), VOID, fade * (0.92 - echo * 0.18), budget)
            } else {
                // Glow alpha factors are 0.92, 0.71 and 0.50. Only the first echo gets the
                // DETERMINATION color and the thin BLADE core below.
                ribbon(builder, matrix, path, plane, 0.125 * e.intensity, if (echo == 0) DETERMINATION else BLOOD, fade * (0.92 - echo * 0.21), budget)
                if (echo == 0) ribbon(builder, matrix, path, plane, 0.028 * e.intensity, BLADE, fade, budget)
            }
        }

        // The burst at the tip appears only in the glow pass, once reveal passes 0.78.
        if (!emissive || reveal <= 0.78) return
        val tip = e.target.m_82549_(side.m_82490_(sin(reveal * PI) * 0.2))
        for (shard in 0 until 8) {
            // Eight evenly spaced directions, each shifted by up to 0.35 rad. hash depends only on
            // the seed, shard and channel, so the burst stays the same from frame to frame.
            val angle = shard * PI * 2.0 / 8.0 + hash(e.seed, shard, 11) * 0.35
            val radial = side.m_82490_(cos(angle)).m_82549_(up.m_82490_(sin(angle)))
            // Shard length is 0.18 to 0.80 times intensity.
            val length = (0.18 + hash(e.seed, shard, 17) * 0.62) * e.intensity
            val end = tip.m_82549_(radial.m_82490_(length))
            thickLine(builder, matrix, tip, end, 0.018, HOT_RED, fade * 0.82, budget)
        }
    }

    private fun renderTimeField(
        builder: BufferBuilder,
        matrix: Matrix4f,
        e: Effect,
        age: Double,
        emissive: Boolean,
        budget: Budget
    ) {
        val fade = envelope(age, 0.08, lifetime(TIME_FIELD), 0.42)
        // The field grows to full size over 0.34 s. Radius is capped at 6 × 1.25 = 7.5, so an
        // intensity of 3.0 still gives 7.5.
        val growth = smooth((age / 0.34).coerceIn(0.0, 1.0))
        val center = e.source.m_82520_(0.0, 0.035, 0.0)
        val radius = 6.0 * growth * e.intensity.coerceAtMost(1.25)
        val normal = Vec3(0.0, 1.0, 0.0)

        // Four rings at 0.34, 0.56, 0.78 and 1.00 of the radius, each raised by 0.025, with alpha
        // factors from 0.82 down to 0.52.
        for (ringIndex in 0 until 4) {
            val r = radius * (0.34 + ringIndex * 0.22)
            val ringCenter = center.m_82520_(0.0, ringIndex * 0.025, 0.0)
            ring(builder, matrix, ringCenter, normal, r, if (emissive) 0.025 else 0.075, 72, if (emissive) DETERMINATION else VOID, fade * (0.82 - ringIndex * 0.1), budget)
        }

        val ticks = 32
        // 32 ticks rotating at 0.18 rad per second. Every fourth tick is major and starts further
        // in (0.74 rather than 0.81 of the radius). All ticks end at 0.93.
        for (tick in 0 until ticks) {
            val angle = tick * PI * 2.0 / ticks + age * 0.18
            val radial = Vec3(cos(angle), 0.0, sin(angle))
            val major = tick % 4 == 0
            val inner = center.m_82549_(radial.m_82490_(radius * if (major) 0.74 else 0.81))
            val outer = center.m_82549_(radial.m_82490_(radius * 0.93))
            thickLine(builder, matrix, inner, outer, if (emissive) 0.018 else 0.052, if (emissive) HOT_RED else INK_RED, fade * if (major) 0.86 else 0.58, budget)
        }

        val (screenU, screenV) = billboardBasis(center)
        // The diamond floats about 1.28 above the center and bobs by ±0.08.
        val top = center.m_82520_(0.0, 1.28 + sin(age * 3.1) * 0.08, 0.0)
        soulDiamond(builder, matrix, top, screenU, screenV, 0.34 * e.intensity, emissive, fade, budget)
    }

    private fun renderMark(
        builder: BufferBuilder,
        matrix: Matrix4f,
        e: Effect,
        age: Double,
        emissive: Boolean,
        budget: Budget
    ) {
        val fade = envelope(age, 0.045, lifetime(MARK), 0.32)
        // pulse oscillates between 0.80 and 0.96.
        val pulse = 0.88 + sin(age * 11.0) * 0.08
        val ground = e.target.m_82520_(0.0, 0.035, 0.0)
        ring(builder, matrix, ground, Vec3(0.0, 1.0, 0.0), 0.92 * pulse * e.intensity, if (emissive) 0.026 else 0.085, 48, if (emissive) DETERMINATION else VOID, fade, budget)

        val center = e.target.m_82520_(0.0, 1.05, 0.0)
        val (u, v) = billboardBasis(center)
        // Bit 0 of corner picks the u sign and corner < 2 picks the v sign, giving all four sign
        // pairs. Each anchor sits at ±0.72 with two 0.30 strokes pointing back toward the center.
        for (corner in 0 until 4) {
            val sx = if (corner and 1 == 0) -1.0 else 1.0
            val sy = if (corner < 2) -1.0 else 1.0
            val anchor = center.m_82549_(u.m_82490_(sx * 0.72)).m_82549_(v.m_82490_(sy * 0.72))
            thickLine(builder, matrix, anchor, anchor.m_82546_(u.m_82490_(sx * 0.30)), if (emissive) 0.025 else 0.075, if (emissive) HOT_RED else VOID, fade, budget)
            thickLine(builder, matrix, anchor, anchor.m_82546_(v.m_82490_(sy * 0.30)), if (emissive) 0.025 else 0.075, if (emissive) HOT_RED else VOID, fade, budget)
        }

        // The vertical stroke spans 1.84, centered in the same billboard plane as the brackets.
        val top = center.m_82549_(v.m_82490_(0.92))
        val bottom = center.m_82546_(v.m_82490_(0.92))
        thickLine(builder, matrix, top, bottom, if (emissive) 0.018 else 0.060, if (emissive) BLADE else INK_RED, fade * 0.88, budget)
    }

    private fun renderAura(
        builder: BufferBuilder,
        matrix: Matrix4f,
        e: Effect,
        age: Double,
        emissive: Boolean,
        budget: Budget
    ) {
        val fade = envelope(age, 0.06, lifetime(AURA), 0.34)
        val center = e.source
        // Four strands, each offset by a quarter turn and turning at its own rate. Each strand has
        // 24 points rising from 0.06 to 3.46 above the source, while the radius shrinks from 1.58
        // to 0.86 times intensity.
        for (strand in 0 until 4) {
            val path = ArrayList<Vec3>()
            val points = 24
            for (index in 0 until points) {
                val t = index.toDouble() / (points - 1)
                val angle = t * PI * (3.1 + strand * 0.34) + age * (2.2 + strand * 0.18) + strand * PI * 0.5
                val radius = (1.58 - t * 0.72) * e.intensity
                path += center.m_82520_(cos(angle) * radius, 0.06 + t * 3.4, sin(angle) * radius)
            }
            if (!emissive) {
                ribbon(builder, matrix, path, Vec3(0.0, 1.0, 0.0), 0.105, VOID, fade * 0.72, budget)
            } else {
                ribbon(builder, matrix, path, Vec3(0.0, 1.0, 0.0), 0.038, if (strand % 2 == 0) DETERMINATION else BLOOD, fade * 0.78, budget)
            }
        }

        ring(builder, matrix, center.m_82520_(0.0, 0.04, 0.0), Vec3(0.0, 1.0, 0.0), 2.15 * e.intensity, if (emissive) 0.035 else 0.13, 64, if (emissive) DETERMINATION else VOID, fade * 0.84, budget)
        // Five glyphs at fixed hashed positions around the source. The % 1.0 loops each glyph's
        // height from 0.45 to 3.25. Alpha falls with height and is clamped to 0.22..0.88: y = 0.45
        // gives 0.88, and y = 3.25 gives 0.145, raised to 0.22.
        for (glyph in 0 until 5) {
            val a = hash(e.seed, glyph, 71) * PI * 2.0
            val r = 0.75 + hash(e.seed, glyph, 73) * 1.35
            val y = 0.45 + ((age * (0.62 + glyph * 0.06) + hash(e.seed, glyph, 79)) % 1.0) * 2.8
            val position = center.m_82520_(cos(a) * r, y, sin(a) * r)
            drawNine(builder, matrix, position, 0.12 + hash(e.seed, glyph, 83) * 0.08, if (emissive) HOT_RED else VOID, fade * (1.0 - y / 3.8).coerceIn(0.22, 0.88), budget)
        }
    }

    private fun renderSoul(
        builder: BufferBuilder,
        matrix: Matrix4f,
        e: Effect,
        age: Double,
        emissive: Boolean,
        budget: Budget
    ) {
        val fade = envelope(age, 0.04, lifetime(SOUL_REFORM), 0.52)
        // collapse reaches 1 at 0.62 s. It grows the heart from 0.36 to 0.60 times intensity and
        // widens the floor rings by up to 0.5 × intensity.
        val collapse = smooth((age / 0.62).coerceIn(0.0, 1.0))
        val center = e.source.m_82520_(0.0, 1.05, 0.0)
        val (u, v) = billboardBasis(center)
        val heartScale = (0.36 + collapse * 0.24) * e.intensity
        // The first and last points are equal, so the six segments drawn below close the outline.
        val heart = listOf(
            center.m_82549_(v.m_82490_(-0.52 * heartScale)),
            center.m_82549_(u.m_82490_(-0.58 * heartScale)).m_82549_(v.m_82490_(0.08 * heartScale)),
            center.m_82549_(u.m_82490_(-0.42 * heartScale)).m_82549_(v.m_82490_(0.48 * heartScale)),
            center.m_82549_(v.m_82490_(0.28 * heartScale)),
            center.m_82549_(u.m_82490_(0.42 * heartScale)).m_82549_(v.m_82490_(0.48 * heartScale)),
            center.m_82549_(u.m_82490_(0.58 * heartScale)).m_82549_(v.m_82490_(0.08 * heartScale)),
            center.m_82549_(v.m_82490_(-0.52 * heartScale))
        )
        for (index in 0 until heart.lastIndex) {
            thickLine(builder, matrix, heart[index], heart[index + 1], if (emissive) 0.035 else 0.095, if (emissive) DETERMINATION else VOID, fade, budget)
        }

        // 18 shards at hashed angles, with a vertical spread of ±0.5 added before m_82541_. Radius
        // is 0.55 to 2.55 times (1 - collapse)^1.35, so the shards pull in and sit at the center
        // once collapse reaches 1.
        for (shard in 0 until 18) {
            val angle = hash(e.seed, shard, 101) * PI * 2.0
            val direction = u.m_82490_(cos(angle)).m_82549_(v.m_82490_(sin(angle))).m_82549_(Vec3(0.0, hash(e.seed, shard, 103) - 0.5, 0.0)).m_82541_()
            val radius = (0.55 + hash(e.seed, shard, 107) * 2.0) * (1.0 - collapse).pow(1.35)
            val p = center.m_82549_(direction.m_82490_(radius))
            val length = 0.08 + hash(e.seed, shard, 109) * 0.19
            val tail = p.m_82549_(direction.m_82490_(length))
            thickLine(builder, matrix, p, tail, if (emissive) 0.022 else 0.060, if (emissive) HOT_RED else INK_RED, fade * 0.86, budget)
        }

        for (ringIndex in 0 until 3) {
            ring(builder, matrix, e.source.m_82520_(0.0, 0.04 + ringIndex * 0.015, 0.0), Vec3(0.0, 1.0, 0.0), (0.7 + ringIndex * 0.42 + collapse * 0.5) * e.intensity, if (emissive) 0.025 else 0.075, 56, if (emissive) DETERMINATION else VOID, fade * (0.86 - ringIndex * 0.14), budget)
        }
    }

    private fun soulDiamond(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        u: Vec3,
        v: Vec3,
        scale: Double,
        emissive: Boolean,
        alpha: Double,
        budget: Budget
    ) {
        // Closed four-sided outline whose u extent is 0.72 of its v extent. Stroke width scales
        // with scale.
        val points = listOf(
            center.m_82549_(v.m_82490_(scale)),
            center.m_82549_(u.m_82490_(scale * 0.72)),
            center.m_82549_(v.m_82490_(-scale)),
            center.m_82549_(u.m_82490_(-scale * 0.72)),
            center.m_82549_(v.m_82490_(scale))
        )
        for (index in 0 until points.lastIndex) {
            thickLine(builder, matrix, points[index], points[index + 1], if (emissive) scale * 0.075 else scale * 0.20, if (emissive) DETERMINATION else VOID, alpha, budget)
        }
    }

    private fun drawNine(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        scale: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val (u, v) = billboardBasis(center)
        fun p(x: Double, y: Double) = center.m_82549_(u.m_82490_(x * scale)).m_82549_(v.m_82490_(y * scale))
        // Five strokes on a ±1 grid in the camera-facing plane: top bar, upper-left side, full
        // right side, middle bar and bottom bar. Each stroke is 0.30 × scale wide.
        val segments = listOf(
            p(-1.0, 1.0) to p(1.0, 1.0),
            p(-1.0, 1.0) to p(-1.0, 0.0),
            p(1.0, 1.0) to p(1.0, -1.0),
            p(-1.0, 0.0) to p(1.0, 0.0),
            p(-1.0, -1.0) to p(1.0, -1.0)
        )
        for ((a, b) in segments) thickLine(builder, matrix, a, b, scale * 0.30, color, alpha, budget)
    }

    /**
     * Emits one quad per consecutive pair of points, offset by ±width, so the strip is twice width
     * across. The offset direction comes from planeNormal and the segment tangent via m_82537_.
     * When that result's m_82556_ is under 1e-8, the first axis of billboardBasis is used instead.
     */
    private fun ribbon(
        builder: BufferBuilder,
        matrix: Matrix4f,
        path: List<Vec3>,
        planeNormal: Vec3,
        width: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        if (path.size < 2 || alpha <= 0.001) return
        for (index in 0 until path.lastIndex) {
            val a = path[index]
            val b = path[index + 1]
            val tangent = direction(b.m_82546_(a))
            val across = planeNormal.m_82537_(tangent).let { if (it.m_82556_() < 1.0e-8) billboardBasis(a).first else it.m_82541_() }
            // Linear taper from 1.0 at the first point to 0.48 at the last, whatever the path
            // length.
            val taperA = 1.0 - index.toDouble() / path.lastIndex * 0.52
            val taperB = 1.0 - (index + 1).toDouble() / path.lastIndex * 0.52
            quad(builder, matrix,
                a.m_82546_(across.m_82490_(width * taperA)), a.m_82549_(across.m_82490_(width * taperA)),
                b.m_82549_(across.m_82490_(width * taperB)), b.m_82546_(across.m_82490_(width * taperB)),
                color, alpha, budget)
        }
    }

    /**
     * The strip's sideways direction comes from the tangent and the direction from the segment
     * midpoint to the camera. When that result is near zero, world up replaces the camera
     * direction. Segments shorter than 1e-5 are skipped.
     */
    private fun thickLine(
        builder: BufferBuilder,
        matrix: Matrix4f,
        a: Vec3,
        b: Vec3,
        width: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        if (a.m_82557_(b) < 1.0e-10) return
        val tangent = direction(b.m_82546_(a))
        val toCamera = camera.m_82546_(a.m_82549_(b).m_82490_(0.5))
        var across = tangent.m_82537_(direction(toCamera))
        if (across.m_82556_() < 1.0e-8) across = tangent.m_82537_(Vec3(0.0, 1.0, 0.0))
        across = direction(across).m_82490_(width)
        quad(builder, matrix, a.m_82546_(across), a.m_82549_(across), b.m_82549_(across), b.m_82546_(across), color, alpha, budget)
    }

    /**
     * Draws segments quads between radius - halfWidth and radius + halfWidth, in the plane given
     * by basis(axis). A 72-segment ring costs 432 vertices of the budget.
     */
    private fun ring(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        axis: Vec3,
        radius: Double,
        halfWidth: Double,
        segments: Int,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        if (radius <= 0.001 || alpha <= 0.001) return
        val (u, v) = basis(axis)
        for (index in 0 until segments) {
            val a0 = index * PI * 2.0 / segments
            val a1 = (index + 1) * PI * 2.0 / segments
            val d0 = u.m_82490_(cos(a0)).m_82549_(v.m_82490_(sin(a0)))
            val d1 = u.m_82490_(cos(a1)).m_82549_(v.m_82490_(sin(a1)))
            quad(builder, matrix,
                center.m_82549_(d0.m_82490_(radius - halfWidth)), center.m_82549_(d0.m_82490_(radius + halfWidth)),
                center.m_82549_(d1.m_82490_(radius + halfWidth)), center.m_82549_(d1.m_82490_(radius - halfWidth)),
                color, alpha, budget)
        }
    }

    /**
     * Two triangles, (a, b, c) and (a, c, d). The budget is checked before any vertex is written,
     * so a quad is emitted whole or not at all. Near-invisible quads cost nothing.
     */
    private fun quad(
        builder: BufferBuilder,
        matrix: Matrix4f,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        d: Vec3,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        if (alpha <= 0.001 || !budget.take(6)) return
        vertex(builder, matrix, a, color, alpha)
        vertex(builder, matrix, b, color, alpha)
        vertex(builder, matrix, c, color, alpha)
        vertex(builder, matrix, a, color, alpha)
        vertex(builder, matrix, c, color, alpha)
        vertex(builder, matrix, d, color, alpha)
    }

    /**
     * Each coordinate has the camera's value subtracted while still a double, and only then
     * becomes a Float. This keeps precision far from the world origin. Alpha 0.5 becomes 127.
     */
    private fun vertex(builder: BufferBuilder, matrix: Matrix4f, p: Vec3, color: Rgb, alpha: Double) {
        builder.m_252986_(
            matrix,
            (p.f_82479_ - camera.f_82479_).toFloat(),
            (p.f_82480_ - camera.f_82480_).toFloat(),
            (p.f_82481_ - camera.f_82481_).toFloat()
        ).m_6122_(color.r, color.g, color.b, (alpha.coerceIn(0.0, 1.0) * 255.0).toInt()).m_5752_()
    }

    /**
     * Returns two axes for a plane facing the camera from center. u comes from the view direction
     * and world up, with the x axis as fallback when its m_82556_ is under 1e-7. v comes from u
     * and the view direction.
     */
    private fun billboardBasis(center: Vec3): Pair<Vec3, Vec3> {
        val normal = direction(camera.m_82546_(center))
        var u = normal.m_82537_(Vec3(0.0, 1.0, 0.0))
        u = if (u.m_82556_() < 1.0e-7) Vec3(1.0, 0.0, 0.0) else u.m_82541_()
        return u to direction(u.m_82537_(normal))
    }

    /**
     * Same construction for an arbitrary axis, with the x axis replacing world up when the first
     * result is near zero.
     */
    private fun basis(axis: Vec3): Pair<Vec3, Vec3> {
        val n = direction(axis)
        var u = n.m_82537_(Vec3(0.0, 1.0, 0.0))
        if (u.m_82556_() < 1.0e-7) u = n.m_82537_(Vec3(1.0, 0.0, 0.0))
        u = u.m_82541_()
        return u to direction(n.m_82537_(u))
    }

    /**
     * The box spans source and target, padded by the type radius times max(0.7, intensity).
     * TIME_FIELD at intensity 0.2 is padded by 8 × 0.7 = 5.6. The padding leaves room for the time
     * field's radius of at most 7.5.
     */
    private fun bounds(e: Effect): AABB {
        val radius = when (e.type) {
            TIME_FIELD -> 8.0
            AURA -> 4.8
            else -> 3.2
        } * max(0.7, e.intensity)
        return AABB(min(e.source.f_82479_, e.target.f_82479_), min(e.source.f_82480_, e.target.f_82480_), min(e.source.f_82481_, e.target.f_82481_), max(e.source.f_82479_, e.target.f_82479_), max(e.source.f_82480_, e.target.f_82480_), max(e.source.f_82481_, e.target.f_82481_)).m_82400_(radius)
    }

    /**
     * Age in seconds, never negative.
     */
    private fun age(now: Long, e: Effect) = max(0L, now - e.born) / 1_000_000_000.0
    /**
     * Lifetime in seconds per type. The 0.5 default is for codes spawn never stores.
     */
    private fun lifetime(type: Int) = when (type) { SLASH -> 0.62; TIME_FIELD -> 1.55; MARK -> 0.94; AURA -> 0.78; SOUL_REFORM -> 2.05; else -> 0.5 }

    // Smooth fade-in over the entrance time multiplied by a smooth fade-out before the end of life.
    private fun envelope(age: Double, fadeIn: Double, life: Double, fadeOut: Double): Double {
        // Effects living longer than 1.4 s (TIME_FIELD, SOUL_REFORM) take at least 0.14 s to fade
        // in, and the others at least 0.055 s. For SLASH at age 0.51, the fade-out term is
        // smooth(0.11 / 0.22) = 0.5.
        val entrance = max(fadeIn, if (life > 1.4) 0.14 else 0.055)
        return smooth((age / entrance).coerceIn(0.0, 1.0)) * smooth(((life - age) / fadeOut).coerceIn(0.0, 1.0))
    }

    /**
     * Cubic ease 3x² - 2x³ on the clamped input, for example 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private fun smooth(value: Double): Double = value.coerceIn(0.0, 1.0).let { it * it * (3.0 - 2.0 * it) }
    /**
     * Returns straight up when the input's m_82556_ is below 1e-12, so callers never get a result
     * from a near-zero vector.
     */
    private fun direction(v: Vec3): Vec3 = if (v.m_82556_() < 1.0e-12) Vec3(0.0, 1.0, 0.0) else v.m_82541_()
    private fun finite(v: Vec3) = v.f_82479_.isFinite() && v.f_82480_.isFinite() && v.f_82481_.isFinite()

    // Deterministic pseudo-random value in [0, 1) mixed from seed, point index and channel.
    private fun hash(seed: Long, point: Int, channel: Int): Double {
        // The same seed, point and channel always give the same value, which keeps decorations
        // stable across frames. The top 53 bits are divided by 2^53.
        var value = seed xor (point * -7046029254386353131L) xor (channel * -3335678366873096957L)
        value = (value xor (value ushr 30)) * -4658895280553007687L
        value = (value xor (value ushr 27)) * -7723592293110705685L
        value = value xor (value ushr 31)
        return ((value ushr 11).toDouble() / (1L shl 53).toDouble())
    }
}
