/*
 * Keeps a capped list of client-side effects that spawn adds and that render draws once per frame
 * in the AFTER_PARTICLES level stage. No geometry is stored: each frame every surviving effect is
 * rebuilt from its type, endpoints, seed, intensity and age, and deterministic hashes keep one
 * seed producing the same shape. render first drops expired effects, then keeps up to 96 nearest
 * within the distance cap and draws them in two passes: blended depth-writing bodies for tentacles
 * and shadow bursts, then additive glow for every type. All builders end in tube, quad and
 * triangle, which read the shared renderOrigin that render sets only for the duration of drawing.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RenderLevelStageEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import org.joml.Matrix4f
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/**
 * Клиентские многослойные визуальные эффекты. Число активных эффектов ограничено,
 * а геометрия строится заново каждый кадр.
 * Молнии используют повернутую базу, фрактальное ветвление и постепенное
 * появление, а не статичную прямую полосу между точками.
 */
@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "nexuspowers")
object AlastorVfxManager {
    /**
     * Upper bound on stored effects; once reached, spawn evicts from the front of the list, which
     * holds the oldest insertion.
     */
    private const val MAX_ACTIVE_EFFECTS = 192

    /**
     * Per-frame draw cap applied after sorting by distance; effects beyond it stay alive and may
     * be drawn on a later frame.
     */
    private const val MAX_RENDERED_EFFECTS = 96

    /**
     * Compared against m_82557_ results, so the cap is written squared: 192 * 192 = 36864.
     */
    private const val MAX_RENDER_DISTANCE_SQR = 192.0 * 192.0

    /**
     * Type codes must stay contiguous because spawn validates them with the range
     * ARC..DEMON_LIGHTNING.
     */
    private const val ARC = 0
    private const val TENTACLE = 1
    private const val SIGIL = 2
    private const val SHADOW_BURST = 3
    private const val DEMON_LIGHTNING = 4

    /**
     * Immutable description of one effect; all geometry is derived from it plus the age computed
     * from bornNanos, which is taken from System.nanoTime at construction.
     */
    private data class Effect(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Float,
        val bornNanos: Long = System.nanoTime()
    )

    /**
     * Copy-on-write list, so removeIf and iteration in render and add/removeAt in spawn never
     * throw ConcurrentModificationException; every write copies the array, which the 192 cap keeps
     * small.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * Origin subtracted from every vertex in triangle; it holds the camera value only while render
     * is drawing and is reset in the finally block.
     */
    private var renderOrigin: Vec3 = Vec3.f_82478_

    /**
     * Static entry point for spawning; the seed alone fixes the effect's random shape, so equal
     * arguments give identical visuals.
     */
    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        // Invalid requests are dropped silently: an unknown type code or any NaN/infinite
        // coordinate or intensity never reaches the list.
        if (type !in ARC..DEMON_LIGHTNING || !source.isFinite() || !target.isFinite() || !intensity.isFinite()) {
            return
        }
        // Evicts oldest entries until there is room, e.g. at 192 stored one is removed, leaving
        // 191, and the add brings it back to 192; intensity is then clamped, so 5.0 becomes 3.0.
        while (effects.size >= MAX_ACTIVE_EFFECTS) effects.removeAt(0)
        effects.add(
            Effect(
                type = type,
                source = source,
                target = target,
                seed = seed,
                intensity = intensity.coerceIn(0.25f, 3.0f)
            )
        )
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // The event fires for several stages; drawing only in AFTER_PARTICLES keeps effects from
        // being emitted more than once per frame.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return
        val now = System.nanoTime()
        // Age is in seconds; for example a DEMON_LIGHTNING effect born 0.4 s ago exceeds its 0.34
        // s lifetime and is removed here.
        effects.removeIf { (now - it.bornNanos) / 1.0e9 > lifetime(it.type) }
        if (effects.isEmpty()) return

        val poseStack = event.poseStack
        val camera = event.camera.m_90583_()
        // Each effect's ranking value is the smallest of three m_82557_ results against the camera
        // (source, target and the derived midpoint), so a long arc counts as close if any of those
        // points is.
        val visibleEffects = effects.asSequence()
            .map { effect ->
                val midpoint = effect.source.m_82549_(effect.target).m_82490_(0.5)
                val distance = minOf(
                    effect.source.m_82557_(camera),
                    effect.target.m_82557_(camera),
                    midpoint.m_82557_(camera)
                )
                effect to distance
            }
            .filter { (_, distance) -> distance <= MAX_RENDER_DISTANCE_SQR }
            .sortedBy { (_, distance) -> distance }
            .take(MAX_RENDERED_EFFECTS)
            .map { (effect, _) -> effect }
            .toList()
        // Nothing is pushed or started when every effect is out of range or over the cap.
        if (visibleEffects.isEmpty()) return
        // Pairs with m_85849_ in the finally block so the pose stack stays balanced even if a
        // builder throws.
        poseStack.m_85836_()
        // Все координаты ниже становятся camera-relative: вершины хранятся во float,
        // и относительно текущей камеры float32 сохраняет стабильную геометрию.
        renderOrigin = camera
        // One matrix is captured and passed to every vertex of both passes.
        val matrix = poseStack.m_85850_().m_252922_()

