/*
 * Keeps three short queues of timed effects on the client (beam shots, charge-ups and victim
 * dissolves), fills them through the static spawn methods and draws them on the after-particles
 * render stage. Each frame, render drops expired entries, culls the rest by distance and frustum,
 * and then draws everything twice: a dark pass with normal blending and depth writes, then an
 * additive glow pass without depth writes. Every shape is reduced to triangles through quad, tri
 * and vertex, with positions taken relative to the shared camera field that render sets first and
 * resets last. Each pass has its own vertex budget, and recoilAt exposes a recoil pulse for shots
 * fired near a muzzle.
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
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/** Client-side visuals for the Might of Lilith cannon: charge-up, beam shot and victim dissolve. */
@Mod.EventBusSubscriber(modid = "nexuspowers", value = [Dist.CLIENT])
object MightOfLilithCannonVfx {

    /**
     * Channels run 0 to 255 and go unchanged into each vertex color; alpha is supplied separately
     * per call.
     */
    private data class Rgb(val r: Int, val g: Int, val b: Int)

    /**
     * The shadow color is used for everything in the dark pass, while core, primary and secondary
     * are used in the glow pass. The motif number chooses the glyph drawn by motifs and scales the
     * rail jitter in beamRails.
     */
    private data class Palette(
        val core: Rgb,
        val primary: Rgb,
        val secondary: Rgb,
        val shadow: Rgb,
        val motif: Int
    )

    /**
     * The direction arrives already normalized from spawn. The born value is read from
     * System.nanoTime when the entry is built, so age counts from when this client queued the
     * shot.
     */
    private data class Shot(
        val source: Vec3,
        val direction: Vec3,
        val skin: String,
        val seed: Long,
        val born: Long = System.nanoTime()
    )

    /**
     * Has the same fields as Shot but is a separate type, so it is aged against CHARGE_LIFE and
     * drawn by drawCharge.
     */
    private data class Charge(
        val source: Vec3,
        val direction: Vec3,
        val skin: String,
        val seed: Long,
        val born: Long = System.nanoTime()
    )

    /**
     * The center is the base of the effect, and voxels rise above it. The seed fixes each voxel's
     * height, angle and drift, so the same seed always gives the same scatter.
     */
    private data class VictimDissolve(
        val center: Vec3,
        val skin: String,
        val seed: Long,
        val born: Long = System.nanoTime()
    )

    /**
     * Counts vertices for a single render pass, and render creates a new one for each pass. A
     * refused request consumes nothing, so when 131,997 of 132,000 are used, a 6-vertex quad is
     * refused but a later 3-vertex triangle still fits. Primitives are therefore dropped whole and
     * are never split.
     */
    private class Budget(private val limit: Int) {
        var used = 0
        fun take(vertices: Int): Boolean {
            if (used + vertices > limit) return false
            used += vertices
            return true
        }
    }

    /**
     * The copy-on-write lists allow the spawn methods to add while render removes and iterates,
     * with each iteration working on a snapshot. The caps in the spawn methods keep the copies
     * small.
     */
    private val shots = CopyOnWriteArrayList<Shot>()
    private val charges = CopyOnWriteArrayList<Charge>()
    private val victimDissolves = CopyOnWriteArrayList<VictimDissolve>()
    /**
     * Holds shared drawing state: render sets it to the camera position before any geometry is
     * built, line and vertex read it, and it is reset to the zero vector on every exit from
     * render.
     */
    private var camera = Vec3.f_82478_

    /**
     * The beam's length in blocks along its axis. The shot frustum box, the prisms, the rails and
     * the shock front all reach this far.
     */
    private const val LENGTH = 150.0
    /**
     * The shot lifetime in seconds. The beam alpha reaches zero at 4.13 s, so a shot spends its
     * last 0.22 s drawing nothing before render prunes it.
     */
    private const val LIFE = 4.35
    private const val CHARGE_LIFE = 3.75
    private const val DISSOLVE_LIFE = 1.55

    /**
     * Non-finite input is dropped without effect. The skin is lowercased so that the palette
     * lookup matches regardless of case.
     */
    @JvmStatic
    fun spawn(source: Vec3, direction: Vec3, skin: String, seed: Long) {
        if (!source.finite() || !direction.finite()) return
        // A direction with a squared length below 1e-8 falls back to +Z, so the normalization and
        // basis() never work on a zero vector.
        val axis = if (direction.m_82556_() < 1.0e-8) Vec3(0.0, 0.0, 1.0) else direction.m_82541_()
        // New shots are appended at the end, so removing index 0 drops the oldest until fewer than
        // 12 remain. The list therefore never holds more than 12 shots.
        while (shots.size >= 12) shots.removeAt(0)
        shots.add(Shot(source, axis, skin.lowercase(), seed))
    }

    /**
     * Works like spawn but for the charge queue, which is capped at 8 entries.
     */
    @JvmStatic
    fun spawnCharge(source: Vec3, direction: Vec3, skin: String, seed: Long) {
        if (!source.finite() || !direction.finite()) return
        val axis = if (direction.m_82556_() < 1.0e-8) Vec3(0.0, 0.0, 1.0) else direction.m_82541_()
        while (charges.size >= 8) charges.removeAt(0)
        charges.add(Charge(source, axis, skin.lowercase(), seed))
    }

    /**
     * A dissolve has no direction, so only the center is checked. The queue is capped at 24
     * entries, with the oldest removed first.
     */
    @JvmStatic
    fun spawnVictimDissolve(center: Vec3, skin: String, seed: Long) {
        if (!center.finite()) return
        while (victimDissolves.size >= 24) victimDissolves.removeAt(0)
        victimDissolves.add(VictimDissolve(center, skin.lowercase(), seed))
    }

    /**
     * Returns a value from 0 to 1 for the shots whose source lies within a squared distance of
     * 0.35 of the muzzle, and the strongest matching shot wins. With no match, or when no matching
     * shot is between 0.22 and 0.72 s old, it returns 0.
     */
    @JvmStatic
    fun recoilAt(muzzle: Vec3): Double {
        val now = System.nanoTime()
        return shots
            .asSequence()
            .filter { it.source.m_82557_(muzzle) < 0.35 }
            .maxOfOrNull { shot ->
                val age = age(now, shot)
                // The pulse is sin(pi*x)^1.8 with x = (age - 0.22) / 0.5. At age 0.47, x is 0.5
                // and the result is 1.0. At age 0.32, x is 0.2 and sin is 0.588, which gives about
                // 0.38.
                if (age in 0.22..0.72) {
                    sin(PI * ((age - 0.22) / 0.50).coerceIn(0.0, 1.0)).pow(1.8)
                } else 0.0
            } ?: 0.0
    }

