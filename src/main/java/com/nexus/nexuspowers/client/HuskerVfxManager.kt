/*
 * Keeps a short-lived list of card and dice effects and draws them each frame as camera-facing
 * triangles. spawn validates and queues an effect with its creation time. render drops expired
 * effects and picks nearby visible ones. It then draws them twice, first with normal blending and
 * then with additive glow, through draw, which hands each effect to its own routine. Those
 * routines build shapes from line, ring, disc, ribbon, card and suit, which all end in quad or tri
 * against a vertex budget; the camera field is set only while a frame is being drawn.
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
 * Client-side card and dice effects for the Husker.
 *
 * All effects are drawn as position-color triangles into one budgeted buffer per pass, with
 * camera-relative coordinates and billboarded suit glyphs.
 */
@Mod.EventBusSubscriber(modid = "nexuspowers", value = [Dist.CLIENT])
object HuskerVfxManager {

    /**
     * Type codes accepted by spawn; draw and lifetime switch on them, and spawn rejects any value
     * outside CARD_FORM..FLIGHT.
     */
    const val CARD_FORM = 0
    const val CARD_FAN = 1
    const val DICE_THROW = 2
    const val DICE_IMPACT = 3
    const val DEAL = 4
    const val FLIGHT = 5

    /**
     * Once the list holds this many effects, spawn evicts the oldest before adding.
     */
    private const val MAX_EFFECTS = 112
    private const val FAN_LANES = 5
    private const val FAN_TRAILS = 5
    private const val DICE = 3
    private const val ROULETTE_BLADES = 18
    /**
     * Vertex cap per pass; a quad costs 6, so one pass holds at most 7,000 quads.
     */
    private const val MAX_VERTICES = 42_000

    /**
     * The glow pass picks from the bright colors and the base pass from the dark ones.
     */
    private val INK = Rgb(0x07, 0x04, 0x05)
    private val CARD = Rgb(0xF6, 0xEE, 0xD6)
    private val CRIMSON = Rgb(0xD6, 0x14, 0x33)
    private val GOLD = Rgb(0xFF, 0xB9, 0x21)
    private val ORANGE = Rgb(0xFF, 0x5B, 0x10)
    private val BLACK = Rgb(0x12, 0x0C, 0x0C)
    private val WHITE = Rgb(0xFF, 0xFC, 0xED)

    /**
     * Iteration works on a snapshot, so spawn or removeIf during a frame cannot disturb a loop
     * already in progress.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * Read by vertex, line, ribbon and billboard to build camera-relative, camera-facing geometry;
     * it holds the real position only inside render and is reset to zero afterwards.
     */
    private var camera = Vec3.ZERO

    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        // Non-finite positions or intensity would poison every derived vertex, so such requests
        // are silently dropped.
        if (type !in CARD_FORM..FLIGHT || !finite(source) || !finite(target) || !intensity.isFinite()) return
        // Evicts oldest first; after this loop size is below MAX_EFFECTS, so the add keeps it at
        // most 112.
        while (effects.size >= MAX_EFFECTS) effects.removeAt(0)
        // Intensity is clamped, e.g. 5.0 becomes 3.0 and 0.0 becomes 0.2, so it scales card, die
        // and wheel sizes within bounds.
        effects.add(Effect(type, source, target, seed, intensity.toDouble().coerceIn(0.2, 3.0)))
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // Only the after-particles stage draws, so each effect is rendered once per frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return
        val now = System.nanoTime()
        // Expiry uses the same clock reading as drawing, so an effect is never drawn past its
        // lifetime.
        effects.removeIf { it.age(now) > it.lifetime }
        camera = event.camera.position
        // Keeps effects whose source or target lies within 160 blocks and whose inflated box is in
        // the frustum, then caps the frame at the first 72 in list order.
        val candidates = effects.asSequence()
            .filter { min(it.source.distanceToSqr(camera), it.target.distanceToSqr(camera)) < 160.0 * 160.0 }
            .filter { event.frustum.isVisible(bounds(it)) }
            .take(72).toList()
        // Returns before touching any GL state, so there is nothing to restore.
        if (candidates.isEmpty()) { camera = Vec3.ZERO; return }

