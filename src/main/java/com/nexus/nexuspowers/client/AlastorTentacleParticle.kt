/*
 * Draws a particle as a curving tube that grows out from its spawn point and then fades. Each
 * frame, m_5744_ derives growth and fade from the particle's age. It then bends a cubic Bézier
 * spine from four control points and sweeps a seven-sided ring along it. Every band between rings
 * is emitted through quad as two triangles. The direction, curl side, reach and phase are fixed at
 * construction: the curl side comes from a seed built from the spawn x and z bits, and reach and
 * phase from a RandomSource built on that seed. TENTACLE_RENDER_TYPE opens the buffer in triangle
 * mode with blending on and culling off, and its end step switches both back.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.blaze3d.vertex.VertexFormat

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

import net.minecraft.client.Camera
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.ParticleRenderType
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.texture.TextureManager
import net.minecraft.util.RandomSource
import net.minecraft.world.phys.Vec3

class AlastorTentacleParticle(
    level: ClientLevel,
    x: Double,
    y: Double,
    z: Double,
    dx: Double,
    dy: Double,
    dz: Double,
) : Particle(level, x, y, z) {
    /**
     * The seed mixes the raw bit patterns of x and z, and its lowest bit picks curlSide.
     */
    private val seed = x.toBits() xor z.toBits()
    private val tentacleRandom = RandomSource.m_216335_(seed)

    // Uses the transmitted direction, otherwise the look direction of the nearest player
    private val forward: Vec3 = run {
        val transmitted = Vec3(dx, dy, dz)
        // Below 0.0025 the transmitted vector counts as absent. The player with the smallest
        // m_82557_ value to the spawn point then supplies the direction, and (0, 0, 1) is used
        // when no player is found.
        if (transmitted.m_82556_() > 0.0025) {
            transmitted.m_82541_()
        } else {
            Minecraft.m_91087_().f_91073_
                ?.m_6907_()
                ?.minByOrNull { it.m_20182_().m_82557_(Vec3(x, y, z)) }
                ?.m_20154_()
                ?.m_82541_()
                ?: Vec3(0.0, 0.0, 1.0)
        }
    }
    /**
     * The middle coordinate is zeroed, so right has no vertical part whatever forward's is.
     */
    private val right = Vec3(-forward.f_82481_, 0.0, forward.f_82479_).m_82541_()
    /**
     * An even seed gives 1.0 and an odd seed gives -1.0, mirroring the whole curve sideways.
     */
    private val curlSide = if ((seed and 1L) == 0L) 1.0 else -1.0
    private val reach = 9.5 + tentacleRandom.m_188500_() * 1.6
    private val phase = tentacleRandom.m_188500_() * Math.PI * 2.0

    init {
        f_107225_ = 28
        f_107219_ = false
    }

    override fun m_7556_(): ParticleRenderType = TENTACLE_RENDER_TYPE

    override fun m_5744_(buffer: VertexConsumer, camera: Camera, partialTick: Float) {
        val time = f_107224_.toDouble() + partialTick
        // Growth eases out cubically: progress 0.5 gives 1 - 0.5^3 = 0.875, so most of the length
        // appears early.
        val progress = (time / 8.0).coerceIn(0.0, 1.0)
        val growth = 1.0 - (1.0 - progress).pow(3.0)
        // With 28, fade stays 1 until time 21, is 0.5 at 24.5 and reaches 0 at 28.
        val fade = ((f_107225_.toDouble() - time) / 7.0).coerceIn(0.0, 1.0)
        // The position is interpolated by partialTick and the camera position is subtracted, so
        // all vertices are emitted relative to the camera.
        val origin = Vec3(
            f_107209_ + (f_107212_ - f_107209_) * partialTick,
            f_107210_ + (f_107213_ - f_107210_) * partialTick,
            f_107211_ + (f_107214_ - f_107211_) * partialTick,
        ).m_82546_(camera.m_90583_())

        // p0 is the base and p1 hooks backward and sideways. p2 and p3 scale with growth, so at
        // full growth the tip lies reach units along forward.
        val p0 = Vec3.f_82478_
        val p1 = forward.m_82490_(-1.05).m_82549_(right.m_82490_(curlSide * 1.1)).m_82520_(0.0, 0.45, 0.0)
        val p2 = forward.m_82490_(1.55 * growth).m_82549_(right.m_82490_(curlSide * 2.05 * (1.0 - growth * 0.35))).m_82520_(0.0, 1.15, 0.0)
        val p3 = forward.m_82490_(reach * growth).m_82549_(right.m_82490_(curlSide * 0.25)).m_82520_(0.0, 0.15, 0.0)

        val rings = 26
        val sides = 7
        // 26 rings give 27 samples from t = 0 to t = 1 inclusive, so the end rings sit exactly on
        // p0 and p3.
        val spine = (0..rings).map { bezier(p0, p1, p2, p3, it.toDouble() / rings.toDouble()) }
        val ringVertices = ArrayList<List<Vec3>>(rings + 1)

        for (i in 0..rings) {
            val t = i.toDouble() / rings.toDouble()
            val tangent = bezierTangent(p0, p1, p2, p3, t).m_82541_()
            // This builds a ring frame around the tangent. If the result measures under 0.001,
            // right is used instead so the frame never collapses to zero.
            var normal = tangent.m_82537_(Vec3(0.0, 1.0, 0.0))
            if (normal.m_82556_() < 0.001) normal = right
            normal = normal.m_82541_()
            val binormal = tangent.m_82537_(normal).m_82541_()
            val pulse = 1.0 + sin(time * 0.55 + t * 9.0 + phase) * 0.045
            // The radius tapers from 0.267 at the base to 0.012 at the tip, scaled by a pulse
            // between 0.955 and 1.045.
            val radius = (0.255 * (1.0 - t).pow(0.68) + 0.012) * pulse
            val ring = (0 until sides).map { side ->
                val angle = side.toDouble() / sides.toDouble() * Math.PI * 2.0 + time * 0.07
                spine[i].m_82549_(origin)
                    .m_82549_(normal.m_82490_(cos(angle) * radius))
                    .m_82549_(binormal.m_82490_(sin(angle) * radius))
            }
            ringVertices.add(ring)
        }

        for (ring in 0 until rings) {
            for (side in 0 until sides) {
                // The last side wraps to side 0 and closes the tube.
                val nextSide = (side + 1) % sides
                val a = ringVertices[ring][side]
                val b = ringVertices[ring][nextSide]
                val c = ringVertices[ring + 1][nextSide]
                val d = ringVertices[ring + 1][side]
                quad(buffer, a, b, c, d, fade * 0.96, 5, 12, 7)
                // Cells where ring + side is a multiple of 5 get a green overlay. Its charge runs
                // from 0 to 1 and travels along the ring index over time.
                if ((ring + side) % 5 == 0) {
                    val charge = (sin(ring * 0.85 - time * 2.2) + 1.0) * 0.5
                    quad(buffer, a, b, c, d, fade * charge * 0.48, 39, 184, 72)
                }
            }
        }
    }

    /**
     * These are the cubic Bernstein weights, which sum to 1, so t = 0 yields a and t = 1 yields d.
     */
    private fun bezier(a: Vec3, b: Vec3, c: Vec3, d: Vec3, t: Double): Vec3 {
        val u = 1.0 - t
        return a.m_82490_(u * u * u)
            .m_82549_(b.m_82490_(3.0 * u * u * t))
            .m_82549_(c.m_82490_(3.0 * u * t * t))
            .m_82549_(d.m_82490_(t * t * t))
    }

    /**
     * This is the derivative of the cubic in bezier, used only for its direction after
     * normalising.
     */
    private fun bezierTangent(a: Vec3, b: Vec3, c: Vec3, d: Vec3, t: Double): Vec3 {
        val u = 1.0 - t
        return b.m_82546_(a).m_82490_(3.0 * u * u)
            .m_82549_(c.m_82546_(b).m_82490_(6.0 * u * t))
            .m_82549_(d.m_82546_(c).m_82490_(3.0 * t * t))
    }

    /**
     * Six vertices make two triangles, a-b-c and a-c-d, because the render type opens the buffer
     * in TRIANGLES mode. Example: opacity 0.96 gives alpha 244.
     */
    private fun quad(buffer: VertexConsumer, a: Vec3, b: Vec3, c: Vec3, d: Vec3, opacity: Double, r: Int, g: Int, bl: Int) {
        val alpha = (opacity * 255.0).toInt().coerceIn(0, 255)
        buffer.m_5483_(a.f_82479_, a.f_82480_, a.f_82481_).m_6122_(r, g, bl, alpha).m_5752_()
        buffer.m_5483_(b.f_82479_, b.f_82480_, b.f_82481_).m_6122_(r, g, bl, alpha).m_5752_()
        buffer.m_5483_(c.f_82479_, c.f_82480_, c.f_82481_).m_6122_(r, g, bl, alpha).m_5752_()
        buffer.m_5483_(a.f_82479_, a.f_82480_, a.f_82481_).m_6122_(r, g, bl, alpha).m_5752_()
        buffer.m_5483_(c.f_82479_, c.f_82480_, c.f_82481_).m_6122_(r, g, bl, alpha).m_5752_()
        buffer.m_5483_(d.f_82479_, d.f_82480_, d.f_82481_).m_6122_(r, g, bl, alpha).m_5752_()
    }

    private companion object {
        val TENTACLE_RENDER_TYPE: ParticleRenderType = object : ParticleRenderType {
            override fun m_6505_(builder: BufferBuilder, textureManager: TextureManager) {
                RenderSystem.enableBlend()
                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA)
                // Culling is off so that the tube faces stay visible from either side.
                RenderSystem.disableCull()
                RenderSystem.setShader { GameRenderer.m_172811_() }
                builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_)
            }

            override fun m_6294_(tesselator: Tesselator) {
                tesselator.m_85914_()
                // Blend and cull are restored here after drawing, undoing the begin step.
                RenderSystem.disableBlend()
                RenderSystem.enableCull()
            }
        }
    }
}
