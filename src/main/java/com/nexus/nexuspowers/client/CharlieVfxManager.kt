/*
 * Keeps a short-lived list of client-side visual effects and draws them each frame as
 * camera-facing triangle geometry once particles have been rendered. spawn checks and queues an
 * effect, replaces any earlier effect of the same type bound to the same entity, and caps the list
 * at 96. render drops expired entries, re-anchors entity-bound ones, culls by distance and
 * frustum, then runs a dark pass and an additive glow pass over at most 72 effects. Every shape is
 * built from line, ring and ribbon, which feed quad with six vertices each against a per-pass
 * vertex budget. The camera field is set only inside render, and every vertex and billboard
 * calculation reads it.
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
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Matrix4f

/** Client-side renderer for Charlie visual effects, drawn at the AFTER_PARTICLES stage. */
@Mod.EventBusSubscriber(
    modid = "nexuspowers",
    value = [Dist.CLIENT],
)
/**
 * Single instance registered on the client event bus. The copy-on-write effect list lets render
 * iterate a snapshot even if spawn changes the list meanwhile.
 */
object CharlieVfxManager {
    /**
     * Channels from 0 to 255 are written straight into vertex colour. Alpha is supplied separately
     * from the fade value.
     */
    private data class Rgb(val r: Int, val g: Int, val b: Int)

    // Charcoal-red black with bright red/orange and pearl/gold highlights.
    private val INK = Rgb(22, 2, 7)
    private val CRIMSON = Rgb(230, 23, 52)
    private val RED = Rgb(255, 63, 67)
    private val ORANGE = Rgb(255, 139, 22)
    private val GOLD = Rgb(255, 211, 55)
    private val PEARL = Rgb(255, 251, 218)
    private val PINK = Rgb(255, 116, 151)

    /**
     * type picks the shape and the lifetime. seed feeds hash for stable per-effect variation.
     * entityId of -1 means the effect is not bound to an entity. born is taken from
     * System.nanoTime when the effect is constructed.
     */
    private data class Effect(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Double,
        val entityId: Int,
        val born: Long = System.nanoTime(),
    )

    /**
     * Ordered oldest first, so removeAt(0) in spawn always drops the oldest effect.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * World-space camera position for the frame being drawn. It is reset to Vec3.ZERO whenever
     * render returns after setting it.
     */
    private var camera: Vec3 = Vec3.ZERO

