/*
 * Client particle that draws a flickering, forked arc as strips of coloured triangles. The
 * constructor seeds a RandomSource from the spawn coordinates and builds fixed paths once: a
 * jagged trunk along (dx, dy, dz) and two branches forking off it, plus per-point width noise.
 * Each render call bends those paths with time-based value noise in animate. renderRibbon then
 * turns each path into a wide faint strip and a narrow bright one, whose opacity falls to zero as
 * f_107224_ approaches f_107225_. RADIO_ARC_RENDER_TYPE sets additive blending for these triangles
 * and restores the state afterwards.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.blaze3d.vertex.VertexFormat
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin
import net.minecraft.client.Camera
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.texture.TextureManager
import net.minecraft.util.RandomSource
import net.minecraft.world.phys.Vec3

class AlastorArcParticle(
    level: ClientLevel,
    x: Double,
    y: Double,
    z: Double,
    dx: Double,
    dy: Double,
    dz: Double,
) : Particle(level, x, y, z) {

    private companion object {
        val RADIO_ARC_RENDER_TYPE = object : ParticleRenderType {
            // Additive blending (SRC_ALPHA, ONE) makes overlapping strips brighten each other, and
            // culling is turned off so both faces draw; TRIANGLES mode fits the three vertices
            // that triangle emits.
            override fun m_6505_(builder: BufferBuilder, textureManager: TextureManager) {
                RenderSystem.enableBlend()
                RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE,
                )
                RenderSystem.disableCull()
                RenderSystem.setShader { GameRenderer.m_172811_() }
                builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)
            }

            // Blend and cull are reset after m_85914_ so later rendering does not inherit this
            // state.
            override fun m_6294_(tesselator: Tesselator) {
                tesselator.m_85914_()
                RenderSystem.disableBlend()
                RenderSystem.enableCull()
            }
        }

    }

    /**
     * Kotlin's infix xor binds looser than *, so this is xBits xor (yBits*31) xor (zBits*17); the
     * same spawn coordinates give the same seed and so an identical arc and flicker.
     */
    private val seed = java.lang.Double.doubleToLongBits(x) xor
        java.lang.Double.doubleToLongBits(y) * 31L xor
        java.lang.Double.doubleToLongBits(z) * 17L
    private val arcRandom = RandomSource.m_216335_(seed)

    private val axis: Vec3
    private val basisA: Vec3
    private val basisB: Vec3
    private val trunk: List<Vec3>
    private val branches: List<List<Vec3>>
    private val phase: List<Double>
    private val edgeNoise: List<Double>

    init {
        val direction = Vec3(dx, dy, dz)
        // A direction whose m_82556_ is at most 0.0025, including (0,0,0), falls back to (0,1,0).
        axis = if (direction.m_82556_() > 0.0025) direction.m_82541_() else Vec3(0.0, 1.0, 0.0)

        val lateral = axis.m_82537_(Vec3(0.0, 1.0, 0.0))
        // Uses (1,0,0) instead when the product with (0,1,0) comes out too small to use.
        basisA = if (lateral.m_82556_() >= 0.0025) lateral.m_82541_() else axis.m_82537_(Vec3(1.0, 0.0, 0.0)).m_82541_()
        basisB = axis.m_82537_(basisA).m_82541_()

        // With 15 segments the trunk has 15 points and ends at the axis scaled by 2.35.
        trunk = buildPath(Vec3.f_82478_, axis.m_82490_(2.35), segments = 15, bend = 0.24)
        // The forks sit at trunk indices 5 and 10, both within 0..14; each branch end moves 0.22
        // to 0.40 along the axis and up to ±0.675 along each basis.
        branches = listOf(5, 10).map { fork ->
            val start = trunk[fork]
            val end = start
                .m_82549_(axis.m_82490_(0.22 + arcRandom.m_188500_() * 0.18))
                .m_82549_(basisA.m_82490_((arcRandom.m_188500_() - 0.5) * 1.35))
                .m_82549_(basisB.m_82490_((arcRandom.m_188500_() - 0.5) * 1.35))
            buildPath(start, end, segments = 6, bend = 0.10)
        }
        phase = List(trunk.size) { arcRandom.m_188500_() * PI * 2.0 }
        // Width multipliers in [0.62, 1.38), one per trunk point.
        edgeNoise = List(trunk.size) { 0.62 + arcRandom.m_188500_() * 0.76 }

        f_107225_ = 14 + arcRandom.m_188503_(5)
        f_107219_ = false
    }

    private fun buildPath(start: Vec3, end: Vec3, segments: Int, bend: Double): List<Vec3> {
        val result = mutableListOf<Vec3>()
        result += start
        // For segments=15, i runs 1..13 and t=i/14; the envelope peaks at i=7 (t=0.5) at the full
        // bend of 0.24, giving jitter of up to ±0.24 per basis, while start and end are added
        // without any offset.
        for (i in 1 until segments - 1) {
            val t = i.toDouble() / (segments - 1)
            val envelope = sin(t * PI) * bend
            val point = start.m_165921_(end, t)
                .m_82549_(basisA.m_82490_((arcRandom.m_188500_() - 0.5) * envelope * 2.0))
                .m_82549_(basisB.m_82490_((arcRandom.m_188500_() - 0.5) * envelope * 2.0))
            result += point
        }
        result += end
        return result
    }

    override fun m_7556_(): ParticleRenderType = RADIO_ARC_RENDER_TYPE

    override fun m_5989_() {
        super.m_5989_()
        // Example: with f_107224_=7 and f_107225_=14 this gives 0.5, clamped to [0, 1].
        f_107230_ = (1f - f_107224_.toFloat() / f_107225_).coerceIn(0f, 1f)
    }

    override fun m_5744_(buffer: VertexConsumer, camera: Camera, partialTick: Float) {
        val time = f_107224_.toDouble() + partialTick
        // Example: with f_107225_=14 and time=7, lifeFade is 0.5, so the wide trunk strip draws at
        // 0.13 and the narrow one at 0.5.
        val lifeFade = (1.0 - time / f_107225_).coerceIn(0.0, 1.0)
        val cameraRelative = Vec3(
            f_107209_ + (f_107212_ - f_107209_) * partialTick,
            f_107210_ + (f_107213_ - f_107210_) * partialTick,
            f_107211_ + (f_107214_ - f_107211_) * partialTick,
        ).m_82546_(camera.m_90583_())

        // Animated once and shared by both strips so the faint and bright strips stay aligned;
        // only their flicker time differs.
        val trunkPath = animate(trunk, time, amplitude = 0.16)
        renderRibbon(buffer, trunkPath, cameraRelative, time, width = 0.125, opacity = lifeFade * 0.26, red = 12, green = 132, blue = 47)
        renderRibbon(buffer, trunkPath, cameraRelative, time * 1.75, width = 0.034, opacity = lifeFade, red = 188, green = 255, blue = 210)

        branches.forEachIndexed { index, branch ->
            val branchPath = animate(branch, time + index * 0.73, amplitude = 0.085)
            renderRibbon(buffer, branchPath, cameraRelative, time, width = 0.064, opacity = lifeFade * 0.20, red = 10, green = 110, blue = 38)
            renderRibbon(buffer, branchPath, cameraRelative, time * 1.6, width = 0.018, opacity = lifeFade * 0.78, red = 174, green = 255, blue = 195)
        }
    }

    private fun animate(path: List<Vec3>, time: Double, amplitude: Double): List<Vec3> =
        path.mapIndexed { index, point ->
            val t = index.toDouble() / path.lastIndex.coerceAtLeast(1)
            val envelope = sin(t * PI) * amplitude
            point
                .m_82549_(basisA.m_82490_(valueNoise(index, time * 0.78, 17) * envelope))
                .m_82549_(basisB.m_82490_(valueNoise(index, time * 1.21, 53) * envelope * 0.72))
        }

    private fun renderRibbon(
        buffer: VertexConsumer,
        path: List<Vec3>,
        origin: Vec3,
        time: Double,
        width: Double,
        opacity: Double,
        red: Int,
        green: Int,
        blue: Int,
    ) {
        // Nothing is drawn once the fade has reached zero.
        if (opacity <= 0.0) return
        val viewAxis = origin.m_82541_().takeIf { it.m_82556_() >= 0.001 } ?: Vec3(0.0, 0.0, 1.0)
        val left = ArrayList<Vec3>(path.size)
        val right = ArrayList<Vec3>(path.size)

        for (i in path.indices) {
            // Neighbour indices are clamped, so the first and last points use a one-sided
            // difference.
            val tangent = path[(i + 1).coerceAtMost(path.lastIndex)]
                .m_82546_(path[(i - 1).coerceAtLeast(0)])
                .m_82541_()
            var side = viewAxis.m_82537_(tangent)
            // Falls back to basisA when the product is too small to give a usable side.
            if (side.m_82556_() < 0.001) side = basisA
            // breathing ranges from 0.44 to 1.04.
            val breathing = 0.74 + 0.30 * valueNoise(i, time * 1.9, 91)
            side = side.m_82541_().m_82490_(width * edgeNoise[i % edgeNoise.size] * breathing)
            left += path[i].m_82549_(origin).m_82549_(side)
            right += path[i].m_82549_(origin).m_82546_(side)
        }

        // Each segment i..i+1 becomes two triangles, with the diagonal alternating between even
        // and odd i; 15 points give 14 segments, 28 triangles and 84 vertices.
        for (i in 0 until path.lastIndex) {
            val along = i.toDouble() / path.lastIndex
            // charge stays in [0.42, 1.00], and the along term gives each segment a different
            // noise time.
            val charge = 0.42 + 0.29 * (valueNoise(i, time * 3.1 - along * 0.8, 131) + 1.0)
            val segmentOpacity = opacity * charge
            if (i % 2 == 0) {
                triangle(buffer, left[i], right[i], left[i + 1], segmentOpacity, red, green, blue)
                triangle(buffer, right[i], right[i + 1], left[i + 1], segmentOpacity, red, green, blue)
            } else {
                triangle(buffer, left[i], right[i], right[i + 1], segmentOpacity, red, green, blue)
                triangle(buffer, left[i], right[i + 1], left[i + 1], segmentOpacity, red, green, blue)
            }
        }
    }

    private fun triangle(buffer: VertexConsumer, a: Vec3, b: Vec3, c: Vec3, opacity: Double, r: Int, g: Int, blue: Int) {
        // Opacity is scaled to 0..255 and clamped, so values above 1 saturate.
        val alpha = (opacity * 255.0).toInt().coerceIn(0, 255)
        buffer.triangleVertex(r, g, blue, alpha, a)
        buffer.triangleVertex(r, g, blue, alpha, b)
        buffer.triangleVertex(r, g, blue, alpha, c)
    }

    private fun valueNoise(point: Int, time: Double, channel: Int): Double {
        // floor keeps blend in [0, 1) for negative times too: -0.3 gives frame -1 and blend 0.7.
        val frame = floor(time).toLong()
        val blend = time - frame
        // Smoothstep: time 2.5 gives blend 0.5, smooth 0.5, the midpoint of the hashes for frames
        // 2 and 3.
        val smooth = blend * blend * (3.0 - 2.0 * blend)
        val a = hashNoise(point, frame, channel)
        val b = hashNoise(point, frame + 1, channel)
        return a + (b - a) * smooth
    }

    // Deterministic hash of (seed, frame, point, channel) mapped into [-1, 1].
    private fun hashNoise(point: Int, frame: Long, channel: Int): Double {
        var value = seed xor
            (frame * -7046029254386353131L) xor
            (point * 2654435769L) xor
            channel.toLong()
        value = value xor (value ushr 33)
        value *= -49064778989728563L
        value = value xor (value ushr 29)
        return ((value ushr 11).toDouble() / 9_007_199_254_740_992.0) * 2.0 - 1.0
    }

    private fun VertexConsumer.triangleVertex(r: Int, g: Int, b: Int, alpha: Int, point: Vec3) {
        m_5483_(point.f_82479_, point.f_82480_, point.f_82481_).m_6122_(r, g, b, alpha).m_5752_()
    }
}