        // Copied so the finally block can restore the exact shader color after the passes.
        val oldColor = RenderSystem.getShaderColor().copyOf()
        event.poseStack.pushPose()
        try {
            // The non-glow pass runs first and writes depth; the glow pass then blends additively
            // over it without writing depth.
            listOf(false, true).forEach { glow ->
                begin(glow)
                val tesselator = Tesselator.getInstance()
                val buffer = tesselator.builder
                // A fresh budget per pass, so the glow pass is not starved by the base pass.
                val budget = Budget(MAX_VERTICES)
                candidates.forEach { effect ->
                    val matrix = event.poseStack.last().pose()
                    draw(buffer, matrix, effect, effect.age(now), glow, budget)
                }
                tesselator.end()
            }
        } finally {
            // Runs even if a draw throws, returning depth, cull and blend to defaults and popping
            // the pose pushed above.
            RenderSystem.depthMask(true)
            RenderSystem.enableDepthTest()
            RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.setShaderColor(oldColor[0], oldColor[1], oldColor[2], oldColor[3])
            event.poseStack.popPose()
            camera = Vec3.ZERO
        }
    }

    /**
     * Sets the position-color shader and blending for one pass, then starts the triangle buffer
     * that render closes with tesselator.end.
     */
    private fun begin(glow: Boolean) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader)
        RenderSystem.enableBlend()
        if (glow) {
            // SRC_ALPHA, ONE adds color scaled by alpha, so overlapping glow brightens instead of
            // covering.
            RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
            )
            RenderSystem.depthMask(false)
        } else {
            RenderSystem.defaultBlendFunc()
            RenderSystem.depthMask(true)
        }
        RenderSystem.enableDepthTest()
        // Culling is off because billboard and ring winding varies with the view, and both faces
        // must show.
        RenderSystem.disableCull()
        Tesselator.getInstance().builder.begin(
            VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.POSITION_COLOR
        )
    }

    /**
     * Dispatches on the type code; unknown codes draw nothing.
     */
    private fun draw(
        buffer: BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) = when (effect.type) {
        CARD_FORM -> cardForm(
            buffer, matrix, effect, age, glow, budget
        )
        CARD_FAN -> cardFan(
            buffer, matrix, effect, age, glow, budget
        )
        DICE_THROW -> diceThrow(
            buffer, matrix, effect, age, glow, budget
        )
        DICE_IMPACT -> diceImpact(
            buffer, matrix, effect, age, glow, budget
        )
        DEAL -> deal(
            buffer, matrix, effect, age, glow, budget
        )
        FLIGHT -> flight(
            buffer, matrix, effect, age, glow, budget
        )
        else -> Unit
    }

    /**
     * A card grows over 0.32 s and flips around its vertical axis while eight suit glyphs orbit it
     * and three rings spread on the ground.
     */
    private fun cardForm(
        b: BufferBuilder,
        m: Matrix4f,
        e: Effect,
        t: Double,
        g: Boolean,
        bg: Budget
    ) {
        // CARD_FORM lives 1.5 s, which is over 1.4, so envelope lifts the attack to 0.14 s;
        // release starts 0.42 s before the end.
        val a = envelope(t, 0.03, e.lifetime, 0.42)
        val grow = smooth((t / 0.32).coerceIn(0.0, 1.0))
        val center = e.source.add(0.0, 1.15, 0.0)
        val (u, v) = billboard(center)
        // abs(cos) narrows the card's width to mimic a flip, floored at 0.08 so it never collapses
        // to an edge.
        val turn = abs(cos(t * PI * 2.3)).coerceAtLeast(0.08)
        card(
            b, m, center, u.scale(turn), v, 1.15 * grow,
            0, g, a, bg
        )
        repeat(8) { i ->
            val ang = PI * i / 4 + t * 1.8
            // Glyphs sit 45 degrees apart, turning at 1.8 rad/s, on four heights from i % 4, with
            // a radius growing from 1.2 to 2.0.
            val orbit = e.source.add(cos(ang) * (1.2 + grow * 0.8), 0.1 + i % 4 * 0.42, sin(ang) * (1.2 + grow * 0.8))
            suit(b, m, orbit, 0.13 + i % 3 * 0.025, i % 4, if (g) if (i % 2 == 0) GOLD else CRIMSON else INK, a * 0.8, bg)
        }
        repeat(3) { i ->
            ring(b, m, e.source.add(0.0, 0.04 + i * 0.025, 0.0), Vec3(0.0, 1.0, 0.0), (0.8 + i * 0.46) * grow,
                if (g) 0.024 else 0.085, 44, if (g) if (i == 1) GOLD else CRIMSON else BLACK, a, bg)
        }
    }

    /**
     * Five lanes shoot from source toward target, each with five spinning cards spaced along it
     * and a line tracing it.
     */
    private fun cardFan(
        b: BufferBuilder,
        m: Matrix4f,
        e: Effect,
        t: Double,
        g: Boolean,
        bg: Budget
    ) {
        val a = envelope(t, 0.018, e.lifetime, 0.24)
        val forward = direction(e.target.subtract(e.source))
        val (up, side) = basis(forward)
        val reveal = smooth((t / 0.16).coerceIn(0.0, 1.0))
        repeat(FAN_LANES) { lane ->
            val sideOffset = (lane - (FAN_LANES - 1) / 2.0) * 0.12
            val laneDirection = direction(forward.add(side.scale(sideOffset)))
            // Lane length grows with reveal, reaching the full source-target distance after 0.16
            // s.
            val laneEnd = e.source.add(laneDirection.scale(e.source.distanceTo(e.target) * reveal))
            repeat(FAN_TRAILS) { n ->
                val lag = (n + 1) / FAN_TRAILS.toDouble()
                val center = e.source.lerp(laneEnd, lag)
                val spin = t * 14 + lane * 1.7 + n * 0.8
                // normal rotates around forward at 14 rad/s, so each card tumbles in the plane
                // across the lane.
                val normal = side.scale(cos(spin)).add(up.scale(sin(spin)))
                val tangent = direction(forward.cross(normal))
                card(b, m, center, normal, tangent, 0.22 * e.intensity, (lane + n) % 4, g, a * (0.55 + lag * 0.45), bg)
            }
            line(b, m, e.source, laneEnd, if (g) 0.016 else 0.05, if (g) if (lane % 2 == 0) GOLD else CRIMSON else INK, a * 0.6, bg)
        }
    }

    /**
     * Three dice circle the source on an outward spiral, rising and falling over the lifetime,
     * each trailed by three fading glyphs.
     */
    private fun diceThrow(
        b: BufferBuilder,
        m: Matrix4f,
        e: Effect,
        t: Double,
        g: Boolean,
        bg: Budget
    ) {
        val a = envelope(t, 0.025, e.lifetime, 0.32)
        repeat(DICE) { die ->
            val angle = PI * 2 * die / DICE + t * (4.2 + die * 0.35)
            val local = smooth((t / e.lifetime).coerceIn(0.0, 1.0))
            val center = e.source.add(
                cos(angle) * (1.0 + local * 1.7),
                0.75 + sin(local * PI) * 2.1 + die * 0.16,
                sin(angle) * (1.0 + local * 1.7)
            )
            // die + 2 gives the dice 2, 3 and 4 pips.
            wireDie(b, m, center, 0.38 * e.intensity, angle, g, a, die + 2, bg)
            repeat(3) { trail ->
                val back = (trail + 1) * 0.16
                // Trail glyphs step back toward the source in 0.16 steps, fading from 0.7 to 0.4
                // of the alpha.
                suit(b, m, center.subtract(direction(center.subtract(e.source)).scale(back)),
                    0.07, die % 4, if (g) ORANGE else INK, a * (0.7 - trail * 0.15), bg)
            }
        }
    }

    /**
     * A burst of expanding ground rings and 24 outward shards, jittered by the seed so the same
     * seed repeats the same pattern.
     */
    private fun diceImpact(
        b: BufferBuilder,
        m: Matrix4f,
        e: Effect,
        t: Double,
        g: Boolean,
        bg: Budget
    ) {
        val a = envelope(t, 0.01, e.lifetime, 0.38)
        val grow = smooth((t / 0.22).coerceIn(0.0, 1.0))
        repeat(5) { i ->
            val y = 0.05 + i * 0.025
            // Ring radius grows 3.2 per second on top of its start radius, each outer ring
            // slightly fainter.
            ring(b, m, e.source.add(0.0, y, 0.0), Vec3(0.0, 1.0, 0.0), (1.0 + i * 0.58 + t * 3.2) * grow,
                if (g) 0.028 else 0.11, 48, if (g) if (i % 2 == 0) ORANGE else GOLD else BLACK, a * (1 - i * 0.1), bg)
        }
        repeat(24) { i ->
            val angle = PI * i / 12 + hash(e.seed, i, 7) * 0.22
            val outward = Vec3(cos(angle), 0.12 + hash(e.seed, i, 9) * 0.65, sin(angle)).normalize()
            val start = e.source.add(outward.scale(0.35 + t * 3.0))
            // Separate hash channels (7, 9, 11) make angle jitter, tilt and length independent for
            // the same shard.
            val end = start.add(outward.scale(0.35 + hash(e.seed, i, 11) * 0.9))
            line(b, m, start, end, if (g) 0.022 else 0.072,
                if (g) if (i % 3 == 0) CARD else if (i % 2 == 0) CRIMSON else GOLD else INK,
                a, bg)
            // True for i = 0, 4, ..., 20, so six glyphs ride the shard starts.
            if (i % 4 == 0) suit(b, m, start, 0.1, i % 4, if (g) GOLD else BLACK, a, bg)
        }
    }

    /**
     * Four helical strands wind from source to target, with glyphs along the path and a pulsing
     * roulette wheel at the target.
     */
    private fun deal(
        b: BufferBuilder,
        m: Matrix4f,
        e: Effect,
        t: Double,
        g: Boolean,
        bg: Budget
    ) {
        val a = envelope(t, 0.05, e.lifetime, 0.48)
        val forward = direction(e.target.subtract(e.source))
        val (u, v) = basis(forward)
        repeat(4) { strand ->
            val phase = strand * PI / 2 + t * (1.2 + strand * 0.08)
            var previous = e.source
            repeat(20) { i ->
                val s = (i + 1) / 20.0
                // sin(s * PI) pinches the helix to zero radius at both ends; s * PI * 3 gives one
                // and a half turns along the path.
                val radius = sin(s * PI) * (0.45 + strand * 0.08)
                val root = e.source.lerp(e.target, s)
                val point = root.add(u.scale(cos(phase + s * PI * 3) * radius)).add(v.scale(sin(phase + s * PI * 3) * radius))
                // Segments join consecutive points, starting from source, so each strand forms one
                // continuous chain.
                line(b, m, previous, point, if (g) 0.017 else 0.055,
                    if (g) if (strand % 2 == 0) GOLD else CRIMSON else INK, a * 0.75, bg)
                previous = point
            }
        }
        // Suit glyphs spaced evenly along the path.
        repeat(9) { i ->
            val s = (i + 1) / 10.0
            // s runs 0.1 to 0.9, keeping glyphs off the endpoints.
            val p = e.source.lerp(e.target, s)
            suit(b, m, p, 0.12 + i % 3 * 0.025, i % 4, if (g) if (i % 2 == 0) GOLD else CARD else BLACK, a, bg)
        }
        // Roulette wheel marks the target.
        val wheel = e.target.add(0.0, 0.08, 0.0)
        // Radius pulses by plus or minus 0.18 around 1.2, scaled by intensity.
        roulette(b, m, wheel, (1.2 + sin(t * 3.0) * 0.18) * e.intensity, t, g, a, bg)
    }

    /**
     * Two mirrored wings of seven tapered feathers spread from the caster, with a small wheel
     * turning underneath.
     */
    private fun flight(
        b: BufferBuilder,
        m: Matrix4f,
        e: Effect,
        t: Double,
        g: Boolean,
        bg: Budget
    ) {
        val a = envelope(t, 0.012, e.lifetime, 0.17)
        // Only the horizontal heading counts, so wings stay level; a purely vertical target falls
        // back to +Z.
        val horizontal = e.target.subtract(e.source).let { Vec3(it.x, 0.0, it.z) }
        val forward = if (horizontal.lengthSqr() < 1.0E-7) Vec3(0.0, 0.0, 1.0) else horizontal.normalize()
        val side = direction(forward.cross(Vec3(0.0, 1.0, 0.0)))
        repeat(2) { wing ->
            val mirror = if (wing == 0) -1.0 else 1.0
            val root = e.source.add(0.0, 0.7, 0.0)
            repeat(7) { feather ->
                val s = feather / 6.0
                val shoulder = root.add(side.scale(mirror * (0.18 + s * 0.42)))
                // Feather tips sweep back and drop as s grows; the last feather at s = 1 sits 0.78
                // below the root.
                val tip = root.add(side.scale(mirror * (0.75 + s * 1.28))).add(forward.scale(-0.22 - s * 0.48)).add(0.0, 0.60 - s * 1.38, 0.0)
                // A three-point ribbon whose middle point is raised by up to 0.28 to curve the
                // feather, narrowing from 0.12 to 0.066 wide.
                ribbon(b, m, listOf(shoulder, shoulder.lerp(tip, 0.45).add(0.0, sin(s * PI) * 0.28, 0.0), tip), 0.12 * (1 - s * 0.45),
                    if (g) if (feather % 3 == 0) CARD else CRIMSON else BLACK, a, bg)
                if (feather % 2 == 0) suit(b, m, tip, 0.075, feather % 4, if (g) GOLD else INK, a, bg)
            }
        }
        // Roulette wheel under the caster.
        roulette(b, m, e.source.add(0.0, 0.04, 0.0), 0.72 + t * 0.3, t * 2.5, g, a * 0.75, bg)
    }

    /**
     * Three concentric flat rings plus a circle of short radial blades rotated by spin.
     */
    private fun roulette(
        b: BufferBuilder,
        m: Matrix4f,
        center: Vec3,
        radius: Double,
        spin: Double,
        g: Boolean,
        a: Double,
        bg: Budget
    ) {
        // Rings sit at 0.62, 0.81 and 1.0 of radius, stacked slightly upward to avoid z-fighting.
        repeat(3) { i ->
            ring(
                b, m, center.add(0.0, i * 0.025, 0.0), Vec3(0.0, 1.0, 0.0),
                radius * (0.62 + i * 0.19), if (g) 0.02 else 0.07, 40,
                if (g) if (i == 1) CRIMSON else GOLD else BLACK, a, bg
            )
        }
        repeat(ROULETTE_BLADES) { i ->
            val ang = spin + PI * i / (ROULETTE_BLADES / 2)
            val outward = Vec3(cos(ang), 0.0, sin(ang))
            line(b, m, center.add(outward.scale(radius * 0.68)), center.add(outward.scale(radius * 0.94)),
                if (g) 0.016 else 0.045, if (g) if (i % 2 == 0) CARD else CRIMSON else INK, a, bg)
        }
    }

    /**
     * A filled rectangle with a four-edge outline and a central glyph; u's length scales width,
     * while v only sets orientation.
     */
    private fun card(
        b: BufferBuilder,
        m: Matrix4f,
        center: Vec3,
        u: Vec3,
        v: Vec3,
        half: Double,
        suitType: Int,
        g: Boolean,
        a: Double,
        bg: Budget
    ) {
        // Keeps u's magnitude but guards against a zero vector, which would otherwise become the
        // up fallback.
        val u2 = direction(u).scale(u.length())
        val v2 = direction(v)
        // At full width the card is 0.62 times as wide as it is tall, and the length of u scales
        // that width. half is the half-height.
        val p0 = center.subtract(u2.scale(half * 0.62)).subtract(v2.scale(half))
        val p1 = center.add(u2.scale(half * 0.62)).subtract(v2.scale(half))
        val p2 = center.add(u2.scale(half * 0.62)).add(v2.scale(half))
        val p3 = center.subtract(u2.scale(half * 0.62)).add(v2.scale(half))
        // The fill is fainter in the glow pass (0.46) than in the base pass (0.88), so the outline
        // dominates the glow.
        quad(b, m, p0, p1, p2, p3, if (g) CARD else BLACK, a * if (g) 0.46 else 0.88, bg)
        listOf(p0 to p1, p1 to p2, p2 to p3, p3 to p0).forEach { (p, q) ->
            line(b, m, p, q, if (g) 0.018 else 0.055, if (g) if (suitType % 2 == 0) CRIMSON else GOLD else INK, a, bg)
        }
        suit(b, m, center, half * 0.22, suitType, if (g) if (suitType % 2 == 0) CRIMSON else GOLD else INK, a, bg)
    }

    /**
     * Draws one of four glyph shapes facing the camera; type is taken mod 4, and s is the overall
     * size.
     */
    private fun suit(b: BufferBuilder, m: Matrix4f, c: Vec3, s: Double, type: Int, color: Rgb, a: Double, bg: Budget) {
        val (u, v) = billboard(c)
        when (type % 4) {
            0 -> {
                // Two discs side by side over a triangle pointing down; the quad repeats tip, so
                // it renders as one triangle plus a degenerate one.
                disc(b, m, c.add(u.scale(-s * 0.35)), u, v, s * 0.42, color, a, bg)
                disc(b, m, c.add(u.scale(s * 0.35)), u, v, s * 0.42, color, a, bg)
                val tip = c.subtract(v.scale(s))
                quad(b, m, c.subtract(u.scale(s * 0.7)), c.add(u.scale(s * 0.7)), tip, tip, color, a, bg)
            }
            1 -> {
                // A closed four-point diamond outline; the first point is repeated to close the
                // loop.
                val p = listOf(c.add(v.scale(s)), c.add(u.scale(s)), c.subtract(v.scale(s)), c.subtract(u.scale(s)), c.add(v.scale(s)))
                p.dropLast(1).forEachIndexed { i, q -> line(b, m, q, p[i + 1], s * 0.18, color, a, bg) }
            }
            2 -> {
                // One large disc with two smaller discs below it, plus a downward stem.
                disc(b, m, c, u, v, s * 0.55, color, a, bg)
                disc(b, m, c.add(u.scale(-s * 0.45)).subtract(v.scale(s * 0.35)), u, v, s * 0.4, color, a, bg)
                disc(b, m, c.add(u.scale(s * 0.45)).subtract(v.scale(s * 0.35)), u, v, s * 0.4, color, a, bg)
                line(b, m, c.subtract(v.scale(s * 0.25)), c.subtract(v.scale(s * 1.2)), s * 0.18, color, a, bg)
            }
            else -> {
                // Two small discs with a vertical bar from above center to the bottom.
                val a0 = c.add(v.scale(s * 0.7))
                disc(b, m, c.add(u.scale(-s * 0.3)), u, v, s * 0.38, color, a, bg)
                disc(b, m, c.add(u.scale(s * 0.3)), u, v, s * 0.38, color, a, bg)
                line(b, m, a0, c.subtract(v.scale(s)), s * 0.22, color, a, bg)
            }
        }
    }

    /**
     * A die as a camera-facing square, a second square offset by ray, and edges joining them,
     * forming a wire box with n pips.
     */
    private fun wireDie(b: BufferBuilder, m: Matrix4f, c: Vec3, s: Double, spin: Double, g: Boolean, a: Double, n: Int, bg: Budget) {
        val (u, v) = billboard(c)
        // ray lifts the back face and shifts it sideways with cos(spin), so the box appears to
        // turn as spin changes.
        val ray = Vec3(0.0, s * 0.34, 0.0).add(u.scale(cos(spin) * s * 0.24))
        val p = listOf(c.subtract(u.scale(s)).subtract(v.scale(s)), c.add(u.scale(s)).subtract(v.scale(s)), c.add(u.scale(s)).add(v.scale(s)), c.subtract(u.scale(s)).add(v.scale(s)))
        p.indices.forEach { i ->
            line(b, m, p[i], p[(i + 1) % 4], if (g) 0.025 else 0.075, if (g) GOLD else BLACK, a, bg)
            line(b, m, p[i], p[i].add(ray), if (g) 0.018 else 0.055, if (g) CRIMSON else INK, a, bg)
            line(b, m, p[i].add(ray), p[(i + 1) % 4].add(ray), if (g) 0.018 else 0.055, if (g) CARD else INK, a, bg)
        }
        // Pips fill a 2x3 grid: px is -0.375s or +0.375s by i % 2, and py is -0.6s, 0 or 0.6s by i
        // / 2; at most six are drawn.
        repeat(n.coerceAtMost(6)) { i ->
            val px = (i % 2 - 0.5) * s * 0.75
            val py = (i / 2 - 1) * s * 0.6
            disc(b, m, c.add(u.scale(px)).add(v.scale(py)), u, v, s * 0.1, if (g) WHITE else INK, a, bg)
        }
    }

    /**
     * A 12-triangle fan around c in the plane of u and v, costing 36 vertices.
     */
    private fun disc(b: BufferBuilder, m: Matrix4f, c: Vec3, u: Vec3, v: Vec3, r: Double, color: Rgb, a: Double, bg: Budget) {
        val sides = 12
        repeat(sides) { i ->
            val a0 = PI * 2 * i / sides
            val a1 = PI * 2 * (i + 1) / sides
            val p0 = c.add(u.scale(cos(a0) * r)).add(v.scale(sin(a0) * r))
            val p1 = c.add(u.scale(cos(a1) * r)).add(v.scale(sin(a1) * r))
            tri(b, m, c, p0, p1, color, a, bg)
        }
    }

    /**
     * Camera-facing strip through pts, each segment tapering from half-width w at its start to
     * 0.6w at its end.
     */
    private fun ribbon(b: BufferBuilder, m: Matrix4f, pts: List<Vec3>, w: Double, c: Rgb, a: Double, bg: Budget) {
        if (pts.size < 2) return
        repeat(pts.lastIndex) { i ->
            val p = pts[i]
            val q = pts[i + 1]
            val dir = direction(q.subtract(p))
            val view = direction(camera.subtract(p.add(q).scale(0.5)))
            var side = dir.cross(view)
            // When a segment points at the camera, the cross product vanishes, so the world up
            // axis supplies a side instead.
            if (side.lengthSqr() < 1.0E-8) side = dir.cross(Vec3(0.0, 1.0, 0.0))
            side = direction(side)
            val taper = w * 0.6
            val a0 = p.subtract(side.scale(w)); val b0 = p.add(side.scale(w))
            val c0 = q.add(side.scale(taper)); val d0 = q.subtract(side.scale(taper))
            quad(b, m, a0, b0, c0, d0, c, a, bg)
        }
    }

    /**
     * A flat annulus of n quads spanning r - width to r + width in the plane perpendicular to
     * axis.
     */
    private fun ring(b: BufferBuilder, m: Matrix4f, c: Vec3, axis: Vec3, r: Double, width: Double, n: Int, color: Rgb, a: Double, bg: Budget) {
        val (u, v) = basis(axis)
        repeat(n) { i ->
            val a0 = PI * 2 * i / n
            val a1 = PI * 2 * (i + 1) / n
            val d0 = u.scale(cos(a0)).add(v.scale(sin(a0)))
            val d1 = u.scale(cos(a1)).add(v.scale(sin(a1)))
            quad(b, m, c.add(d0.scale(r - width)), c.add(d0.scale(r + width)), c.add(d1.scale(r + width)), c.add(d1.scale(r - width)), color, a, bg)
        }
    }

    /**
     * A camera-facing quad whose sides lie width either way of the segment, so the drawn thickness
     * is 2 * width.
     */
    private fun line(b: BufferBuilder, m: Matrix4f, p0: Vec3, p1: Vec3, width: Double, color: Rgb, a: Double, bg: Budget) {
        // Zero-length segments have no direction and are skipped.
        if (p0.distanceToSqr(p1) < 1.0E-9) return
        val dir = direction(p1.subtract(p0))
        var side = dir.cross(direction(camera.subtract(p0.add(p1).scale(0.5))))
        if (side.lengthSqr() < 1.0E-8) side = dir.cross(Vec3(0.0, 1.0, 0.0))
        side = direction(side).scale(width)
        quad(b, m, p0.subtract(side), p0.add(side), p1.add(side), p1.subtract(side), color, a, bg)
    }

    private fun tri(b: BufferBuilder, m: Matrix4f, p0: Vec3, p1: Vec3, p2: Vec3, color: Rgb, a: Double, bg: Budget) {
        // Nearly transparent primitives are skipped without spending budget; a failed take drops
        // the whole triangle, not part of it.
        if (a <= 0.002 || !bg.take(3)) return
        vertex(b, m, p0, color, a); vertex(b, m, p1, color, a); vertex(b, m, p2, color, a)
    }

    private fun quad(b: BufferBuilder, m: Matrix4f, p0: Vec3, p1: Vec3, p2: Vec3, p3: Vec3, color: Rgb, a: Double, bg: Budget) {
        // Takes all 6 vertices at once, so a quad is either fully emitted as triangles p0-p1-p2
        // and p0-p2-p3, or not at all.
        if (a <= 0.002 || !bg.take(6)) return
        vertex(b, m, p0, color, a); vertex(b, m, p1, color, a); vertex(b, m, p2, color, a)
        vertex(b, m, p0, color, a); vertex(b, m, p2, color, a); vertex(b, m, p3, color, a)
    }

    /**
     * Positions are made camera-relative; alpha is clamped and scaled, e.g. 0.5 becomes 127.
     */
    private fun vertex(b: BufferBuilder, m: Matrix4f, p: Vec3, c: Rgb, a: Double) =
        b.vertex(m, (p.x - camera.x).toFloat(), (p.y - camera.y).toFloat(), (p.z - camera.z).toFloat())
            .color(c.r, c.g, c.b, (a.coerceIn(0.0, 1.0) * 255).toInt()).endVertex()

    /**
     * Returns unit vectors u (horizontal, across the view) and v (up on screen) for a plane facing
     * the camera; viewing straight up or down falls back to +X for u.
     */
    private fun billboard(c: Vec3): Pair<Vec3, Vec3> {
        val toCamera = direction(camera.subtract(c))
        var u = toCamera.cross(Vec3(0.0, 1.0, 0.0))
        u = if (u.lengthSqr() < 1.0E-7) Vec3(1.0, 0.0, 0.0) else u.normalize()
        return u to direction(u.cross(toCamera))
    }

    /**
     * Returns two unit vectors perpendicular to axis; for a vertical axis the first cross is zero,
     * so +X is used, giving (0,0,-1) and (-1,0,0).
     */
    private fun basis(axis: Vec3): Pair<Vec3, Vec3> {
        val n = direction(axis)
        var u = n.cross(Vec3(0.0, 1.0, 0.0))
        if (u.lengthSqr() < 1.0E-7) u = n.cross(Vec3(1.0, 0.0, 0.0))
        u = u.normalize()
        return u to direction(n.cross(u))
    }

    /**
     * Box spanning both endpoints, inflated by 6.5 so geometry drawn beyond them, such as wings
     * and wheels, is not culled early.
     */
    private fun bounds(e: Effect) = AABB(
        min(e.source.x, e.target.x), min(e.source.y, e.target.y), min(e.source.z, e.target.z),
        max(e.source.x, e.target.x), max(e.source.y, e.target.y), max(e.source.z, e.target.z)
    ).inflate(6.5)

    /**
     * Seconds since creation, clamped at zero.
     */
    private fun Effect.age(now: Long) = max(0L, now - born) / 1_000_000_000.0

    private val Effect.lifetime: Double
        get() = when (type) {
            CARD_FORM -> 1.5; CARD_FAN -> 0.8; DICE_THROW -> 1.15
            DICE_IMPACT -> 1.05; DEAL -> 1.65; FLIGHT -> 0.5; else -> 0.5
        }

    /**
     * Fade-in times fade-out: at least 0.14 s attack for lives over 1.4 s, else 0.055 s. For
     * CARD_FORM at t = 0.07, smooth(0.5) gives 0.5.
     */
    private fun envelope(t: Double, attack: Double, life: Double, release: Double): Double {
        val actualAttack = max(attack, if (life > 1.4) 0.14 else 0.055)
        return smooth((t / actualAttack).coerceIn(0.0, 1.0)) * smooth(((life - t) / release).coerceIn(0.0, 1.0))
    }

    /**
     * Smoothstep on [0,1]: 0.5 maps to 0.5, and the slope is zero at both ends.
     */
    private fun smooth(value: Double): Double {
        val v = value.coerceIn(0.0, 1.0)
        return v * v * (3 - 2 * v)
    }

    /**
     * Near-zero vectors map to +Y instead of normalizing to NaN.
     */
    private fun direction(vec: Vec3) = if (vec.lengthSqr() < 1.0E-12) Vec3(0.0, 1.0, 0.0) else vec.normalize()

    private fun finite(vec: Vec3) = vec.x.isFinite() && vec.y.isFinite() && vec.z.isFinite()

    /**
     * Mixes seed, position and channel into a deterministic value in [0, 1) using the top 53 bits
     * of the result.
     */
    private fun hash(seed: Long, position: Int, channel: Int): Double {
        var v = seed xor position * -7046029254386353131L xor channel * -3335678366873096957L
        v = (v xor (v ushr 30)) * -4658895280553007687L
        v = (v xor (v ushr 27)) * -7723592293110705685L
        v = v xor (v ushr 31)
        return ((v ushr 11).toDouble()) / 9_007_199_254_740_992.0
    }

    /**
     * born defaults to construction time, which age measures against.
     */
    private data class Effect(val type: Int, val source: Vec3, val target: Vec3, val seed: Long, val intensity: Double, val born: Long = System.nanoTime())

    private data class Rgb(val r: Int, val g: Int, val b: Int)

    /**
     * Vertex allowance for one pass; take reserves n only if all n fit, otherwise it leaves used
     * unchanged.
     */
    private class Budget(private val max: Int) {
        var used = 0

        fun take(n: Int): Boolean {
            if (used + n > max) return false
            used += n
            return true
        }
    }
}
