/*
 * Draws short-lived, procedurally built world-space effects on the client after particles are
 * rendered each frame. spawn checks its input and adds an effect to a bounded copy-on-write list.
 * render, subscribed through Forge's event bus, drops expired effects, moves entity-bound effects
 * to their entity, culls by distance and frustum, and then draws the survivors twice: once with
 * normal alpha blending and once as an additive glow pass with depth writes off. Each type's
 * builder is made of a few primitives (ring, line, ribbon, orb, tri, quad) that write
 * camera-relative POSITION_COLOR triangles. The camera position is shared through a field that
 * render sets first and clears afterwards, and a per-pass vertex Budget caps the output.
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

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "nexuspowers")
object LuciferVfxManager {
    /**
     * Type codes passed to spawn; spawn accepts only the range SWORD..IMPACT, and draw and life
     * switch on these same values, so a new type has to be added in all three places.
     */
    const val SWORD = 0
    const val SPEARS = 1
    const val TELEPORT = 2
    const val DEMON = 3
    const val FLIGHT = 4
    const val IMPACT = 5

    /**
     * Effect is immutable; born is read from System.nanoTime when the effect is built, so age
     * counts from spawn. An entityId of -1 means the effect stays at its fixed source and target.
     */
    private data class Effect(
        val type: Int,
        val source: Vec3,
        val target: Vec3,
        val seed: Long,
        val intensity: Double,
        val entityId: Int = -1,
        val born: Long = System.nanoTime(),
    )
    /**
     * Channels run from 0 to 255 and go unchanged into vertex colors.
     */
    private data class Rgb(val r: Int, val g: Int, val b: Int)

    /**
     * In most builders the non-glow pass uses the dark VOID and DEEP tones, and the glow pass uses
     * the bright ones, which add up under additive blending.
     */
    private val VOID = Rgb(5, 2, 2)
    private val RED = Rgb(236, 24, 42)
    private val DEEP = Rgb(92, 4, 12)
    private val GOLD = Rgb(255, 205, 47)
    private val WHITE = Rgb(255, 252, 231)
    private val ROSE = Rgb(255, 101, 101)
    private val FIRE = Rgb(255, 92, 16)
    /**
     * Both spawn and render touch this list; copy-on-write means the iteration in render works on
     * a snapshot even if spawn adds or removes effects meanwhile.
     */
    private val effects = CopyOnWriteArrayList<Effect>()
    /**
     * Read by billboard, ribbon, line and vertex, so those give meaningful geometry only while
     * render has set this field.
     */
    private var camera = Vec3.ZERO

    @JvmStatic
    fun spawn(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float, entityId: Int = -1) {
        // Unknown types and NaN or infinite inputs are dropped, which keeps geometry and frustum
        // bounds finite.
        if (type !in SWORD..IMPACT || !source.finite() || !target.finite() || !intensity.isFinite()) return
        // An effect bound to an entity replaces any earlier effect of the same type on that entity
        // instead of stacking on it; effects with entityId -1 never replace each other.
        if (entityId >= 0) effects.removeIf { it.type == type && it.entityId == entityId }
        // Oldest effects are dropped once the list is full.
        while (effects.size >= 112) effects.removeAt(0)
        // Intensity is clamped, so 5f becomes 3.0 and 0f becomes 0.2; only spears (head width) and
        // teleport (ring radius) read it.
        effects.add(Effect(type, source, target, seed, intensity.toDouble().coerceIn(0.2, 3.0), entityId))
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // The event fires for several stages per frame, and only one of them should draw.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES || effects.isEmpty()) return
        val now = System.nanoTime()
        // Expiry depends on the type, e.g. a FLIGHT effect is removed once it is older than 0.52
        // s.
        effects.removeIf { age(now, it) > life(it.type) }
        camera = event.camera.position
        val level = Minecraft.getInstance().level
        val frustum = event.frustum
        // Entity-bound effects follow the entity's interpolated position, and their target becomes
        // one unit along its look vector, so facing-based effects turn with it. If the entity is
        // not in the level, the stored positions are used. Effects are then kept if their nearer
        // endpoint is within 192 blocks and their inflated box is in the frustum, and at most 72
        // are drawn, oldest first.
        val visible = effects.asSequence().map { effect ->
            val entity = if (effect.entityId >= 0 && level != null) level.getEntity(effect.entityId) else null
            if (entity == null) effect else {
                val source = entity.getPosition(event.partialTick.toFloat())
                effect.copy(source = source, target = source.add(entity.lookAngle))
            }
        }.filter { minOf(it.source.distanceToSqr(camera), it.target.distanceToSqr(camera)) < 192.0 * 192.0 }
            .filter { frustum.isVisible(bounds(it)) }
            .take(72).toList()
        // The early return must also clear camera, because the finally block below is not reached
        // from here.
        if (visible.isEmpty()) { camera = Vec3.ZERO; return }
        // The shader color is copied so it can be restored exactly afterwards.
        val oldColor = RenderSystem.getShaderColor().copyOf()
        event.poseStack.pushPose()
        try {
            // Both passes go over the same visible list; each builder picks its colors and widths
            // from glow, so one effect gives a dark body plus a bright halo.
            for (glow in listOf(false, true)) {
                begin(glow)
                val buffer = Tesselator.getInstance().builder
                // Each pass has its own budget of 46,000 vertices. Once it runs out, later
                // primitives are skipped silently, so effects further down the list lose geometry
                // first.
                val budget = Budget(46_000)
                // The pose comes from the stage's pose stack, and vertex subtracts camera, so
                // coordinates reach the GPU relative to the camera.
                for (effect in visible) draw(buffer, event.poseStack.last().pose(), effect, age(now, effect), glow, budget)
                // Draws the triangle batch that begin opened for this pass.
                Tesselator.getInstance().end()
            }
        } finally {
            // These run even if drawing throws, leaving depth, cull, blend and shader color as
            // later rendering expects and clearing camera.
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
     * Culling is turned off so triangles show from both sides whatever their winding. The batch is
     * opened in TRIANGLES mode, so every primitive has to write whole vertex triples.
     */
    private fun begin(glow: Boolean) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader)
        RenderSystem.enableBlend()
        if (glow) { RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); RenderSystem.depthMask(false) }
        else { RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(true) }
        RenderSystem.enableDepthTest(); RenderSystem.disableCull()
        Tesselator.getInstance().builder.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR)
    }

    /**
     * There is no else branch because spawn has already rejected any type outside SWORD..IMPACT.
     */
    private fun draw(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        when (effect.type) {
            SWORD -> sword(buffer, pose, effect, age, glow, budget)
            SPEARS -> spears(buffer, pose, effect, age, glow, budget)
            TELEPORT -> teleport(buffer, pose, effect, age, glow, budget)
            DEMON -> demon(buffer, pose, effect, age, glow, budget)
            FLIGHT -> flight(buffer, pose, effect, age, glow, budget)
            IMPACT -> impact(buffer, pose, effect, age, glow, budget)
        }
    }

    /**
     * grow eases from 0 to 1 over the first 0.28 s, so the blade, guard, apple, crown and rings
     * open out from the center. Because the life is 1.5 s, envelope uses a 0.14 s fade-in instead
     * of 0.025 s. The blade is a billboarded triangle 0.72 below to 1.65 above a point 1.15 above
     * the source.
     */
    private fun sword(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(age, 0.025, life(SWORD), 0.38)
        val grow = smooth((age / 0.28).coerceIn(0.0, 1.0))
        val center = effect.source.add(0.0, 1.15, 0.0)
        val (right, up) = billboard(center)
        val base = center.subtract(up * (0.72 * grow))
        val tip = center.add(up * (1.65 * grow))
        val p0 = base.subtract(right * (0.24 * grow)); val p1 = base.add(right * (0.24 * grow))
        tri(buffer, pose, p0, p1, tip, if (glow) WHITE else VOID, fade * if (glow) 0.62 else 0.9, budget)
        line(buffer, pose, p0, tip, if (glow) 0.025 else 0.085, if (glow) GOLD else DEEP, fade, budget)
        line(buffer, pose, p1, tip, if (glow) 0.025 else 0.085, if (glow) GOLD else DEEP, fade, budget)
        line(buffer, pose, base.subtract(right * (0.64 * grow)), base.add(right * (0.64 * grow)), if (glow) 0.04 else 0.13, if (glow) RED else VOID, fade, budget)
        apple(buffer, pose, center.subtract(up * 1.02), right, up, 0.27 * grow, glow, fade, budget)
        crown(buffer, pose, center.add(up * 1.95), right, up, 0.56 * grow, glow, fade * 0.9, budget)
        repeat(3) { ring(buffer, pose, effect.source.add(0.0, 0.04 + it * 0.025, 0.0), Vec3(0.0, 1.0, 0.0), (0.72 + it * 0.4) * grow, if (glow) 0.022 else 0.075, 40, if (glow) if (it == 1) RED else GOLD else VOID, fade, budget) }
    }

    /**
     * Five spears fan out around the source-to-target axis: for index 0..4, (index - 2) tilts the
     * direction by -0.26..0.26 along right and spreads the origins by -0.36..0.36. Each tip
     * travels the full source-to-target distance in 0.2 s, and the shaft trails 1.8 behind the
     * tip.
     */
    private fun spears(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(age, 0.018, life(SPEARS), 0.3)
        val axis = (effect.target.subtract(effect.source)).direction()
        val (up, right) = basis(axis)
        val through = smooth((age / 0.20).coerceIn(0.0, 1.0))
        repeat(5) { index ->
            val offset = (index - 2) * 0.13
            val direction = axis.add(right * offset).direction()
            val origin = effect.source.add(right * ((index - 2) * 0.18))
            val tip = origin.add(direction * (effect.source.distanceTo(effect.target) * through))
            spear(buffer, pose, tip.subtract(direction * 1.8), tip, up, right, 0.30 * effect.intensity, glow, fade, budget)
            // Three echo rings sit at 1/4, 1/2 and 3/4 of origin to tip; their radius 0.22 +
            // sin(k/4·π)·0.35 is 0.57 in the middle and about 0.47 at the two outer ones.
            repeat(3) { echo -> ring(buffer, pose, origin.lerp(tip, (echo + 1) / 4.0), direction, 0.22 + sin((echo + 1) / 4.0 * PI) * 0.35, if (glow) 0.018 else 0.055, 24, if (glow) if (index % 2 == 0) WHITE else GOLD else DEEP, fade * 0.65, budget) }
        }
    }

    /**
     * travel reaches 1 at 0.42 s. The rings at the source grow with travel while those at the
     * target shrink (growth = 1 - travel), so the portal seems to pass from one to the other.
     */
    private fun teleport(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(age, 0.02, life(TELEPORT), 0.34)
        val travel = smooth((age / 0.42).coerceIn(0.0, 1.0))
        listOf(effect.source, effect.target).forEachIndexed { side, anchor ->
            val center = anchor.add(0.0, 0.06, 0.0)
            repeat(4) { index ->
                val growth = if (side == 0) travel else 1.0 - travel
                ring(buffer, pose, center.add(0.0, index * 0.025, 0.0), Vec3(0.0, 1.0, 0.0), (0.60 + index * 0.43 + growth * 1.1) * effect.intensity, if (glow) 0.024 else 0.09, 48, if (glow) if (index % 2 == 0) GOLD else RED else VOID, fade * (1.0 - index * 0.10), budget)
            }
            val (right, up) = billboard(center.add(0.0, 1.15, 0.0))
            apple(buffer, pose, center.add(0.0, 1.15 + sin(age * 4.0) * 0.08, 0.0), right, up, 0.34, glow, fade, budget)
            duckGlyph(buffer, pose, center.add(right * (if (side == 0) 0.72 else -0.72)).add(up * 0.62), right, up, 0.18, glow, fade * 0.72, budget)
            repeat(6) {
                // Six feathers spaced 60° apart orbit at 0.8 rad/s, in opposite directions on the
                // two sides, and the orbit radius widens from 0.70 to 1.50 as travel goes from 0
                // to 1.
                val ring = it * PI / 3.0 + age * if (side == 0) 0.8 else -0.8
                featherGlyph(buffer, pose, center.add(cos(ring) * (0.70 + travel * 0.80), 0.30 + (it % 3) * 0.38, sin(ring) * (0.70 + travel * 0.80)), 0.18, glow, fade, budget)
            }
        }
        val axis = effect.target.subtract(effect.source).direction()
        // Seven stars are spaced 0.14 apart in phase and wrap around with % 1.0, so they keep
        // flowing from source to target. Alpha is full at phase 0.5 and falls to 0.65 at either
        // end.
        repeat(7) { index ->
            val phase = (travel + index * 0.14) % 1.0
            val point = effect.source.lerp(effect.target, phase)
            crownStar(buffer, pose, point, axis, 0.16 + (index % 3) * 0.04, glow, fade * (1.0 - abs(phase - 0.5) * 0.7), budget)
        }
    }

    /**
     * The wing phase comes from the absolute clock, not the effect's age, so every wing on screen
     * flaps in step and the flap does not restart on respawn. A 2.2 s life gives the 0.14 s
     * fade-in.
     */
    private fun demon(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(age, 0.025, life(DEMON), 0.55)
        val grow = smooth((age / 0.34).coerceIn(0.0, 1.0))
        val feet = effect.source
        // Only the horizontal part of the direction is used, and it falls back to +Z when the
        // target is straight above or below.
        val facing = horizontalDirection(effect.target.subtract(effect.source))
        val wingTime = System.nanoTime() / 1_000_000_000.0
        // Six wings make three tiers times two sides, as drawWing decodes from the index.
        repeat(6) { wing -> drawWing(buffer, pose, feet.add(0.0, 0.92, 0.0), facing, wing, grow, wingTime, glow, fade, budget) }
        repeat(4) { ring(buffer, pose, feet.add(0.0, 0.05 + it * 0.025, 0.0), Vec3(0.0, 1.0, 0.0), (1.0 + it * 0.55) * grow, if (glow) 0.028 else 0.11, 52, if (glow) if (it % 2 == 0) RED else GOLD else VOID, fade * (1.0 - it * 0.11), budget) }
        val head = feet.add(0.0, 2.45, 0.0)
        val (right, up) = billboard(head)
        horn(buffer, pose, head, right, up, -1.0, grow, glow, fade, budget)
        horn(buffer, pose, head, right, up, 1.0, grow, glow, fade, budget)
        orb(buffer, pose, head.add(up * 0.72), right, up, 0.28 + 0.08 * sin(wingTime * 8.0), if (glow) FIRE else DEEP, fade, budget)
        apple(buffer, pose, head.add(up * 1.25), right, up, 0.24, glow, fade, budget)
        crown(buffer, pose, head.add(up * 1.68), right, up, 0.62, glow, fade, budget)
    }

    /**
     * The wings are at full span from the first frame (grow 1.0), while the rings drift outward at
     * 0.5 per second of age and sit 0.08 lower for each ring.
     */
    private fun flight(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(age, 0.012, life(FLIGHT), 0.17)
        val facing = horizontalDirection(effect.target.subtract(effect.source))
        val wingTime = System.nanoTime() / 1_000_000_000.0
        repeat(6) { wing -> drawWing(buffer, pose, effect.source.add(0.0, 0.75, 0.0), facing, wing, 1.0, wingTime, glow, fade, budget) }
        repeat(3) { ring(buffer, pose, effect.source.add(0.0, 0.02 - it * 0.08, 0.0), Vec3(0.0, 1.0, 0.0), 0.52 + it * 0.28 + age * 0.5, if (glow) 0.020 else 0.065, 32, if (glow) if (it == 1) RED else GOLD else VOID, fade * (1.0 - it * 0.18), budget) }
    }

    /**
     * Rings grow by 4.2 units per second after a 0.18 s pop-in. The 24 shards are spaced π/12 with
     * up to 0.25 rad of per-seed jitter and tilt upward by 0.12 to 0.92 before normalizing. They
     * fly out at 3.4 units per second and are 0.45 to 1.55 long. hash depends only on seed, index
     * and channel, so the pattern stays the same from frame to frame.
     */
    private fun impact(buffer: BufferBuilder, pose: Matrix4f, effect: Effect, age: Double, glow: Boolean, budget: Budget) {
        val fade = envelope(age, 0.008, life(IMPACT), 0.42)
        val grow = smooth((age / 0.18).coerceIn(0.0, 1.0))
        repeat(6) { ring(buffer, pose, effect.source.add(0.0, 0.04 + it * 0.020, 0.0), Vec3(0.0, 1.0, 0.0), (1.0 + it * 0.55 + age * 4.2) * grow, if (glow) 0.030 else 0.12, 52, if (glow) if (it % 2 == 0) WHITE else RED else VOID, fade * (1.0 - it * 0.09), budget) }
        repeat(24) { index ->
            val angle = index * PI / 12.0 + hash(effect.seed, index, 3) * 0.25
            val direction = Vec3(cos(angle), 0.12 + hash(effect.seed, index, 5) * 0.80, sin(angle)).normalize()
            val start = effect.source.add(direction * (0.50 + age * 3.4))
            val end = start.add(direction * (0.45 + hash(effect.seed, index, 7) * 1.10))
            line(buffer, pose, start, end, if (glow) 0.025 else 0.08, if (glow) if (index % 3 == 0) WHITE else if (index % 2 == 0) GOLD else RED else DEEP, fade, budget)
            // Feathers go on shards 0, 4, 8, ..., which gives 6 of the 24.
            if (index % 4 == 0) featherGlyph(buffer, pose, start, 0.12, glow, fade, budget)
        }
    }

    /**
     * tier = index/2 (0..2), and even indices draw the left wing (side -1) while odd ones draw the
     * right. Higher tiers flap slower (6.4 - 0.55·tier rad/s) with a phase offset, have fewer
     * sections (8 - tier) and bend lower. upstroke = ((1 + cos)/2)² lies in [0, 1]; it shrinks the
     * span by up to 28% and sweeps the wing back.
     */
    private fun drawWing(buffer: BufferBuilder, pose: Matrix4f, root: Vec3, forward: Vec3, index: Int, grow: Double, time: Double, glow: Boolean, alpha: Double, budget: Budget) {
        val tier = index / 2
        val side = if (index % 2 == 0) -1.0 else 1.0
        // forward is horizontal, so crossing it with world up always gives a usable sideways
        // vector.
        val right = forward.cross(Vec3(0.0, 1.0, 0.0)).direction()
        val phase = time * (6.4 - tier * 0.55) + tier * 0.72
        val beat = sin(phase)
        val upstroke = (0.5 + 0.5 * cos(phase)).let { it * it }
        val span = (1.0 - upstroke * 0.28) * grow
        val bend = 0.62 - tier * 0.48 + beat * (0.28 - tier * 0.035)
        val sweep = -0.24 - tier * 0.12 - upstroke * 0.52
        val shoulder = root.add(0.0, 0.25 - tier * 0.08, 0.0)
        repeat(8 - tier) { section ->
            val t = section.toDouble() / (7 - tier).coerceAtLeast(1)
            // reach grows from 0.64·span at the first section to (2.69 - 0.24·tier)·span at the
            // last.
            val reach = (0.64 + t * (2.05 - tier * 0.24)) * span
            val vane = sin(phase * 1.13 + section * 0.51) * (0.045 + 0.035 * t)
            val base = shoulder.add(right * (side * 0.32 * grow)).add(forward * (sweep * 0.18))
            val elbow = root.add(right * (side * reach * 0.47)).add(forward * (sweep * 0.52)).add(0.0, bend * (0.72 - 0.18 * t), 0.0)
            val tip = root.add(right * (side * reach)).add(forward * (sweep - t * 0.30)).add(0.0, bend - t * (1.02 - tier * 0.10) + vane, 0.0)
            val color = if (glow) if (section % 4 == 0) RED else if (section % 3 == 0) GOLD else WHITE else VOID
            // Each section is a three-point ribbon, base to elbow to tip, whose width narrows
            // toward the outer sections.
            ribbon(buffer, pose, listOf(base, elbow, tip), (0.15 - t * 0.064) * grow, color, alpha * (1.0 - tier * 0.085), budget)
            // Feather triangles hang off only the first 6 - tier sections.
            if (section < 6 - tier) {
                val feather = tip.add(forward * (-0.16 - 0.12 * t)).add(0.0, -0.12 - 0.10 * t, 0.0)
                tri(buffer, pose, elbow, tip, feather, if (glow) if (section % 3 == 0) GOLD else WHITE else DEEP, alpha * 0.58, budget)
            }
            if (section % 2 == 0) featherGlyph(buffer, pose, tip, 0.085 + 0.025 * (1.0 - t), glow, alpha, budget)
        }
    }

    /**
     * The head is a triangle from the tip back to a neck 0.72 behind it and w wide on each side. A
     * shaft line runs from base to neck, and a crossbar 0.7·w wide sits at the base.
     */
    private fun spear(buffer: BufferBuilder, pose: Matrix4f, base: Vec3, tip: Vec3, up: Vec3, right: Vec3, w: Double, glow: Boolean, alpha: Double, budget: Budget) {
        val axis = tip.subtract(base).direction(); val neck = tip.subtract(axis * 0.72)
        val p0 = neck.add(right * w); val p1 = neck.subtract(right * w)
        tri(buffer, pose, tip, p0, p1, if (glow) WHITE else VOID, alpha, budget)
        line(buffer, pose, base, neck, if (glow) 0.032 else 0.11, if (glow) GOLD else DEEP, alpha, budget)
        line(buffer, pose, base.subtract(right * (w * 0.7)), base.add(right * (w * 0.7)), if (glow) 0.025 else 0.08, if (glow) RED else VOID, alpha, budget)
    }
    /**
     * s is the side sign (-1 or +1) that mirrors the horn. Every offset is scaled by grow, so
     * horns start folded onto the head and curve out and then up as grow reaches 1.
     */
    private fun horn(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, r: Vec3, u: Vec3, s: Double, grow: Double, glow: Boolean, alpha: Double, budget: Budget) {
        val path = listOf(c.add(r * (s * 0.28 * grow)), c.add(r * (s * 0.58 * grow)).add(u * (0.35 * grow)), c.add(r * (s * 0.72 * grow)).add(u * (0.82 * grow)), c.add(r * (s * 0.50 * grow)).add(u * (1.18 * grow)))
        ribbon(buffer, pose, path, 0.10 * grow, if (glow) RED else VOID, alpha, budget)
    }
    /**
     * The apple is made of two overlapping orbs at ±0.28·s, a stem line and a leaf quad, all laid
     * out in the r/u plane and scaled by s.
     */
    private fun apple(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, r: Vec3, u: Vec3, s: Double, glow: Boolean, alpha: Double, budget: Budget) {
        orb(buffer, pose, c.add(r * (-s * 0.28)), r, u, s * 0.58, if (glow) RED else DEEP, alpha, budget); orb(buffer, pose, c.add(r * (s * 0.28)), r, u, s * 0.58, if (glow) RED else DEEP, alpha, budget)
        line(buffer, pose, c.add(u * (s * 0.30)), c.add(r * (s * 0.12)).add(u * (s * 1.10)), s * 0.10, if (glow) GOLD else VOID, alpha, budget)
        val leaf = c.add(r * (s * 0.34)).add(u * (s * 0.92)); quad(buffer, pose, leaf, leaf.add(r * (s * 0.50)), leaf.add(r * (s * 0.66)).subtract(u * (s * 0.25)), leaf.add(r * (s * 0.16)).subtract(u * (s * 0.18)), if (glow) GOLD else VOID, alpha, budget)
    }
    /**
     * The band is 2·s wide, with five spikes 0.42·s apart. The middle spike is 0.85·s long, its
     * neighbors 0.54·s and the outer two 0.42·s.
     */
    private fun crown(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, r: Vec3, u: Vec3, s: Double, glow: Boolean, alpha: Double, budget: Budget) {
        line(buffer, pose, c.subtract(r * s), c.add(r * s), s * 0.08, if (glow) GOLD else VOID, alpha, budget)
        repeat(5) {
            val offset = (it - 2) * s * 0.42; val length = if (it == 2) s * 0.85 else s * (0.42 + 0.12 * (2 - abs(it - 2)))
            line(buffer, pose, c.add(r * offset), c.add(r * offset).add(u * length), s * 0.07, if (glow) if (it % 2 == 0) GOLD else RED else VOID, alpha, budget)
        }
    }
    /**
     * Eight rays lie in the plane perpendicular to axis, each starting 0.22·s from the center,
     * alternating long (1.4·s) and short (0.82·s).
     */
    private fun crownStar(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, axis: Vec3, s: Double, glow: Boolean, alpha: Double, budget: Budget) {
        val (r, u) = basis(axis)
        repeat(8) { index ->
            val angle = index * PI / 4.0; val direction = r * cos(angle) + u * sin(angle)
            line(buffer, pose, c.add(direction * (s * 0.22)), c.add(direction * (s * if (index % 2 == 0) 1.4 else 0.82)), if (glow) 0.018 else 0.055, if (glow) if (index % 2 == 0) GOLD else RED else VOID, alpha, budget)
        }
    }
    /**
     * The glyph is billboarded so it always faces the camera: a quill of length 2·s plus two
     * barbs.
     */
    private fun featherGlyph(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, s: Double, glow: Boolean, alpha: Double, budget: Budget) {
        val (r, u) = billboard(c); line(buffer, pose, c.subtract(u * s), c.add(u * s), s * 0.12, if (glow) WHITE else VOID, alpha, budget)
        line(buffer, pose, c, c.add(r * (s * 0.65)).add(u * (s * 0.22)), s * 0.08, if (glow) RED else DEEP, alpha, budget)
        line(buffer, pose, c.subtract(u * (s * 0.30)), c.subtract(r * (s * 0.55)).subtract(u * (s * 0.08)), s * 0.08, if (glow) GOLD else VOID, alpha, budget)
    }
    /**
     * A body orb and a smaller head orb, then a beak triangle and an eye orb; the eye's colors are
     * the reverse of the body's (VOID in the glow pass, RED otherwise).
     */
    private fun duckGlyph(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, r: Vec3, u: Vec3, s: Double, glow: Boolean, alpha: Double, budget: Budget) {
        val head = c.add(r * (s * 0.78)).add(u * (s * 0.62))
        orb(buffer, pose, c, r, u, s, if (glow) GOLD else VOID, alpha, budget); orb(buffer, pose, head, r, u, s * 0.62, if (glow) GOLD else VOID, alpha, budget)
        val beak = head.add(r * (s * 0.72)); tri(buffer, pose, beak.add(u * (s * 0.20)), beak.subtract(u * (s * 0.20)), beak.add(r * (s * 0.55)), if (glow) FIRE else DEEP, alpha, budget)
        orb(buffer, pose, c.add(r * (s * 0.96)).add(u * (s * 0.80)), r, u, s * 0.09, if (glow) VOID else RED, alpha, budget)
    }
    /**
     * A filled disc drawn as an 18-triangle fan in the r/u plane, which costs 54 vertices of the
     * budget.
     */
    private fun orb(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, r: Vec3, u: Vec3, radius: Double, color: Rgb, alpha: Double, budget: Budget) {
        val count = 18
        repeat(count) { index ->
            val a0 = index * PI * 2.0 / count; val a1 = (index + 1) * PI * 2.0 / count
            tri(buffer, pose, c, c.add(r * (cos(a0) * radius)).add(u * (sin(a0) * radius)), c.add(r * (cos(a1) * radius)).add(u * (sin(a1) * radius)), color, alpha, budget)
        }
    }
    /**
     * For each segment, the side vector is perpendicular to both the segment and the line of
     * sight, so the strip faces the camera; world up is used instead when the two are parallel.
     * The far end narrows to 0.62 of the width. Fewer than two points draw nothing.
     */
    private fun ribbon(buffer: BufferBuilder, pose: Matrix4f, p: List<Vec3>, w: Double, color: Rgb, alpha: Double, budget: Budget) {
        if (p.size < 2) return
        for (i in 0 until p.lastIndex) {
            val a = p[i]; val b = p[i + 1]; val forward = b.subtract(a).direction()
            var side = forward.cross((camera.subtract(a.add(b) * 0.5)).direction()); if (side.lengthSqr() < 1.0e-8) side = forward.cross(Vec3(0.0, 1.0, 0.0))
            side = side.direction()
            quad(buffer, pose, a.subtract(side * w), a.add(side * w), b.add(side * (w * 0.62)), b.subtract(side * (w * 0.62)), color, alpha, budget)
        }
    }
    /**
     * An annulus of n quads in the plane perpendicular to normal, running from radius r - w to r +
     * w; for example n = 52 uses 312 vertices.
     */
    private fun ring(buffer: BufferBuilder, pose: Matrix4f, c: Vec3, normal: Vec3, r: Double, w: Double, n: Int, color: Rgb, alpha: Double, budget: Budget) {
        val (a, b) = basis(normal)
        repeat(n) { index ->
            val start = index * PI * 2.0 / n; val stop = (index + 1) * PI * 2.0 / n
            val da0 = a * cos(start) + b * sin(start); val da1 = a * cos(stop) + b * sin(stop)
            quad(buffer, pose, c.add(da0 * (r - w)), c.add(da0 * (r + w)), c.add(da1 * (r + w)), c.add(da1 * (r - w)), color, alpha, budget)
        }
    }
    /**
     * A camera-facing quad of half-width w along the segment; segments shorter than about 3e-5 are
     * skipped.
     */
    private fun line(buffer: BufferBuilder, pose: Matrix4f, start: Vec3, end: Vec3, w: Double, color: Rgb, alpha: Double, budget: Budget) {
        if (start.distanceToSqr(end) < 1.0e-9) return
        val forward = end.subtract(start).direction(); var side = forward.cross((camera.subtract(start.add(end) * 0.5)).direction())
        if (side.lengthSqr() < 1.0e-8) side = forward.cross(Vec3(0.0, 1.0, 0.0)); side = side.direction() * w
        quad(buffer, pose, start.subtract(side), start.add(side), end.add(side), end.subtract(side), color, alpha, budget)
    }
    /**
     * A primitive with near-zero alpha is skipped without touching the budget. Reserving vertices
     * before writing means a primitive is written whole or not at all, which keeps the TRIANGLES
     * stream aligned.
     */
    private fun tri(buffer: BufferBuilder, pose: Matrix4f, p0: Vec3, p1: Vec3, p2: Vec3, color: Rgb, alpha: Double, budget: Budget) {
        if (alpha <= 0.002 || !budget.take(3)) return; vertex(buffer, pose, p0, color, alpha); vertex(buffer, pose, p1, color, alpha); vertex(buffer, pose, p2, color, alpha)
    }
    /**
     * Split into the triangles p0-p1-p2 and p0-p2-p3, so each quad costs 6 vertices.
     */
    private fun quad(buffer: BufferBuilder, pose: Matrix4f, p0: Vec3, p1: Vec3, p2: Vec3, p3: Vec3, color: Rgb, alpha: Double, budget: Budget) {
        if (alpha <= 0.002 || !budget.take(6)) return; vertex(buffer, pose, p0, color, alpha); vertex(buffer, pose, p1, color, alpha); vertex(buffer, pose, p2, color, alpha); vertex(buffer, pose, p0, color, alpha); vertex(buffer, pose, p2, color, alpha); vertex(buffer, pose, p3, color, alpha)
    }
    /**
     * Alpha is clamped to [0, 1] and truncated to 0..255, e.g. 0.5 gives 127.
     */
    private fun vertex(buffer: BufferBuilder, pose: Matrix4f, p: Vec3, c: Rgb, alpha: Double) {
        buffer.vertex(pose, (p.x - camera.x).toFloat(), (p.y - camera.y).toFloat(), (p.z - camera.z).toFloat()).color(c.r, c.g, c.b, (alpha.coerceIn(0.0, 1.0) * 255).toInt()).endVertex()
    }
    /**
     * right = toCamera × up and up' = right × toCamera. When the camera is straight above or below
     * c, right falls back to +X.
     */
    private fun billboard(c: Vec3): Pair<Vec3, Vec3> { val n = camera.subtract(c).direction(); var r = n.cross(Vec3(0.0, 1.0, 0.0)); r = if (r.lengthSqr() < 1.0e-7) Vec3(1.0, 0.0, 0.0) else r.normalize(); return r to r.cross(n).direction() }
    /**
     * Returns two unit vectors perpendicular to the axis and to each other, crossing with +X
     * instead of world up when the axis is vertical.
     */
    private fun basis(a: Vec3): Pair<Vec3, Vec3> { val n = a.direction(); var r = n.cross(Vec3(0.0, 1.0, 0.0)); if (r.lengthSqr() < 1.0e-7) r = n.cross(Vec3(1.0, 0.0, 0.0)); r = r.normalize(); return r to r.cross(n).direction() }
    /**
     * The 8-block inflation makes the box cover geometry that reaches past the endpoints, such as
     * wings, rings and shards.
     */
    private fun bounds(effect: Effect): AABB = AABB(minOf(effect.source.x, effect.target.x), minOf(effect.source.y, effect.target.y), minOf(effect.source.z, effect.target.z), maxOf(effect.source.x, effect.target.x), maxOf(effect.source.y, effect.target.y), maxOf(effect.source.z, effect.target.z)).inflate(8.0)
    /**
     * Negative differences are clamped, so age is never below zero.
     */
    private fun age(now: Long, effect: Effect): Double = (now - effect.born).coerceAtLeast(0L) / 1_000_000_000.0
    /**
     * Lifetimes in seconds. The else branch is never reached for types that passed spawn.
     */
    private fun life(type: Int): Double = when (type) { SWORD -> 1.50; SPEARS -> 0.92; TELEPORT -> 1.15; DEMON -> 2.20; FLIGHT -> 0.52; IMPACT -> 1.20; else -> 0.50 }
    /**
     * Multiplies a smoothstep fade-in by a smoothstep fade-out over the last fo seconds. Every fi
     * passed in is at most 0.055, so the fade-in lasts 0.14 s when life is over 1.4 and 0.055 s
     * otherwise. Example for SWORD at age 0.07: in = smooth(0.5) = 0.5, out = 1, result 0.5.
     */
    private fun envelope(age: Double, fi: Double, life: Double, fo: Double): Double { val i = maxOf(fi, if (life > 1.4) 0.14 else 0.055); return smooth((age / i).coerceIn(0.0, 1.0)) * smooth(((life - age) / fo).coerceIn(0.0, 1.0)) }
    /**
     * Smoothstep 3x² - 2x³ on the clamped input, e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private fun smooth(v: Double): Double { val x = v.coerceIn(0.0, 1.0); return x * x * (3 - 2 * x) }
    /**
     * Near-zero vectors map to +Y instead of being normalized, so geometry built from them stays
     * finite.
     */
    private fun Vec3.direction(): Vec3 = if (lengthSqr() < 1.0e-12) Vec3(0.0, 1.0, 0.0) else normalize()
    private operator fun Vec3.times(factor: Double): Vec3 = scale(factor)
    private operator fun Vec3.plus(other: Vec3): Vec3 = add(other)
    /**
     * Drops the vertical part and falls back to +Z when almost nothing horizontal is left.
     */
    private fun horizontalDirection(vector: Vec3): Vec3 { val horizontal = Vec3(vector.x, 0.0, vector.z); return if (horizontal.lengthSqr() < 1.0e-9) Vec3(0.0, 0.0, 1.0) else horizontal.normalize() }
    private fun Vec3.finite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()
    // Deterministic per-seed noise in [0, 1).
    private fun hash(seed: Long, index: Int, channel: Int): Double { var z = seed xor index.toLong() * -7046029254386353131L xor channel.toLong() * -3335678366873096957L; z = (z xor (z ushr 30)) * -4658895280553007687L; z = (z xor (z ushr 27)) * -7723592293110705685L; return ((z xor (z ushr 31)) ushr 11) / 9.007199254740992E15 }
    // Caps the number of vertices written in one render pass.
    private class Budget(private val max: Int) { var used = 0; fun take(n: Int): Boolean { if (used + n > max) return false; used += n; return true } }
}