        try {
            // Два прохода: сначала альфа-смешанная геометрия с записью глубины,
            // затем аддитивная эмиссия ядер, молний и печатей без записи глубины.
            begin(additive = false, depthWrite = true)
            // begin must run before this fetch, since it is begin that starts the builder in
            // TRIANGLES mode with the vertex format.
            val opaqueBuilder = Tesselator.m_85913_().m_85915_()
            // Only tentacles and shadow bursts have a non-emissive layer; other types add nothing
            // in this pass.
            for (effect in visibleEffects) {
                val age = (now - effect.bornNanos) / 1.0e9
                when (effect.type) {
                    TENTACLE -> renderTentacle(opaqueBuilder, matrix, effect, age, emissive = false)
                    SHADOW_BURST -> renderShadowBurst(opaqueBuilder, matrix, effect, age, emissive = false)
                }
            }
            // Submits the first pass before begin changes blending and depth state for the second.
            Tesselator.m_85913_().m_85914_()

            // Depth test stays on, so glow is hidden behind world geometry, but without depth
            // writes overlapping glow layers do not occlude each other.
            begin(additive = true, depthWrite = false)
            val emissiveBuilder = Tesselator.m_85913_().m_85915_()
            for (effect in visibleEffects) {
                // Uses the same now as the first pass, so body and glow of one effect are built at
                // the same age.
                val age = (now - effect.bornNanos) / 1.0e9
                when (effect.type) {
                    ARC -> renderElectricity(emissiveBuilder, matrix, effect, age)
                    TENTACLE -> renderTentacle(emissiveBuilder, matrix, effect, age, emissive = true)
                    SIGIL -> renderSigil(emissiveBuilder, matrix, effect, age)
                    SHADOW_BURST -> renderShadowBurst(emissiveBuilder, matrix, effect, age, emissive = true)
                    DEMON_LIGHTNING -> renderDemonLightning(emissiveBuilder, matrix, effect, age)
                }
            }
            Tesselator.m_85913_().m_85914_()
        } finally {
            // Restores depth mask, culling and blend state even on failure; depth test and shader
            // are left as begin set them.
            endState()
            poseStack.m_85849_()
            renderOrigin = Vec3.f_82478_
        }
    }

    /**
     * Lifetimes in seconds, checked in render for expiry and reused by the builders for their
     * fade-out timing; the else branch is never reached for effects accepted by spawn.
     */
    private fun lifetime(type: Int): Double = when (type) {
        ARC -> 0.72
        TENTACLE -> 1.65
        SIGIL -> 1.25
        SHADOW_BURST -> 1.0
        DEMON_LIGHTNING -> 0.34
        else -> 0.72
    }

    /**
     * Blending is SRC_ALPHA with ONE for additive glow and ONE_MINUS_SRC_ALPHA for ordinary
     * translucency.
     */
    private fun begin(additive: Boolean, depthWrite: Boolean) {
        RenderSystem.enableDepthTest()
        RenderSystem.enableBlend()
        RenderSystem.blendFunc(
            GlStateManager.SourceFactor.SRC_ALPHA,
            if (additive) GlStateManager.DestFactor.ONE else GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        )
        // Аддитивная геометрия рисуется двусторонней, чтобы ветви молний и тонкие
        // трубки не отбрасывались по ориентации треугольников.
        if (additive) RenderSystem.disableCull() else RenderSystem.enableCull()
        RenderSystem.depthMask(depthWrite)
        RenderSystem.setShader { GameRenderer.m_172811_() }
        // Each later triangle call adds exactly three vertices of position and colour to this
        // builder.
        Tesselator.m_85913_().m_85915_().m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)
    }

    private fun endState() {
        RenderSystem.depthMask(true)
        RenderSystem.enableCull()
        RenderSystem.defaultBlendFunc()
        RenderSystem.disableBlend()
    }

    /**
     * Плазменная молния: ствол перестраивается с каждым ударом, фронт распространяется
     * от источника к цели, а между вспышками остается слабое свечение.
     */
    private fun renderElectricity(builder: BufferBuilder, matrix: Matrix4f, e: Effect, age: Double) {
        // Fade is 1 until the last 0.22 s, then linear: at age 0.61 it is (0.72 - 0.61) / 0.22 =
        // 0.5.
        val fade = ((lifetime(ARC) - age) / 0.22).coerceIn(0.0, 1.0)
        // Front travel time ranges from 0.08 to 0.14 s depending on the seed.
        val propagationTime = 0.08 + hash01(e.seed, 0, 19) * 0.06
        // Фронт разряда растет от источника к цели за время распространения.
        val advance = smootherStep((age / propagationTime).coerceIn(0.0, 1.0))
        // Flashes per second (9 to 13.5) after propagation; the integer part of cyclePosition
        // indexes the flash and the fraction is its phase, e.g. rate 10, propagation 0.1 s, age
        // 0.3 s gives flash 2 at phase 0.
        val pulseCycle = 9.0 + hash01(e.seed, 0, 23) * 4.5
        val cyclePosition = (age - propagationTime).coerceAtLeast(0.0) * pulseCycle
        val flash = floor(cyclePosition).toLong()
        val flashPhase = cyclePosition - flash
        // A fresh seed per flash reshapes the trunk and branches on every strike.
        val flashSeed = mixedSeed(e.seed, flash + 1L)
        val flashLength = 0.52 + hash01(flashSeed, 0, 29) * 0.36
        // Strike falls slowly then sharply during the flash, e.g. length 0.7 at phase 0.35 gives
        // 0.5^0.28 ≈ 0.82; afterwards a faint tail decays from 0.045 to 0, e.g. phase 0.85 gives
        // 0.0225.
        val strike = if (flashPhase < flashLength) {
            (1.0 - flashPhase / flashLength).pow(0.28)
        } else {
            0.045 * (1.0 - ((flashPhase - flashLength) / (1.0 - flashLength)))
        }
        // Brightness never drops below 34% of fade while the arc is alive.
        val brightness = fade * (0.34 + strike * 0.66)
        // The full 33-node path is kept because branch roots index into it even where the visible
        // trunk is still shorter.
        val rawBase = electricPath(e.source, e.target, flashSeed, age, 33, 1.0)
        val base = pathPrefix(rawBase, advance)
        // At age 0 advance is 0, pathPrefix returns a single point and nothing is drawn.
        if (base.size < 2) return

        // Три слоя: широкое слабое свечение, средний ореол и яркое ядро.
        tube(builder, matrix, base, sides = 7, radius = 0.13 * e.intensity,
            opacity = fade * (0.055 + strike * 0.085), r = 11, g = 123, b = 38, seed = flashSeed, age = age)
        tube(builder, matrix, base, sides = 6, radius = 0.042 * e.intensity,
            opacity = brightness * 0.84, r = 119, g = 255, b = 163, seed = flashSeed + 9L, age = age)
        tube(builder, matrix, base, sides = 4, radius = 0.011 * e.intensity,
            opacity = brightness, r = 235, g = 255, b = 242, seed = flashSeed + 21L, age = age)

        val axis = e.target.m_82546_(e.source)
        val forward = safeDirection(axis)
        repeat(8) { branch ->
            val node = 3 + positiveHash(flashSeed, branch, 31) % (rawBase.lastIndex - 5).coerceAtLeast(1)
            if (node >= base.lastIndex) return@repeat
            val split = rawBase[node]
            val side = orthogonal(forward, flashSeed + branch * 71L)
            val up = safeDirection(forward.m_82537_(side))
            // Branch length is 0.3 to 1.3 scaled by intensity capped at 1.8, with a random side
            // sign and small forward and vertical offsets.
            val length = (0.3 + hash01(flashSeed, branch, 37) * 1.0) * e.intensity.coerceAtMost(1.8f)
            val handedness = if (hash01(flashSeed, branch, 41) < 0.5) -1.0 else 1.0
            val forwardJitter = 0.08 + hash01(flashSeed, branch, 43) * 0.34
            val branchTarget = split.m_82549_(forward.m_82490_(length * forwardJitter))
                .m_82549_(side.m_82490_(length * handedness))
                .m_82549_(up.m_82490_(length * (hash01(flashSeed, branch, 47) - 0.5) * 0.85))
            val rawBranch = electricPath(split, branchTarget, mixedSeed(flashSeed, branch + 17L), age, 17, 0.62)
            // A branch starts once the front passes its root and grows 2.6 times faster than the
            // remaining trunk, e.g. root at 0.5 with advance 0.7 gives (0.2 / 0.5) * 2.6 = 1.04,
            // clamped to a full branch.
            val branchStart = node.toDouble() / rawBase.lastIndex
            val branchAdvance = smootherStep(((advance - branchStart) / (1.0 - branchStart).coerceAtLeast(0.01) * 2.6).coerceIn(0.0, 1.0))
            val branchPath = pathPrefix(rawBranch, branchAdvance)
            if (branchPath.size < 2) return@repeat
            tube(builder, matrix, branchPath, sides = 4, radius = 0.024 * e.intensity,
                opacity = brightness * 0.52, r = 48, g = 224, b = 92, seed = flashSeed + branch, age = age)
            tube(builder, matrix, branchPath, sides = 3, radius = 0.0065 * e.intensity,
                opacity = brightness * 0.9, r = 221, g = 255, b = 231, seed = flashSeed + branch, age = age)
        }
        // Свечение у источника гаснет вместе с самой дугой.
        sourceBloom(builder, matrix, e.source, forward, flashSeed, age, fade, e.intensity.toDouble())
        // The target bloom appears only once the front has nearly arrived, facing back along the
        // arc and at 42% strength.
        if (advance > 0.96) {
            sourceBloom(
                builder, matrix, e.target, forward.m_82490_(-1.0),
                flashSeed + 101L, age, brightness * 0.42, e.intensity.toDouble() * 0.42
            )
        }
    }

    /**
     * Короткая демоническая молния: путь перестраивается 17 раз в секунду,
     * с тремя боковыми ответвлениями.
     */
    private fun renderDemonLightning(builder: BufferBuilder, matrix: Matrix4f, e: Effect, age: Double) {
        // Fade rises over the first 0.025 s and falls over the last 0.09 s; at age 0.3 the fall
        // factor is smootherStep(0.04 / 0.09) ≈ 0.40.
        val life = lifetime(DEMON_LIGHTNING)
        val fade = smootherStep((age / 0.025).coerceIn(0.0, 1.0)) *
            smootherStep(((life - age) / 0.09).coerceIn(0.0, 1.0))
        // Skips all geometry while the effect is practically invisible.
        if (fade <= 0.002) return
        // The seed changes 17 times per second, so the whole bolt jumps to a new shape roughly
        // every 59 ms.
        val tick = floor(age * 17.0).toLong()
        val seed = mixedSeed(e.seed, tick + 1L)
        val path = electricPath(e.source, e.target, seed, age, 21, 0.72)
        tube(builder, matrix, path, sides = 5, radius = 0.027 * e.intensity,
            opacity = fade * 0.48, r = 23, g = 208, b = 66, seed = seed, age = age)
        tube(builder, matrix, path, sides = 3, radius = 0.0065 * e.intensity,
            opacity = fade, r = 220, g = 255, b = 228, seed = seed + 17L, age = age)
        val forward = safeDirection(e.target.m_82546_(e.source))
        repeat(3) { branch ->
            val node = 4 + positiveHash(seed, branch, 701) % (path.size - 8).coerceAtLeast(1)
            val root = path[node]
            val side = orthogonal(forward, seed + branch * 53L)
            val up = safeDirection(forward.m_82537_(side))
            val length = 0.2 + hash01(seed, branch, 709) * 0.48
            val end = root.m_82549_(side.m_82490_(length * if ((branch and 1) == 0) 1.0 else -1.0))
                .m_82549_(up.m_82490_((hash01(seed, branch, 719) - 0.5) * length))
            val branchPath = electricPath(root, end, seed + branch * 97L, age, 9, 0.42)
            tube(builder, matrix, branchPath, sides = 3, radius = 0.0048 * e.intensity,
                opacity = fade * 0.72, r = 80, g = 244, b = 122, seed = seed + branch, age = age)
        }
    }

    /**
     * Returns exactly nodes points whose first and last entries are start and end themselves;
     * interior points are offset along side and up by midpoint-displacement values plus small
     * time-varying noise.
     */
    private fun electricPath(
        start: Vec3,
        end: Vec3,
        seed: Long,
        age: Double,
        nodes: Int,
        amplitudeScale: Double
    ): List<Vec3> {
        val axis = end.m_82546_(start)
        val length = axis.m_82553_().coerceAtLeast(0.01)
        val forward = safeDirection(axis)
        val side = orthogonal(forward, seed)
        val up = safeDirection(forward.m_82537_(side))
        val sideOffsets = DoubleArray(nodes)
        val upOffsets = DoubleArray(nodes)
        // Amplitude grows with distance: a 10-unit span at scale 1 gives (0.17 + 0.26) = 0.43.
        val baseAmplitude = (0.17 + length * 0.026) * amplitudeScale
        // Offset arrays start at zero and only midpoints are written, so both end offsets stay
        // zero.
        displaceElectricPath(nodes, baseAmplitude, sideOffsets, seed, upOffsets, 0, nodes - 1, 0)

        // Мелкий шум во времени поверх иерархического смещения оживляет путь;
        // концы остаются в исходных точках.
        return List(nodes) { i ->
            val t = i / (nodes - 1).toDouble()
            if (i == 0) return@List start
            if (i == nodes - 1) return@List end
            // Envelope damps offsets near the ends, e.g. 1 at t = 0.5 and about 0.69 at t = 0.1.
            val envelope = sin(t * PI).coerceAtLeast(0.0).pow(0.32)
            val microscale = baseAmplitude * 0.045 * envelope
            start.m_165921_(end, t)
                .m_82549_(side.m_82490_(sideOffsets[i] * envelope + valueNoise(seed, i, age * 31.0, 61) * microscale))
                .m_82549_(up.m_82490_(upOffsets[i] * envelope + valueNoise(seed, i, age * 37.0, 67) * microscale))
        }
    }

    private fun renderTentacle(builder: BufferBuilder, matrix: Matrix4f, e: Effect, age: Double, emissive: Boolean) {
        // Growth eases out over 0.52 s: at age 0.26 it is 1 - 0.5^4 = 0.9375.
        val growth = 1.0 - (1.0 - (age / 0.52).coerceIn(0.0, 1.0)).pow(4.0)
        val fade = ((lifetime(TENTACLE) - age) / 0.32).coerceIn(0.0, 1.0)
        val axis = e.target.m_82546_(e.source)
        val length = axis.m_82553_().coerceAtLeast(0.01)
        val forward = safeDirection(axis)
        val side = orthogonal(forward, e.seed)
        val up = safeDirection(forward.m_82537_(side))
        // The lowest seed bit chooses the curl sign that mirrors both control points.
        val curl = if ((e.seed and 1L) == 0L) 1.0 else -1.0
        // Control-point offsets scale with span but are capped, e.g. a 20-unit span gives 2.8
        // sideways for c1, clamped to 1.45.
        val c1 = e.source.m_82546_(forward.m_82490_((length * 0.18).coerceAtMost(1.25)))
            .m_82549_(side.m_82490_(curl * (length * 0.14).coerceAtMost(1.45)))
            .m_82520_(0.0, (length * 0.06).coerceAtMost(0.58), 0.0)
        val c2 = e.source.m_82549_(forward.m_82490_(length * 0.38))
            .m_82549_(side.m_82490_(curl * (length * 0.22).coerceAtMost(2.35)))
            .m_82520_(0.0, (length * 0.13).coerceAtMost(1.35), 0.0)
        // 48 segments give 49 points on the full curve.
        val rings = 48
        // Извивы строятся вдоль полной оси, поэтому при росте щупальца волна не смещается.
        val fullPoints = (0..rings).map { i ->
            val t = i / rings.toDouble()
            val base = bezier(e.source, c1, c2, e.target, t)
            val envelope = sin(PI * t).coerceAtLeast(0.0).pow(0.62)
            // Depends only on the seed, so every point shares one phase.
            val phase = hash01(e.seed, 0, 307) * PI * 2.0
            val ripple = sin(PI * t * 3.4 - age * 5.4 + phase) * 0.105 +
                valueNoise(e.seed, i, age * 7.0, 313) * 0.052
            val vertical = sin(PI * t * 2.25 + age * 4.1 + phase * 0.7) * 0.075 +
                valueNoise(e.seed, i, age * 5.3, 317) * 0.038
            base.m_82549_(side.m_82490_(ripple * envelope)).m_82549_(up.m_82490_(vertical * envelope))
        }
        // Trimmed by arc length rather than node count, so the visible tip advances evenly along
        // the curve.
        val points = pathPrefixByLength(fullPoints, growth)
        if (points.size < 2) return
        val sides = 10
        // t here runs along the trimmed points, so the taper follows the current tip; at t = 0.85
        // tipBlend is 0.5 and the base radius is 0.355 * 0.8555 * 0.5 + 0.0025 ≈ 0.154 before
        // breathing and intensity.
        val ringsByPoint = buildTubeRings(points, sides) { t, _ ->
            // Чем ближе точка к головке, тем конусообразнее становится нить, чтобы кончик
            // не схлопывался в нулевой треугольник, а сходился в отчетливое острие.
            val tipBlend = ((1.0 - t) / 0.3).coerceIn(0.0, 1.0)
            val taper = smootherStep(tipBlend)
            val breathing = 1.0 + valueNoise(e.seed, (t * rings).toInt(), age * 3.0, 401) * 0.032
            (0.355 * (1.0 - t * 0.17) * taper + 0.0025) * breathing * e.intensity
        }
        // First-pass body: opaque-looking dark quads with alpha fade * 0.98 * 255.
        if (!emissive) {
            // Темное тело с чередующимися по окружности оттенками.
            repeat(ringsByPoint.lastIndex) { ring ->
                repeat(sides) { column ->
                    val nextColumn = (column + 1) % sides
                    val a = ringsByPoint[ring][column]
                    val b = ringsByPoint[ring][nextColumn]
                    val c = ringsByPoint[ring + 1][nextColumn]
                    val d = ringsByPoint[ring + 1][column]
                    // column % 4 gives plate 3, 5, 7 or 9, i.e. colours (11,4,7), (13,4,8),
                    // (15,5,9) and (17,6,10) repeating around the circumference.
                    val plate = 3 + (column % 4) * 2
                    quad(builder, matrix, a, b, c, d, 8 + plate, 3 + plate / 3, 6 + plate / 2, (fade * 0.98 * 255).toInt())
                }
            }
            // Returning here keeps the veins and blooms out of the non-emissive pass.
            return
        }
        // Три светящиеся жилы спиралью бегут по поверхности щупальца.
        repeat(3) { wave ->
            val windingStep = 0.19 + hash01(e.seed, wave, 487) * 0.13
            val waveOffset = wave * sides / 3.0 + age * (1.8 + wave * 0.31)
            val ribbon = ringsByPoint.mapIndexed { ring, surface ->
                surfacePoint(surface, waveOffset + ring * windingStep + sin(ring * 0.27 - age * 4.0 + wave) * 0.12)
            }
            val lightning = 0.58 + (valueNoise(e.seed, wave, age * 9.0, 503) + 1.0) * 0.19
            tube(builder, matrix, ribbon, sides = 3, radius = 0.0075 * e.intensity,
                opacity = fade * lightning, r = 61, g = 236, b = 103, seed = e.seed + wave * 109L, age = age)
            tube(builder, matrix, ribbon, sides = 3, radius = 0.0028 * e.intensity,
                opacity = fade * 0.92, r = 215, g = 255, b = 226, seed = e.seed + wave * 131L, age = age)
        }
        sourceBloom(builder, matrix, e.source, forward, e.seed, age, fade * 0.72, e.intensity.toDouble() * 0.72)
        // The tip bloom appears at the last visible point only once growth passes 0.82.
        if (growth > 0.82) {
            sourceBloom(
                builder, matrix, points.last(), forward.m_82490_(-1.0),
                e.seed + 191L, age, fade * 0.25, e.intensity.toDouble() * 0.25
            )
        }
    }

    private fun renderSigil(builder: BufferBuilder, matrix: Matrix4f, e: Effect, age: Double) {
        // The sigil is a flat figure at source height plus 0.05 that fades over its last 0.35 s.
        val fade = ((lifetime(SIGIL) - age) / 0.35).coerceIn(0.0, 1.0)
        val expansion = (age / lifetime(SIGIL)).coerceIn(0.0, 1.0)
        // Radius grows linearly over the lifetime: intensity 1 at half-life gives 0.5 + 0.5 * 4.2
        // = 2.6.
        val radius = 0.5 + expansion * 4.2 * e.intensity
        val y = e.source.f_82480_ + 0.05

        repeat(3) { index ->
            val innerRadius = radius * (0.55 + index * 0.23)
            val segments = 64
            repeat(segments) { segment ->
                if ((segment + index * 3) % 8 == 0) return@repeat
                // Rings rotate at 1.2, 0.85 and 0.5 radians per second.
                val a0 = segment.toDouble() / segments * PI * 2.0 + age * (1.2 - index * 0.35)
                val a1 = (segment + 1).toDouble() / segments * PI * 2.0 + age * (1.2 - index * 0.35)
                val inner = innerRadius - 0.035
                val outer = innerRadius + 0.035
                // Candidates on the middle ring are segments 4, 15, 26, 37, 48 and 59, but 37 is
                // removed by the gap rule, so five red glyphs are drawn.
                val redGlyph = index == 1 && segment % 11 == 4
                quad(
                    builder, matrix,
                    Vec3(e.source.f_82479_ + cos(a0) * inner, y, e.source.f_82481_ + sin(a0) * inner),
                    Vec3(e.source.f_82479_ + cos(a0) * outer, y, e.source.f_82481_ + sin(a0) * outer),
                    Vec3(e.source.f_82479_ + cos(a1) * outer, y, e.source.f_82481_ + sin(a1) * outer),
                    Vec3(e.source.f_82479_ + cos(a1) * inner, y, e.source.f_82481_ + sin(a1) * inner),
                    if (redGlyph) 210 else 41, if (redGlyph) 22 else 232, if (redGlyph) 36 else 91,
                    (fade * if (redGlyph) 135 else 190).toInt()
                )
            }
        }

        // Двадцать четыре засечки; каждая третья длиннее, толще и ярче.
        repeat(24) { tick ->
            val angle = tick / 24.0 * PI * 2.0 - age * 0.72
            // Heavy ticks at even indices (0, 6, 12, 18) are red; heavy ticks 3, 9, 15, 21 keep
            // the green colour.
            val heavy = tick % 3 == 0
            val inner = radius * if (heavy) 0.69 else 0.735
            val outer = radius * 0.82
            radialBar(
                builder, matrix, e.source, y + 0.002, angle, inner, outer,
                halfWidth = radius * if (heavy) 0.012 else 0.006,
                r = if (heavy && tick % 2 == 0) 196 else 74,
                g = if (heavy && tick % 2 == 0) 18 else 245,
                b = if (heavy && tick % 2 == 0) 32 else 116,
                alpha = (fade * if (heavy) 165 else 115).toInt()
            )
        }

        // Шесть радиальных спиц от центра печати.
        repeat(6) { ray ->
            val angle = ray / 6.0 * PI * 2.0 + age * 0.31 + hash01(e.seed, ray, 811) * 0.09
            radialBar(builder, matrix, e.source, y + 0.004, angle, radius * 0.12, radius * 0.47,
                halfWidth = radius * 0.009, r = 102, g = 255, b = 145, alpha = (fade * 122).toInt())
        }
    }

    private fun renderShadowBurst(builder: BufferBuilder, matrix: Matrix4f, e: Effect, age: Double, emissive: Boolean) {
        // Fade covers the last 0.4 s while expansion completes in the first 0.25 s.
        val fade = ((lifetime(SHADOW_BURST) - age) / 0.4).coerceIn(0.0, 1.0)
        val rays = 28
        val expansion = smootherStep((age * 4.0).coerceIn(0.0, 1.0))
        // Теневые когти тоже ветвятся независимо.
        val tick = floor(age * 8.5).toLong()
        repeat(rays) { ray ->
            val rraySeed = mixedSeed(e.seed + ray * 83L, tick + 1L)
            val angle = ray.toDouble() / rays * PI * 2.0 + hash01(rraySeed, ray, 2) * 0.22
            // Reach is 1.2 to 6.0 times expansion and intensity.
            val distance = (1.2 + hash01(rraySeed, ray, 3) * 4.8) * expansion * e.intensity
            // The vertical component ranges from -0.092 to 0.368, so claws tend upward.
            val direction = safeDirection(
                Vec3(cos(angle), (hash01(rraySeed, ray, 5) - 0.2) * 0.46, sin(angle))
            )
            val target = e.source.m_82549_(direction.m_82490_(distance))
            val path = electricPath(e.source, target, rraySeed, age, 17, 0.5)
            if (emissive) {
                // Светящаяся оболочка когтя; у каждого третьего есть дополнительный светлый контур.
                val thickness = 0.056 * e.intensity.coerceAtMost(2.0f)
                tube(builder, matrix, path, sides = 6, radius = thickness,
                    opacity = fade * 0.31, r = 39, g = 211, b = 79, seed = rraySeed, age = age)
                if (ray % 3 == 0) {
                    tube(builder, matrix, path, sides = 3, radius = thickness * 1.055,
                        opacity = fade * 0.14, r = 221, g = 255, b = 229, seed = rraySeed + 11L, age = age)
                }
            } else {
                // Every fourth claw gets a dark red tint; the rest are near black.
                val larger = ray % 4 == 0
                tube(builder, matrix, path, sides = 6, radius = 0.052 * e.intensity.coerceAtMost(2.0f),
                    opacity = fade * 0.82, r = if (larger) 24 else 5, g = if (larger) 3 else 4,
                    b = if (larger) 6 else 5, seed = rraySeed, age = age)
            }
        }
    }

    /**
     * Returns one ring of sides points per path point, so ring i corresponds to path[i]; the
     * radius lambda receives the point's normalised position t and the column index.
     */
    private fun buildTubeRings(
        path: List<Vec3>,
        sides: Int,
        radius: (Double, Int) -> Double
    ): List<List<Vec3>> {
        // Updated inside the mapping lambda, so correctness relies on mapIndexed visiting points
        // in order.
        var carriedNormal: Vec3? = null
        // Параллельный перенос нормали исключает скачки базиса между соседними кольцами,
        // поэтому трубка выглядит непрерывной, а не набором сегментов.
        return path.mapIndexed { index, point ->
            val previous = path[(index - 1).coerceAtLeast(0)]
            val next = path[(index + 1).coerceAtMost(path.lastIndex)]
            val tangent = safeDirection(next.m_82546_(previous))
            val normal = carriedNormal?.let { previousNormal ->
                val reprojected = previousNormal.m_82546_(tangent.m_82490_(previousNormal.m_82526_(tangent)))
                // When the carried normal collapses onto the tangent, a seed-based perpendicular
                // replaces it for that ring.
                if (reprojected.m_82556_() < 1.0e-8) orthogonal(tangent, index.toLong()) else reprojected.m_82541_()
            } ?: orthogonal(tangent, 0L)
            carriedNormal = normal
            val binormal = safeDirection(tangent.m_82537_(normal))
            // t spans 0 to 1, e.g. 0, 0.25, 0.5, 0.75, 1 for five points; one point gives t = 0.
            val nodeT = index / path.lastIndex.coerceAtLeast(1).toDouble()
            List(sides) { column ->
                val theta = column / sides.toDouble() * PI * 2.0
                val localRadius = radius(nodeT, column)
                point.m_82549_(normal.m_82490_(cos(theta) * localRadius))
                    .m_82549_(binormal.m_82490_(sin(theta) * localRadius))
            }
        }
    }

    private fun tube(
        builder: BufferBuilder,
        matrix: Matrix4f,
        path: List<Vec3>,
        sides: Int,
        radius: Double,
        opacity: Double,
        r: Int,
        g: Int,
        b: Int,
        seed: Long,
        age: Double
    ) {
        // Radius varies between 0.78 and 0.96 of the nominal value and shrinks to 38% at the far
        // end.
        val rings = buildTubeRings(path, sides) { t, _ ->
            // Радиус слегка дрожит по шуму и сужается к концу трубки.
            radius * (0.78 + valueNoise(seed, (t * path.size).toInt(), age * 6.0, 617) * 0.18) *
                (1.0 - t * 0.62)
        }
        // A path of n points yields n - 1 bands of sides quads; one point yields nothing.
        repeat(rings.lastIndex) { ring ->
            repeat(sides) { column ->
                val nextColumn = (column + 1) % sides
                // Shimmer ranges 0.52 to 1.0 and drifts per ring, e.g. opacity 0.5 with shimmer
                // 0.76 gives alpha 96.
                val shimmer = 0.52 + (valueNoise(seed, ring, age * 9.0 - ring * 0.13, 701) + 1.0) * 0.24
                quad(
                    builder, matrix,
                    rings[ring][column], rings[ring][nextColumn],
                    rings[ring + 1][nextColumn], rings[ring + 1][column],
                    r, g, b, (opacity * shimmer * 255).toInt()
                )
            }
        }
    }

    /**
     * Draws a rotating ring of 20 quads in the side/up plane, radii 0.76 to 1.24 of 0.12 * scale,
     * plus eight short rays built as four-point tubes.
     */
    private fun sourceBloom(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        axis: Vec3,
        seed: Long,
        age: Double,
        fade: Double,
        scale: Double
    ) {
        val forward = safeDirection(axis)
        val side = orthogonal(forward, seed + 77L)
        val up = safeDirection(forward.m_82537_(side))
        val segments = 20
        val ringRadius = 0.12 * scale
        repeat(segments) { i ->
            val a0 = i.toDouble() / segments * PI * 2.0 + age * 2.7
            val a1 = (i + 1).toDouble() / segments * PI * 2.0 + age * 2.7
            val d0 = side.m_82490_(cos(a0)).m_82549_(up.m_82490_(sin(a0)))
            val d1 = side.m_82490_(cos(a1)).m_82549_(up.m_82490_(sin(a1)))
            val inner = 0.76
            val outer = 1.24
            quad(builder, matrix,
                center.m_82549_(d0.m_82490_(ringRadius * inner)), center.m_82549_(d0.m_82490_(ringRadius * outer)),
                center.m_82549_(d1.m_82490_(ringRadius * outer)), center.m_82549_(d1.m_82490_(ringRadius * inner)),
                116, 255, 149, (fade * 145).toInt())
        }

        // Восемь коротких вращающихся лучей со случайной длиной и изгибом.
        repeat(8) { i ->
            val angle = i.toDouble() / 8.0 * PI * 2.0 + age * 2.7
            val dir = side.m_82490_(cos(angle)).m_82549_(up.m_82490_(sin(angle)))
            // Ray reach is 0.25 to 0.59 times scale, with forward and vertical kinks from the
            // seed.
            val reach = (0.25 + hash01(seed, i, 8) * 0.34) * scale
            val nodes = listOf(
                center,
                center.m_82549_(dir.m_82490_(reach * 0.34)).m_82549_(forward.m_82490_(0.025 * scale)),
                center.m_82549_(dir.m_82490_(reach * 0.7)).m_82549_(up.m_82490_(hashSigned(seed, i, 0, 823) * 0.045 * scale)),
                center.m_82549_(dir.m_82490_(reach)).m_82549_(forward.m_82490_(hash01(seed, i, 9) * 0.16 * scale))
            )
            tube(builder, matrix, nodes, 3, 0.009 * scale, fade * 0.7, 103, 255, 139, seed + i * 17L, age)
        }
    }

    private fun radialBar(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        y: Double,
        angle: Double,
        inner: Double,
        outer: Double,
        halfWidth: Double,
        r: Int,
        g: Int,
        b: Int,
        alpha: Int
    ) {
        // Builds a horizontal bar from inner to outer radius, offset by halfWidth both sides of
        // the radial line.
        val radial = Vec3(cos(angle), 0.0, sin(angle))
        val tangent = Vec3(-sin(angle), 0.0, cos(angle)).m_82490_(halfWidth)
        val origin = Vec3(center.f_82479_, y, center.f_82481_)
        val p0 = origin.m_82549_(radial.m_82490_(inner)).m_82546_(tangent)
        val p1 = origin.m_82549_(radial.m_82490_(inner)).m_82549_(tangent)
        val p2 = origin.m_82549_(radial.m_82490_(outer)).m_82549_(tangent)
        val p3 = origin.m_82549_(radial.m_82490_(outer)).m_82546_(tangent)
        quad(builder, matrix, p0, p1, p2, p3, r, g, b, alpha)
    }

    /** Обрезает путь по доле узлов, дописывая интерполированную конечную точку. */
    private fun pathPrefix(path: List<Vec3>, progress: Double): List<Vec3> {
        if (path.isEmpty() || progress <= 0.0) return path.take(1)
        if (progress >= 1.0) return path
        val scaled = progress * path.lastIndex
        val whole = floor(scaled).toInt().coerceIn(0, path.lastIndex)
        val fraction = scaled - whole
        val result = path.subList(0, whole + 1).toMutableList()
        if (whole < path.lastIndex && fraction > 1.0e-6) {
            result.add(path[whole].m_165921_(path[whole + 1], fraction))
        }
        return result
    }

    /**
     * Example: segment lengths 1, 1, 2 and progress 0.5 give target 2; the first segment is taken
     * whole and the second ends at fraction 1, returning three points; a zero-length segment uses
     * fraction 0.
     */
    private fun pathPrefixByLength(path: List<Vec3>, progress: Double): List<Vec3> {
        if (path.isEmpty() || progress <= 0.0) return path.take(1)
        if (path.size == 1 || progress >= 1.0) return path
        val lengths = DoubleArray(path.lastIndex) { path[it].m_82554_(path[it + 1]) }
        val targetLength = lengths.sum() * progress
        val result = mutableListOf(path.first())
        var traversed = 0.0
        for (i in lengths.indices) {
            val length = lengths[i]
            if (traversed + length >= targetLength) {
                val amount = if (length < 1.0e-8) 0.0 else (targetLength - traversed) / length
                result.add(path[i].m_165921_(path[i + 1], amount.coerceIn(0.0, 1.0)))
                break
            }
            result.add(path[i + 1])
            traversed += length
        }
        return result
    }

    /**
     * Wraps negative coordinates too: -1.5 with ten vertices becomes 8.5, halfway between vertices
     * 8 and 9.
     */
    private fun surfacePoint(vertices: List<Vec3>, coordinate: Double): Vec3 {
        if (vertices.isEmpty()) return Vec3.f_82478_
        val wrapped = ((coordinate % vertices.size) + vertices.size) % vertices.size
        val base = floor(wrapped).toInt()
        return vertices[base].m_165921_(vertices[(base + 1) % vertices.size], wrapped - base)
    }

    /**
     * Clamped 6x^5 - 15x^4 + 10x^3: 0, 0.5 and 1 map to themselves with zero slope at both ends.
     */
    private fun smootherStep(t: Double): Double {
        val x = t.coerceIn(0.0, 1.0)
        return x * x * x * (x * (x * 6.0 - 15.0) + 10.0)
    }

    /**
     * Near-zero vectors map to fixed (0,1,0), so later steps always get a usable direction.
     */
    private fun safeDirection(vector: Vec3): Vec3 =
        if (vector.m_82556_() < 1.0e-10) Vec3(0.0, 1.0, 0.0) else vector.m_82541_()

    private fun Vec3.isFinite(): Boolean =
        f_82479_.isFinite() && f_82480_.isFinite() && f_82481_.isFinite()

    /**
     * Deterministic mixing of seed and salt through xor-shift and multiply rounds; equal inputs
     * always give equal outputs.
     */
    private fun mixedSeed(seed: Long, salt: Long): Long {
        var value = seed xor (salt * -7046029254386353131L)
        value = value xor (value ushr 30)
        value *= -4658895280553007687L
        value = value xor (value ushr 27)
        value *= -7723592293110705685L
        return value xor (value ushr 31)
    }

    /**
     * Cubic Bernstein weights; at t = 0.5 they are 0.125, 0.375, 0.375, 0.125.
     */
    private fun bezier(a: Vec3, b: Vec3, c: Vec3, d: Vec3, t: Double): Vec3 {
        val it = 1.0 - t
        return a.m_82490_(it * it * it)
            .m_82549_(b.m_82490_(3.0 * it * it * t))
            .m_82549_(c.m_82490_(3.0 * it * t * t))
            .m_82549_(d.m_82490_(t * t * t))
    }

    /**
     * Uses (1,0,0) as reference only when the (0,1,0) result is below 0.001, then turns the side
     * by a seed angle in 0..2π, so one seed always gives one direction.
     */
    private fun orthogonal(axis: Vec3, seed: Long): Vec3 {
        val forward = safeDirection(axis)
        var side = forward.m_82537_(Vec3(0.0, 1.0, 0.0))
        if (side.m_82556_() < 0.001) side = forward.m_82537_(Vec3(1.0, 0.0, 0.0))
        side = side.m_82541_()
        val lifted = safeDirection(forward.m_82537_(side))
        val theta = hash01(seed, 0, 1) * PI * 2.0
        return side.m_82490_(cos(theta)).m_82549_(lifted.m_82490_(sin(theta))).m_82541_()
    }

    /**
     * Hashes integer time steps and blends them with 3x² - 2x³; time 2.25 uses steps 2 and 3 with
     * weight 0.15625.
     */
    private fun valueNoise(seed: Long, point: Int, time: Double, channel: Int): Double {
        val index = floor(time).toLong()
        val local = time - index
        val smooth = local * local * (3.0 - 2.0 * local)
        val a = hashSigned(seed, point, index, channel)
        val b = hashSigned(seed, point, index + 1L, channel)
        return a + (b - a) * smooth
    }

    /**
     * The top 53 mixed bits form a fraction in [0, 1), mapped to [-1, 1).
     */
    private fun hashSigned(seed: Long, point: Int, time: Long, channel: Int): Double {
        var mixed = seed xor (time * -7046029254386353131L) xor (point.toLong() * 0x9E3779B9L) xor channel.toLong()
        mixed = mixed xor (mixed ushr 30)
        mixed *= -4658895280553007687L
        mixed = mixed xor (mixed ushr 27)
        mixed *= -7723592293110705685L
        mixed = mixed xor (mixed ushr 31)
        val bits = (mixed ushr 11).toDouble() / (1L shl 53)
        return bits * 2.0 - 1.0
    }

    /**
     * Time is fixed at 0, so the result in [0, 1) depends only on seed, point and channel.
     */
    private fun hash01(seed: Long, point: Int, channel: Int): Double =
        (hashSigned(seed, point, 0L, channel) + 1.0) * 0.5

    /**
     * Yields 0 to 1,999,999, used with % to pick path nodes.
     */
    private fun positiveHash(seed: Long, point: Int, channel: Int): Int =
        ((hashSigned(seed, point, 0L, channel) + 1.0) * 1_000_000.0).toInt().coerceAtLeast(0)

    /**
     * Recursive midpoint displacement: each midpoint averages its ends and adds a hash scaled by
     * span, with depth as the hash time, so every interior index is written exactly once.
     */
    private fun displaceElectricPath(
        nodes: Int,
        baseAmplitude: Double,
        sideOffsets: DoubleArray,
        seed: Long,
        upOffsets: DoubleArray,
        lo: Int,
        hi: Int,
        depth: Int
    ) {
        if (hi - lo <= 1) return
        val mid = (lo + hi) / 2
        // Амплитуда убывает как степень 0.64 от длины отрезка: крупные изломы остаются,
        // а мелкие масштабы быстро затухают.
        val level = (hi - lo).toDouble() / (nodes - 1).coerceAtLeast(1)
        // For 33 nodes the top split has level 1 and full scale; the next uses 0.5^0.64 ≈ 0.64,
        // and up offsets get 0.82 of that.
        val scale = baseAmplitude * level.pow(0.64)
        sideOffsets[mid] = (sideOffsets[lo] + sideOffsets[hi]) * 0.5 +
            hashSigned(seed, mid, depth.toLong(), 53) * scale
        upOffsets[mid] = (upOffsets[lo] + upOffsets[hi]) * 0.5 +
            hashSigned(seed, mid, depth.toLong(), 59) * scale * 0.82
        displaceElectricPath(nodes, baseAmplitude, sideOffsets, seed, upOffsets, lo, mid, depth + 1)
        displaceElectricPath(nodes, baseAmplitude, sideOffsets, seed, upOffsets, mid, hi, depth + 1)
    }

    /**
     * Splits into triangles (a, b, c) and (a, c, d), so corners must be given in order around the
     * quad.
     */
    private fun quad(
        builder: BufferBuilder,
        matrix: Matrix4f,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        d: Vec3,
        r: Int,
        g: Int,
        b2: Int,
        alpha: Int
    ) {
        triangle(builder, matrix, a, b, c, r, g, b2, alpha)
        triangle(builder, matrix, a, c, d, r, g, b2, alpha)
    }

    /**
     * Colour channels pass through as given while alpha is clamped to 0..255.
     */
    private fun triangle(
        builder: BufferBuilder,
        matrix: Matrix4f,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        r: Int,
        g: Int,
        b2: Int,
        alpha: Int
    ) {
        fun vertex(point: Vec3) {
            // Coordinates are made relative to renderOrigin while still in double precision,
            // before conversion to float.
            builder.m_252986_(
                matrix,
                (point.f_82479_ - renderOrigin.f_82479_).toFloat(),
                (point.f_82480_ - renderOrigin.f_82480_).toFloat(),
                (point.f_82481_ - renderOrigin.f_82481_).toFloat()
            ).m_6122_(r, g, b2, alpha.coerceIn(0, 255)).m_5752_()
        }
        vertex(a)
        vertex(b)
        vertex(c)
    }
}
