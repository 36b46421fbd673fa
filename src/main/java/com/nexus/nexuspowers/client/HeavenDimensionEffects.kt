/*
 * Draws a fully procedural sky for a custom dimension, and tints its fog and lightmap. renderSky
 * first sets render state, then draws five layers in a fixed order: a gradient dome, twinkling
 * stars, drifting cloud bands, arcs and a pulsing eye. Each layer builds quads in its own buffer
 * and uploads them before the next layer begins. Depth testing is off, so later layers paint over
 * earlier ones, and call order alone decides what appears in front. The shared helpers ribbon,
 * circleXY and vertex turn line segments into quads. Tick time plus partial tick drives all
 * animation.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.platform.GlStateManager
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.BufferBuilder
import com.mojang.blaze3d.vertex.BufferUploader
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.Tesselator
import com.mojang.blaze3d.vertex.VertexFormat
import net.minecraft.client.Camera
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.DimensionSpecialEffects
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * A mathematically painted celestial vault. It uses only quad-based custom geometry and
 * avoids vanilla sky textures.
 */
internal class HeavenDimensionEffects : DimensionSpecialEffects(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false) {

    /**
     * Ignores the incoming color and returns a fixed base raised by brightness: brightness 0 gives
     * (0.76, 0.69, 0.94) and brightness 1 gives (0.94, 0.89, 1.00).
     */
    override fun m_5927_(color: Vec3, brightness: Float): Vec3 = Vec3(
        0.76 + brightness * 0.18,
        0.69 + brightness * 0.20,
        0.94 + brightness * 0.06
    )

    override fun m_5781_(x: Int, z: Int): Boolean = false
    override fun m_7518_(timeOfDay: Float, partialTick: Float): FloatArray? = null
    /**
     * Returning true marks clouds as handled, so no vanilla clouds are drawn; the only cloud
     * shapes come from cloudStrata.
     */
    override fun renderClouds(level: ClientLevel, ticks: Int, partialTick: Float, poseStack: PoseStack, camX: Double, camY: Double, camZ: Double, projectionMatrix: Matrix4f): Boolean = true

    override fun renderSky(level: ClientLevel, ticks: Int, partialTick: Float, poseStack: PoseStack, camera: Camera, projectionMatrix: Matrix4f, isFoggy: Boolean, setupFog: Runnable): Boolean {
        setupFog.run()
        // The sky writes no depth, so it cannot hide world geometry drawn afterwards, and its
        // layers stack purely in call order.
        RenderSystem.depthMask(false)
        RenderSystem.disableDepthTest()
        RenderSystem.disableCull()
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        val matrix = poseStack.m_85850_().m_252922_()
        // Adding the partial tick keeps motion smooth between ticks; for example, tick 100 at
        // partialTick 0.5 gives time 100.5.
        val time = ticks + partialTick
        try {
            dome(matrix)
            stars(matrix, time)
            cloudStrata(matrix, time)
            orbitalArcs(matrix, time)
            radiantEye(matrix, time)
        } finally {
            // Runs even if a layer throws, returning color, blend, culling and depth to their
            // defaults so later rendering does not inherit sky state.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.enableCull()
            RenderSystem.enableDepthTest()
            RenderSystem.depthMask(true)
        }
        // True marks the sky as fully drawn here, so no vanilla sky is added.
        return true
    }

    override fun adjustLightmapColors(level: ClientLevel, partialTicks: Float, skyDarken: Float, blockLightRedFlicker: Float, skyLight: Float, pixelX: Int, pixelY: Int, colors: Vector3f) {
        // Applies a per-channel gain plus offset, capped at 1: (0.5, 0.5, 0.5) becomes (0.64,
        // 0.60, 0.67), and black becomes (0.12, 0.09, 0.13), so a zero channel never stays zero.
        colors.set(
            (colors.x * 1.04f + 0.12f).coerceAtMost(1f),
            (colors.y * 1.02f + 0.09f).coerceAtMost(1f),
            (colors.z * 1.08f + 0.13f).coerceAtMost(1f)
        )
    }

