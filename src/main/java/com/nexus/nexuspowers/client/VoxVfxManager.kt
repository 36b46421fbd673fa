/*
 * Holds a capped list of client-side voxel effects and draws them after particles each frame.
 * spawn and spawnAmbient check and clamp their input, shorten long spans or split a long WARP into
 * two endpoint stubs, and enqueue drops the oldest entry when the list is full. render discards
 * expired effects and keeps the nearest frustum-visible ones, each with a distance-based detail
 * level. It draws them first in a dark alpha-blended pass with depth writes, then in an additive
 * glow pass without. Per-type renderers build geometry from seeded hash noise and age, and pass it
 * through tube, ring, frame and box helpers into quad and triangle, which charge a per-pass vertex
 * budget.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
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

/**
 * VOX voxel-style effect renderer.
 *
 * Every shape is built from quantized cubes, tubes, ring strips and flat
 * rectangles. Motion comes from stepping those primitives through
 * deterministic hash noise.
 */
@Mod.EventBusSubscriber(modid = "nexuspowers", value = [Dist.CLIENT])
object VoxVfxManager {
    /**
     * Effect type ids. spawnInternal accepts only the range ARC..HYPNO, so a new type has to
     * extend that range contiguously. It also needs cases in renderEffect, lifetime and
     * effectBounds.
     */
    const val ARC = 0
    const val CABLE = 1
    const val SIGNAL = 2
    const val WARP = 3

    /** Bounded grid discharge with pillars and arcs. */
    const val GRID = 4

    /** Beam event revealed along its deterministic path. */
    const val BEAM = 5

    /** Cube burst and square aftershocks. */
    const val IMPACT = 6

    /** Expanding rings around a zig-zag bolt. */
    const val HYPNO = 7

    /**
     * At most 160 effects are stored and 72 are drawn per frame. An effect whose nearest sampled
     * point is more than 160 units from the camera is not drawn; the check compares squared
     * distances.
     */
    private const val MAX_ACTIVE_EFFECTS = 160
    private const val MAX_RENDERED_EFFECTS = 72
    private const val MAX_RENDER_DISTANCE_SQR = 160.0 * 160.0

    /** Client guard that keeps effect spans bounded. */
    private const val MAX_EFFECT_SPAN = 128.0

    /**
     * WARP endpoint stubs reach at most 5.5 units along the path, and the mode selects which end
     * columns a WARP effect draws. spawnInternal's long-span split sets the two single-end modes;
     * every other spawn keeps both ends.
     */
    private const val WARP_ENDPOINT_REACH = 5.5
    private const val WARP_BOTH_ENDPOINTS = 0
    private const val WARP_DEPARTURE_ONLY = 1
    private const val WARP_ARRIVAL_ONLY = 2

    /** Material pass budget measured in vertices. */
    private const val MATERIAL_VERTEX_BUDGET = 27_996
    /**
     * Per-frame vertex cap for the additive glow pass. Both budgets are multiples of 6 (4,666 and
     * 7,333 quads), which matches quad reserving 6 vertices at a time.
     */
    private const val EMISSIVE_VERTEX_BUDGET = 43_998

    /**
     * Color with 0–255 channels. shade scales each channel and clamps it, so a factor above 1
     * saturates instead of wrapping. Example: CYAN.shade(0.72) gives (0, 162, 183).
     */
    private data class Rgb(val red: Int, val green: Int, val blue: Int) {
        fun shade(factor: Double): Rgb = Rgb(
            (red * factor).toInt().coerceIn(0, 255),
            (green * factor).toInt().coerceIn(0, 255),
            (blue * factor).toInt().coerceIn(0, 255)
        )
    }

    /** Ink, dark blue, deep cyan, signal cyan, ice cyan and Optical White. */
    private val INK = Rgb(2, 7, 20)
    private val NAVY = Rgb(3, 16, 39)
    private val DEEP_CYAN = Rgb(0, 77, 105)
    private val CYAN = Rgb(0, 226, 255)
    private val ICE = Rgb(210, 253, 255)
    private val WHITE = Rgb(244, 255, 255)

    /** Pinks used by the HYPNO effect. */
    private val HYPNO_PINK = Rgb(246, 24, 101)
    private val HYPNO_MAGENTA = Rgb(255, 74, 164)

    /**
     * One spawned effect. Positions are world coordinates. spawnInternal has already clamped
     * intensity to 0.2–3.0 and lifetimeScale to 0.18–1.0. bornNanos is the System.nanoTime stamp
     * from which the effect's age is measured.
     */
    data class Effect(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Double,
        val lifetimeScale: Double = 1.0,
        val warpEndpointMode: Int = WARP_BOTH_ENDPOINTS,
        val bornNanos: Long = System.nanoTime()
    )

    /**
     * Counts the vertices written in one pass. reserve takes either the whole request or nothing,
     * so a primitive is never half-written. exhausted becomes true once fewer than 3 vertices
     * remain, which is the size of a triangle, and callers use it to stop their loops early.
     */
    private class VertexBudget(private val limit: Int) {
        var used = 0
            private set

        val exhausted: Boolean
            get() = limit - used < 3

        fun reserve(vertices: Int): Boolean {
            if (vertices <= 0 || used + vertices > limit) return false
            used += vertices
            return true
        }
    }

    /**
     * Active effects, oldest first. The copy-on-write list lets render iterate and call removeIf
     * while spawn appends; spawn is synchronized on this object. enqueue relies on index 0 holding
     * the oldest effect.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * Camera position for the frame being drawn. render sets it before any geometry and resets it
     * to zero in finally. vertex subtracts it from every point, and the SIGNAL, HYPNO and IMPACT
     * renderers aim at it when an effect has zero length.
     */
    private var renderOrigin = Vec3.ZERO