    @SubscribeEvent
    fun render(event: RenderLevelStageEvent) {
        // The event fires once for every level render stage, and only the after-particles stage
        // draws.
        if (event.stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return
        // Returns before any pruning or render state change when there is nothing queued.
        if (shots.isEmpty() && charges.isEmpty() && victimDissolves.isEmpty()) return

        val now = System.nanoTime()
        // Pruning only happens here, so expired entries stay in the queues until the next frame
        // that reaches this point.
        shots.removeIf { age(now, it) > LIFE }
        charges.removeIf { chargeAge(now, it) > CHARGE_LIFE }
        victimDissolves.removeIf { victimAge(now, it) > DISSOLVE_LIFE }
        // Captured before the culling and drawing below, because every vertex position is made
        // relative to it.
        camera = event.camera.m_90583_()
        // A shot is kept when its source is within 256 blocks (compared as squared distances) and
        // the box from the source to the beam tip, grown by 5, touches the frustum. A beam whose
        // source is off screen can still be drawn if its body is in view.
        val visible = shots
            .asSequence()
            .filter { it.source.m_82557_(camera) < 256.0 * 256.0 }
            .filter { shot ->
                event.frustum.m_113029_(
                    AABB(shot.source, shot.source.m_82549_(shot.direction.m_82490_(LENGTH))).m_82400_(5.0)
                )
            }
            .toList()
        // A charge is a single point, so its box is that point grown by 6 blocks on each side.
        val visibleCharges = charges
            .asSequence()
            .filter { it.source.m_82557_(camera) < 256.0 * 256.0 }
            .filter { charge ->
                event.frustum.m_113029_(
                    AABB(charge.source, charge.source).m_82400_(6.0)
                )
            }
            .toList()
        // Dissolves use a shorter 192-block range and a box around a point one block above the
        // center, which covers the rising voxels.
        val visibleVictims = victimDissolves
            .asSequence()
            .filter { it.center.m_82557_(camera) < 192.0 * 192.0 }
            .filter { victim ->
                event.frustum.m_113029_(
                    AABB.m_165882_(victim.center.m_82520_(0.0, 1.0, 0.0), 4.0, 5.0, 4.0)
                )
            }
            .toList()
        // Resets camera on this early exit as well, so it only holds a real position while
        // drawing.
        if (visible.isEmpty() && visibleCharges.isEmpty() && visibleVictims.isEmpty()) {
            camera = Vec3.f_82478_
            return
        }

        // The shader color is saved here and put back in the finally block after both passes.
        val saved = RenderSystem.getShaderColor().clone()
        // The matching pop is in the finally block, so the pose stack stays balanced even if
        // drawing throws.
        event.poseStack.m_85836_()
        try {
            // The dark pass (false) runs first and writes depth. The additive glow pass (true)
            // then depth-tests against it without writing, so the glow layers blend over one
            // another instead of hiding each other.
            for (glow in listOf(false, true)) {
                begin(glow)
                // This is the buffer that begin() has just started in triangle mode.
                val builder = Tesselator.m_85913_().m_85915_()
                // The budget is reset for each pass: 132,000 vertices, or 44,000 triangles.
                // Charges draw first, then shots, then dissolves, so when the budget runs out it
                // is the dissolves that lose geometry.
                val budget = Budget(132_000)
                visibleCharges.forEach { charge ->
                    drawCharge(
                        builder,
                        event.poseStack.m_85850_().m_252922_(),
                        charge,
                        chargeAge(now, charge),
                        glow,
                        budget
                    )
                }
                visible.forEach { shot ->
                    drawShot(
                        builder,
                        event.poseStack.m_85850_().m_252922_(),
                        shot,
                        age(now, shot),
                        glow,
                        budget
                    )
                }
                visibleVictims.forEach { victim ->
                    drawVictimDissolve(
                        builder,
                        event.poseStack.m_85850_().m_252922_(),
                        victim,
                        victimAge(now, victim),
                        glow,
                        budget
                    )
                }
                // Submits this pass's triangles before the next begin() changes the blend and
                // depth state.
                Tesselator.m_85913_().m_85914_()
            }
        } finally {
            // These calls restore the default state even if drawing threw. The depth mask must be
            // turned back on because the glow pass turned it off.
            RenderSystem.depthMask(true)
            RenderSystem.enableDepthTest()
            RenderSystem.enableCull()
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.setShaderColor(saved[0], saved[1], saved[2], saved[3])
            event.poseStack.m_85849_()
            // Keeps the invariant that camera is the zero vector outside of drawing.
            camera = Vec3.f_82478_
        }
    }

    /**
     * Builds the charge-up from contracting rings, spiral filaments converging on the source, a
     * growing core disc and pressure rings sweeping backward. Progress runs from 0 to 1 over
     * CHARGE_LIFE, and every element is scaled by fade.
     */
    private fun drawCharge(
        builder: BufferBuilder,
        matrix: Matrix4f,
        charge: Charge,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val palette = palette(charge.skin)
        val axis = charge.direction
        val (u, v) = basis(axis)
        val progress = (age / CHARGE_LIFE).coerceIn(0.0, 1.0)
        val eased = smooth(progress)
        // Fades in over the first 0.10 s and out over the last 0.14 s. At age 0.05 this gives
        // smooth(0.5) = 0.5. At age 3.70, (3.75 - 3.70) / 0.14 is 0.357, which smooths to about
        // 0.29.
        val fade = smooth((age / 0.10).coerceIn(0.0, 1.0)) *
            smooth(((CHARGE_LIFE - age) / 0.14).coerceIn(0.0, 1.0))
        // Goes from 1.0 down to 0.22 as eased goes from 0 to 1, shrinking both the ring radii and
        // their spacing along the axis.
        val compression = 1.0 - eased * 0.78

        // Concentric rings contract toward the focus over the charge.
        for (i in 0 until 9) {
            // The sign alternates, so even rings spin one way and odd rings the other way, each a
            // little faster than the one before.
            val phase = i * 0.71 + age * (1.55 + i * 0.065) * (if (i % 2 == 0) 1.0 else -1.0)
            // For ring 0, the radius is 0.92 at the start and 0.74 × 0.22 + 0.18 = 0.343 at full
            // charge; the constant 0.18 keeps every ring open.
            val radius = (0.74 + i * 0.205) * compression + 0.18
            val position = charge.source.m_82546_(axis.m_82490_(0.16 + i * 0.105 * compression))
            // The dark pass always uses the shadow color. In the glow pass, rings 0, 4 and 8 use
            // core, other even rings use secondary and odd rings use primary.
            val color = when {
                !glow -> palette.shadow
                i % 4 == 0 -> palette.core
                i % 2 == 0 -> palette.secondary
                else -> palette.primary
            }
            // A gap of 7, 8 or 9 skips every 7th, 8th or 9th segment, which leaves breaks in each
            // ring.
            ring(
                builder,
                matrix,
                position,
                axis,
                radius,
                if (glow) 0.023 else 0.065,
                48,
                phase,
                color,
                fade * (0.92 - i * 0.045),
                budget,
                7 + i % 3
            )
        }

        // Spiralling filaments converge into the core.
        val streamStart = -3.7
        // Each filament starts 3.7 blocks back along the axis (axial = -3.7 at t = 0) and reaches
        // the source at t = 1, where the radial factor (1 - t)^1.35 becomes zero.
        for (i in 0 until 12) {
            val samples = 38
            // At t = 0, this angle and the start radius equal the values that the sample formula
            // would produce, so the first segment joins the curve exactly.
            val startAngle = i * Math.PI * 2.0 / 12.0 - age * (5.2 + i % 4 * 0.35)
            val startRadius = (1.75 + i % 3 * 0.17) * (1.0 - eased * 0.57) *
                (0.88 + 0.12 * sin(i * 1.7 + age * 8.0))
            // The turbulence term here matches the per-sample turbulence at t = 0, for the same
            // reason.
            var previous = charge.source
                .m_82549_(axis.m_82490_(streamStart))
                .m_82549_(u.m_82490_(cos(startAngle) * startRadius))
                .m_82549_(v.m_82490_(sin(startAngle) * startRadius))
            for (step in 1..samples) {
                val t = step / samples.toDouble()
                val axial = streamStart * (1.0 - t)
                val radial = (1.0 - t).pow(1.35) * (1.0 - eased * 0.57)
                val angle = i * Math.PI * 2.0 / 12.0 +
                    t * (8.0 + i % 3) - age * (5.2 + i % 4 * 0.35)
                val turbulence = 0.88 + 0.12 * sin(t * 31.0 + i * 1.7 + age * 8.0)
                val current = charge.source
                    .m_82549_(axis.m_82490_(axial))
                    .m_82549_(u.m_82490_(cos(angle) * (1.75 + i % 3 * 0.17) * radial * turbulence))
                    .m_82549_(v.m_82490_(sin(angle) * (1.75 + i % 3 * 0.17) * radial * turbulence))
                line(
                    builder,
                    matrix,
                    previous,
                    current,
                    if (glow) 0.016 else 0.044,
                    if (glow) (if (i % 5 == 0) palette.core else palette.secondary) else palette.shadow,
                    fade * (0.48 + eased * 0.42),
                    budget
                )
                // Chaining the previous point turns the 38 segments into one connected polyline
                // for each filament.
                previous = current
            }
        }

        // The radius grows from 0.16 to 0.98 with a ±0.025 flicker, and the 2.4 power keeps it
        // small until late in the charge. For example, eased = 0.5 adds only about 0.16.
        val coreRadius = 0.16 + eased.pow(2.4) * 0.82 + sin(age * 24.0) * 0.025
        orb(
            builder,
            matrix,
            charge.source,
            u,
            v,
            coreRadius,
            if (glow) palette.core else palette.primary,
            fade * (if (glow) 0.58 + eased * 0.40 else 0.34),
            budget
        )

        // Repeating pressure rings sweep back along the axis.
        for (i in 0 until 6) {
            // Each ring's local value cycles from 0 to 1 five times over the charge, offset by
            // i/6, so the six rings stay evenly staggered. As local rises, a ring moves up to 2.6
            // blocks back, widens and fades to zero.
            val local = (progress * 5.0 + i / 6.0) % 1.0
            val position = charge.source.m_82546_(axis.m_82490_(local * 2.6))
            ring(
                builder,
                matrix,
                position,
                axis,
                (0.24 + local * 1.40) * compression,
                if (glow) 0.018 else 0.050,
                36,
                -age * (2.0 + i * 0.20),
                if (glow) (if (i == 0) palette.core else palette.primary) else palette.shadow,
                fade * (1.0 - local),
                budget,
                8
            )
        }
    }

    /**
     * Sets the shader and blend state for one pass and starts the shared buffer in triangle mode.
     * vertex() writes a position followed by an RGBA color, so the format given here must match
     * those two elements.
     */
    private fun begin(glow: Boolean) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.enableBlend()
        RenderSystem.enableDepthTest()
        // Culling is off because rings, discs and camera-facing strips are seen from either side
        // and their winding is not kept consistent.
        RenderSystem.disableCull()
        if (glow) {
            // Additive blending makes overlapping glow layers sum toward bright. With depth writes
            // off they do not occlude each other, but they are still hidden by world geometry.
            RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
            )
            RenderSystem.depthMask(false)
        } else {
            RenderSystem.defaultBlendFunc()
            RenderSystem.depthMask(true)
        }
        Tesselator.m_85913_().m_85915_().m_166779_(
            VertexFormat.Mode.TRIANGLES,
            DefaultVertexFormat.f_85815_
        )
    }

    /**
     * Phases by age: muzzle collapse before 0.48 s, an annihilation flash from 0.20 to 0.72 s, and
     * the beam from 0.27 to 4.13 s. Rails, motifs and discharge polish are added only while the
     * beam is visible.
     */
    private fun drawShot(
        builder: BufferBuilder,
        matrix: Matrix4f,
        shot: Shot,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val palette = palette(shot.skin)
        val axis = shot.direction
        val (u, v) = basis(axis)

        // Muzzle collapse: rings and satellites shrink toward the source while fading out.
        if (age < 0.48) {
            // Collapse reaches 1 at 0.38 s. The flash stays full until 0.32 s and then fades to 0
            // by 0.48 s. Ring 0's radius shrinks from 2.8 × 0.55 = 1.54 to 0.52 × 0.55 = 0.286.
            val collapse = smooth((age / 0.38).coerceIn(0.0, 1.0))
            val flash = smooth(((0.48 - age) / 0.16).coerceIn(0.0, 1.0))
            for (i in 0 until 7) {
                val radius = (2.8 - collapse * 2.28) * (0.55 + i * 0.105)
                val color = when {
                    !glow -> palette.shadow
                    i % 3 == 0 -> palette.core
                    i % 2 == 0 -> palette.secondary
                    else -> palette.primary
                }
                ring(
                    builder,
                    matrix,
                    shot.source.m_82546_(axis.m_82490_(0.08 + i * 0.025)),
                    axis,
                    radius,
                    if (glow) 0.025 else 0.085,
                    56,
                    age * (1.2 + i * 0.08) * (if (i % 2 == 0) 1.0 else -1.0),
                    color,
                    flash * (if (glow) 0.72 else 0.92),
                    budget,
                    7 + i % 3
                )
            }
            for (i in 0 until 12) {
                // Places 12 satellites 30 degrees apart, orbiting at slightly different speeds and
                // drawn just behind the source.
                val angle = i * Math.PI / 6.0 + age * (2.2 + i % 3 * 0.25)
                val ring = (1.15 + i % 4 * 0.31) * (1.0 - collapse * 0.62)
                val position = shot.source
                    .m_82549_(u.m_82490_(cos(angle) * ring))
                    .m_82549_(v.m_82490_(sin(angle) * ring))
                    .m_82546_(axis.m_82490_(0.12))
                diamond(
                    builder,
                    matrix,
                    position,
                    u,
                    v,
                    0.080 + i % 3 * 0.025,
                    if (glow) palette.core else palette.shadow,
                    flash,
                    budget
                )
            }
        }

        // Bloom flash at the muzzle as the beam forms.
        val annihilationStart = 0.20
        val annihilationEnd = 0.72
        // The result is the product of a ramp-in from 0.20 to 0.30 s and a ramp-out from 0.45 to
        // 0.72 s. At age 0.25, the first factor is smooth(0.5) = 0.5 and the second is 1, so the
        // result is 0.5.
        val annihilation = smooth(((age - annihilationStart) / 0.10).coerceIn(0.0, 1.0)) *
            smooth(((annihilationEnd - age) / 0.27).coerceIn(0.0, 1.0))
        // The whole flash is skipped while it would be invisible.
        if (annihilation > 0.001) {
            for (i in 0 until 6) {
                val radius = (0.38 + i * 0.46 +
                    smooth(((age - annihilationStart) / 0.42).coerceIn(0.0, 1.0)) * 1.90) * annihilation
                ring(
                    builder,
                    matrix,
                    shot.source.m_82549_(axis.m_82490_(i * 0.035)),
                    axis,
                    radius,
                    if (glow) 0.060 + i * 0.006 else 0.130,
                    64,
                    age * (i + 1) * 0.30,
                    if (glow) (if (i % 2 == 0) palette.core else palette.primary) else palette.shadow,
                    annihilation * (if (glow) 0.88 else 0.72),
                    budget
                )
            }
            orb(
                builder,
                matrix,
                shot.source,
                u,
                v,
                1.65 * annihilation,
                if (glow) palette.core else palette.primary,
                annihilation * (if (glow) 0.92 else 0.38),
                budget
            )
        }

        // beamAlpha ramps in between 0.27 and 0.345 s and fades out between 3.71 and 4.13 s.
        val beamStart = 0.27
        val beamEnd = 4.13
        val beamAlpha = smooth(((age - beamStart) / 0.075).coerceIn(0.0, 1.0)) *
            smooth(((beamEnd - age) / 0.42).coerceIn(0.0, 1.0))
        // Returns early once the beam is invisible, which also skips rails, motifs and polish,
        // even while the shot is still queued.
        if (beamAlpha <= 0.001) return

        // Beam: layered prisms that narrow from a wide opening to a tight core.
        val slash = smooth(((age - 0.30) / 0.38).coerceIn(0.0, 1.0))
        // Gives the width a fast flicker of up to about ±8 %.
        val impact = 0.92 + sin(age * 31.0) * 0.045 + sin(age * 12.7) * 0.035
        // The width narrows from 2.30 to 0.48 (before flicker) as slash goes from 0 to 1 between
        // 0.30 and 0.68 s.
        val width = (2.30 * (1.0 - slash) + 0.48 * slash) * impact
        // The dark pass draws two prisms and the glow pass three nested ones. Each inner layer
        // starts slightly further along the axis and is drawn after the outer one.
        if (!glow) {
            prism(builder, matrix, shot.source, axis, LENGTH, width * 1.20, 10, palette.shadow, beamAlpha * 0.84, budget)
            prism(builder, matrix, shot.source.m_82549_(axis.m_82490_(0.02)), axis, LENGTH, width * 0.82, 10, palette.primary, beamAlpha * 0.72, budget)
        } else {
            prism(builder, matrix, shot.source, axis, LENGTH, width * 1.75, 12, palette.primary, beamAlpha * 0.18, budget)
            prism(builder, matrix, shot.source.m_82549_(axis.m_82490_(0.03)), axis, LENGTH, width * 0.72, 10, palette.secondary, beamAlpha * 0.64, budget)
            prism(builder, matrix, shot.source.m_82549_(axis.m_82490_(0.06)), axis, LENGTH, width * 0.31, 8, palette.core, beamAlpha, budget)
        }

        beamRails(builder, matrix, shot, palette, u, v, width, age, glow, beamAlpha, budget)
        motifs(builder, matrix, shot, palette, u, v, width, age, glow, beamAlpha, budget)
        dischargePolish(builder, matrix, shot, palette, u, v, width, age, glow, beamAlpha, budget)
    }

    /**
     * Draws three helical rails 120 degrees apart, each made of 54 chained segments over the whole
     * beam, winding at slightly different rates and jittering in steps.
     */
    private fun beamRails(
        builder: BufferBuilder,
        matrix: Matrix4f,
        shot: Shot,
        palette: Palette,
        u: Vec3,
        v: Vec3,
        width: Double,
        age: Double,
        glow: Boolean,
        alpha: Double,
        budget: Budget
    ) {
        val samples = 54
        for (rail in 0 until 3) {
            var previous = shot.source
            for (i in 1..samples) {
                val along = i / samples.toDouble() * LENGTH
                val wave = along * (0.23 + rail * 0.035) - age * (9.0 + rail) +
                    rail * Math.PI * 2.0 / 3.0
                // The jitter seed changes with floor(age × 18), so the turbulence stays fixed for
                // 1/18 s and then jumps to new values. Its amplitude is 0.82, 0.48 or 0.20 times
                // width, depending on the motif.
                val turbulence = hashSigned(shot.seed + floor(age * 18.0).toLong(), i, rail) *
                    width * when (palette.motif) {
                        1 -> 0.82
                        8 -> 0.48
                        else -> 0.20
                    }
                // The rail orbits at about 1.16 times the beam width, with a ±0.14 ripple along
                // its length, plus the jitter.
                val radius = width * (1.16 + sin(along * 0.47 + rail) * 0.14) + turbulence
                val point = shot.source
                    .m_82549_(shot.direction.m_82490_(along))
                    .m_82549_(u.m_82490_(cos(wave) * radius))
                    .m_82549_(v.m_82490_(sin(wave) * radius))
                line(
                    builder,
                    matrix,
                    previous,
                    point,
                    if (glow) 0.035 else 0.072,
                    if (glow) (if (rail == 1) palette.core else palette.secondary) else palette.shadow,
                    alpha * (if (glow) 0.78 else 0.70),
                    budget
                )
                previous = point
            }
        }
    }

    /**
     * Sends 20 glyphs forward along the beam, spread around it by a fixed angle per index at 1.7
     * times the beam width. Each glyph wraps back to the start after covering 72 blocks.
     */
    private fun motifs(
        builder: BufferBuilder,
        matrix: Matrix4f,
        shot: Shot,
        palette: Palette,
        u: Vec3,
        v: Vec3,
        width: Double,
        age: Double,
        glow: Boolean,
        alpha: Double,
        budget: Budget
    ) {
        val count = 20
        for (i in 0 until count) {
            // Wraps into the range 0 to 1. For i = 0 at age 1.0, travel is 0.28, which gives a
            // distance of 2 + 0.28 × 72 = 22.16 blocks.
            val travel = ((i / count.toDouble()) + age * (0.28 + i % 3 * 0.035)) % 1.0
            val distance = 2.0 + travel * 72.0
            val angle = i * 2.399963 + age * (if (i % 2 == 0) 1.7 else -1.35)
            val center = shot.source
                .m_82549_(shot.direction.m_82490_(distance))
                .m_82549_(u.m_82490_(cos(angle) * width * 1.70))
                .m_82549_(v.m_82490_(sin(angle) * width * 1.70))
            val color = if (glow) {
                if (i % 4 == 0) palette.core else palette.secondary
            } else {
                palette.shadow
            }
            // Motif numbers not listed here, including 1 and 9 from the palettes, fall through to
            // packetGlyph. Only crownStar fades with travel.
            when (palette.motif) {
                0, 4 -> crownStar(builder, matrix, center, shot.direction, 0.13 + i % 3 * 0.035, color, alpha * (1.0 - travel).pow(0.22), budget)
                2, 6 -> diamond(builder, matrix, center, u, v, 0.12 + i % 3 * 0.040, color, alpha * 0.82, budget)
                3 -> hazard(builder, matrix, center, u, v, 0.16, color, alpha * 0.80, budget)
                5 -> boneGlyph(builder, matrix, center, u, v, 0.13 + i % 2 * 0.035, color, alpha * 0.88, budget)
                7 -> speedChevron(builder, matrix, center, shot.direction, u, 0.14 + i % 3 * 0.025, color, alpha * 0.90, budget)
                8 -> determinationKnife(builder, matrix, center, shot.direction, u, 0.13 + i % 3 * 0.025, color, alpha * 0.92, budget)
                else -> packetGlyph(builder, matrix, center, u, v, 0.13 + i % 2 * 0.05, color, alpha * 0.84, budget)
            }
        }
    }

    /**
     * Adds compression rings, recoil spines, a shock front at the beam head and two thin helical
     * currents, all scaled by the beam alpha passed in.
     */
    private fun dischargePolish(
        builder: BufferBuilder,
        matrix: Matrix4f,
        shot: Shot,
        palette: Palette,
        u: Vec3,
        v: Vec3,
        width: Double,
        age: Double,
        glow: Boolean,
        alpha: Double,
        budget: Budget
    ) {
        // Compression rings travel forward along the beam.
        for (i in 0 until 11) {
            // Kotlin's % keeps the sign of the dividend, so early on some terms are negative. For
            // example, ring 0 before 0.27 s is skipped rather than being wrapped to the far end.
            val travel = ((age - 0.27) * (0.72 + i * 0.013) + i / 11.0) % 1.0
            if (travel < 0.0) continue
            val point = shot.source.m_82549_(shot.direction.m_82490_(1.0 + travel * (LENGTH - 2.0)))
            // Rings shrink from about 2.1 to 2.5 times the width near the muzzle down to 1.22
            // times the width at the far end.
            val radius = width * (1.22 + (1.0 - travel) * (0.90 + i % 3 * 0.20))
            ring(
                builder,
                matrix,
                point,
                shot.direction,
                radius,
                if (glow) 0.022 else 0.065,
                38,
                age * (3 + i * 0.11),
                if (glow) (if (i % 4 == 0) palette.core else palette.secondary) else palette.shadow,
                alpha * (1.0 - travel * 0.58),
                budget,
                6 + i % 3
            )
        }

        // Recoil spines flaring backwards from the muzzle.
        val rearAlpha = alpha * smooth(((0.92 - age) / 0.44).coerceIn(0.0, 1.0))
        // The spines last until 0.92 s and start fading at 0.48 s, in addition to any fade in the
        // beam alpha.
        if (rearAlpha > 0.002) {
            for (i in 0 until 10) {
                val angle = i * Math.PI * 2.0 / 10.0 + age * 3.2
                val lateral = u.m_82490_(cos(angle)).m_82549_(v.m_82490_(sin(angle)))
                val start = shot.source.m_82549_(lateral.m_82490_(0.22))
                // Each spine runs from near the muzzle backward along -direction and outward, and
                // it lengthens by 1.3 blocks per second of age.
                val end = shot.source
                    .m_82546_(shot.direction.m_82490_(1.10 + i % 4 * 0.48 + age * 1.3))
                    .m_82549_(lateral.m_82490_(0.70 + i % 3 * 0.26))
                line(
                    builder,
                    matrix,
                    start,
                    end,
                    if (glow) 0.028 else 0.085,
                    if (glow) (if (i % 3 == 0) palette.core else palette.primary) else palette.shadow,
                    rearAlpha,
                    budget
                )
            }
        }

        // Shock front at the head of the beam as it travels out to full length.
        val impactStart = 0.27
        // The head reaches the full LENGTH 0.20 s after 0.27 s, at 0.47 s. At age 0.37,
        // smooth(0.5) = 0.5 places it 75 blocks out.
        val projectile = smooth(((age - impactStart) / 0.20).coerceIn(0.0, 1.0))
        val impactPoint = shot.source.m_82549_(shot.direction.m_82490_(LENGTH * projectile))
        // The shock front fades between 3.35 and 4.0 s, before the beam itself has gone.
        val impactAlpha = alpha * smooth(((4.0 - age) / 0.65).coerceIn(0.0, 1.0))
        if (impactAlpha > 0.002) {
            for (i in 0 until 5) {
                ring(
                    builder,
                    matrix,
                    impactPoint.m_82546_(shot.direction.m_82490_(i * 0.08)),
                    shot.direction,
                    width * (1.30 + i * 0.55) + age * (0.18 + i * 0.08),
                    if (glow) 0.035 else 0.100,
                    52,
                    -age * (1.6 + i * 0.25),
                    if (glow) (if (i == 0) palette.core else if (i % 2 == 0) palette.secondary else palette.primary) else palette.shadow,
                    impactAlpha * (1.0 - i * 0.11),
                    budget,
                    7 - i % 2
                )
            }
            // Twelve rays spread 30 degrees apart from 0.8 times the width out to 2.8 to 3.7 times
            // the width, tipped 0.18 blocks forward.
            for (i in 0 until 12) {
                val angle = i * Math.PI / 6.0 + age * 0.8
                val ray = u.m_82490_(cos(angle)).m_82549_(v.m_82490_(sin(angle)))
                val start = impactPoint.m_82549_(ray.m_82490_(width * 0.80))
                val end = impactPoint
                    .m_82549_(ray.m_82490_(width * (2.8 + i % 3 * 0.45)))
                    .m_82549_(shot.direction.m_82490_(0.18))
                line(
                    builder,
                    matrix,
                    start,
                    end,
                    if (glow) 0.025 else 0.075,
                    if (glow) (if (i % 4 == 0) palette.core else palette.secondary) else palette.shadow,
                    impactAlpha,
                    budget
                )
            }
        }

        // Two thin helical currents winding along the beam.
        for (currentIndex in 0 until 2) {
            // The second current is offset by half a turn and winds a little faster.
            val phaseOffset = currentIndex * Math.PI
            var previous = shot.source.m_82549_(u.m_82490_(width * (0.45 + currentIndex * 0.2)))
            val samples = 72
            for (i in 1..samples) {
                val along = i / samples.toDouble() * LENGTH
                val wave = along * (0.62 + currentIndex * 0.09) -
                    age * (18.0 + currentIndex * 3.0) + phaseOffset
                val radius = width * (0.46 + sin(along * 0.31 + currentIndex) * 0.08)
                val point = shot.source
                    .m_82549_(shot.direction.m_82490_(along))
                    .m_82549_(u.m_82490_(cos(wave) * radius))
                    .m_82549_(v.m_82490_(sin(wave) * radius))
                line(
                    builder,
                    matrix,
                    previous,
                    point,
                    if (glow) 0.012 else 0.035,
                    if (glow) {
                        if (currentIndex == 0) palette.core else palette.secondary
                    } else palette.shadow,
                    alpha * 0.62,
                    budget
                )
                previous = point
            }
        }
    }

    /**
     * Scatters 86 seeded voxels upward and outward from the center and adds three ground rings.
     * The envelope fades in over 0.06 s and out over the last 0.56 s of DISSOLVE_LIFE.
     */
    private fun drawVictimDissolve(
        builder: BufferBuilder,
        matrix: Matrix4f,
        entity: VictimDissolve,
        age: Double,
        glow: Boolean,
        budget: Budget
    ) {
        val palette = palette(entity.skin)
        val progress = (age / DISSOLVE_LIFE).coerceIn(0.0, 1.0)
        val envelope = smooth((age / 0.06).coerceIn(0.0, 1.0)) *
            smooth(((DISSOLVE_LIFE - age) / 0.56).coerceIn(0.0, 1.0))

        // Seeded voxels rise and drift apart; lower ones start dissolving first.
        for (i in 0 until 86) {
            // Channel 0 sets the height, from 0 to 1.82 blocks. Higher voxels get a longer delay,
            // up to 1.82 / 2.35 × 0.32 ≈ 0.25 s.
            val normalizedY = (hashSigned(entity.seed, i, 0) * 0.5 + 0.5)
            val yOffset = normalizedY * 1.82
            val yRatio = yOffset / 2.35
            val dissolveDelay = yRatio * 0.32
            // The divisor is clamped to at least 0.20 s. For the highest voxel at age 0.5, local
            // is (0.5 - 0.248) / (1.55 - 0.248) ≈ 0.19.
            val local = ((age - dissolveDelay) / (DISSOLVE_LIFE - dissolveDelay).coerceAtLeast(0.20))
                .coerceIn(0.0, 1.0)
            // A voxel whose delay has not yet passed is not drawn at all.
            if (local <= 0.0) continue
            // Channels 1 to 4 give each voxel independent values for start angle, spin, inner
            // radius and outward drift.
            val angle = hashSigned(entity.seed, i, 1) * Math.PI +
                local * (0.42 + hashSigned(entity.seed, i, 2) * 0.24)
            val innerRadius = 0.08 + (hashSigned(entity.seed, i, 3) * 0.5 + 0.5) * 0.34
            val drift = innerRadius +
                local * (0.24 + (hashSigned(entity.seed, i, 4) * 0.5 + 0.5) * 0.56)
            val center = entity.center
                .m_82520_(cos(angle) * drift, yOffset + local * (0.45 + i % 7 * 0.075), sin(angle) * drift)
                .m_82549_(Vec3(sin(age * 2.4 + i * 0.71), 0.0, cos(age * 2.1 + i * 0.63)).m_82490_(local * 0.055))
            val size = (0.035 + i % 5 * 0.013) * (1.0 + local * 0.72)
            // Glow copies are much fainter than the dark cubes, and both fade to 44 % of their
            // start as local reaches 1.
            val alpha = envelope * (1.0 - local * 0.56) * if (glow) 0.28 else 0.78
            val color = if (glow) {
                if (i % 9 == 0) palette.core else palette.secondary
            } else {
                if (i % 6 == 0) palette.primary else palette.shadow
            }
            cube(builder, matrix, center, size, color, alpha, budget)
        }

        // Ground rings spreading out under the victim.
        for (i in 0 until 3) {
            // These rings lie flat around an upward axis, grow with overall progress and leave a
            // gap every 6th to 8th segment.
            ring(
                builder,
                matrix,
                entity.center.m_82520_(0.0, 0.06 + i * 0.035, 0.0),
                Vec3(0.0, 1.0, 0.0),
                0.24 + progress * (0.72 + i * 0.21),
                if (glow) 0.018 else 0.045,
                32,
                age * (0.7 + i * 0.18),
                if (glow) palette.secondary else palette.shadow,
                envelope * (0.55 - i * 0.11),
                budget,
                6 + i
            )
        }
    }

    /**
     * Skin names arrive lowercased from the spawn methods. Any name not listed here gets the last
     * palette, whose motif is 6.
     */
    private fun palette(skin: String): Palette = when (skin) {
        "sans" -> Palette(Rgb(255, 255, 255), Rgb(31, 185, 255), Rgb(20, 92, 255), Rgb(2, 8, 22), 5)
        "husker" -> Palette(Rgb(255, 247, 218), Rgb(212, 20, 90), Rgb(255, 191, 31), Rgb(24, 5, 10), 4)
        "alastor" -> Palette(Rgb(225, 255, 226), Rgb(40, 218, 91), Rgb(185, 22, 46), Rgb(5, 18, 8), 1)
        "ender_dragon" -> Palette(Rgb(255, 235, 255), Rgb(154, 35, 224), Rgb(255, 35, 196), Rgb(13, 2, 21), 6)
        "eggman" -> Palette(Rgb(255, 250, 205), Rgb(236, 24, 45), Rgb(255, 202, 34), Rgb(19, 5, 8), 3)
        "wither" -> Palette(Rgb(255, 255, 255), Rgb(80, 82, 88), Rgb(188, 194, 204), Rgb(2, 2, 3), 6)
        "vox" -> Palette(Rgb(242, 255, 255), Rgb(0, 221, 251), Rgb(255, 39, 128), Rgb(2, 9, 22), 2)
        "mask" -> Palette(Rgb(244, 255, 224), Rgb(78, 242, 42), Rgb(255, 214, 42), Rgb(5, 24, 5), 9)
        "lucifer" -> Palette(Rgb(255, 255, 238), Rgb(255, 193, 34), Rgb(244, 38, 48), Rgb(45, 9, 5), 0)
        "adam" -> Palette(Rgb(255, 255, 255), Rgb(255, 220, 82), Rgb(255, 154, 22), Rgb(42, 29, 4), 0)
        "chara" -> Palette(Rgb(255, 248, 232), Rgb(255, 25, 53), Rgb(184, 0, 31), Rgb(22, 0, 5), 8)
        "sonic" -> Palette(Rgb(246, 255, 255), Rgb(30, 126, 255), Rgb(255, 211, 37), Rgb(3, 10, 31), 7)
        // Fallback palette for any other skin.
        else -> Palette(Rgb(255, 255, 255), Rgb(164, 118, 210), Rgb(255, 196, 72), Rgb(10, 6, 15), 6)
    }

    /**
     * Builds an open tube of `sides` quads from source to source + direction × length, with no end
     * caps. Here, radius is the distance from the axis to each corner.
     */
    private fun prism(
        builder: BufferBuilder,
        matrix: Matrix4f,
        source: Vec3,
        direction: Vec3,
        length: Double,
        radius: Double,
        sides: Int,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val (u, v) = basis(direction)
        val end = source.m_82549_(direction.m_82490_(length))
        for (i in 0 until sides) {
            val a0 = i * Math.PI * 2.0 / sides
            val a1 = (i + 1) * Math.PI * 2.0 / sides
            val r0 = u.m_82490_(cos(a0) * radius).m_82549_(v.m_82490_(sin(a0) * radius))
            val r1 = u.m_82490_(cos(a1) * radius).m_82549_(v.m_82490_(sin(a1) * radius))
            quad(builder, matrix, source.m_82549_(r0), source.m_82549_(r1), end.m_82549_(r1), end.m_82549_(r0), color, alpha, budget)
        }
    }

    /**
     * Draws a flat annulus perpendicular to the axis, from radius - thickness to radius +
     * thickness. With a gap, every segment whose index is a multiple of it is skipped; for
     * example, 48 sides with gap 7 drops 7 segments and draws 41.
     */
    private fun ring(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        axis: Vec3,
        radius: Double,
        thickness: Double,
        sides: Int,
        phase: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget,
        gap: Int = 0
    ) {
        val (u, v) = basis(axis)
        for (i in 0 until sides) {
            if (gap > 0 && i % gap == 0) continue
            val a0 = phase + i * Math.PI * 2.0 / sides
            val a1 = phase + (i + 1) * Math.PI * 2.0 / sides
            val o0 = u.m_82490_(cos(a0)).m_82549_(v.m_82490_(sin(a0)))
            val o1 = u.m_82490_(cos(a1)).m_82549_(v.m_82490_(sin(a1)))
            val inner0 = center.m_82549_(o0.m_82490_(radius - thickness))
            val outer0 = center.m_82549_(o0.m_82490_(radius + thickness))
            val outer1 = center.m_82549_(o1.m_82490_(radius + thickness))
            val inner1 = center.m_82549_(o1.m_82490_(radius - thickness))
            quad(builder, matrix, inner0, outer0, outer1, inner1, color, alpha, budget)
        }
    }

    /**
     * Draws a flat 32-slice disc in the u/v plane as a triangle fan around the center, using 96
     * vertices when fully within budget.
     */
    private fun orb(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        u: Vec3,
        v: Vec3,
        radius: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        for (i in 0 until 32) {
            val a0 = i * Math.PI * 2.0 / 32.0
            val a1 = (i + 1) * Math.PI * 2.0 / 32.0
            val p0 = center.m_82549_(u.m_82490_(cos(a0) * radius)).m_82549_(v.m_82490_(sin(a0) * radius))
            val p1 = center.m_82549_(u.m_82490_(cos(a1) * radius)).m_82549_(v.m_82490_(sin(a1) * radius))
            tri(builder, matrix, center, p0, p1, color, alpha, budget)
        }
    }

    /**
     * Draws a rhombus in the u/v plane whose tips are size away from the center.
     */
    private fun diamond(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        u: Vec3,
        v: Vec3,
        size: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val top = center.m_82549_(v.m_82490_(size))
        val right = center.m_82549_(u.m_82490_(size))
        val bottom = center.m_82546_(v.m_82490_(size))
        val left = center.m_82546_(u.m_82490_(size))
        quad(builder, matrix, top, right, bottom, left, color, alpha, budget)
    }

    /**
     * Draws a rectangle 2 × size wide along u and 0.9 × size tall along v.
     */
    private fun packetGlyph(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        u: Vec3,
        v: Vec3,
        size: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val half = size * 0.45
        val a = center.m_82546_(u.m_82490_(size)).m_82546_(v.m_82490_(half))
        val b = center.m_82549_(u.m_82490_(size)).m_82546_(v.m_82490_(half))
        val c = center.m_82549_(u.m_82490_(size)).m_82549_(v.m_82490_(half))
        val d = center.m_82546_(u.m_82490_(size)).m_82549_(v.m_82490_(half))
        quad(builder, matrix, a, b, c, d, color, alpha, budget)
    }

    /**
     * Draws a triangle with its tip size up along v and its base size below, spanning 2 × size
     * along u.
     */
    private fun hazard(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        u: Vec3,
        v: Vec3,
        size: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val top = center.m_82549_(v.m_82490_(size))
        val left = center.m_82546_(u.m_82490_(size)).m_82546_(v.m_82490_(size))
        val right = center.m_82549_(u.m_82490_(size)).m_82546_(v.m_82490_(size))
        tri(builder, matrix, top, left, right, color, alpha, budget)
    }

    /**
     * Draws eight spokes 45 degrees apart around the direction, alternating between 1.40 and 0.78
     * times size, each starting 0.2 × size from the center.
     */
    private fun crownStar(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        direction: Vec3,
        size: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val (u, v) = basis(direction)
        for (i in 0 until 8) {
            val a = i * Math.PI / 4.0
            val r = if (i % 2 == 0) size * 1.40 else size * 0.78
            val dir = u.m_82490_(cos(a)).m_82549_(v.m_82490_(sin(a)))
            line(builder, matrix, center.m_82549_(dir.m_82490_(size * 0.20)), center.m_82549_(dir.m_82490_(r)), size * 0.10, color, alpha, budget)
        }
    }

    /**
     * Draws a shaft along u with a short crossbar along v at each end.
     */
    private fun boneGlyph(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        u: Vec3,
        v: Vec3,
        size: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val left = center.m_82546_(u.m_82490_(size))
        val right = center.m_82549_(u.m_82490_(size))
        line(builder, matrix, left, right, size * 0.14, color, alpha, budget)
        for (end in listOf(left, right)) {
            line(builder, matrix, end.m_82546_(v.m_82490_(size * 0.38)), end.m_82549_(v.m_82490_(size * 0.38)), size * 0.12, color, alpha, budget)
        }
    }

    /**
     * Draws three strips in the plane of side and axis: a hilt to a crossguard point, a blade from
     * there, and a short bar across the crossguard.
     */
    private fun determinationKnife(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        axis: Vec3,
        side: Vec3,
        size: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val hilt = center.m_82546_(side.m_82490_(size * 0.82)).m_82546_(axis.m_82490_(size * 0.46))
        val crossguard = center.m_82546_(side.m_82490_(size * 0.34))
        val blade = center.m_82549_(side.m_82490_(size * 1.36)).m_82549_(axis.m_82490_(size * 0.24))
        line(builder, matrix, hilt, crossguard, size * 0.25, color, alpha, budget)
        line(builder, matrix, crossguard, blade, size * 0.16, color, alpha, budget)
        line(builder, matrix, crossguard.m_82546_(axis.m_82490_(size * 0.42)), crossguard.m_82549_(axis.m_82490_(size * 0.42)), size * 0.12, color, alpha * 0.88, budget)
    }

    /**
     * Draws two strips from the base corners, size to either side, to a point 1.45 × size ahead
     * along the axis.
     */
    private fun speedChevron(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        axis: Vec3,
        side: Vec3,
        size: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val point = center.m_82549_(axis.m_82490_(size * 1.45))
        val base = center.m_82546_(axis.m_82490_(size))
        line(builder, matrix, base.m_82549_(side.m_82490_(size)), point, size * 0.13, color, alpha, budget)
        line(builder, matrix, base.m_82546_(side.m_82490_(size)), point, size * 0.13, color, alpha, budget)
    }

    /**
     * Draws an axis-aligned cube with half-width `size` as six quads, which is 36 vertices.
     */
    private fun cube(
        builder: BufferBuilder,
        matrix: Matrix4f,
        center: Vec3,
        size: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        val x = Vec3(size, 0.0, 0.0)
        val y = Vec3(0.0, size, 0.0)
        val z = Vec3(0.0, 0.0, size)
        val p000 = center.m_82546_(x).m_82546_(y).m_82546_(z)
        val p100 = center.m_82549_(x).m_82546_(y).m_82546_(z)
        val p110 = center.m_82549_(x).m_82549_(y).m_82546_(z)
        val p010 = center.m_82546_(x).m_82549_(y).m_82546_(z)
        val p001 = center.m_82546_(x).m_82546_(y).m_82549_(z)
        val p101 = center.m_82549_(x).m_82546_(y).m_82549_(z)
        val p111 = center.m_82549_(x).m_82549_(y).m_82549_(z)
        val p011 = center.m_82546_(x).m_82549_(y).m_82549_(z)
        quad(builder, matrix, p000, p100, p110, p010, color, alpha, budget)
        quad(builder, matrix, p101, p001, p011, p111, color, alpha, budget)
        quad(builder, matrix, p001, p000, p010, p011, color, alpha, budget)
        quad(builder, matrix, p100, p101, p111, p110, color, alpha, budget)
        quad(builder, matrix, p010, p110, p111, p011, color, alpha, budget)
        quad(builder, matrix, p001, p101, p100, p000, color, alpha, budget)
    }

    /**
     * Draws a strip that faces the camera: the side vector is perpendicular to both the segment
     * and the direction toward the camera from its midpoint, and width is half the strip's width.
     * This depends on camera having been set by render.
     */
    private fun line(
        builder: BufferBuilder,
        matrix: Matrix4f,
        start: Vec3,
        end: Vec3,
        width: Double,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        // Stops zero-length segments from producing a zero forward vector.
        if (start.m_82557_(end) < 1.0e-9) return
        val forward = end.m_82546_(start).m_82541_()
        val toCamera = camera.m_82546_(start.m_82549_(end).m_82490_(0.5)).m_82541_()
        var side = forward.m_82537_(toCamera)
        // When the view lines up with the segment, the cross product vanishes, so +Y is used
        // instead.
        if (side.m_82556_() < 1.0e-8) side = forward.m_82537_(Vec3(0.0, 1.0, 0.0))
        side = side.m_82541_().m_82490_(width)
        quad(builder, matrix, start.m_82546_(side), start.m_82549_(side), end.m_82549_(side), end.m_82546_(side), color, alpha, budget)
    }

    /**
     * Splits the quad into triangles a-b-c and a-c-d. The budget is checked for all six vertices
     * at once, so a quad is either drawn whole or not at all.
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
        // At 0.002 or below, alpha × 255 truncates to 0, so these primitives would be invisible
        // anyway and they are not counted against the budget.
        if (alpha <= 0.002 || !budget.take(6)) return
        vertex(builder, matrix, a, color, alpha)
        vertex(builder, matrix, b, color, alpha)
        vertex(builder, matrix, c, color, alpha)
        vertex(builder, matrix, a, color, alpha)
        vertex(builder, matrix, c, color, alpha)
        vertex(builder, matrix, d, color, alpha)
    }

    private fun tri(
        builder: BufferBuilder,
        matrix: Matrix4f,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        color: Rgb,
        alpha: Double,
        budget: Budget
    ) {
        if (alpha <= 0.002 || !budget.take(3)) return
        vertex(builder, matrix, a, color, alpha)
        vertex(builder, matrix, b, color, alpha)
        vertex(builder, matrix, c, color, alpha)
    }

    /**
     * Positions are made relative to the camera set in render before being converted to float,
     * which keeps precision at large world coordinates. Alpha is clamped and scaled to 0–255 with
     * truncation, so 0.5 becomes 127.
     */
    private fun vertex(builder: BufferBuilder, matrix: Matrix4f, point: Vec3, color: Rgb, alpha: Double) {
        builder.m_252986_(
            matrix,
            (point.f_82479_ - camera.f_82479_).toFloat(),
            (point.f_82480_ - camera.f_82480_).toFloat(),
            (point.f_82481_ - camera.f_82481_).toFloat()
        ).m_6122_(color.r, color.g, color.b, (alpha.coerceIn(0.0, 1.0) * 255).toInt()).m_5752_()
    }

    /**
     * Returns two unit vectors perpendicular to the axis and to each other, built by crossing the
     * axis with +Y. +X is used instead when the axis is nearly vertical.
     */
    private fun basis(axis: Vec3): Pair<Vec3, Vec3> {
        val n = axis.m_82541_()
        var u = n.m_82537_(Vec3(0.0, 1.0, 0.0))
        if (u.m_82556_() < 1.0e-8) u = n.m_82537_(Vec3(1.0, 0.0, 0.0))
        u = u.m_82541_()
        val v = n.m_82537_(u).m_82541_()
        return u to v
    }

    /**
     * Converts a nanoTime difference to seconds, clamped at 0. The two functions below do the same
     * for the other record types.
     */
    private fun age(now: Long, shot: Shot) = (now - shot.born).coerceAtLeast(0L) / 1_000_000_000.0

    private fun chargeAge(now: Long, charge: Charge) =
        (now - charge.born).coerceAtLeast(0L) / 1_000_000_000.0

    private fun victimAge(now: Long, entity: VictimDissolve) =
        (now - entity.born).coerceAtLeast(0L) / 1_000_000_000.0

    /**
     * Clamps the input to 0 to 1 and applies 3x² - 2x³. For example, 0.25 gives 0.15625 and 0.5
     * gives 0.5.
     */
    private fun smooth(value: Double): Double {
        val x = value.coerceIn(0.0, 1.0)
        return x * x * (3.0 - 2.0 * x)
    }

    /**
     * Returns a repeatable value in [-1, 1) from seed, index and channel by mixing them with
     * xor-shift and multiply steps. It then takes the top 53 bits as a fraction of 2^53 and maps
     * that to the signed range, so equal inputs always give equal outputs.
     */
    private fun hashSigned(seed: Long, index: Int, channel: Int): Double {
        var z = seed xor (index * -7046029254386353131L) xor (channel * -3335678366873096957L)
        z = (z xor (z ushr 30)) * -4658895280553007687L
        z = (z xor (z ushr 27)) * -7723592293110705685L
        val unit = ((z xor (z ushr 31)) ushr 11).toDouble() / (1L shl 53).toDouble()
        return unit * 2.0 - 1.0
    }

    /**
     * Checks that all three coordinates are finite, rejecting NaN and infinite values.
     */
    private fun Vec3.finite() = f_82479_.isFinite() && f_82480_.isFinite() && f_82481_.isFinite()
}