    private fun dome(matrix: Matrix4f) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        val b = Tesselator.m_85913_().m_85915_()
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        val radius = 165.0
        val latitudes = 16
        for (lat in 0 until latitudes) {
            // Elevation runs from -0.48π to +0.48π in 16 steps of 0.06π, stopping short of both
            // poles.
            val e0 = -PI * 0.48 + lat * PI * 0.96 / latitudes
            val e1 = -PI * 0.48 + (lat + 1) * PI * 0.96 / latitudes
            val y0 = sin(e0) * radius
            val y1 = sin(e1) * radius
            val r0 = cos(e0) * radius
            val r1 = cos(e1) * radius
            // Colors depend only on height, so one band's upper color equals the next band's lower
            // color and the gradient stays seamless.
            val c0 = skyColor(sin(e0))
            val c1 = skyColor(sin(e1))
            for (i in 0 until SEGMENTS) {
                val a0 = i * PI * 2.0 / SEGMENTS
                val a1 = (i + 1) * PI * 2.0 / SEGMENTS
                vertex(b, matrix, sin(a0) * r0, y0, cos(a0) * r0, c0)
                vertex(b, matrix, sin(a1) * r0, y0, cos(a1) * r0, c0)
                vertex(b, matrix, sin(a1) * r1, y1, cos(a1) * r1, c1)
                vertex(b, matrix, sin(a0) * r1, y1, cos(a0) * r1, c1)
            }
        }
        // Sends all 16 × 80 = 1280 dome quads in a single upload before the stars start their own
        // buffer.
        BufferUploader.m_231202_(b.m_231175_())
    }

    private fun skyColor(vertical: Double): IntArray {
        // Maps the sine of elevation to a blend factor: -0.3 or lower gives the pure horizon color
        // and 1.0 gives the zenith. For example, 0.35 gives t = 0.5, which blends to (142, 118,
        // 171, 255).
        val t = ((vertical + 0.30) / 1.30).coerceIn(0.0, 1.0)
        val horizon = intArrayOf(255, 169, 188, 255)
        val zenith = intArrayOf(30, 67, 155, 255)
        return blend(horizon, zenith, t.toFloat())
    }

    private fun stars(matrix: Matrix4f, time: Float) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        // Additive blending means stars only brighten what lies behind them, scaled by their
        // alpha; the default blend is restored after upload.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
        val b = Tesselator.m_85913_().m_85915_()
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        repeat(210) { i ->
            val a = pseudo(i * 19 + 3) * PI * 2.0
            // Elevation spans 0.18 to 1.30 radians, above the horizon and below the zenith, on a
            // radius-151 shell inside the radius-165 dome.
            val elevation = 0.18 + pseudo(i * 47 + 11) * 1.12
            val r = cos(elevation) * 151
            val x = sin(a) * r
            val y = sin(elevation) * 151
            val z = cos(a) * r
            val size = 0.16 + pseudo(i * 71) * 0.45
            // Alpha swings between 125 and 230, and the phase offset i keeps stars twinkling out
            // of step.
            val alpha = (125 + 105 * (0.5 + 0.5 * sin(time * 0.025 + i))).toInt()
            val c = if (i % 5 == 0) intArrayOf(122, 245, 255, alpha) else intArrayOf(255, 245, 216, alpha)
            // Each star is a diamond in the XY plane, twice as tall as it is wide.
            vertex(b, matrix, x - size, y, z, c)
            vertex(b, matrix, x, y + size * 2, z, c)
            vertex(b, matrix, x + size, y, z, c)
            vertex(b, matrix, x, y - size * 2, z, c)
        }
        BufferUploader.m_231202_(b.m_231175_())
        RenderSystem.defaultBlendFunc()
    }

    private fun cloudStrata(matrix: Matrix4f, time: Float) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        // Four translucent colors repeat across the ten bands, drawn with the default blend that
        // stars restored.
        val colors = arrayOf(intArrayOf(91, 105, 212, 95), intArrayOf(159, 102, 221, 82), intArrayOf(255, 126, 187, 78), intArrayOf(255, 195, 154, 70))
        val b = Tesselator.m_85913_().m_85915_()
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        for (band in 0 until 10) {
            // Band radii step from 55 to 139.6, while base heights repeat 18, 25, 32, 39 every
            // four bands.
            val baseR = 55.0 + band * 9.4
            val baseY = 18.0 + band % 4 * 7.0
            val c = colors[band % colors.size]
            for (i in 0 until SEGMENTS) {
                // Outer bands drift faster; band 0 turns 0.00012 rad per tick, about 52,360 ticks
                // per revolution.
                val drift = time * (0.00012 + band * 0.000015)
                val a0 = i * PI * 2.0 / SEGMENTS + drift
                val a1 = (i + 1) * PI * 2.0 / SEGMENTS + drift
                // A 3-to-6-lobe wave of amplitude 5 plus a slowly shifting 9-lobe wave of
                // amplitude 2 keep the edge within ±7 of baseR.
                val n0 = sin(a0 * (3 + band % 4) + band) * 5 + sin(a0 * 9 - time * 0.001) * 2
                val n1 = sin(a1 * (3 + band % 4) + band) * 5 + sin(a1 * 9 - time * 0.001) * 2
                val r0 = baseR + n0
                val r1 = baseR + n1
                // Thickness cycles through 8, 11 and 14, and the outer edge sits about 7 units
                // higher, so each band is a tilted strip.
                val thick = 8.0 + band % 3 * 3
                vertex(b, matrix, sin(a0) * r0, baseY + sin(a0 * 5) * 2, cos(a0) * r0, c)
                vertex(b, matrix, sin(a1) * r1, baseY + sin(a1 * 5) * 2, cos(a1) * r1, c)
                vertex(b, matrix, sin(a1) * (r1 + thick), baseY + 7 + sin(a1 * 7) * 2, cos(a1) * (r1 + thick), c)
                vertex(b, matrix, sin(a0) * (r0 + thick), baseY + 7 + sin(a0 * 7) * 2, cos(a0) * (r0 + thick), c)
            }
        }
        BufferUploader.m_231202_(b.m_231175_())
    }

    private fun orbitalArcs(matrix: Matrix4f, time: Float) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
        val b = Tesselator.m_85913_().m_85915_()
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        repeat(3) { arc ->
            var previous = Vec3(-135.0, 30.0 + arc * 24.0, -35.0 + arc * 10.0)
            for (i in 1..72) {
                val t = i / 72.0
                // A half-sine hump across x from -135 to 135: arc 0 rises from y 30 to 100 at x 0,
                // and arc 2 rises from 78 to 134.
                val current = Vec3(-135.0 + t * 270.0, 30.0 + arc * 24.0 + sin(t * PI) * (70 - arc * 7), -35.0 + arc * 10.0)
                // Later arcs are dimmer (alpha 95, 83, 71) and thinner (half-width 1.15, 0.97,
                // 0.79).
                val c = intArrayOf(255, 245, 184, 95 - arc * 12)
                ribbon(b, matrix, previous, current, 1.15 - arc * 0.18, c)
                previous = current
            }
        }
        BufferUploader.m_231202_(b.m_231175_())
        RenderSystem.defaultBlendFunc()
    }

    private fun radiantEye(matrix: Matrix4f, time: Float) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
        val b = Tesselator.m_85913_().m_85915_()
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        // All eye geometry lies in the plane z = -145.
        val center = Vec3(0.0, 38.0, -145.0)
        // Alpha pulses between 115 and 185 over about 349 ticks; the pupil adds 30, reaching at
        // most 215.
        val pulse = (150 + sin(time * 0.018) * 35).toInt()
        val gold = intArrayOf(255, 242, 175, pulse)
        // Both lids start at the left corner and rejoin at the right, bulging 17 units above and
        // below the center.
        var top = center.m_82520_(-38.0, 0.0, 0.0)
        var bottom = top
        for (i in 1..64) {
            val t = i / 64.0
            val x = -38.0 + 76.0 * t
            val nt = center.m_82520_(x, sin(t * PI) * 17.0, 0.0)
            val nb = center.m_82520_(x, -sin(t * PI) * 17.0, 0.0)
            ribbon(b, matrix, top, nt, 0.75, gold)
            ribbon(b, matrix, bottom, nb, 0.75, gold)
            top = nt
            bottom = nb
        }
        circleXY(b, matrix, center, 11.0, 0.8, gold)
        val bright = intArrayOf(255, 255, 235, pulse + 30)
        circleXY(b, matrix, center, 4.0, 1.2, bright)
        repeat(12) { i ->
            val a = i * PI * 2.0 / 12
            val p = center.m_82520_(cos(a) * 45.0, sin(a) * 28.0, 0.0)
            val q = center.m_82520_(cos(a) * 53.0, sin(a) * 34.0, 0.0)
            ribbon(b, matrix, p, q, 0.9, gold)
        }
        BufferUploader.m_231202_(b.m_231175_())
        RenderSystem.defaultBlendFunc()
    }

    /**
     * Step 80 lands back on the start point at angle 2π, closing the ring of 80 segments.
     */
    private fun circleXY(b: BufferBuilder, m: Matrix4f, c: Vec3, radius: Double, width: Double, color: IntArray) {
        var prev = c.m_82520_(radius, 0.0, 0.0)
        for (i in 1..80) {
            val a = i * PI * 2.0 / 80
            val next = c.m_82520_(cos(a) * radius, sin(a) * radius, 0.0)
            ribbon(b, m, prev, next, width, color)
            prev = next
        }
    }

    /**
     * Offsets segment a to c sideways in XY only, so the quad is 2 × width thick and z passes
     * through unchanged. For example, a (0,0) to c (10,0) with width 1 puts corners at y ±1. The
     * 0.001 floor avoids division by zero when the points share x and y.
     */
    private fun ribbon(b: BufferBuilder, m: Matrix4f, a: Vec3, c: Vec3, width: Double, color: IntArray) {
        val dx = c.f_82479_ - a.f_82479_
        val dy = c.f_82480_ - a.f_82480_
        val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001)
        val px = -dy / len * width
        val py = dx / len * width
        vertex(b, m, a.f_82479_ + px, a.f_82480_ + py, a.f_82481_, color)
        vertex(b, m, c.f_82479_ + px, c.f_82480_ + py, c.f_82481_, color)
        vertex(b, m, c.f_82479_ - px, c.f_82480_ - py, c.f_82481_, color)
        vertex(b, m, a.f_82479_ - px, a.f_82480_ - py, a.f_82481_, color)
    }

    // Deterministic integer hash mapped to the range [0, 1].
    private fun pseudo(i: Int): Double {
        var n = i * 73244475
        n = (n xor (n ushr 16)) * 73244475
        n = n xor (n ushr 16)
        // The low 16 bits give 0 to 65535, never negative; Int overflow in the multiplies wraps as
        // part of the mixing.
        return (n and 0xFFFF) / 65535.0
    }

    /**
     * Per-channel linear mix, truncated toward zero; t = 0 returns a and t = 1 returns b.
     */
    private fun blend(a: IntArray, b: IntArray, t: Float): IntArray = IntArray(4) { i -> (a[i] + (b[i] - a[i]) * t).toInt() }

    private fun vertex(b: BufferBuilder, m: Matrix4f, x: Double, y: Double, z: Double, c: IntArray) {
        // Coordinates are narrowed to Float; c must hold at least four entries, used in index
        // order.
        b.m_252986_(m, x.toFloat(), y.toFloat(), z.toFloat()).m_6122_(c[0], c[1], c[2], c[3]).m_5752_()
    }

    private companion object { const val SEGMENTS = 80 }
}