    /**
     * Full-lifetime spawn entry point. spawnInternal drops invalid input without reporting it.
     */
    @JvmStatic
    @Synchronized
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        spawnInternal(type, source, target, seed, intensity, 1.0)
    }

    /** Effect with a shorter, capped lifetime. */
    @JvmStatic
    @Synchronized
    fun spawnAmbient(
        type: Int,
        source: Vec3,
        target: Vec3,
        seed: Long,
        intensity: Float,
        lifetimeScale: Float
    ) {
        // A NaN or infinite scale is rejected rather than clamped. Finite values are limited to
        // 0.18–1.0, and a smaller scale makes effectAge run faster, shortening the effect in
        // proportion.
        if (!lifetimeScale.isFinite()) return
        spawnInternal(
            type, source, target, seed, intensity,
            lifetimeScale.toDouble().coerceIn(0.18, 1.0)
        )
    }

    /**
     * Checks one spawn request and turns it into one or two queued effects. Example of the clamp
     * path: a BEAM from (0,0,0) to (300,0,0) is queued with target (128,0,0).
     */
    private fun spawnInternal(
        type: Int,
        source: Vec3,
        target: Vec3,
        seed: Long,
        intensity: Float,
        lifetimeScale: Double
    ) {
        // Unknown type ids and non-finite coordinates or intensity are ignored, and nothing is
        // queued.
        if (type !in ARC..HYPNO || !isFiniteVector(source) || !isFiniteVector(target)) return
        if (!intensity.isFinite()) return

        // Example: intensity 5.0 becomes 3.0 and 0.05 becomes 0.2. Every renderer scales its sizes
        // by this value.
        val safeIntensity = intensity.toDouble().coerceIn(0.2, 3.0)
        val span = target.subtract(source)
        val distanceSqr = span.lengthSqr()

        // A WARP longer than 128 units becomes two short effects instead of one clipped span: one
        // leaving the source and one arriving at the target. The distance here always exceeds 128,
        // so sqrt(distanceSqr) * 0.12 exceeds 15.36 and the reach resolves to 5.5 units.
        if (type == WARP && distanceSqr > MAX_EFFECT_SPAN * MAX_EFFECT_SPAN) {
            val direction = safeDirection(span)
            val endpointReach = min(
                WARP_ENDPOINT_REACH,
                sqrt(distanceSqr) * 0.12
            ).coerceAtLeast(1.25)
            // Both halves share one birth time, so their fades stay in step.
            val bornNanos = System.nanoTime()

            enqueue(Effect(
                type, source,
                source.add(direction.scale(endpointReach)),
                seed, safeIntensity, lifetimeScale, WARP_DEPARTURE_ONLY, bornNanos
            ))

            // The arrival half gets a mixed seed, so its cubes and conduit differ from the
            // departure half. Its source sits 5.5 units before the target, along the same
            // direction.
            enqueue(Effect(
                type,
                target.subtract(direction.scale(endpointReach)),
                target,
                mixedSeed(seed, 4706915035488799820L),
                safeIntensity,
                lifetimeScale,
                WARP_ARRIVAL_ONLY,
                bornNanos
            ))
            return
        }

        // Every other type keeps its source and pulls the target back along the same direction to
        // exactly 128 units.
        val safeTarget = if (distanceSqr > MAX_EFFECT_SPAN * MAX_EFFECT_SPAN) {
            source.add(safeDirection(span).scale(MAX_EFFECT_SPAN))
        } else {
            target
        }

        enqueue(Effect(type, source, safeTarget, seed, safeIntensity, lifetimeScale))
    }

    /**
     * Removes entries from the front until there is room. With 160 effects stored, the oldest one
     * is discarded to admit the new one.
     */
    private fun enqueue(effect: Effect) {
        while (effects.size >= MAX_ACTIVE_EFFECTS) effects.removeAt(0)
        effects.add(effect)
    }

    /**
     * Runs for every level render stage but draws only at AFTER_PARTICLES. The order is: expire
     * effects, select and sort them, run the material pass, run the emissive pass, and restore
     * state in finally.
     */
    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        if (
            event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES ||
            effects.isEmpty()
        ) return

        val now = System.nanoTime()
        // Expiry uses the scaled age. An ambient ARC with lifetimeScale 0.5 is removed after 0.38
        // real seconds instead of 0.76.
        effects.removeIf { effectAge(now, it) > lifetime(it.type) }
        if (effects.isEmpty()) return

        val camera = event.camera.position
        // Culls against the frustum with a padded box, and takes the smallest squared distance
        // among source, target and midpoint. It picks a detail level from that distance and keeps
        // the 72 nearest effects within range.
        val visible = effects.asSequence()
            .filter { event.frustum.isVisible(effectBounds(it)) }
            .map { effect ->
                val age = effectAge(now, effect)
                val midpoint = effect.source.add(effect.target).scale(0.5)
                val distance = minOf(
                    effect.source.distanceToSqr(camera),
                    effect.target.distanceToSqr(camera),
                    midpoint.distanceToSqr(camera)
                )
                // Detail bands by distance: under 32 units full detail, under 72 units 0.68, under
                // 120 units 0.43, and 0.26 beyond. scaledCount uses this value to shrink segment
                // and node counts.
                val lod = when {
                    distance < 32.0 * 32.0 -> 1.0
                    distance < 72.0 * 72.0 -> 0.68
                    distance < 120.0 * 120.0 -> 0.43
                    else -> 0.26
                }
                VisibleEffect(effect, age, distance, lod)
            }
            .filter { it.distanceSqr <= MAX_RENDER_DISTANCE_SQR }
            .sortedBy { it.distanceSqr }
            .take(MAX_RENDERED_EFFECTS)
            .toList()
        if (visible.isEmpty()) return

        val poseStack = event.poseStack
        // The current shader color is copied before beginPass sets it to white, so
        // restoreRenderState can put it back afterwards.
        val previousShaderColor = RenderSystem.getShaderColor().copyOf()
        poseStack.pushPose()
        renderOrigin = camera
        // Every vertex goes through this pose matrix after vertex subtracts the camera offset.
        val matrix = poseStack.last().pose()

        try {
            // The material pass comes first: dark shells blended normally with depth writes, so
            // the later glow pass is depth-tested against them. Effects are sorted nearest first,
            // so when the budget runs out the farthest effects are the ones left undrawn.
            val materialBudget = VertexBudget(MATERIAL_VERTEX_BUDGET)
            beginPass(additive = false, depthWrite = true)
            val material = Tesselator.getInstance().builder
            for (entry in visible) {
                if (materialBudget.exhausted) break
                renderEffect(
                    material, matrix, entry.effect, entry.age, entry.lod,
                    emissive = false, materialBudget
                )
            }
            // end() finishes the buffer begun in beginPass and draws it. The next beginPass starts
            // a fresh buffer.
            Tesselator.getInstance().end()

            // The emissive pass blends additively without depth writes, so glows brighten where
            // they overlap while still being depth-tested against the world and the material pass.
            val emissiveBudget = VertexBudget(EMISSIVE_VERTEX_BUDGET)
            beginPass(additive = true, depthWrite = false)
            val emissive = Tesselator.getInstance().builder
            for (entry in visible) {
                if (emissiveBudget.exhausted) break
                renderEffect(
                    emissive, matrix, entry.effect, entry.age, entry.lod,
                    emissive = true, emissiveBudget
                )
            }
            Tesselator.getInstance().end()
        } finally {
            // Runs even if a renderer throws, so GL state, the shared renderOrigin and the pose
            // stack are always restored.
            restoreRenderState(previousShaderColor)
            renderOrigin = Vec3.ZERO
            poseStack.popPose()
        }
    }

    /**
     * Dispatches by type. The same renderer runs once per pass, and the emissive flag chooses
     * which layer it emits.
     */
    private fun renderEffect(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        lod: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        when (effect.type) {
            ARC -> renderArc(builder, matrix, effect, age, lod, emissive, budget)
            CABLE -> renderCable(builder, matrix, effect, age, lod, emissive, budget)
            SIGNAL -> renderSignal(builder, matrix, effect, age, lod, emissive, budget)
            WARP -> renderWarp(builder, matrix, effect, age, lod, emissive, budget)
            GRID -> renderGrid(builder, matrix, effect, age, lod, emissive, budget)
            BEAM -> renderBeam(builder, matrix, effect, age, lod, emissive, budget)
            IMPACT -> renderImpact(builder, matrix, effect, age, lod, emissive, budget)
            HYPNO -> renderHypno(builder, matrix, effect, age, lod, emissive, budget)
        }
    }

    /**
     * Lightning arc from source to target. The route is regenerated 13 to 21 times a second, and
     * up to two strikes are layered. The main path grows out from the source over the first 0.055
     * to 0.11 seconds.
     */
    private fun renderArc(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        lod: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        // Example: ARC lives 0.76 s, so the 0.035 fade-in request is raised to the short-lifetime
        // minimum of 0.055 s. The fade-out covers the last 0.18 s.
        val alpha = envelope(age, 0.035, lifetime(ARC), 0.18)
        if (alpha <= 0.001) return

        // Each whole step of clock is a new strike with a new route seed. strikeAge is the 0–1
        // position within the current strike and drives the flash decay.
        val strikeRate = 13.0 + hash01(effect.seed, 0, 13) * 8.0
        val clock = age * strikeRate
        val strike = floor(clock).toLong()
        val strikeAge = clock - strike
        val reveal = smootherStep((age / (0.055 + hash01(effect.seed, 0, 17) * 0.055)).coerceIn(0.0, 1.0))
        // Effects within 72 units have detail above 0.62 and get a second, dimmer layer. Its route
        // seed comes from the previous strike number, and its flash is offset by 0.47 of a cycle.
        val strikeCount = if (lod > 0.62) 2 else 1

        repeat(strikeCount) { layer ->
            if (budget.exhausted) return
            val layerSeed = strike - layer
            // The route seed combines the strike number with the layer. Each layer therefore has
            // its own path, and that path changes whenever the strike number advances.
            val route = mixedSeed(effect.seed, layerSeed * 37L + layer * 977L)
            val localAge = if (layer == 0) strikeAge else (strikeAge + 0.47) % 1.0
            // Flash falls from 1 at the start of a strike to 0 at its end, and the small exponent
            // keeps it near 1 for most of the strike. Example: localAge 0.5 gives 0.5^0.24 ≈ 0.85
            // on layer 0.
            val flash = (1.0 - localAge).coerceAtLeast(0.0).pow(if (layer == 0) 0.24 else 0.55)
            val layerAlpha = alpha * if (layer == 0) 0.38 + flash * 0.62 else 0.12 + flash * 0.20
            // Example: at detail 0.43, scaledCount(13, 0.43, 7) computes ceil(5.59) = 6, which is
            // raised to the minimum of 7 anchors.
            val majorNodes = scaledCount(13, lod, 7)
            val full = digitalPath(effect.source, effect.target, route, majorNodes, 1.0)
            // Only the revealed fraction of the path's length is drawn. Fewer than two points
            // means this layer has nothing to draw yet.
            val mainPath = pathPrefixByLength(full, reveal)
            if (mainPath.size < 2) return@repeat

            if (!emissive) {
                // The shell radius grows with span. A 20-unit arc at intensity 1 starts at 0.116 ×
                // 0.94 ≈ 0.109 and tapers by a further 22% toward the target.
                emitTube(
                    builder, matrix, mainPath, 4, budget, INK,
                    alpha = alpha * (0.72 + flash * 0.16), cap = true
                ) { t -> (0.076 + effect.source.distanceTo(effect.target) * 0.002) *
                    effect.intensity * (0.94 - t * 0.22) }
            } else {
                // Three nested glow tubes, from a wide dim deep-cyan tube to a thin white core,
                // each tapering toward the target.
                emitTube(builder, matrix, mainPath, 4, budget, DEEP_CYAN, layerAlpha * 0.70) { t ->
                    0.042 * effect.intensity * (0.92 - t * 0.25)
                }
                emitTube(builder, matrix, mainPath, 3, budget, CYAN, layerAlpha * 0.92) { t ->
                    0.016 * effect.intensity * (0.94 - t * 0.35)
                }
                emitTube(builder, matrix, mainPath, 3, budget, WHITE, layerAlpha) { t ->
                    0.0045 * effect.intensity * (0.98 - t * 0.52)
                }
            }

            // Side branches need at least 7 path points. Each starts at a hashed index between 2
            // and size - 3, so it never sprouts from either end.
            val branches = scaledCount(6, lod, 2)
            repeat(branches) branchLoop@{ branch ->
                if (budget.exhausted || mainPath.size < 7) return@branchLoop
                val index = 2 + positiveHash(route, branch, 29) % (mainPath.size - 4).coerceAtLeast(1)
                val start = mainPath[index]
                val mainAxis = safeDirection(effect.target.subtract(effect.source))
                val side = orthogonal(mainAxis, route + branch * 101L)
                val up = safeDirection(mainAxis.cross(side))
                val length = (0.42 + hash01(route, branch, 31) * 1.15) *
                    minOf(effect.intensity, 1.8)
                // Branches alternate sides by parity. The vertical offset uses hash - 0.45, which
                // leans slightly upward, and the forward lean is at most 28% of the branch length.
                val endpoint = start
                    .add(side.scale(length * if (branch and 1 == 0) 1.0 else -1.0))
                    .add(up.scale((hash01(route, branch, 37) - 0.45) * length * 0.78))
                    .add(mainAxis.scale(length * hash01(route, branch, 41) * 0.28))
                // Each branch is a short digital path with 0.58 of the normal jag amplitude and
                // fewer nodes.
                val branchPath = digitalPath(
                    start, endpoint, mixedSeed(route, 71L + branch),
                    scaledCount(7, lod, 4), 0.58
                )
                if (!emissive) {
                    emitTube(builder, matrix, branchPath, 3, budget, NAVY, alpha * 0.54) { t ->
                        0.028 * effect.intensity * (1.0 - t * 0.72)
                    }
                } else {
                    emitTube(
                        builder, matrix, branchPath, 3, budget,
                        CYAN, layerAlpha * 0.58
                    ) { t -> 0.008 * effect.intensity * (1.0 - t * 0.82) }
                }
            }
        }

        // The source reticle is drawn only in the glow pass.
        if (emissive) {
            val axis = safeDirection(effect.target.subtract(effect.source))
            connectorReticle(
                builder, matrix, effect.source, axis,
                radius = 0.16 * effect.intensity, age, alpha, budget
            )
        }
    }

    /**
     * Cable arcing from source to target. It is drawn as a swaying spine that grows to full
     * length, with a plug-shaped tip at its leading end.
     */
    private fun renderCable(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        lod: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        val alpha = envelope(age, 0.08, lifetime(CABLE), 0.34)
        // Ease-out growth of the visible cable length.
        val formation = 1.0 - (1.0 - (age / 0.46).coerceIn(0.0, 1.0)).pow(4.0)
        // Example: at age 0.23 s, formation is 1 - 0.5^4 = 0.9375 of the spine's length. Both the
        // fade and the growth must exceed 0.001 for anything to be drawn.
        if (alpha <= 0.001 || formation <= 0.001) return

        val fullSpine = cableSpine(effect, age, scaledCount(29, lod, 13))
        val spine = pathPrefixByLength(fullSpine, formation)
        if (spine.size < 2) return
        // Example: a 10-unit cable at intensity 1 has base radius 0.052 + 0.012 = 0.064. Spans
        // beyond 18 units stop thickening it.
        val baseRadius = (0.052 + min(effect.source.distanceTo(effect.target), 18.0) * 0.0012) *
            sqrt(effect.intensity)

        if (!emissive) {
            // The material layer is one capped tube plus the plug body, after which the method
            // returns. Everything below is glow only.
            emitTube(builder, matrix, spine, if (lod > 0.5) 6 else 4, budget, NAVY, alpha * 0.98, cap = true) { t ->
                baseRadius * (1.0 - smootherStep(t) * 0.22)
            }
            renderPlug(builder, matrix, spine, effect, alpha, emissive = false, budget)
            return
        }

        val seed = effect.seed
        val axis = safeDirection(effect.target.subtract(effect.source))
        val side = orthogonal(axis, seed + 211)
        // Two thin cyan rails run along opposite sides of the spine at about 68% of its radius,
        // drawing slightly closer toward the tip.
        listOf(-1, 1).forEach { sign ->
            val rail = spine.mapIndexed { index, point ->
                val t = index.toDouble() / spine.lastIndex.coerceAtLeast(1)
                point.add(side.scale(sign * baseRadius * (0.68 - t * 0.10)))
            }
            emitTube(builder, matrix, rail, 3, budget, CYAN, alpha * 0.72) { t ->
                0.0065 * sqrt(effect.intensity) * (1.0 - t * 0.18)
            }
        }

        // Collars sit on every third spine point up close and every fifth otherwise. Starting at
        // collarStep keeps index - 1 in range, and the loop stops before the last point. Every
        // fourth collar is the brighter ICE.
        val collarStep = if (lod > 0.75) 3 else 5
        var index = collarStep
        while (index < spine.lastIndex && !budget.exhausted) {
            val tangent = safeDirection(
                spine[(index + 1).coerceAtMost(spine.lastIndex)].subtract(spine[index - 1])
            )
            val t = index.toDouble() / spine.lastIndex
            val radius = baseRadius * (1.0 - smootherStep(t) * 0.20)
            ringStrip(
                builder, matrix, spine[index], tangent,
                radius = radius * 1.02,
                halfWidth = radius * 0.13,
                segments = if (lod > 0.5) 12 else 8,
                rotation = index * 0.31,
                budget,
                color = if (index % (collarStep * 4) == 0) ICE else DEEP_CYAN,
                alpha = alpha * if (index % (collarStep * 4) == 0) 0.82 else 0.46
            )
            index += collarStep
        }

        val packetCount = scaledCount(5, lod, 2)
        // Packets cycle along the spine at slightly different speeds and hashed phases. visibleT
        // scales each packet's position by formation and also shrinks the packet toward the tip.
        // pointAlongPath places packets by point index, not by length.
        repeat(packetCount) { packet ->
            val packetT = ((age * (0.72 + packet * 0.09)) +
                hash01(effect.seed, packet, 223)) % 1.0
            val visibleT = packetT * formation
            val center = pointAlongPath(spine, visibleT)
            val size = 0.035 * effect.intensity * (1.0 - visibleT * 0.62)
            box(
                builder, matrix, center,
                Vec3(size * 1.8, size, size),
                budget,
                if (packet == 0 && positiveHash(seed, packet, 227) % 9 == 0) CYAN else WHITE,
                alpha * 0.88
            )
        }
        renderPlug(builder, matrix, spine, effect, alpha, emissive = true, budget)
    }

    /**
     * Plug at the spine's end, oriented along the last segment. The material layer builds a sleeve
     * tube, body box, nose box and two fins. The glow layer adds a sensor face and two rails along
     * the body's sides.
     */
    private fun renderPlug(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        spine: List<Vec3>,
        effect: Effect,
        alpha: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        if (spine.size < 2 || budget.exhausted) return
        val tip = spine.last()
        val forward = safeDirection(tip.subtract(spine[spine.lastIndex - 1]))
        val (side, up) = planeBasis(forward, effect.seed + 1_347_179_847L)
        // Plug scale grows with the square root of intensity and is capped at 1.38. Example:
        // intensity 3 gives 0.78 + 0.381 ≈ 1.16.
        val scale = (0.78 + sqrt(effect.intensity) * 0.22).coerceAtMost(1.38)
        val bodyCenter = tip.subtract(forward.scale(0.165 * scale))

        if (!emissive) {
            emitTube(
                builder, matrix,
                listOf(
                    tip.subtract(forward.scale(0.36 * scale)),
                    tip.subtract(forward.scale(0.25 * scale))
                ),
                sides = 6,
                budget,
                INK,
                alpha,
                cap = true,
                radius = { t -> (0.070 - t * 0.008) * scale }
            )
            orientedBox(
                builder, matrix, bodyCenter,
                forward, side, up,
                0.145 * scale, 0.105 * scale, 0.072 * scale,
                budget, NAVY, alpha
            )
            orientedBox(
                builder, matrix, tip.subtract(forward.scale(0.030 * scale)),
                forward, side, up,
                0.038 * scale, 0.090 * scale, 0.061 * scale,
                budget, INK, alpha
            )
            listOf(-1, 1).forEach { sign ->
                val fin = tip.add(forward.scale(0.07 * scale)).add(side.scale(sign * 0.045 * scale))
                orientedBox(
                    builder, matrix, fin, forward, side, up,
                    0.075 * scale, 0.012 * scale, 0.026 * scale,
                    budget, ICE.shade(0.72), alpha
                )
            }
            return
        }

        val sensor = tip.add(forward.scale(0.010 * scale))
        orientedRect(
            builder, matrix, sensor, side, up,
            0.076 * scale, 0.047 * scale, budget, CYAN, alpha * 0.92
        )
        orientedRect(
            builder, matrix, tip.add(forward.scale(0.012 * scale)), side, up,
            0.040 * scale, 0.019 * scale, budget, WHITE, alpha * 0.70
        )
        listOf(-1, 1).forEach { sign ->
            val railBase = bodyCenter.subtract(forward.scale(0.100 * scale)).add(side.scale(sign * 0.078 * scale))
            val railEdge = bodyCenter.add(forward.scale(0.100 * scale)).add(side.scale(sign * 0.078 * scale))
            emitTube(builder, matrix, listOf(railBase, railEdge), 3, budget, CYAN, alpha * 0.82) {
                0.007 * scale
            }
        }
    }

    /**
     * Pulsing, segmented concentric rings centered on the source. They face along source→target,
     * or toward the camera when the two points coincide. The glow pass adds a sweeping bar,
     * drifting shards and a reticle.
     */
    private fun renderSignal(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        lod: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        val alpha = envelope(age, 0.06, lifetime(SIGNAL), 0.31)
        if (alpha <= 0.001) return

        val rawAxis = effect.target.subtract(effect.source)
        // A zero-length effect faces the camera, because renderOrigin holds the camera position
        // while render runs.
        val axis = if (rawAxis.lengthSqr() > 1.0e-6) {
            rawAxis.normalize()
        } else {
            safeDirection(renderOrigin.subtract(effect.source))
        }
        val pulse = 0.5 + 0.5 * sin(age * 9.4 + hash01(effect.seed, 0, 251) * PI * 2.0)
        val rings = scaledCount(6, lod, 3)
        val radius = (0.46 + effect.intensity * 0.20) * (0.88 + pulse * 0.10)

        // Ring n sits at radius × (0.58 + 0.31n). Even rings spin one way at 1.35 rad/s and odd
        // rings the other way at 0.91 rad/s.
        repeat(rings) { index ->
            val ringRadius = radius * (0.58 + index * 0.31)
            val spin = age * (if (index and 1 == 0) 1.35 else -0.91) +
                index * 0.44 + hash01(effect.seed, index, 257)
            val segments = scaledCount(40, lod, 18)
            val color = if (emissive) {
                when {
                    index == 0 -> WHITE
                    index % 3 == 2 && positiveHash(effect.seed, index, 263) % 5 == 0 -> ICE
                    else -> CYAN
                }
            } else INK
            val layerAlpha = alpha * if (emissive) 0.50 + pulse * 0.36 else 0.72
            // The filter drops one segment in every 7, 8 or 9 (chosen by ring index mod 3) at a
            // hashed offset, which leaves gaps in the ring.
            ringStrip(
                builder, matrix, effect.source, axis,
                radius = ringRadius,
                halfWidth = if (emissive) 0.020 else 0.058,
                segments = segments,
                rotation = spin,
                budget,
                color,
                layerAlpha
            ) { segment -> (segment + index * 3 + positiveHash(effect.seed, index, 269)) % (7 + index % 3) != 0 }
        }

        if (!emissive) return
        val (right, up) = planeBasis(axis, effect.seed + 277)
        // The bar slides back and forth across the ring plane along up, reaching at most 1.58
        // radii from the center.
        val sweepPhase = sin(age * 4.7 + hash01(effect.seed, 0, 281) * PI * 2.0) * radius * 1.58
        val sweepCenter = effect.source.add(up.scale(sweepPhase))
        orientedRect(
            builder, matrix, sweepCenter, right, up,
            radius * 1.72, 0.018 * effect.intensity,
            budget, ICE, alpha * 0.58
        )

        // Shards start near 0.35 radius and drift out to 2 radii as phase runs from 0 to 1, fading
        // as they go. Their angles step 8 times a second, so they tick rather than glide. About
        // one in 17 is tinted ICE.
        val shards = scaledCount(18, lod, 7)
        repeat(shards) { index ->
            if (budget.exhausted) return
            val phase = (age * (0.34 + hash01(effect.seed, index, 283) * 0.52) +
                hash01(effect.seed, index, 293)) % 1.0
            val angle = hash01(effect.seed, index, 307) * PI * 2.0 +
                floor(age * 8.0) * 0.035 * if (index and 1 == 0) 1.0 else -1.0
            val shardRadius = radius * (0.35 + phase * 1.65)
            val outward = right.scale(cos(angle)).add(up.scale(sin(angle)))
            val tangent = right.scale(-sin(angle)).add(up.scale(cos(angle)))
            val depth = (hash01(effect.seed, index, 311) - 0.5) * 0.09
            val center = effect.source
                .add(outward.scale(shardRadius))
                .add(axis.scale(depth))
            val disturbed = positiveHash(effect.seed, index, 313) % 17 == 0
            orientedRect(
                builder, matrix, center, tangent, outward,
                halfU = 0.045 + hash01(effect.seed, index, 317) * 0.110,
                halfV = 0.010 + hash01(effect.seed, index, 331) * 0.018,
                budget,
                if (disturbed) ICE else CYAN,
                alpha * (1.0 - phase).pow(0.55) * 0.78
            )
        }
        connectorReticle(builder, matrix, effect.source, axis, radius * 0.55, age, alpha, budget)
    }

    /**
     * Pink disc with expanding scan rings and a zig-zag bolt through its center. Everything lies
     * in a plane facing along source→target, or facing the camera for a zero-length effect.
     */
    private fun renderHypno(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        lod: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        val alpha = envelope(age, 0.055, lifetime(HYPNO), 0.40)
        if (alpha <= 0.001) return
        val rawAxis = effect.target.subtract(effect.source)
        val axis = if (rawAxis.lengthSqr() > 1.0e-6) {
            rawAxis.normalize()
        } else {
            safeDirection(renderOrigin.subtract(effect.source))
        }
        val (u, v) = planeBasis(axis, effect.seed + 310_736_080_463L)
        val radius = (0.72 + effect.intensity * 0.30) * (0.96 + sin(age * 7.0) * 0.025)

        if (!emissive) {
            // halfWidth equals the ring radius here, so the inner edge collapses to the center and
            // the strip becomes a solid disc of radius 2.96 × radius.
            ringStrip(
                builder, matrix, effect.source, axis,
                radius * 1.48, radius * 1.48,
                scaledCount(64, lod, 24), 0.0, budget, HYPNO_PINK, alpha * 0.42
            )
        }

        val scanCount = scaledCount(7, lod, 4)
        // Scan rings are staggered evenly by index / scanCount. Each grows from 0.18 to 1.56 radii
        // as its phase advances and fades as it grows.
        repeat(scanCount) { index ->
            val phase = (age * 0.72 + index.toDouble() / scanCount +
                hash01(effect.seed, index, 18521)) % 1.0
            val scanRadius = radius * (0.18 + phase * 1.38)
            val scanAlpha = alpha * (1.0 - phase).pow(0.24)
            ringStrip(
                builder, matrix, effect.source, axis,
                scanRadius,
                if (emissive) radius * 0.012 else radius * (0.052 + (index % 2) * 0.012),
                scaledCount(56, lod, 22),
                age * if (index and 1 == 0) 0.24 else -0.19,
                budget,
                if (emissive) HYPNO_MAGENTA else INK,
                scanAlpha * if (emissive) 0.34 else 0.96
            )
        }

        // The bolt shape is regenerated 18 times a second. Its vertical sway comes from a smooth
        // sine instead.
        val pulseTick = floor(age * 18.0).toLong()
        val lightningSeed = mixedSeed(effect.seed, pulseTick + 1_112_493_140L)
        // Ten points run from -0.92 to +0.92 radius along v. The end points stay on the center
        // line, and the inner points alternate sides along u at hashed distances, which gives the
        // zig-zag. The 0.025 push along the axis places the bolt in front of the disc.
        val points = buildList(10) {
            repeat(10) { index ->
                val t = index.toDouble() / 9.0
                val y = (t * 2.0 - 1.0) * radius * 0.92 +
                    sin(age * 5.7 + hash01(effect.seed, 0, 17490) * PI * 2.0) * radius * 0.18
                val x = when (index) {
                    0, 9 -> 0.0
                    else -> (if (index and 1 == 0) -1.0 else 1.0) * radius *
                        (0.10 + hash01(lightningSeed, index, 19015) * 0.25) +
                        hashSigned(lightningSeed, index, 22338) * radius * 0.08
                }
                add(effect.source.add(u.scale(x)).add(v.scale(y)).add(axis.scale(0.025)))
            }
        }
        if (!emissive) {
            emitTube(builder, matrix, points, 4, budget, INK, alpha, cap = true) { radius * 0.070 }
        } else {
            emitTube(builder, matrix, points, 4, budget, CYAN, alpha * 0.92) { radius * 0.040 }
            emitTube(builder, matrix, points, 3, budget, WHITE, alpha) { radius * 0.013 }
            // Points 4 to 6, the middle of the bolt, get an extra magenta core.
            emitTube(builder, matrix, points.subList(4, 7), 3, budget, HYPNO_MAGENTA, alpha * 0.88) {
                radius * 0.019
            }
        }
    }

    /**
     * Teleport effect: cube columns at one or both ends and, when the ends are apart, a conduit
     * between them with moving packets.
     */
    private fun renderWarp(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        lod: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        val alpha = envelope(age, 0.035, lifetime(WARP), 0.30)
        val growth = smootherStep((age / 0.24).coerceIn(0.0, 1.0))
        if (alpha <= 0.001) return

        // Ends closer than 0.3 units count as a single point, so only the source column is drawn
        // and there is no conduit.
        val separated = effect.source.distanceToSqr(effect.target) > 0.09
        // Departure stubs skip the target column and arrival stubs skip the source column. Effects
        // in both-ends mode draw both.
        if (effect.warpEndpointMode != WARP_ARRIVAL_ONLY) {
            voxelColumn(builder, matrix, effect, effect.source, age, lod, growth, alpha,
                destination = false, emissive, budget)
        }
        if (effect.warpEndpointMode != WARP_DEPARTURE_ONLY && separated) {
            voxelColumn(builder, matrix, effect, effect.target, age, lod, growth, alpha,
                destination = true, emissive, budget)
        }

        if (!separated) return
        // The conduit is lifted 0.12 units and re-routed 14 times a second.
        val conduitSeed = mixedSeed(effect.seed, floor(age * 14.0).toLong() + 401L)
        val start = effect.source.add(0.0, 0.12, 0.0)
        val end = effect.target.add(0.0, 0.12, 0.0)
        val path = digitalPath(start, end, conduitSeed, scaledCount(9, lod, 5), 0.24)
        if (!emissive) {
            emitTube(builder, matrix, path, 4, budget, INK, alpha * 0.86, cap = true) {
                0.115 * effect.intensity
            }
        } else {
            emitTube(builder, matrix, path, 4, budget, CYAN, alpha * 0.64) {
                0.032 * effect.intensity
            }
            emitTube(builder, matrix, path, 3, budget, WHITE, alpha * 0.83) {
                0.008 * effect.intensity
            }
            val packets = scaledCount(7, lod, 3)
            repeat(packets) { packet ->
                val t = ((age * (1.25 + packet * 0.08)) + hash01(effect.seed, packet, 409)) % 1.0
                val center = pointAlongPath(path, t)
                val size = 0.045 * effect.intensity
                box(
                    builder, matrix, center,
                    Vec3(size * 1.5, size, size),
                    budget,
                    if (positiveHash(effect.seed, packet, 419) % 19 == 0) CYAN else ICE,
                    alpha * 0.80
                )
            }
        }
    }

    /**
     * Column of quantized cubes scattered over a disc around origin, up to a height that scales
     * with growth. Cubes are re-rolled 17 times a second. The endpoint salt gives departure and
     * arrival different patterns, and rising flips height, so the same hash value puts a cube low
     * at one end and high at the other.
     */
    private fun voxelColumn(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        origin: Vec3,
        age: Double,
        lod: Double,
        growth: Double,
        alpha: Double,
        destination: Boolean,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        val cubeCount = scaledCount(42, lod, 16)
        val height = (2.35 + effect.intensity * 0.55) * growth
        val cycle = floor(age * 17.0).toLong()
        val endpointSalt = if (destination) 719L else 433L
        repeat(cubeCount) { index ->
            if (budget.exhausted) return
            val seed = mixedSeed(effect.seed + endpointSalt, index * 31L + cycle)
            val layer = hash01(seed, index, 439)
            val rising = if (destination) layer else 1.0 - layer
            val rawY = rising * height
            // Taking the square root of a uniform value spreads cubes evenly over the disc's area
            // instead of crowding them at the center.
            val radius = sqrt(hash01(seed, index, 443)) * (0.54 + effect.intensity * 0.12)
            val angle = hash01(seed, index, 449) * PI * 2.0
            // Positions snap to a 1/16 grid up close and to a 1/8 grid at lower detail. Sizes snap
            // to half that step and never go below it.
            val quantum = if (lod > 0.72) 0.0625 else 0.125
            val x = quantize(origin.x + cos(angle) * radius, quantum)
            val y = quantize(origin.y + rawY + (hash01(seed, index, 457) - 0.5) * 0.14, quantum)
            val z = quantize(origin.z + sin(angle) * radius, quantum)
            val base = (0.045 + hash01(seed, index, 461) * 0.105) *
                effect.intensity.coerceAtMost(1.8)
            val size = Vec3(
                quantize(base * (0.80 + hash01(seed, index, 463)), quantum * 0.5)
                    .coerceAtLeast(quantum * 0.5),
                quantize(base * (1.0 + hash01(seed, index, 467) * 2.4), quantum * 0.5)
                    .coerceAtLeast(quantum * 0.5),
                quantize(base * (0.80 + hash01(seed, index, 479)), quantum * 0.5)
                    .coerceAtLeast(quantum * 0.5)
            )
            // The material layer draws every cube. The glow pass adds a thin inset band only to
            // even-indexed cubes, with one in 29 tinted ICE.
            if (!emissive) {
                box(builder, matrix, Vec3(x, y, z), size, budget,
                    if (index % 5 == 0) NAVY else INK, alpha * 0.88)
            } else if (index % 2 == 0) {
                val disturbed = positiveHash(seed, index, 487) % 29 == 0
                box(
                    builder, matrix, Vec3(x, y + size.y * 0.53, z),
                    Vec3(size.x * 0.82, max(0.008, size.y * 0.055), size.z * 0.82),
                    budget,
                    if (disturbed) ICE else CYAN,
                    alpha * 0.74
                )
            }
        }
    }

    /**
     * Flat square grid on the ground plane at the source, aligned to the horizontal source→target
     * direction. It has eight pillars and, in the glow pass, arcs jumping between the pillar tops.
     */
    private fun renderGrid(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        lod: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        val alpha = envelope(age, 0.08, lifetime(GRID), 0.40)
        val growth = smootherStep((age / 0.32).coerceIn(0.0, 1.0))
        if (alpha <= 0.001 || growth <= 0.001) return

        // Short or vertical directions fall back to +Z, so a zero-length grid lines up with the
        // world axes.
        val direction = safeHorizontal(
            effect.target.subtract(effect.source).takeIf { it.lengthSqr() > 0.01 }
                ?: Vec3(0.0, 0.0, 1.0)
        )
        val side = Vec3(-direction.z, 0.0, direction.x)
        val origin = effect.source.add(0.0, 0.025, 0.0)
        val halfSize = (2.25 + effect.intensity * 1.15) * growth
        // The line count is forced odd so that one line passes through the center. Example: detail
        // 0.68 gives ceil(7.48) = 8, raised to 9, so center is 4 and offsets run from -halfSize to
        // +halfSize in quarters.
        val linesPerAxis = scaledCount(11, lod, 5).let { if (it and 1 == 0) it + 1 else it }
        val center = linesPerAxis / 2

        repeat(linesPerAxis) { index ->
            if (budget.exhausted) return
            val offset = if (center == 0) 0.0 else (index - center).toDouble() / center * halfSize
            // The double modulo keeps scan in [0, 1) even when the index offset makes the sum
            // negative. Glow lines are brightest at scan 0.5.
            val scan = (((age * 5.0) + (index - center) * 0.27) % 1.0 + 1.0) % 1.0
            val disturbed = positiveHash(effect.seed, index, 503) % 31 == 0
            val color = when {
                !emissive -> INK
                disturbed -> ICE
                index == 0 || index == linesPerAxis - 1 -> ICE
                else -> CYAN
            }
            val pass = if (emissive) 0.34 + (1.0 - abs(scan - 0.5) * 2.0) * 0.28 else 0.68
            val lineAlpha = alpha * pass
            emitTube(builder, matrix, listOf(
                origin.add(side.scale(offset)).subtract(direction.scale(halfSize)),
                origin.add(side.scale(offset)).add(direction.scale(halfSize))
            ), 4, budget, color, lineAlpha, cap = false) {
                if (emissive) 0.012 * effect.intensity else 0.042 * effect.intensity
            }
            emitTube(builder, matrix, listOf(
                origin.add(direction.scale(offset)).subtract(side.scale(halfSize)),
                origin.add(direction.scale(offset)).add(side.scale(halfSize))
            ), 4, budget, color, lineAlpha, cap = false) {
                if (emissive) 0.012 * effect.intensity else 0.042 * effect.intensity
            }
        }

        // The first four points are corners and the last four are edge midpoints, so index 2 is a
        // corner.
        val corners = listOf(
            origin.add(direction.scale(halfSize)).add(side.scale(halfSize)),
            origin.add(direction.scale(halfSize)).subtract(side.scale(halfSize)),
            origin.subtract(direction.scale(halfSize)).add(side.scale(halfSize)),
            origin.subtract(direction.scale(halfSize)).subtract(side.scale(halfSize)),
            origin.add(direction.scale(halfSize)),
            origin.subtract(direction.scale(halfSize)),
            origin.add(side.scale(halfSize)),
            origin.subtract(side.scale(halfSize))
        )
        val topPoints = ArrayList<Vec3>(corners.size)
        // An exhausted budget returns from renderGrid entirely, which skips the remaining pillars
        // and all arcs.
        corners.forEachIndexed { index, base ->
            if (budget.exhausted) return
            val rise = (0.55 + hash01(effect.seed, index, 521) * 1.55) * growth *
                effect.intensity.coerceAtMost(1.65)
            val top = base.add(0.0, rise, 0.0)
            topPoints += top
            emitTube(builder, matrix, listOf(base, top), 4, budget,
                if (emissive) {
                    if (index == 2 && positiveHash(effect.seed, index, 523) % 5 == 0) ICE else CYAN
                } else NAVY,
                alpha * if (emissive) 0.64 else 0.90,
                cap = true
            ) { if (emissive) 0.025 * effect.intensity else 0.085 * effect.intensity }
        }

        if (emissive && topPoints.size >= 4) {
            val cycle = floor(age * 10.0).toLong()
            val arcs = scaledCount(4, lod, 2)
            // Arc i joins top 2i to top 2i + 3, wrapping around the list. With eight tops this
            // links 0–3, 2–5, 4–7 and 6–1. The arcs re-route 10 times a second.
            repeat(arcs) { index ->
                val start = topPoints[index * 2 % topPoints.size]
                val end = topPoints[(index * 2 + 3) % topPoints.size]
                val points = digitalPath(start, end,
                    mixedSeed(effect.seed, cycle + index * 59L),
                    scaledCount(7, lod, 4), 0.40)
                emitTube(builder, matrix, points, 3, budget, CYAN, alpha * 0.42) {
                    0.009 * effect.intensity
                }
            }
        }
    }

    /**
     * Beam that travels from source to target over about 0.115 s, along a route re-rolled 18 times
     * a second. It has side rails, bridging arcs and packets, plus a reticle at the target once it
     * arrives.
     */
    private fun renderBeam(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        lod: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        val alpha = envelope(age, 0.025, lifetime(BEAM), 0.19)
        val propagation = smootherStep((age / 0.115).coerceIn(0.0, 1.0))
        if (alpha <= 0.001 || propagation <= 0.001) return

        val pulseTick = floor(age * 18.0).toLong()
        val routeSeed = mixedSeed(effect.seed, pulseTick + 601L)
        val full = digitalPath(effect.source, effect.target, routeSeed,
            scaledCount(9, lod, 5), 0.18)
        val path = pathPrefixByLength(full, propagation)
        if (path.size < 2) return
        // Radius grows with span up to 32 units. Example: a 32-unit beam at intensity 1 has radius
        // 0.15 + 0.0896 ≈ 0.24.
        val radius = (0.15 + min(effect.source.distanceTo(effect.target), 32.0) * 0.0028) *
            effect.intensity

        if (!emissive) {
            emitTube(builder, matrix, path, if (lod > 0.5) 6 else 4, budget, INK, alpha * 0.96, cap = true) { t ->
                radius * (1.0 - t * 0.12)
            }
            return
        }

        emitTube(builder, matrix, path, 4, budget, DEEP_CYAN, alpha * 0.86) { radius * 0.58 }
        emitTube(builder, matrix, path, 4, budget, CYAN, alpha * 0.95) { radius * 0.30 }
        emitTube(builder, matrix, path, 3, budget, WHITE, alpha) { radius * 0.085 }

        val direction = safeDirection(effect.target.subtract(effect.source))
        val side = orthogonal(direction, effect.seed + 607)
        listOf(-1, 1).forEach { sign ->
            val rail = path.map { point -> point.add(side.scale(sign * radius * 1.22)) }
            emitTube(builder, matrix, rail, 3, budget, CYAN, alpha * 0.48) { radius * 0.045 }
        }

        val sideArcs = scaledCount(5, lod, 2)
        // Each bridge leaves from a point pushed sideways off the beam, alternating sides, and
        // rejoins the beam farther along. Its fractions come from the route seed, so they change
        // with every re-route.
        repeat(sideArcs) { index ->
            if (budget.exhausted || path.size < 4) return@repeat
            val start = 0.08 + hash01(routeSeed, index, 613) * 0.60
            val end = (start + 0.14 + hash01(routeSeed, index, 617) * 0.20).coerceAtMost(0.98)
            val startPoint = pointAlongPath(path, start)
            val endPoint = pointAlongPath(path, end)
            val sign = if (index and 1 == 0) 1.0 else -1.0
            val bridgeStart = startPoint.add(side.scale(sign * radius *
                (1.65 + hash01(routeSeed, index, 619))))
            val bridge = digitalPath(bridgeStart, endPoint, mixedSeed(routeSeed, index + 631L),
                scaledCount(7, lod, 4), 0.35)
            val disturbed = positiveHash(routeSeed, index, 641) % 23 == 0
            emitTube(builder, matrix, bridge, 3, budget,
                if (disturbed) ICE else CYAN,
                alpha * if (disturbed) 0.72 else 0.47) { radius * 0.035 }
        }

        val packetCount = scaledCount(6, lod, 2)
        // Each packet's fraction is scaled by propagation while the beam grows. Index 4 can be
        // CYAN only when the detail level allows at least five packets, which happens from 0.68
        // upward.
        repeat(packetCount) { index ->
            val t = ((age * (2.3 + index * 0.12)) + hash01(effect.seed, index, 643)) % 1.0
            val center = pointAlongPath(path, t * propagation)
            box(builder, matrix, center,
                Vec3(radius * 0.32, radius * 0.18, radius * 0.18),
                budget,
                if (index == 4 && positiveHash(effect.seed, index, 647) % 7 == 0) CYAN else ICE,
                alpha * 0.84)
        }
        // The target reticle appears only once the beam has nearly reached the target.
        if (propagation > 0.96) {
            connectorReticle(builder, matrix, effect.target,
                safeDirection(effect.target.subtract(effect.source)),
                radius * 1.55, age, alpha, budget)
        }
    }

    /**
     * Burst of jagged shards radiating from the source, growing over 0.22 s and re-rolled 15 times
     * a second. The glow pass adds spinning square frames and a white core cube.
     */
    private fun renderImpact(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        effect: Effect,
        age: Double,
        lod: Double,
        emissive: Boolean,
        budget: VertexBudget
    ) {
        val alpha = envelope(age, 0.020, lifetime(IMPACT), 0.30)
        val expansion = smootherStep((age / 0.22).coerceIn(0.0, 1.0))
        if (alpha <= 0.001) return
        val cycle = floor(age * 15.0).toLong()
        val shards = scaledCount(24, lod, 10)

        repeat(shards) { index ->
            if (budget.exhausted) return
            val seed = mixedSeed(effect.seed + index * 71L, cycle + 701L)
            // Each shard direction has components snapped to halves, so shards run along grid-like
            // directions instead of arbitrary ones.
            val direction = digitalDirection(seed, index)
            // Shard length ranges from 0.55 to 3.85 units, multiplied by expansion and intensity.
            val length = (0.55 + hash01(seed, index, 709) * 3.30) *
                expansion * effect.intensity
            val end = effect.source.add(direction.scale(length))
            val points = digitalPath(effect.source, end, seed, scaledCount(5, lod, 3), 0.32)
            if (!emissive) {
                emitTube(builder, matrix, points, 4, budget, if (index % 5 == 0) NAVY else INK,
                    alpha * 0.80, cap = true) {
                    0.065 * effect.intensity * (1.0 - it * 0.78)
                }
                // Each material shard also carries a block 72% of the way along its points, placed
                // by point index.
                val center = pointAlongPath(points, 0.72)
                val size = 0.035 + hash01(seed, index, 719) * 0.090
                box(builder, matrix, center,
                    Vec3(size, size * 2.2, size), budget, NAVY, alpha * 0.88)
            } else {
                val disturbed = positiveHash(seed, index, 727) % 29 == 0
                emitTube(builder, matrix, points, 3, budget,
                    if (disturbed) ICE else CYAN,
                    alpha * if (disturbed) 0.74 else 0.60) {
                    0.015 * effect.intensity * (1.0 - it * 0.86)
                }
                if (index % 4 == 0) {
                    emitTube(builder, matrix, points, 3, budget, WHITE, alpha * 0.62) {
                        0.004 * effect.intensity * (1.0 - it * 0.90)
                    }
                }
            }
        }

        if (emissive) {
            val rawAxis = effect.target.subtract(effect.source)
            val axis = if (rawAxis.lengthSqr() > 1.0e-6) {
                rawAxis.normalize()
            } else {
                safeDirection(renderOrigin.subtract(effect.source))
            }
            // The frames grow from 0.28 to 1.66 × intensity as expansion completes. Each further
            // ring is 27% larger, spins faster and is dimmer.
            val radius = (0.28 + expansion * 1.38) * effect.intensity
            repeat(scaledCount(3, lod, 2)) { ring ->
                val thickness = 0.012 * effect.intensity
                squareFrame(builder, matrix, effect.source, axis,
                    radius * (0.62 + ring * 0.27), thickness,
                    age * (0.75 + ring * 0.19), budget,
                    if (ring == 2 && positiveHash(effect.seed, ring, 733) % 5 == 0) ICE else CYAN,
                    alpha * (0.70 - ring * 0.12))
            }
            box(builder, matrix, effect.source,
                Vec3(radius * 0.12, radius * 0.12, radius * 0.12),
                budget, WHITE, alpha * 0.86)
        }
    }

    /**
     * Builds a cable curve as a cubic Bézier from source to target. One inner control point pulls
     * backward and sideways near the source, and the other pulls sideways the opposite way before
     * the target, giving an S-like shape; the seed's low bit chooses which side. A quantized sway
     * and lift, animated by age, are layered on top.
     */
    private fun cableSpine(effect: Effect, age: Double, points: Int): List<Vec3> {
        val direct = effect.target.subtract(effect.source)
        val distance = direct.length().coerceAtLeast(0.01)
        val forward = safeDirection(direct)
        val side = orthogonal(forward, effect.seed + 811)
        val up = safeDirection(forward.cross(side))
        val handedness = if (effect.seed and 1L == 0L) 1.0 else -1.0
        val control0 = effect.source
        // The control offsets are capped, so long cables stay close to the straight line. Example:
        // at distance 5, control1 sits 0.6 back, 0.9 sideways and 0.35 up from the source.
        val control1 = effect.source
            .subtract(forward.scale(min(1.1, distance * 0.12)))
            .add(side.scale(handedness * min(1.45, distance * 0.18)))
            .add(up.scale(min(0.72, distance * 0.07)))
        val control2 = effect.target
            .subtract(forward.scale(distance * 0.28))
            .add(side.scale(-handedness * min(1.80, distance * 0.16)))
            .add(up.scale(min(0.95, distance * 0.08)))
        val control3 = effect.target
        val phase = hash01(effect.seed, 0, 821) * PI * 2.0

        return List(points) { index ->
            val t = index.toDouble() / (points - 1).coerceAtLeast(1)
            val base = cubicBezier(control0, control1, control2, control3, t)
            val envelope = sin(t * PI).coerceAtLeast(0.0)
            val segmentedSway = quantize(
                sin(t * PI * 5.0 - age * 4.1 + phase) * 0.085 * envelope,
                0.018
            )
            val lift = quantize(
                sin(t * PI * 3.0 + age * 2.7 + phase * 0.63) * 0.052 * envelope,
                0.018
            )
            base.add(side.scale(segmentedSway)).add(up.scale(lift))
        }
    }

    /**
     * Jagged path from start to end. It first places majorNodes anchors along the straight line,
     * pushing the inner ones sideways and up by hashed amounts snapped to a grid. It then joins
     * consecutive anchors with stair steps along the local axis, side or up direction. The output
     * starts at start, ends at end, and holds at most 3 points per anchor after the first.
     */
    private fun digitalPath(
        start: Vec3,
        end: Vec3,
        seed: Long,
        majorNodes: Int,
        amplitudeScale: Double
    ): List<Vec3> {
        val delta = end.subtract(start)
        val length = delta.length().coerceAtLeast(0.01)
        val axis = safeDirection(delta)
        val side = orthogonal(axis, seed)
        val up = safeDirection(axis.cross(side))
        val count = majorNodes.coerceAtLeast(2)
        // The grid step scales with length per node and is clamped to 0.025–0.18. Example: length
        // 10 with 13 anchors gives 10/52 ≈ 0.19, clamped to 0.18. Amplitude is then 0.13 + 0.24 =
        // 0.37 times amplitudeScale.
        val quantum = (length / (count * 4.0)).coerceIn(0.025, 0.180)
        val amplitude = (0.13 + length * 0.024) * amplitudeScale
        val anchors = buildList(count) {
            repeat(count) { index ->
                val t = index.toDouble() / (count - 1)
                if (index == 0) {
                    add(start)
                } else if (index == count - 1) {
                    add(end)
                } else {
                    // The 0.40 power widens the sine envelope, so inner anchors keep most of their
                    // offset while both ends stay on the line.
                    val envelope = sin(t * PI).coerceAtLeast(0.0).pow(0.40)
                    val lateral = quantize(
                        hashSigned(seed, index, 827) * amplitude * envelope,
                        quantum
                    )
                    val vertical = quantize(
                        hashSigned(seed, index, 829) * amplitude * 0.82 * envelope,
                        quantum
                    )
                    add(start.lerp(end, t).add(side.scale(lateral)).add(up.scale(vertical)))
                }
            }
        }

        return buildList(anchors.size * 3) {
            add(anchors.first())
            for (index in 1 until anchors.size) {
                val previous = last()
                val target = anchors[index]
                val segment = target.subtract(previous)
                val forward = segment.dot(axis)
                val lateral = segment.dot(side)
                val vertical = segment.dot(up)
                // The hash picks one of three step orders for each segment. The final move to the
                // anchor covers whatever component the two steps skipped, and addDistinct drops
                // zero-length steps.
                when (positiveHash(seed, index, 839) % 3) {
                    0 -> {
                        val middle = previous.add(axis.scale(forward))
                        addDistinct(middle)
                        addDistinct(middle.add(side.scale(lateral)))
                    }

                    1 -> {
                        val middle = previous.add(side.scale(lateral))
                        addDistinct(middle)
                        addDistinct(middle.add(axis.scale(forward)))
                    }

                    else -> {
                        val middle = previous.add(up.scale(vertical))
                        addDistinct(middle)
                        addDistinct(middle.add(axis.scale(forward)))
                    }
                }
                addDistinct(target)
            }
        }
    }

    /**
     * Builds a tube of sides-sided rings along path, with radius(t) evaluated from t = 0 at the
     * first point to t = 1 at the last. Faces are shaded quads, with optional flat end caps.
     * Example cost: two points, 4 sides and caps use 4×6 + 8×3 = 48 vertices.
     */
    private fun emitTube(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        path: List<Vec3>,
        sides: Int,
        budget: VertexBudget,
        color: Rgb,
        alpha: Double,
        cap: Boolean = false,
        radius: (Double) -> Double
    ) {
        if (path.size < 2 || alpha <= 0.001 || budget.exhausted) return
        val side_count = sides.coerceAtLeast(3)
        val rings = ArrayList<List<Vec3>>(path.size)
        var transportedNormal: Vec3? = null

        path.forEachIndexed { index, point ->
            val before = path[(index - 1).coerceAtLeast(0)]
            val after = path[(index + 1).coerceAtMost(path.lastIndex)]
            val tangent = safeDirection(after.subtract(before))
            // The previous ring's normal is projected onto the new ring's plane so the
            // cross-section does not twist around bends. If the projection vanishes, a seeded
            // orthogonal vector restarts it.
            val normal = transportedNormal?.let {
                val projected = it.subtract(tangent.scale(it.dot(tangent)))
                if (projected.lengthSqr() < 1.0e-8) orthogonal(tangent, index.toLong())
                else projected.normalize()
            } ?: orthogonal(tangent, index.toLong())
            transportedNormal = normal
            val binormal = safeDirection(tangent.cross(normal))
            val t = index.toDouble() / path.lastIndex.coerceAtLeast(1)
            // Radii are floored at 0.0005, so a tapered tube never collapses to a point.
            val size = radius(t).coerceAtLeast(0.0005)

            rings += List(side_count) { side ->
                val angle = side.toDouble() / side_count * PI * 2.0
                point
                    .add(normal.scale(cos(angle) * size))
                    .add(binormal.scale(sin(angle) * size))
            }
        }

        // Each pair of adjacent rings is joined by one quad per side. The budget is checked before
        // each quad, so a tube can be cut short partway along.
        for (ring in 0 until rings.lastIndex) {
            for (side in 0 until side_count) {
                if (budget.exhausted) return
                val next = (side + 1) % side_count
                // Each side face is brightened by its angle around the ring, from 0.72 on the side
                // opposite the normal to 1.0 on the side facing it, for a simple lit look.
                val face = 0.5 + 0.5 * cos(side.toDouble() / side_count * PI * 2.0)
                quad(
                    builder, matrix,
                    rings[ring][side], rings[ring][next],
                    rings[ring + 1][next], rings[ring + 1][side],
                    budget, color.shade(0.72 + face * 0.28), alpha
                )
            }
        }

        if (!cap || budget.exhausted) return
        val first = path.first()
        val last = path.last()
        // Caps are triangle fans from the path ends: the start cap is darkened to 0.64 and the end
        // cap uses the full color.
        for (side in 0 until side_count) {
            val next = (side + 1) % side_count
            triangle(builder, matrix, first, rings.first()[next], rings.first()[side],
                budget, color.shade(0.64), alpha)
            triangle(builder, matrix, last, rings.last()[side], rings.last()[next],
                budget, color, alpha)
        }
    }

    /**
     * Flat annulus around axis from radius - halfWidth to radius + halfWidth, split into segments
     * quads starting at angle rotation. A segment for which segmentFilter returns false is left as
     * a gap.
     */
    private fun ringStrip(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        axis: Vec3,
        radius: Double,
        halfWidth: Double,
        segments: Int,
        rotation: Double,
        budget: VertexBudget,
        color: Rgb,
        alpha: Double,
        segmentFilter: (Int) -> Boolean = { true }
    ) {
        if (alpha <= 0.001 || radius <= 0.0) return
        val count = segments.coerceAtLeast(4)
        // A fixed seed gives every ring around the same axis the same base orientation, so
        // rotation alone controls the spin.
        val (u, v) = planeBasis(axis, 24294088753368647L)
        repeat(count) { index ->
            if (budget.exhausted) return
            if (!segmentFilter(index)) return@repeat
            val first = index.toDouble() / count * PI * 2.0 + rotation
            val second = (index + 1).toDouble() / count * PI * 2.0 + rotation
            val firstDirection = u.scale(cos(first)).add(v.scale(sin(first)))
            val secondDirection = u.scale(cos(second)).add(v.scale(sin(second)))
            quad(builder, matrix,
                center.add(firstDirection.scale(radius - halfWidth)),
                center.add(firstDirection.scale(radius + halfWidth)),
                center.add(secondDirection.scale(radius + halfWidth)),
                center.add(secondDirection.scale(radius - halfWidth)),
                budget, color, alpha)
        }
    }

    /**
     * Two counter-rotating square frames: an outer cyan frame and an inner white one at 62% of its
     * size.
     */
    private fun connectorReticle(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        axis: Vec3,
        radius: Double,
        age: Double,
        alpha: Double,
        budget: VertexBudget
    ) {
        squareFrame(builder, matrix, center, axis, radius, radius * 0.075,
            age * 1.7, budget, CYAN, alpha * 0.66)
        squareFrame(builder, matrix, center, axis, radius * 0.62, radius * 0.055,
            -age * 2.3, budget, WHITE, alpha * 0.74)
    }

    /**
     * Square outline facing along axis and turned by rotation within its plane. It is built from
     * four uncapped 4-sided tubes.
     */
    private fun squareFrame(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        axis: Vec3,
        halfSize: Double,
        thickness: Double,
        rotation: Double,
        budget: VertexBudget,
        color: Rgb,
        alpha: Double
    ) {
        val (baseU, baseV) = planeBasis(axis, 6219286725292015954L)
        // Rotates the plane basis by rotation. Both rotated vectors stay perpendicular and unit
        // length.
        val u = baseU.scale(cos(rotation)).add(baseV.scale(sin(rotation)))
        val v = baseV.scale(cos(rotation)).subtract(baseU.scale(sin(rotation)))
        val corners = listOf(
            center.subtract(u.scale(halfSize)).subtract(v.scale(halfSize)),
            center.add(u.scale(halfSize)).subtract(v.scale(halfSize)),
            center.add(u.scale(halfSize)).add(v.scale(halfSize)),
            center.subtract(u.scale(halfSize)).add(v.scale(halfSize))
        )
        corners.indices.forEach { index ->
            emitTube(builder, matrix,
                listOf(corners[index], corners[(index + 1) % corners.size]),
                4, budget, color, alpha, cap = false) { thickness }
        }
    }

    /**
     * Single flat quad with half extents halfU and halfV along the normalized u and v.
     */
    private fun orientedRect(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        u: Vec3,
        v: Vec3,
        halfU: Double,
        halfV: Double,
        budget: VertexBudget,
        color: Rgb,
        alpha: Double
    ) {
        val uAxis = safeDirection(u).scale(halfU)
        val vAxis = safeDirection(v).scale(halfV)
        quad(
            builder, matrix,
            center.subtract(uAxis).subtract(vAxis),
            center.add(uAxis).subtract(vAxis),
            center.add(uAxis).add(vAxis),
            center.subtract(uAxis).add(vAxis),
            budget, color, alpha
        )
    }

    /**
     * Axis-aligned cuboid with half extents half, taken as absolute values of at least 0.001. It
     * is drawn as six shaded quads, from the full-color top to the darkest bottom at 0.43, and
     * costs 36 vertices.
     */
    private fun box(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        half: Vec3,
        budget: VertexBudget,
        color: Rgb,
        alpha: Double
    ) {
        if (alpha <= 0.001 || budget.exhausted) return
        val x = abs(half.x).coerceAtLeast(0.001)
        val y = abs(half.y).coerceAtLeast(0.001)
        val z = abs(half.z).coerceAtLeast(0.001)
        val p000 = center.add(-x, -y, -z)
        val p001 = center.add(-x, -y, z)
        val p010 = center.add(-x, y, -z)
        val p011 = center.add(-x, y, z)
        val p100 = center.add(x, -y, -z)
        val p101 = center.add(x, -y, z)
        val p110 = center.add(x, y, -z)
        val p111 = center.add(x, y, z)

        quad(builder, matrix, p010, p110, p111, p011, budget, color, alpha)
        quad(builder, matrix, p000, p001, p101, p100, budget, color.shade(0.43), alpha)
        quad(builder, matrix, p001, p011, p111, p101, budget, color.shade(0.82), alpha)
        quad(builder, matrix, p100, p110, p010, p000, budget, color.shade(0.58), alpha)
        quad(builder, matrix, p000, p010, p011, p001, budget, color.shade(0.67), alpha)
        quad(builder, matrix, p101, p111, p110, p100, budget, color.shade(0.74), alpha)
    }

    /**
     * Cuboid aligned to the given directions, using box's face shading. The directions are
     * normalized here, and the only caller passes mutually perpendicular ones from planeBasis.
     */
    private fun orientedBox(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        forward: Vec3,
        side: Vec3,
        up: Vec3,
        halfForward: Double,
        halfSide: Double,
        halfUp: Double,
        budget: VertexBudget,
        color: Rgb,
        alpha: Double
    ) {
        if (alpha <= 0.001 || budget.exhausted) return
        val f = safeDirection(forward).scale(abs(halfForward).coerceAtLeast(0.001))
        val s = safeDirection(side).scale(abs(halfSide).coerceAtLeast(0.001))
        val u = safeDirection(up).scale(abs(halfUp).coerceAtLeast(0.001))
        val nnn = center.subtract(f).subtract(s).subtract(u)
        val nnp = center.subtract(f).subtract(s).add(u)
        val npn = center.subtract(f).add(s).subtract(u)
        val npp = center.subtract(f).add(s).add(u)
        val pnn = center.add(f).subtract(s).subtract(u)
        val pnp = center.add(f).subtract(s).add(u)
        val ppn = center.add(f).add(s).subtract(u)
        val ppp = center.add(f).add(s).add(u)
        quad(builder, matrix, nnp, pnp, ppp, npp, budget, color, alpha)              // top
        quad(builder, matrix, nnn, npn, ppn, pnn, budget, color.shade(0.43), alpha)  // bottom
        quad(builder, matrix, nnn, pnn, pnp, nnp, budget, color.shade(0.64), alpha)  // -side
        quad(builder, matrix, npn, npp, ppp, ppn, budget, color.shade(0.82), alpha)  // +side
        quad(builder, matrix, nnn, nnp, npp, npn, budget, color.shade(0.58), alpha)  // back
        quad(builder, matrix, pnn, ppn, ppp, pnp, budget, color.shade(0.74), alpha)  // front
    }

    /**
     * Two triangles, a-b-c and a-c-d. All 6 vertices are reserved up front, so nothing is written
     * when the budget cannot hold both triangles.
     */
    private fun quad(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        d: Vec3,
        budget: VertexBudget,
        color: Rgb,
        alpha: Double
    ) {
        if (alpha <= 0.001 || !budget.reserve(6)) return
        vertex(builder, matrix, a, color, alpha)
        vertex(builder, matrix, b, color, alpha)
        vertex(builder, matrix, c, color, alpha)
        vertex(builder, matrix, a, color, alpha)
        vertex(builder, matrix, c, color, alpha)
        vertex(builder, matrix, d, color, alpha)
    }

    /**
     * Triangle used for tube caps. It reserves 3 vertices or writes nothing.
     */
    private fun triangle(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        budget: VertexBudget,
        color: Rgb,
        alpha: Double
    ) {
        if (alpha <= 0.001 || !budget.reserve(3)) return
        vertex(builder, matrix, a, color, alpha)
        vertex(builder, matrix, b, color, alpha)
        vertex(builder, matrix, c, color, alpha)
    }

    /**
     * Writes one camera-relative vertex. Subtracting renderOrigin before converting to float keeps
     * precision far from the world origin, and alpha from 0 to 1 maps to 0–255.
     */
    private fun vertex(
        builder: com.mojang.blaze3d.vertex.BufferBuilder,
        matrix: Matrix4f,
        point: Vec3,
        color: Rgb,
        alpha: Double
    ) {
        builder.vertex(
            matrix,
            (point.x - renderOrigin.x).toFloat(),
            (point.y - renderOrigin.y).toFloat(),
            (point.z - renderOrigin.z).toFloat()
        ).color(
            color.red, color.green, color.blue,
            (alpha * 255.0).toInt().coerceIn(0, 255)
        ).endVertex()
    }

    /**
     * Begins a position-color triangle buffer with the depth test on, culling off so faces show
     * from both sides, and either normal or additive blending. depthWrite decides whether the pass
     * occludes later geometry.
     */
    private fun beginPass(additive: Boolean, depthWrite: Boolean) {
        RenderSystem.enableDepthTest()
        RenderSystem.enableBlend()
        RenderSystem.blendFunc(
            GlStateManager.SourceFactor.SRC_ALPHA,
            if (additive) GlStateManager.DestFactor.ONE
            else GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        )
        RenderSystem.disableCull()
        RenderSystem.depthMask(depthWrite)
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
        RenderSystem.setShader(GameRenderer::getPositionColorShader)
        Tesselator.getInstance().builder.begin(
            VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.POSITION_COLOR
        )
    }

    /**
     * Returns depth writes, culling, blending and shader color to the usual defaults. The saved
     * shader color is restored when all four of its components were captured.
     */
    private fun restoreRenderState(previousShaderColor: FloatArray) {
        RenderSystem.depthMask(true)
        RenderSystem.enableDepthTest()
        RenderSystem.enableCull()
        RenderSystem.defaultBlendFunc()
        RenderSystem.disableBlend()
        if (previousShaderColor.size >= 4) {
            RenderSystem.setShaderColor(
                previousShaderColor[0], previousShaderColor[1],
                previousShaderColor[2], previousShaderColor[3]
            )
        } else RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
    }

    /**
     * Lifetimes in seconds of scaled age. Both expiry and every renderer's envelope call use them.
     */
    private fun lifetime(type: Int): Double = when (type) {
        ARC -> 0.76
        CABLE -> 1.75
        SIGNAL -> 1.42
        WARP -> 1.18
        GRID -> 1.82
        BEAM -> 0.78
        IMPACT -> 0.92
        HYPNO -> 1.86
        else -> 0.50
    }

    /**
     * Fade factor from 0 to 1, built from a smooth attack and release. The attack lasts at least
     * 0.14 s for lifetimes above 1.4 s and at least 0.055 s otherwise, and the release spans the
     * final fadeOut seconds. Example: CABLE at age 1.58 gives a release of (1.75 − 1.58) / 0.34 =
     * 0.5, which smooths to 0.5.
     */
    private fun envelope(
        age: Double,
        fadeIn: Double,
        lifetime: Double,
        fadeOut: Double
    ): Double {
        val staged = max(fadeIn, if (lifetime > 1.4) 0.14 else 0.055)
        val attack = smootherStep((age / staged).coerceIn(0.0, 1.0))
        val release = ((lifetime - age) / fadeOut.coerceAtLeast(0.001)).coerceIn(0.0, 1.0)
        return attack * smootherStep(release)
    }

    /**
     * Returns two unit vectors perpendicular to axis and to each other. They come from a cross
     * product with world up, or with world X when axis is vertical. Both are then rotated about
     * axis by a hash-derived angle, so the seed picks the orientation.
     */
    private fun planeBasis(axis: Vec3, seed: Long): Pair<Vec3, Vec3> {
        val normal = safeDirection(axis)
        var u = normal.cross(Vec3(0.0, 1.0, 0.0))
        if (u.lengthSqr() < 1.0e-6) u = normal.cross(Vec3(1.0, 0.0, 0.0))
        u = u.normalize()
        var v = safeDirection(normal.cross(u))
        val turns = hash01(seed, 0, 907) * PI * 2.0
        val rotatedU = u.scale(cos(turns)).add(v.scale(sin(turns)))
        val rotatedV = v.scale(cos(turns)).subtract(u.scale(sin(turns)))
        u = rotatedU
        v = rotatedV
        return u to v
    }

    private fun orthogonal(axis: Vec3, seed: Long): Vec3 = planeBasis(axis, seed).first

    /**
     * Near-zero vectors fall back to world up, so normalizing never divides by zero.
     */
    private fun safeDirection(vector: Vec3): Vec3 =
        if (vector.lengthSqr() < 1.0e-12) Vec3(0.0, 1.0, 0.0) else vector.normalize()

    private fun safeHorizontal(vector: Vec3): Vec3 {
        val flattened = Vec3(vector.x, 0.0, vector.z)
        return if (flattened.lengthSqr() < 1.0e-10) Vec3(0.0, 0.0, 1.0) else flattened.normalize()
    }

    /** Digital signed cardinal/diagonal direction, never a continuous sphere vector. */
    private fun digitalDirection(seed: Long, index: Int): Vec3 {
        // Each component rounds to a multiple of 0.5 in [-1, 1].
        fun component(channel: Int): Double {
            val raw = hashSigned(seed, index, channel)
            return round(raw * 2.0) * 0.5
        }

        val candidate = Vec3(component(919), component(929), component(937))
        // Any nonzero candidate has a squared length of at least 0.25, so only the all-zero
        // candidate is replaced. The replacement is a fixed sideways direction whose sign
        // alternates with index.
        return if (candidate.lengthSqr() < 0.12) {
            Vec3(if (index and 1 == 0) 1.0 else -1.0, 0.5, 0.0).normalize()
        } else candidate.normalize()
    }

    /** Truncates a path to the given fraction of its actual length. */
    private fun pathPrefixByLength(path: List<Vec3>, progress: Double): List<Vec3> {
        // Empty input or zero progress yields at most the first point, and full progress returns
        // the path unchanged. Example: segment lengths 1, 1 and 2 at progress 0.5 give a target
        // length of 2, which ends exactly at the third point, so three points are returned.
        if (path.isEmpty() || progress <= 0.0) return path.take(1)
        if (path.size == 1 || progress >= 1.0) return path

        val lengths = DoubleArray(path.lastIndex) { index ->
            path[index].distanceTo(path[index + 1])
        }
        val targetLength = lengths.sum() * progress
        return buildList {
            add(path.first())
            var traversed = 0.0
            for (index in lengths.indices) {
                val segment = lengths[index]
                if (traversed + segment >= targetLength) {
                    val localT = if (segment < 1.0e-9) 0.0
                    else ((targetLength - traversed) / segment).coerceIn(0.0, 1.0)
                    addDistinct(path[index].lerp(path[index + 1], localT))
                    return@buildList
                }
                addDistinct(path[index + 1])
                traversed += segment
            }
        }
    }

    /**
     * Interpolates by point index rather than by length. Example: five points at progress 0.6 give
     * position 2.4, which is 40% of the way from point 2 to point 3. An empty path gives the
     * origin.
     */
    private fun pointAlongPath(path: List<Vec3>, progress: Double): Vec3 {
        if (path.isEmpty()) return Vec3.ZERO
        if (path.size == 1) return path.first()
        val clamped = progress.coerceIn(0.0, 1.0)
        val position = clamped * path.lastIndex
        val index = floor(position).toInt().coerceIn(0, path.lastIndex)
        if (index == path.lastIndex) return path.last()
        return path[index].lerp(path[index + 1], position - index)
    }

    private fun cubicBezier(
        p0: Vec3,
        p1: Vec3,
        p2: Vec3,
        p3: Vec3,
        t: Double
    ): Vec3 {
        val inverse = 1.0 - t
        val inverseSqr = inverse * inverse
        val tt = t * t
        return p0.scale(inverseSqr * inverse)
            .add(p1.scale(3.0 * inverseSqr * t))
            .add(p2.scale(3.0 * inverse * tt))
            .add(p3.scale(tt * t))
    }

    /**
     * Skips a point within 1e-5 of the previous one, which avoids zero-length tube segments.
     */
    private fun MutableList<Vec3>.addDistinct(point: Vec3) {
        if (isEmpty() || last().distanceToSqr(point) > 1.0e-10) add(point)
    }

    /**
     * Scales a count by the detail level, rounding up, and keeps the result within minimum..near.
     */
    private fun scaledCount(near: Int, lod: Double, minimum: Int): Int =
        ceil(near * lod).toInt().coerceIn(minimum, near)

    /**
     * Rounds to the nearest multiple of step. A non-positive step leaves the value unchanged.
     */
    private fun quantize(value: Double, step: Double): Double =
        if (step <= 0.0) value else round(value / step) * step

    /**
     * Computes 6x⁵ − 15x⁴ + 10x³ on the clamped input: 0 at 0 and 1 at 1, with a flat slope at
     * both ends.
     */
    private fun smootherStep(value: Double): Double {
        val x = value.coerceIn(0.0, 1.0)
        return x * x * x * (x * (x * 6.0 - 15.0) + 10.0)
    }

    /**
     * A clock reading earlier than then gives an age of 0.
     */
    private fun secondsSince(now: Long, then: Long): Double =
        (now - then).coerceAtLeast(0L) / 1_000_000_000.0

    /**
     * Dividing by lifetimeScale (0.18–1.0) makes ambient effects age faster, so every lifetime
     * table applies to them unchanged.
     */
    private fun effectAge(now: Long, effect: Effect): Double =
        secondsSince(now, effect.bornNanos) / effect.lifetimeScale

    /**
     * Box spanning source and target, inflated by a per-type margin for geometry that reaches past
     * them. IMPACT falls into the default branch.
     */
    private fun effectBounds(effect: Effect): AABB {
        val padding = when (effect.type) {
            ARC -> 2.4 + effect.intensity * 0.9
            CABLE -> 1.6 + effect.intensity * 0.7
            SIGNAL -> 4.0 + effect.intensity * 1.8
            WARP -> 3.4 + effect.intensity * 1.1
            GRID -> 4.2 + effect.intensity * 1.7
            BEAM -> 2.2 + effect.intensity * 0.8
            HYPNO -> 4.5 + effect.intensity * 2.0
            else -> 3.8 + effect.intensity * 1.8
        }
        return AABB(
            minOf(effect.source.x, effect.target.x),
            minOf(effect.source.y, effect.target.y),
            minOf(effect.source.z, effect.target.z),
            maxOf(effect.source.x, effect.target.x),
            maxOf(effect.source.y, effect.target.y),
            maxOf(effect.source.z, effect.target.z)
        ).inflate(padding)
    }

    /**
     * Mixes salt into seed with rounds of xor-shift and multiply, so nearby salts give unrelated
     * seeds.
     */
    private fun mixedSeed(seed: Long, salt: Long): Long {
        var x = seed xor (salt * -7046029254386353131L)
        x = (x xor (x ushr 30)) * -4658895280553007687L
        x = (x xor (x ushr 27)) * -7723592293110705685L
        return x xor (x ushr 31)
    }

    /**
     * Deterministic value in [-1, 1) for a seed, point and channel. The three inputs are combined
     * and mixed, and the top 53 bits then become a fraction.
     */
    private fun hashSigned(seed: Long, point: Int, channel: Int): Double {
        var x = seed xor (point * -7046029254386353131L) xor
            (channel * -3335678366873096957L)
        x = (x xor (x ushr 30)) * -4658895280553007687L
        x = (x xor (x ushr 27)) * -7723592293110705685L
        x = x xor (x ushr 31)
        return ((x ushr 11).toDouble() / (1L shl 53).toDouble()) * 2.0 - 1.0
    }

    /**
     * The same hash mapped to [0, 1).
     */
    private fun hash01(seed: Long, point: Int, channel: Int): Double =
        (hashSigned(seed, point, channel) + 1.0) * 0.5

    /**
     * The same hash as an integer from 0 to 2,000,000. Callers take it modulo small numbers for
     * rare picks; for example, % 17 == 0 selects about one case in 17.
     */
    private fun positiveHash(seed: Long, point: Int, channel: Int): Int =
        ((hashSigned(seed, point, channel) + 1.0) * 1_000_000.0).toInt()
            .coerceAtLeast(0)

    private fun isFiniteVector(v: Vec3): Boolean =
        v.x.isFinite() && v.y.isFinite() && v.z.isFinite()

    /**
     * Per-frame snapshot of one effect with its age, its nearest squared distance to the camera
     * and its detail level. It is made once and used by both passes.
     */
    data class VisibleEffect(
        val effect: Effect,
        val age: Double,
        val distanceSqr: Double,
        val lod: Double
    )
}