    /**
     * Invalid input is ignored without error: a type outside 0..6, or any non-finite coordinate or
     * intensity. The stored intensity is clamped, so 5.0 becomes 3.0 and 0.0 becomes 0.15.
     */
    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float, entityId: Int = -1) {
        if (type !in 0..6 || !source.finite() || !target.finite() || !intensity.isFinite()) return
        // For an entity-bound effect, at most one effect per type and entity exists at a time; a
        // newer spawn replaces the older one.
        if (entityId >= 0) effects.removeIf { it.type == type && it.entityId == entityId }
        // Trims before adding, so the list holds at most 96 effects after the add.
        while (effects.size >= 96) effects.removeAt(0)
        // Intensity is clamped to a bounded range.
        effects.add(Effect(type, source, target, seed, intensity.toDouble().coerceIn(0.15, 3.0), entityId))
    }

    /**
     * Receives every level render stage but only draws at AFTER_PARTICLES. Nothing else is done
     * when no effects are queued.
     */
    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return
        val now = System.nanoTime()
        // Expiry compares age in seconds with the lifetime for the type. For example, a type 0
        // effect is removed once it is older than 0.46 s.
        effects.removeIf { age(now, it) > life(it.type) }
        // Must be set before the sequence below is evaluated, because the distance filter and all
        // drawing helpers read camera.
        camera = event.camera.position
        val level = Minecraft.getInstance().level
        // The sequence is lazy, so re-anchoring and culling run only until 72 visible effects are
        // found. An effect is kept if either endpoint lies within 192 blocks (squared distances
        // are compared) and its inflated bounds pass the frustum test.
        val visible = effects.asSequence()
            .map { effect ->
                val entity = if (effect.entityId >= 0) level?.getEntity(effect.entityId) else null
                // An effect whose entity is missing, or whose level is null, keeps its stored
                // source and target.
                if (entity != null) {
                    val eye = entity.getPosition(event.partialTick)
                    // copy builds a new Effect for this frame only; the entry in the list keeps
                    // its original positions. Source becomes the entity position at the partial
                    // tick, and target becomes that position plus lookAngle.
                    effect.copy(
                        source = eye,
                        target = entity.getPosition(event.partialTick).add(entity.lookAngle),
                    )
                } else effect
            }
            .filter { effect ->
                minOf(effect.source.distanceToSqr(camera), effect.target.distanceToSqr(camera)) < 192.0 * 192.0
            }
            .filter { effect -> event.frustum.isVisible(bounds(effect)) }
            .take(72)
            .toList()
        // Returning here leaves render state untouched, but camera is still cleared to match the
        // finally block.
        if (visible.isEmpty()) {
            camera = Vec3.ZERO
            return
        }

        // The shader colour is copied so it can be restored exactly in the finally block.
        val old = RenderSystem.getShaderColor().copyOf()
        event.poseStack.pushPose()
        try {
            // Dark pass first, then the additive glow pass.
            for (additive in listOf(false, true)) {
                // The dark pass runs first with depth writes, so the additive pass is depth-tested
                // against it without writing depth itself.
                begin(additive)
                // Fetched after begin so that it is the builder begin just started.
                val buffer = Tesselator.getInstance().builder
                // A fresh budget is used for each pass. 82,000 vertices allow 13,666 quads. Once
                // it runs out, later quads are dropped silently, so effects earlier in the list
                // take priority.
                val budget = Budget(82_000)
                visible.forEach { effect ->
                    drawSilhouette(buffer, event.poseStack.last().pose(), effect, age(now, effect), additive, budget)
                }
                // Finishes the batch started in begin and draws it.
                Tesselator.getInstance().end()
            }
        } finally {
            // Runs even if drawing throws, putting depth, culling, blend and shader colour back to
            // defaults and balancing pushPose.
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
     * Culling is disabled so quads show from both sides whatever their winding. Additive mode uses
     * SRC_ALPHA and ONE, adding colour scaled by alpha without depth writes, so overlapping glow
     * quads brighten instead of hiding each other.
     */
    private fun begin(additive: Boolean) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader)
        RenderSystem.enableBlend()
        RenderSystem.enableDepthTest()
        RenderSystem.disableCull()
        if (additive) {
            // Additive colors without depth writes.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
            RenderSystem.depthMask(false)
        } else {
            RenderSystem.defaultBlendFunc()
            RenderSystem.depthMask(true)
        }
        // TRIANGLES mode matches the six vertices quad emits for its two triangles.
        Tesselator.getInstance().builder.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR)
    }

    /**
     * spawn only accepts types 0..6, so every effect gets a type shape. The shared overlay from
     * royalSignature is then drawn in the same pass with the same budget.
     */
    private fun drawSilhouette(
        buffer: BufferBuilder,
        pose: Matrix4f,
        effect: Effect,
        elapsed: Double,
        additive: Boolean,
        budget: Budget,
    ) {
        when (effect.type) {
            0 -> music(buffer, pose, effect, elapsed, additive, budget)
            1 -> throwingApple(buffer, pose, effect, elapsed, additive, budget)
            2 -> hoverTrail(buffer, pose, effect, elapsed, additive, budget)
            3 -> infernalAwakening(buffer, pose, effect, elapsed, additive, budget)
            4 -> inkRegeneration(buffer, pose, effect, elapsed, additive, budget)
            5 -> mycoSurface(buffer, pose, effect, elapsed, additive, budget)
            6 -> inkImpact(buffer, pose, effect, elapsed, additive, budget)
        }
        royalSignature(buffer, pose, effect, elapsed, additive, budget)
    }

    /**
     * Overlay drawn for every type on top of its main shape. The tail length is min(0.38,
     * life*0.35): a type 0 effect (life 0.46) fades over its last 0.161 s, while type 3 (life
     * 30.2) uses 0.38 s. The 0.025 attack is always raised to the floor in env.
     */
    private fun royalSignature(
        buffer: BufferBuilder,
        pose: Matrix4f,
        effect: Effect,
        elapsed: Double,
        additive: Boolean,
        budget: Budget,
    ) {
        val fade = env(elapsed, 0.025, life(effect.type), min(0.38, life(effect.type) * 0.35))
        val up = Vec3(0.0, 1.0, 0.0)

        fun source(): Vec3 = effect.source

        when (effect.type) {
            // Three short bars slide from source to target, and four rings stack along the axis at
            // the source. The rings grow by up to 0.16 over the first 0.18 s.
            0, 1 -> {
                val axis = dir(effect.target.subtract(effect.source))
                val basis = basis(axis)
                val startPoint = source()
                for (i in 0 until 3) {
                    // Each bar cycles along the path at its own speed with a staggered offset. For
                    // example, i = 0 at elapsed 0.5 gives t = 0.6.
                    val t = ((elapsed * (1.2 + i * 0.16) + i * 0.31) % 1.0)
                    val p = startPoint.lerp(effect.target, t)
                    // The three bars are 120 degrees apart and spin at 7 rad/s around the axis.
                    val phase = elapsed * 7.0 + i * 2.0 * Math.PI / 3.0
                    val direction = basis.first.scale(cos(phase)).add(basis.second.scale(sin(phase)))
                    line(buffer, pose, p.subtract(direction.scale(0.18)), p.add(direction.scale(0.18)), if (additive) 0.012 else 0.034, if (additive) if (i == 0) PEARL else PINK else CRIMSON, fade * (1.0 - t * 0.28), budget)
                }
                for (i in 0 until 4) {
                    // With 30 segments and segmentGap 7, segments 0, 7, 14, 21 and 28 are skipped,
                    // so 25 are drawn.
                    ring(buffer, pose, source().add(axis.scale(i * 0.045)), axis, 0.17 + i * 0.105 + smooth((elapsed / 0.18).coerceIn(0.0,1.0)) * 0.16, if (additive) 0.012 else 0.036, 30, -elapsed * (2.0 + i * 0.25), if (additive) if (i == 0) PEARL else GOLD else INK, fade * (1.0 - i * 0.12), budget, segmentGap = 7)
                }
            }
            // Two mirrored fans of six strokes spread from a point 1.35 above the source. A ring
            // of five spokes turns around the source.
            2, 3 -> {
                // y is zeroed so the fans turn only around the vertical axis to face the camera.
                // If the camera is straight above, dir falls back to up, and side then also
                // resolves to up.
                val toCamera = dir(Vec3(camera.x - source().x, 0.0, camera.z - source().z))
                val side = dir(toCamera.cross(up))
                val shoulder = source().add(0.0, 1.35, 0.0)
                for (wing in 0 until 2) {
                    // -1 and 1 mirror the wing to either side of the shoulder point.
                    val direction = if (wing == 0) -1.0 else 1.0
                    for (i in 0 until 6) {
                        // Each successive root steps 0.08 further out and 0.06 lower.
                        val root = shoulder.add(side.scale(direction * (0.18 + i * 0.08))).add(up.scale(0.20 - i * 0.06))
                        val sway = sin(elapsed * 2.4 + i * 0.22) * 0.13
                        // The tip is also pushed away from the camera by 0.08 to 0.255 as i rises.
                        val tip = root.add(side.scale(direction * (0.55 + i * 0.17))).add(up.scale(0.42 - i * 0.18 + sway)).subtract(toCamera.scale(0.08 + i * 0.035))
                        line(buffer, pose, root, tip, if (additive) 0.022 else 0.064, if (additive) if (i % 3 == 0) PEARL else GOLD else INK, fade * (1.0 - i * 0.07), budget)
                    }
                }
                for (i in 0 until 5) {
                    // Five spokes 72 degrees apart, turning at -0.32 rad/s.
                    val ringAngle = i * 2.0 * Math.PI / 5.0 - elapsed * 0.32
                    val direction = Vec3(cos(ringAngle), 0.0, sin(ringAngle))
                    val root = source().add(direction.scale(0.34)).add(0.0, 0.04, 0.0)
                    val tip = root.add(direction.scale(0.50 + i * 0.06)).add(0.0, 0.05, 0.0)
                    line(buffer, pose, root, tip, if (additive) 0.014 else 0.042, if (additive) if (i == 2) PINK else GOLD else INK, fade, budget)
                }
            }
            // Five key glyphs sit on a rising spiral and turn at 0.28 rad/s. Radius runs from 0.72
            // to 1.36 and height from 0.16 to 0.92.
            4, 5 -> {
                for (i in 0 until 5) {
                    val angle = i * 2.0 * Math.PI / 5.0 + elapsed * 0.28
                    val radius = 0.72 + i * 0.16
                    val p = source().add(cos(angle) * radius, 0.16 + i * 0.19, sin(angle) * radius)
                    // Fade drops by 10% per glyph, so the fifth glyph draws at 0.6 of the
                    // envelope.
                    keyGlyph(buffer, pose, p, Vec3(cos(angle),0.0,sin(angle)), up, 0.15, if (additive) if (i % 2 == 0) PEARL else GOLD else CRIMSON, fade * (1.0 - i * 0.10), budget)
                }
            }
            else -> {
                // Eight rays 45 degrees apart. Their outer ends start at 0.70 from the source and
                // move out 0.55 per second.
                for (i in 0 until 8) {
                    val angle = i * Math.PI / 4.0
                    val direction = Vec3(cos(angle), 0.0, sin(angle))
                    val start = source().add(direction.scale(0.12)); val end = source().add(direction.scale(0.70 + elapsed * 0.55))
                    line(buffer, pose, start, end, if (additive) 0.012 else 0.038, if (additive) if (i % 3 == 0) PEARL else ORANGE else INK, fade, budget)
                }
            }
        }
    }

    /**
     * A five-strand ribbon follows a quadratic curve from source to target, four notes travel
     * along it, and a diamond head runs ahead. Because life is under 1.4 s, the 0.012 attack is
     * raised to 0.055 in env.
     */
    private fun music(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, elapsed: Double, additive: Boolean, budget: Budget) {
        val fade = env(elapsed, 0.012, life(effect.type), 0.16)
        val forward = dir(effect.target.subtract(effect.source))
        val basis = basis(forward)
        // curveSeed is a value in [-1, 1) used as a phase offset in radians.
        val curveSeed = hash(effect.seed, 1)
        // The bend wobbles up to ±0.14 along basis.second at 9 rad/s, plus a fixed seed-based bend
        // of up to ±0.28 along basis.first.
        val curveOut = basis.second.scale(sin(elapsed * 9.0 + curveSeed) * 0.14)
            .add(basis.first.scale(hash(effect.seed, 2) * 0.28))
        // 22 samples give 21 segments per strand.
        val lineA = bezier(effect.source, effect.source.lerp(effect.target, 0.5).add(curveOut), effect.target, 22)
        // Offsets of r*0.055 for r from -2 to 2 give five strands across 0.22.
        for (r in -2..2) {
            val shifted = lineA.map { it.add(basis.second.scale(r * 0.055)) }
            ribbon(buffer, pose, shifted, if (additive) 0.012 else 0.034, if (additive) if (r == 0) PEARL else GOLD else INK, fade, budget)
        }
        for (i in 0 until 4) {
            // Notes are spaced 0.24 apart along the curve, move 1.8 per second and wrap at 1. Each
            // one fades by up to 35% towards the target.
            val t = (i * 0.24 + elapsed * 1.8) % 1.0
            val p = quadBezier(effect.source, effect.source.lerp(effect.target, 0.5).add(curveOut), effect.target, t)
            // Sizes alternate 0.11 and 0.145, and even-indexed notes get a second tail.
            musicNote(buffer, pose, p, basis.first, basis.second, 0.11 + (i % 2) * 0.035, if (additive) if (i % 3 == 0) PEARL else ORANGE else INK, fade * (1.0 - t * 0.35), budget, i % 2 == 0)
        }
        // Head marker moving straight from source towards target.
        val h = effect.source.lerp(effect.target, smooth((elapsed / 0.18).coerceIn(0.0,1.0)))
        // smooth reaches 1 at 0.18 s, so the head sits on the target from then on.
        diamond(buffer, pose, h, basis.first, basis.second, 0.12, if (additive) PEARL else CRIMSON, fade, budget)
    }

    /**
     * The apple moves forward from the source at 7.5 blocks per second and stops 1.6 blocks out
     * (after about 0.21 s), whatever the target distance. Five rings circle it and seven streaks
     * trail behind.
     */
    private fun throwingApple(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, elapsed: Double, additive: Boolean, budget: Budget) {
        val fade = env(elapsed, 0.016, life(effect.type), 0.28)
        val forward = dir(effect.target.subtract(effect.source))
        val basis = basis(forward)
        // At elapsed 0.1 the apple is 0.75 blocks along forward.
        val applePos = effect.source.add(forward.scale(min(1.6, elapsed * 7.5)))
        // segmentGap alternates 6 and 7, so adjacent rings have their gaps in different places.
        // Each ring spins faster than the one inside it.
        for (i in 0 until 5) ring(buffer, pose, applePos, forward, 0.22 + i * 0.105 + sin(elapsed * 19.0 + i) * 0.025, if (additive) 0.018 else 0.055, 32, elapsed * (3.0 + i * 0.4), if (additive) if (i == 0) PEARL else if (i % 2 == 0) GOLD else ORANGE else INK, fade * (1.0 - i * 0.10), budget, segmentGap=6+i%2)
        apple(buffer, pose, applePos, basis.first, basis.second, 0.34, if (additive) GOLD else CRIMSON, fade, budget)
        for (i in 0 until 7) {
            val a = i * Math.PI * 2.0 / 7.0 + elapsed * 5.0
            val direction = basis.first.scale(cos(a)).add(basis.second.scale(sin(a)))
            // Streaks start just behind the apple and reach 0.9 to 1.36 back, flaring out from
            // 0.17 to 0.42 off the axis.
            val start = applePos.subtract(forward.scale(0.12)).add(direction.scale(0.17))
            val end = applePos.subtract(forward.scale(0.9 + (i % 3) * 0.23)).add(direction.scale(0.42))
            line(buffer, pose, start, end, if (additive) 0.022 else 0.070, if (additive) if (i % 3 == 0) PEARL else ORANGE else INK, fade, budget)
        }
    }

    /**
     * Drawn around a point 1.05 above the source. It has seven tilted rings, an apple-shield
     * emblem of size 1.15 and mirrored wisps, all oriented towards the camera in the horizontal
     * plane.
     */
    private fun hoverTrail(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, elapsed: Double, additive: Boolean, budget: Budget) {
        val fade = env(elapsed, 0.10, life(effect.type), 0.35)
        val headCenter = effect.source.add(0.0, 1.05, 0.0)
        val facing = dir(Vec3(camera.x - headCenter.x, 0.0, camera.z - headCenter.z))
        val side = dir(facing.cross(Vec3(0.0, 1.0, 0.0)))
        val up = Vec3(0.0, 1.0, 0.0)
        // A ±2.5% radius pulse at 4.3 rad/s.
        val hum = 1.0 + sin(elapsed * 4.3) * 0.025
        for (i in 0 until 7) {
            // The normals cycle between up and up tilted towards either side, giving three ring
            // orientations.
            val normal = when (i % 3) { 0 -> up; 1 -> dir(up.add(side.scale(0.55))); else -> dir(up.subtract(side.scale(0.55))) }
            // Radii run from 1.18 to 1.81 before the pulse is applied. Even and odd rings spin in
            // opposite directions.
            ring(buffer, pose, headCenter, normal, (1.18 + i * 0.105) * hum, if (additive) 0.022 else 0.060, 48, elapsed * (0.35 + i * 0.08) * (if (i % 2 == 0) 1 else -1), if (additive) if (i % 3 == 0) PEARL else GOLD else INK, fade * (1.0 - i * 0.055), budget, segmentGap=7+i%2)
        }
        // Apple-shield emblem just in front of the rings.
        val glyph = headCenter.add(facing.scale(-0.04))
        // The emblem is drawn with GOLD in the additive pass and CRIMSON in the dark pass.
        appleShield(buffer, pose, glyph, side, up, 1.15, if (additive) GOLD else CRIMSON, fade, budget)
        // Short wing-like wisps on both sides.
        for (wing in 0 until 2) {
            val direction = if (wing == 0) -1.0 else 1.0
            for (i in 0 until 5) {
                // Each wisp root sits further out and lower than the last, and its tip slants
                // downward away from the head.
                val root = headCenter.add(side.scale(direction * (0.72 + i * 0.12))).add(up.scale(0.46 - i * 0.15))
                val tip = root.add(side.scale(direction * (0.55 + i * 0.12))).subtract(up.scale(0.20 + i * 0.16))
                line(buffer, pose, root, tip, if (additive) 0.035 else 0.110, if (additive) if (i % 2 == 0) PEARL else GOLD else INK, fade, budget)
            }
        }
    }

    /**
     * Six flat rings near the ground have radii from 0.65 to 2.55. Two horns are built 2.1 above
     * the centre, and twelve rising strokes circle it.
     */
    private fun infernalAwakening(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, elapsed: Double, additive: Boolean, budget: Budget) {
        val fade = env(elapsed, 0.12, life(effect.type), 0.42)
        val center = effect.source
        val up = Vec3(0.0,1.0,0.0)
        for (i in 0 until 6) {
            val p = center.add(0.0, 0.04 + i * 0.02, 0.0)
            ring(buffer, pose, p, up, 0.65 + i * 0.38 + sin(elapsed*3.0+i)*0.05, if (additive) 0.024 else 0.075, 44, -elapsed*(0.8+i*0.13), if (additive) if (i%3==0) GOLD else if (i%2==0) RED else ORANGE else INK, fade*(1.0-i*0.08), budget, segmentGap=6+i%3)
        }
        // side is horizontal and perpendicular to the view, so the horns always spread left and
        // right on screen.
        val toCamera = dir(Vec3(camera.x-center.x,0.0,camera.z-center.z)); val side = dir(toCamera.cross(up))
        val hornBase = center.add(0.0,2.1,0.0)
        for (horn in 0 until 2) {
            // Each horn has two segments, root to bend to tip. s mirrors the horns, and the tip
            // curls back inward by 0.08.
            val s = if (horn==0) -1.0 else 1.0; val root=hornBase.add(side.scale(s*0.24)); val bend=root.add(side.scale(s*0.38)).add(up.scale(0.32)); val tip=bend.subtract(side.scale(s*0.08)).add(up.scale(0.38))
            line(buffer,pose,root,bend,if(additive)0.035 else 0.110,if(additive)GOLD else INK,fade,budget); line(buffer,pose,bend,tip,if(additive)0.025 else 0.080,if(additive)RED else INK,fade,budget)
        }
        // Twelve strokes 30 degrees apart turn at 0.7 rad/s. Base heights cycle through 0.2, 0.58,
        // 0.96 and 1.34 with i%4, and each tip is lifted by a seed hash of ±0.25.
        for(i in 0 until 12){val a=i*Math.PI/6+elapsed*0.7;val d=Vec3(cos(a),0.0,sin(a));val base=center.add(d.scale(0.35)).add(0.0,0.2+(i%4)*0.38,0.0);val tip=base.add(d.scale(0.55+(i%3)*0.24)).add(0.0,hash(effect.seed,i)*0.25,0.0);line(buffer,pose,base,tip,if(additive)0.022 else 0.065,if(additive)if(i%4==0)GOLD else RED else INK,fade,budget)}
    }

    /**
     * Eight flat rings start at radii from 1.2 to 6.94 and keep widening over time. Eighteen
     * hearts circle out to a radius of 9.25. This reach is why bounds inflates type 4 by 14 rather
     * than 4.
     */
    private fun inkRegeneration(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, elapsed: Double, additive: Boolean, budget: Budget) {
        val fade = env(elapsed, 0.06, life(effect.type), 0.45)
        val center = effect.source
        val up = Vec3(0.0,1.0,0.0)
        for(i in 0 until 8){val p=center.add(0.0,0.03+i*0.012,0.0);ring(buffer,pose,p,up,1.2+i*0.82+elapsed*(0.18+i*0.03),if(additive)0.022 else 0.060,52,elapsed*(0.4+i*0.07),if(additive)if(i%3==0)PEARL else if(i%2==0)PINK else GOLD else INK,fade*(1.0-i*0.075),budget,segmentGap=7)}
        // Heart radius steps 1.0 + 1.65*(i%6), from 1.0 to 9.25. Fade is scaled by 1 - r/14, so
        // outer hearts draw at about 0.34. (i*37)%9 spreads heights from 0.18 to 2.18.
        for(i in 0 until 18){val a=i*2.399963+elapsed*0.36;val r=1.0+(i%6)*1.65;val y=0.18+((i*37)%9)*0.25+sin(elapsed*2.0+i)*0.15;val p=center.add(cos(a)*r,y,sin(a)*r);heart(buffer,pose,p,0.13+(i%3)*0.03,if(additive)if(i%4==0)PEARL else PINK else CRIMSON,fade*(1.0-r/14.0),budget)}
    }

    /**
     * Both the source and the target get six flat rings that widen 0.35 per second, spinning in
     * opposite directions at the two ends. Each end also gets a key glyph 1.15 above it.
     */
    private fun mycoSurface(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, elapsed: Double, additive: Boolean, budget: Budget) {
        val fade=env(elapsed,0.025,life(effect.type),0.32)
        for(end in 0 until 2){
            val center=if(end==0)effect.source else effect.target
            for(i in 0 until 6)ring(buffer,pose,center.add(0.0,0.04+i*0.02,0.0),Vec3(0.0,1.0,0.0),0.5+i*0.25+elapsed*0.35,if(additive)0.022 else 0.065,40,elapsed*(1.0+i*0.15)*(if(end==0)-1 else 1),if(additive)if(i%2==0)GOLD else PEARL else INK,fade*(1.0-i*0.10),budget,segmentGap=6)
            // side is horizontal because it is a cross product with up, even though facing keeps
            // its vertical part.
            val facing=dir(camera.subtract(center)); val side=dir(facing.cross(Vec3(0.0,1.0,0.0)))
            keyGlyph(buffer,pose,center.add(0.0,1.15,0.0),side,Vec3(0.0,1.0,0.0),0.55,if(additive)GOLD else CRIMSON,fade,budget)
        }
    }

    /**
     * Five rings around the source, perpendicular to the direction to target, widen and spin.
     * Eight rays spread in the same plane.
     */
    private fun inkImpact(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, elapsed: Double, additive: Boolean, budget: Budget) {
        val fade=env(elapsed,0.010,life(effect.type),0.28)
        val forward=dir(effect.target.subtract(effect.source)); val basis=basis(forward)
        for(i in 0 until 5)ring(buffer,pose,effect.source,forward,0.18+i*0.18+elapsed*(1.2+i*0.2),if(additive)0.018 else 0.055,32,elapsed*(2.0+i),if(additive)if(i%2==0)PEARL else GOLD else INK,fade*(1.0-i*0.12),budget,segmentGap=6)
        for(i in 0 until 8){val d=basis.first.scale(cos(i*Math.PI/4)).add(basis.second.scale(sin(i*Math.PI/4)));val a=effect.source.add(d.scale(0.08));val b=effect.source.add(d.scale(0.70+(i%3)*0.25));line(buffer,pose,a,b,if(additive)0.020 else 0.060,if(additive)if(i%3==0)PINK else ORANGE else CRIMSON,fade,budget)}
    }

    /**
     * The outline has nine points with the first repeated last, giving eight closed strokes. The
     * inner curve has five points and four strokes. Widths scale with s.
     */
    private fun appleShield(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, side: Vec3, up: Vec3, s: Double, colour: Rgb, fade: Double, budget: Budget) {
        val points = listOf(c.add(up.scale(s * 0.84)), c.add(side.scale(-s * 0.62)).add(up.scale(s * 0.62)), c.add(side.scale(-s)).add(up.scale(s * 0.12)), c.add(side.scale(-s * 0.74)).add(up.scale(-s * 0.66)), c.add(up.scale(-s)), c.add(side.scale(s * 0.74)).add(up.scale(-s * 0.66)), c.add(side.scale(s)).add(up.scale(s * 0.12)), c.add(side.scale(s * 0.62)).add(up.scale(s * 0.62)), c.add(up.scale(s * 0.84)))
        for(i in 0 until points.lastIndex) line(buffer,pose,points[i],points[i+1],s*0.075,colour,fade,budget)
        // S-shaped glyph inside the outline.
        val s1 = listOf(c.add(up.scale(s * 0.58)), c.add(side.scale(-s * 0.25)).add(up.scale(s * 0.28)), c.add(side.scale(s * 0.23)), c.add(side.scale(-s * 0.18)).add(up.scale(-s * 0.28)), c.add(up.scale(-s * 0.62)))
        for(i in 0 until s1.lastIndex) line(buffer,pose,s1[i],s1[i+1],s*0.055,colour,fade,budget)
    }

    private fun apple(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, side: Vec3, up: Vec3, s: Double, colour: Rgb, fade: Double, budget: Budget) {
        // The apple reuses the shield outline and adds a stalk slanting up to one side.
        appleShield(buffer,pose,c,side,up,s,colour,fade,budget)
        val stalkA = c.add(up.scale(s * 0.78)); val stalkB = c.add(side.scale(s * 0.24)).add(up.scale(s * 1.12))
        line(buffer,pose,stalkA,stalkB,s*0.08,colour,fade,budget)
    }

    private fun musicNote(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, side: Vec3, up: Vec3, s: Double, colour: Rgb, fade: Double, budget: Budget, doubleTail: Boolean) {
        // The head is a diamond of 0.62*s. The stem rises 1.9*s from a point offset to the side.
        diamond(buffer,pose,c,side,up,s*0.62,colour,fade,budget)
        val stemA = c.add(side.scale(s*0.42))
        val stemB = stemA.add(up.scale(s*1.9))
        line(buffer,pose,stemA,stemB,s*0.14,colour,fade,budget)
        if(doubleTail){
            // stemC is the top of the stem, so the flag starts where the stem ends.
            val stemC = stemA.add(up.scale(s*1.9))
            val stemD = c.add(side.scale(s*1.25)).add(up.scale(s*1.45))
            line(buffer,pose,stemC,stemD,s*0.12,colour,fade,budget)
        }
    }

    private fun keyGlyph(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, side: Vec3, up: Vec3, s: Double, colour: Rgb, fade: Double, budget: Budget) {
        val loopCenter = c.add(up.scale(s*0.55))
        // The loop's normal points at the camera, so it always shows as a full circle. segmentGap
        // 0 draws all 28 segments.
        ring(buffer,pose,loopCenter,dir(camera.subtract(c)),s*0.34,s*0.09,28,0.0,colour,fade,budget,segmentGap=0)
        line(buffer,pose,c.add(up.scale(s*0.20)),c.subtract(up.scale(s)),s*0.11,colour,fade,budget)
        line(buffer,pose,c.subtract(up.scale(s*0.60)),c.add(side.scale(s*0.44)).subtract(up.scale(s*0.60)),s*0.10,colour,fade,budget)
        line(buffer,pose,c.subtract(up.scale(s*0.88)),c.subtract(side.scale(s*0.38)).subtract(up.scale(s*0.88)),s*0.10,colour,fade,budget)
    }

    private fun heart(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, s: Double, colour: Rgb, fade: Double, budget: Budget) {
        // The heart is a billboard in the plane of the horizontal side vector and world up, so it
        // stays upright while turning towards the camera. Its seven points close the outline.
        val camDir = dir(camera.subtract(c)); val side = dir(camDir.cross(Vec3(0.0,1.0,0.0))); val up = Vec3(0.0,1.0,0.0)
        val pts=listOf(c.subtract(up.scale(s)),c.subtract(side.scale(s)).add(up.scale(s*0.3)),c.subtract(side.scale(s*0.5)).add(up.scale(s)),c.add(up.scale(s*0.55)),c.add(side.scale(s*0.5)).add(up.scale(s)),c.add(side.scale(s)).add(up.scale(s*0.3)),c.subtract(up.scale(s)))
        for(i in 0 until pts.lastIndex)line(buffer,pose,pts[i],pts[i+1],s*0.14,colour,fade,budget)
    }

    /**
     * Samples t from 0 to 1 inclusive. count must be at least 2 for both ends to be included.
     */
    private fun bezier(start: Vec3, mid: Vec3, end: Vec3, count: Int): List<Vec3> = List(count){ i->quadBezier(start,mid,end,i.toDouble()/(count-1)) }
    /**
     * Standard quadratic Bezier evaluation at t.
     */
    private fun quadBezier(a: Vec3, b: Vec3, c: Vec3, t: Double): Vec3 = a.scale((1.0-t)*(1.0-t)).add(b.scale(2.0*(1.0-t)*t)).add(c.scale(t*t))

    private fun diamond(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, side: Vec3, up: Vec3, s: Double, colour: Rgb, fade: Double, budget: Budget) {
        // A rhombus with half-diagonals of s along side and up, filled as one quad.
        val top = c.add(up.scale(s)); val right = c.add(side.scale(s)); val bottom = c.subtract(up.scale(s)); val left = c.subtract(side.scale(s))
        quad(buffer,pose,top,right,bottom,left,colour,fade,budget)
    }

    /**
     * Draws an annulus in the plane perpendicular to normal, one quad per segment spanning radius
     * ± width, rotated by phase. With segmentGap > 0 every segmentGap-th segment is skipped; for
     * example 32 segments with gap 6 skip 0, 6, 12, 18, 24 and 30, drawing 26.
     */
    private fun ring(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, normal: Vec3, radius: Double, width: Double, segments: Int, phase: Double, colour: Rgb, fade: Double, budget: Budget, segmentGap: Int) {
        val basis = basis(normal)
        for(i in 0 until segments){
            if(segmentGap>0&&i%segmentGap==0)continue
            val a0=phase+i*Math.PI*2.0/segments; val a1=phase+(i+1)*Math.PI*2.0/segments
            val d0 = basis.first.scale(cos(a0)).add(basis.second.scale(sin(a0))); val d1 = basis.first.scale(cos(a1)).add(basis.second.scale(sin(a1)))
            val p0 = c.add(d0.scale(radius-width)); val p1 = c.add(d0.scale(radius+width)); val p2 = c.add(d1.scale(radius+width)); val p3 = c.add(d1.scale(radius-width))
            quad(buffer,pose,p0,p1,p2,p3,colour,fade,budget)
        }
    }

    private fun ribbon(buffer: BufferBuilder, pose: Matrix4f, points: List<Vec3>, width: Double, colour: Rgb, fade: Double, budget: Budget) {
        // Builds a camera-facing strip one segment at a time. Joints are not mitred, so
        // consecutive quads may overlap or leave slivers at bends.
        for(i in 0 until points.lastIndex){
            val a=points[i]; val b=points[i+1]; val d=dir(b.subtract(a))
            val mid=a.add(b).scale(0.5)
            // The side vector is perpendicular to both the segment and the view direction. When
            // the two are parallel, world up is used instead.
            var side = d.cross(dir(camera.subtract(mid)))
            if(side.lengthSqr()<1e-8) side = d.cross(Vec3(0.0,1.0,0.0))
            side=dir(side).scale(width)
            val p0=a.subtract(side);val p1=a.add(side);val p2=b.add(side);val p3=b.subtract(side)
            quad(buffer,pose,p0,p1,p2,p3,colour,fade,budget)
        }
    }

    /**
     * Turns a segment into a quad of half-width width that faces the camera.
     */
    private fun line(buffer: BufferBuilder, pose: Matrix4f, a: Vec3, b: Vec3, width: Double, colour: Rgb, fade: Double, budget: Budget) {
        // All geometry is submitted in camera-relative coordinates.
        if (a.distanceToSqr(b) < 1e-9) return
        val d = dir(b.subtract(a))
        val mid = a.add(b).scale(0.5)
        var side = d.cross(dir(camera.subtract(mid)))
        // Fallback for segments pointing straight at the camera, where the first cross product
        // vanishes.
        if (side.lengthSqr() < 1e-8) side = d.cross(Vec3(0.0, 1.0, 0.0))
        side = dir(side).scale(width)
        val p0 = a.subtract(side)
        val p1 = a.add(side)
        val p2 = b.add(side)
        val p3 = b.subtract(side)
        quad(buffer, pose, p0, p1, p2, p3, colour, fade, budget)
    }

    private fun quad(buffer: BufferBuilder, pose: Matrix4f, p0: Vec3, p1: Vec3, p2: Vec3, p3: Vec3, colour: Rgb, fade: Double, budget: Budget) {
        // Skips quads at fade 0.002 or below, where alpha would truncate to 0. The budget is
        // claimed all-or-nothing for six vertices.
        if (fade <= 0.002 || !budget.take(6)) return
        // The two triangles p0-p1-p2 and p0-p2-p3 need the four corners in order around the quad.
        vertex(buffer, pose, p0, colour, fade); vertex(buffer, pose, p1, colour, fade); vertex(buffer, pose, p2, colour, fade)
        vertex(buffer, pose, p0, colour, fade); vertex(buffer, pose, p2, colour, fade); vertex(buffer, pose, p3, colour, fade)
    }

    private fun vertex(buffer: BufferBuilder, pose: Matrix4f, p: Vec3, colour: Rgb, fade: Double) {
        // Subtracting camera before converting to float keeps precision far from the origin. Alpha
        // truncates, so a fade of 0.5 gives 127.
        buffer.vertex(pose, (p.x - camera.x).toFloat(), (p.y - camera.y).toFloat(), (p.z - camera.z).toFloat())
            .color(colour.r, colour.g, colour.b, (fade.coerceIn(0.0,1.0) * 255.0).toInt())
            .endVertex()
    }

    /**
     * Returns two unit vectors perpendicular to v and to each other. When v is vertical, the X
     * axis is used in place of up to build the first one.
     */
    private fun basis(v: Vec3): Pair<Vec3, Vec3> {
        val n = dir(v)
        var a = n.cross(Vec3(0.0, 1.0, 0.0))
        if (a.lengthSqr() < 1e-8) a = n.cross(Vec3(1.0, 0.0, 0.0))
        a = dir(a)
        return a to dir(n.cross(a))
    }

    /**
     * Near-zero vectors return up rather than being normalized.
     */
    private fun dir(v: Vec3): Vec3 = if (v.lengthSqr() < 1e-12) Vec3(0.0, 1.0, 0.0) else v.normalize()
    /**
     * The box spans both endpoints and is padded by 4, or by 14 for type 4, whose rings and hearts
     * reach much further.
     */
    private fun bounds(effect: Effect): AABB = AABB(
        min(effect.source.x, effect.target.x), min(effect.source.y, effect.target.y), min(effect.source.z, effect.target.z),
        max(effect.source.x, effect.target.x), max(effect.source.y, effect.target.y), max(effect.source.z, effect.target.z),
    ).inflate(if (effect.type == 4) 14.0 else 4.0)
    /**
     * Age is in seconds, clamped to 0.
     */
    private fun age(now: Long, effect: Effect): Double = (now - effect.born).coerceAtLeast(0L) / 1_000_000_000.0
    /**
     * Lifetimes in seconds per type, with 0.60 for any other value.
     */
    private fun life(type: Int): Double = when(type){0->0.46;1->0.82;2->6.25;3->30.20;4->4.10;5->1.25;6->0.58;else->0.60}
    /**
     * Multiplies a smoothstep rise over the attack time by a smoothstep fall over the last
     * tailScale seconds. The attack is floored at 0.14 s for lives over 1.4 s, otherwise at 0.055
     * s. For music (life 0.46, tail 0.16), elapsed 0.40 gives 0.375 left and a factor of about
     * 0.316.
     */
    private fun env(elapsed: Double, attack: Double, life: Double, tailScale: Double): Double {
        val floor = if (life > 1.4) 0.14 else 0.055
        return smooth((elapsed / max(attack, floor)).coerceIn(0.0,1.0)) * smooth(((life - elapsed) / tailScale).coerceIn(0.0,1.0))
    }
    /**
     * Smoothstep 3x²-2x³: 0 at 0, 0.5 at 0.5, 1 at 1, with flat ends.
     */
    private fun smooth(v: Double): Double { val x=v.coerceIn(0.0,1.0); return x*x*(3-2*x) }
    private fun Vec3.finite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()
    /**
     * A deterministic mix of seed and index. The same inputs give the same value every frame, so
     * seed-based offsets stay fixed for the life of an effect.
     */
    private fun hash(seed: Long, index: Int): Double {
        var h = seed xor (index.toLong() * -0x61c8864680b583ebL)
        h = (h xor (h ushr 30)) * -0x40a7b892e31b1a47L
        h = (h xor (h ushr 27)) * -0x6b2fb644ecceee15L
        h = h xor (h ushr 31)
        // The top 53 bits divided by 2^53 give [0, 1), which is mapped to [-1, 1).
        return ((h ushr 11).toDouble() / (1L shl 53).toDouble()) * 2.0 - 1.0
    }
    /**
     * Counts vertices emitted in one pass. take either reserves all n or nothing.
     */
    private class Budget(private val max: Int) { var used = 0; fun take(n: Int): Boolean = if (used + n <= max) { used += n; true } else false }
}
