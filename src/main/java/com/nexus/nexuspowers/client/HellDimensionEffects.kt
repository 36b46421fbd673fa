/*
 * Draws an animated sky for a dimension out of flat-colored quads, all placed in one pose matrix,
 * and then restores the render state it changed. renderSky is the entry point. It turns off depth
 * writes, depth testing and culling, turns on blending, and then calls the draw methods in a fixed
 * order. Each draw method begins a QUADS batch in the shared Tesselator buffer, adds four vertices
 * per quad through the private vertex helper, and uploads the batch before the next one begins.
 * The ribbon, circle, orbit and sphere-vertex helpers only append vertices, so a caller must have
 * begun a batch and must upload it afterwards. All motion comes from one time value, ticks plus
 * partialTick.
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

/**
 * Client-side sky effects for the hell dimension: a red dome, drifting smoke bands, the Demon Planet,
 * the heaven gate and a glowing pride pentagram, all drawn without depth testing.
 */
internal class HellDimensionEffects : DimensionSpecialEffects(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, true) {
    /**
     * m_5927_ ignores the incoming color and returns a fixed dark red scaled by glow; for
     * brightness 0 to 1, glow runs from 0.94 to 1.0, so brightness 0.5 gives glow 0.97 and red
     * 0.36 × 0.97 = 0.3492.
     */
    override fun m_5927_(color: Vec3, brightness: Float): Vec3 {
        val glow = 0.94 + brightness * 0.06
        return Vec3(0.36 * glow, 0.012 * glow, 0.035 * glow)
    }

    /**
     * Returns false for every x and z pair.
     */
    override fun m_5781_(x: Int, z: Int): Boolean = false

    /**
     * Returns null for every time of day and partial tick.
     */
    override fun m_7518_(timeOfDay: Float, partialTick: Float): FloatArray? = null

    // Returning true suppresses the vanilla cloud layer.
    override fun renderClouds(level: ClientLevel, ticks: Int, partialTick: Float, poseStack: PoseStack, camX: Double, camY: Double, camZ: Double, projectionMatrix: Matrix4f): Boolean = true

    /**
     * Runs setupFog before touching any state. The finally block restores the shader color, blend
     * function, culling, depth test and depth mask even if a draw throws, so the rest of the frame
     * is not drawn without depth. Returns true, as renderClouds does.
     */
    override fun renderSky(level: ClientLevel, ticks: Int, partialTick: Float, poseStack: PoseStack, camera: Camera, projectionMatrix: Matrix4f, isFoggy: Boolean, setupFog: Runnable): Boolean {
        setupFog.run()
        RenderSystem.depthMask(false)
        RenderSystem.disableDepthTest()
        RenderSystem.disableCull()
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()

        // Every draw method receives this same matrix, so all shapes share the pose that poseStack
        // held on entry.
        val transform = poseStack.m_85850_().m_252922_()
        val time = ticks + partialTick
        // Depth testing is off, so draw order decides overlap: the dome goes first as the
        // backdrop, and each later shape paints over what came before it.
        try {
            drawRedDome(transform)
            drawSmokeBands(transform, time)
            drawDemonPlanet(transform, time)
            drawHeavenGate(transform, time)
            drawPridePentagram(transform, time)
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
            RenderSystem.defaultBlendFunc()
            RenderSystem.disableBlend()
            RenderSystem.enableCull()
            RenderSystem.enableDepthTest()
            RenderSystem.depthMask(true)
        }
        return true
    }

    /**
     * Worked example: a red channel of 0.9 becomes 0.9 × 1.07 + 0.065 = 1.028 and is clamped to 1,
     * while a green channel of 0.9 drops to 0.9 × 0.67 + 0.006 = 0.609.
     */
    override fun adjustLightmapColors(level: ClientLevel, partialTicks: Float, skyDarken: Float, blockLightRedFlicker: Float, skyLight: Float, pixelX: Int, pixelY: Int, colors: Vector3f) {
        // Tint the lightmap toward the crimson palette, clamped to 1.
        colors.set((colors.x * 1.07F + 0.065F).coerceAtMost(1F), (colors.y * 0.67F + 0.006F).coerceAtMost(1F), (colors.z * 0.72F + 0.012F).coerceAtMost(1F))
    }

    /**
     * Builds a radius-150 sphere from 12 elevation bands of 0.08π each, running from −0.48π to
     * +0.48π, so a small cap at each pole stays open. Each band is cut into SKY_SEGMENTS quads
     * whose top edge uses ring0 and y0 and whose bottom edge uses ring1 and y1.
     */
    private fun drawRedDome(matrix: Matrix4f) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        val buffer = Tesselator.m_85913_().m_85915_()
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        val radius = 150.0
        val latitudes = 12
        for (lat in 0 until latitudes) {
            val e0 = -Math.PI * 0.48 + lat * Math.PI * 0.96 / latitudes
            val e1 = -Math.PI * 0.48 + (lat + 1) * Math.PI * 0.96 / latitudes
            val y0 = sin(e0) * radius
            val y1 = sin(e1) * radius
            val ring0 = cos(e0) * radius
            val ring1 = cos(e1) * radius
            // Glow runs from 0 to 1 across the bands, so the boundary between band 5 and band 6
            // has elevation −0.48π + 6 × 0.08π = 0 and gets the brightest domeColor.
            val topGlow = lat.toFloat() / latitudes
            val bottomGlow = (lat + 1).toFloat() / latitudes
            val top = domeColor(topGlow)
            val bottom = domeColor(bottomGlow)
            for (i in 0 until SKY_SEGMENTS) {
                val a0 = PI * 2 * i / SKY_SEGMENTS
                val a1 = PI * 2 * (i + 1) / SKY_SEGMENTS
                vertex(buffer, transform = matrix, x = sin(a0) * ring0, y = y0, z = cos(a0) * ring0, color = top)
                vertex(buffer, transform = matrix, x = sin(a1) * ring0, y = y0, z = cos(a1) * ring0, color = top)
                vertex(buffer, transform = matrix, x = sin(a1) * ring1, y = y1, z = cos(a1) * ring1, color = bottom)
                vertex(buffer, transform = matrix, x = sin(a0) * ring1, y = y1, z = cos(a0) * ring1, color = bottom)
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_())
    }

    /**
     * fire is 1 at t = 0.5 and falls linearly to 0 at t = 0 and t = 1. This gives (132, 9, 35,
     * 255) at the peak and (47, 2, 11, 255) at both ends.
     */
    private fun domeColor(t: Float): IntArray {
        val fire = 1f - kotlin.math.abs(t - 0.5f) * 2f
        return intArrayOf((47 + 85 * fire).toInt(), (2 + 7 * fire).toInt(), (11 + 24 * fire).toInt(), 255)
    }

    /**
     * Draws 8 wavy rings whose heights rise from 35 to 87.5 in steps of 7.5 and whose radii grow
     * from 43 to 99 in steps of 8. Each ring is a strip from an inner edge to a wider, higher
     * outer edge.
     */
    private fun drawSmokeBands(matrix: Matrix4f, time: Float) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.defaultBlendFunc()
        val buffer = Tesselator.m_85913_().m_85915_()
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        for (band in 0 until 8) {
            val y = 35.0 + band * 7.5
            val baseRadius = 43.0 + band * 8.0
            for (i in 0 until SKY_SEGMENTS) {
                // Higher bands turn faster: band 0 drifts 0.00035 rad per tick and band 7 drifts
                // 0.000595.
                val drift = time * (0.00035 + band * 0.000035)
                val a0 = PI * 2 * i / SKY_SEGMENTS + drift
                val a1 = PI * 2 * (i + 1) / SKY_SEGMENTS + drift
                // A band-specific wave of 3 to 6 lobes, chosen by band % 4 and shifted by band ×
                // 1.73, is added to an 11-lobe ripple that slides with time, so the radius varies
                // by up to ±7.5. Segment i's a1 equals segment i + 1's a0, so neighboring quads
                // share edges and the ring stays closed.
                val wave = sin(a0 * (3 + band % 4) + band * 1.73) * 5.5 + sin(a0 * 11.0 - time * 0.002) * 2.0
                val wave1 = sin(a1 * (3 + band % 4) + band * 1.73) * 5.5 + sin(a1 * 11.0 - time * 0.002) * 2.0
                val r0 = baseRadius + wave
                val r1 = baseRadius + wave1
                // Thickness cycles through 9, 12.5 and 16. Alpha rises from 28 at band 0 to 56 at
                // band 7, and the outer edge adds 18 on top of that.
                val thickness = 9.0 + (band % 3) * 3.5
                val alpha = 28 + band * 4
                vertex(buffer, transform = matrix, x = sin(a0) * r0, y = y + sin(a0 * 5.0 + band) * 3.0, z = cos(a0) * r0, color = intArrayOf(5, 0, 4, alpha))
                vertex(buffer, transform = matrix, x = sin(a1) * r1, y = y + sin(a1 * 5.0 + band) * 3.0, z = cos(a1) * r1, color = intArrayOf(5, 0, 4, alpha))
                vertex(buffer, transform = matrix, x = sin(a1) * (r1 + thickness), y = y + 4.5 + sin(a1 * 7.0) * 2.0, z = cos(a1) * (r1 + thickness), color = intArrayOf(15, 1, 8, alpha + 18))
                vertex(buffer, transform = matrix, x = sin(a0) * (r0 + thickness), y = y + 4.5 + sin(a0 * 7.0) * 2.0, z = cos(a0) * (r0 + thickness), color = intArrayOf(15, 1, 8, alpha + 18))
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_())
    }

    /**
     * The SRC_ALPHA, ONE blend adds this shape's color to what is already drawn, so it can only
     * brighten the sky.
     */
    private fun drawPridePentagram(matrix: Matrix4f, time: Float) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
        // The sine term swings pulse between 122 and 198, with a period of about 393 ticks.
        val pulse = (160 + sin(time * 0.016) * 38).toInt().coerceIn(110, 205)
        // Places five points on a radius-83 circle at height 116, starting at −90° and stepping
        // 72°.
        val points = (0 until 5).map { index ->
            val rad = Math.toRadians(-90.0 + index * 72.0)
            Vec3(cos(rad) * 83.0, 116.0, sin(rad) * 83.0)
        }
        // Visiting every second point (0, 2, 4, 1, 3) and then returning to 0 traces a
        // five-pointed star, and the loop turns each adjacent pair into one of five ribbons.
        val ribbonOrder = intArrayOf(0, 2, 4, 1, 3, 0)
        val buffer = Tesselator.m_85913_().m_85915_()
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        for (i in 0 until ribbonOrder.lastIndex) {
            flatRibbon(buffer, matrix, points[ribbonOrder[i]], points[ribbonOrder[i + 1]], 1.2, intArrayOf(255, 9, 48, pulse))
        }
        val outerGlow = Vec3(0.0, 116.0, 0.0)
        // The two rings divide pulse with integer division, so a pulse of 198 gives alpha 99 for
        // the outer ring and 66 for the inner ring.
        circle(buffer, matrix, outerGlow, 96.0, 0.82, intArrayOf(255, 20, 62, pulse / 2))
        val innerGlow = Vec3(0.0, 116.0, 0.0)
        circle(buffer, matrix, innerGlow, 88.0, 0.42, intArrayOf(255, 50, 84, pulse / 3))
        BufferUploader.m_231202_(buffer.m_231175_())
        RenderSystem.defaultBlendFunc()
    }

    /**
     * Builds a horizontal quad: (−dz, dx) is at right angles to the segment in the XZ plane, and
     * it is scaled so the total width is 2 × width. For example, a = (0, y, 0) and b = (10, y, 0)
     * give an offset of (0, width). Each endpoint keeps its own y, and the 0.001 floor avoids
     * dividing by zero when the endpoints coincide in XZ.
     */
    private fun flatRibbon(buffer: BufferBuilder, matrix: Matrix4f, a: Vec3, b: Vec3, width: Double, color: IntArray) {
        val dx = b.f_82479_ - a.f_82479_
        val dz = b.f_82481_ - a.f_82481_
        val length = sqrt(dx * dx + dz * dz).coerceAtLeast(0.001)
        val nx = -dz / length * width
        val nz = dx / length * width
        vertex(buffer, transform = matrix, x = a.f_82479_ + nx, y = a.f_82480_, z = a.f_82481_ + nz, color = color)
        vertex(buffer, transform = matrix, x = b.f_82479_ + nx, y = b.f_82480_, z = b.f_82481_ + nz, color = color)
        vertex(buffer, transform = matrix, x = b.f_82479_ - nx, y = b.f_82480_, z = b.f_82481_ - nz, color = color)
        vertex(buffer, transform = matrix, x = a.f_82479_ - nx, y = a.f_82480_, z = a.f_82481_ - nz, color = color)
    }

    private fun drawHeavenGate(matrix: Matrix4f, time: Float) {
        // A pearl sphere circled by three additive orbit rings, flanked by three pairs of curved wings.
        val center = Vec3(-55.0, 72.0, -100.0)
        // drawSphere uploads its own batch using whatever blend function is current, so the pearl
        // is drawn before the additive blend below is switched on.
        drawSphere(matrix, center, 15.0, intArrayOf(255, 250, 252, 250), intArrayOf(255, 120, 166, 220))
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
        val buffer = Tesselator.m_85913_().m_85915_()
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        orbit(buffer, matrix, center, 22.0, 9.0, time * 0.0014, intArrayOf(255, 235, 245, 190))
        // The negative time factor turns this ring the opposite way, and the 1.2 and 2.2 offsets
        // start the three rings at different angles.
        orbit(buffer, matrix, center, 27.0, 13.0, -time * 0.0009 + 1.2, intArrayOf(255, 172, 203, 165))
        orbit(buffer, matrix, center, 19.0, 25.0, time * 0.0011 + 2.2, intArrayOf(255, 248, 250, 190))
        val steel = intArrayOf(255, 235, 245, 190)
        // Even sides point to −x and odd sides to +x, and side / 2 gives layers 0, 0, 1, 1, 2, 2,
        // so each layer is a mirrored pair.
        for (side in 0 until 6) {
            val direction = if ((side and 1) == 0) -1.0 else 1.0
            val layer = side / 2
            var prev = center.m_82520_(direction * (9.0 + layer * 2.0), 3.0 - layer * 3.0, 1.0)
            // Ten segments sweep t from 0.1 to 1. For layer 0 the reach grows from 9 to 24, the
            // height arches by sin(tπ) × 8 and returns to its base, z moves from 1 to 3, and the
            // half-width is 0.72, narrowing by 0.08 per layer.
            for (step in 1..10) {
                val t = step / 10.0
                val point = center.m_82520_(direction * (9.0 + t * (15.0 + layer * 2.0)),
                    3.0 - layer * 3.0 + sin(t * PI) * (8.0 - layer), 1.0 + t * 2.0)
                ribbon3d(buffer, matrix, prev, point, 0.72 - layer * 0.08, steel)
                prev = point
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_())
        RenderSystem.defaultBlendFunc()
    }

    /**
     * The sphere sits at (74, 27, −108), so the star plane is at z = −90.85. The star's points lie
     * on a radius-12.5 circle in XY, so the star faces along z.
     */
    private fun drawDemonPlanet(matrix: Matrix4f, time: Float) {
        val center = Vec3(74.0, 27.0, -108.0)
        drawSphere(matrix, center, 17.0, intArrayOf(118, 2, 20, 255), intArrayOf(22, 0, 7, 255))
        RenderSystem.setShader(GameRenderer::m_172811_)
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE)
        val buffer = Tesselator.m_85913_().m_85915_()
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        // The star sits just in front of the sphere's surface.
        val frontZ = center.f_82481_ + 17.15
        val star = (0 until 5).map { index ->
            val rad = Math.toRadians(-90.0 + index * 72.0)
            Vec3(center.f_82479_ + cos(rad) * 12.5, center.f_82480_ + sin(rad) * 12.5, frontZ)
        }
        val starOrder = intArrayOf(0, 2, 4, 1, 3, 0)
        for (i in 0 until starOrder.lastIndex) {
            ribbon3d(buffer, matrix, star[starOrder[i]], star[starOrder[i + 1]], 0.52, intArrayOf(255, 35, 55, 195))
        }
        // Uploading and resetting the blend here splits the work into two batches: the additive
        // star, then the shards under default alpha blending so they darken the sky.
        BufferUploader.m_231202_(buffer.m_231175_())
        RenderSystem.defaultBlendFunc()
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        // Short dark shards drifting around the planet.
        for (i in 0 until 11) {
            // Eleven shards are evenly spaced and rotate slowly along an ellipse 24 wide in x and
            // 11 in z, bobbing ±5.5 in y twice per turn. Half-widths cycle through 0.75, 1.03 and
            // 1.31.
            val angle = PI * 2 * i / 11.0 + time * 0.00045
            val start = center.m_82520_(cos(angle) * 24.0, sin(angle * 2.0) * 5.5, sin(angle) * 11.0)
            val end = start.m_82520_(cos(angle) * 1.8, sin(angle * 2.0) * 0.7, sin(angle) * 0.8)
            ribbon3d(buffer, matrix, start, end, 0.75 + i % 3 * 0.28, intArrayOf(19, 0, 5, 220))
        }
        BufferUploader.m_231202_(buffer.m_231175_())
        RenderSystem.defaultBlendFunc()
    }

    /**
     * Traces an rx by ry ellipse in XY around center using 72 segments, starting at phase. A z
     * offset of sin(angle × 0.7) × 6 tilts the path out of the plane.
     */
    private fun orbit(buffer: BufferBuilder, matrix: Matrix4f, center: Vec3, rx: Double, ry: Double, phase: Double, color: IntArray) {
        var prev = center.m_82520_(cos(phase) * rx, sin(phase) * ry, sin(phase * 0.7) * 6.0)
        for (i in 1..72) {
            val angle = phase + PI * 2 * i / 72
            val point = center.m_82520_(cos(angle) * rx, sin(angle) * ry, sin(angle * 0.7) * 6.0)
            ribbon3d(buffer, matrix, prev, point, 0.46, color)
            prev = point
        }
    }

    /**
     * side is at right angles both to the segment and to the line from a to the origin, so the
     * ribbon keeps its width across the line of sight from the origin. When that cross product's
     * squared length is below 1e-4, world up is used instead. The result is scaled to width,
     * giving a total width of 2 × width.
     */
    private fun ribbon3d(buffer: BufferBuilder, matrix: Matrix4f, a: Vec3, b: Vec3, width: Double, color: IntArray) {
        val direction = b.m_82546_(a)
        var side = direction.m_82537_(a.m_82490_(-1.0))
        if (side.m_82556_() < 1.0E-4) side = direction.m_82537_(Vec3(0.0, 1.0, 0.0))
        side = side.m_82541_().m_82490_(width)
        vertex(buffer, transform = matrix, x = a.f_82479_ + side.f_82479_, y = a.f_82480_ + side.f_82480_, z = a.f_82481_ + side.f_82481_, color = color)
        vertex(buffer, transform = matrix, x = b.f_82479_ + side.f_82479_, y = b.f_82480_ + side.f_82480_, z = b.f_82481_ + side.f_82481_, color = color)
        vertex(buffer, transform = matrix, x = b.f_82479_ - side.f_82479_, y = b.f_82480_ - side.f_82480_, z = b.f_82481_ - side.f_82481_, color = color)
        vertex(buffer, transform = matrix, x = a.f_82479_ - side.f_82479_, y = a.f_82480_ - side.f_82480_, z = a.f_82481_ - side.f_82481_, color = color)
    }

    /**
     * Starts at center + (radius, 0, 0) and ends at i = 72 on the same angle, so the 72 flat
     * ribbons of 5° each close the loop in the horizontal plane at center's height.
     */
    private fun circle(buffer: BufferBuilder, matrix: Matrix4f, center: Vec3, radius: Double, width: Double, color: IntArray) {
        var prev = center.m_82520_(radius, 0.0, 0.0)
        for (i in 1..72) {
            val angle = PI * 2 * i / 72
            val next = center.m_82520_(cos(angle) * radius, 0.0, sin(angle) * radius)
            flatRibbon(buffer, matrix, prev, next, width, color)
            prev = next
        }
    }

    /**
     * Begins and uploads its own batch of SPHERE_LATITUDES × SPHERE_LONGITUDES quads. Each quad
     * has one color taken from cos(a0), so the +x side (lon 0) is fully light and a0 = π is fully
     * shadow.
     */
    private fun drawSphere(matrix: Matrix4f, center: Vec3, radius: Double, light: IntArray, shadow: IntArray) {
        RenderSystem.setShader(GameRenderer::m_172811_)
        val buffer = Tesselator.m_85913_().m_85915_()
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_)
        for (lat in 0 until SPHERE_LATITUDES) {
            val p0 = -PI / 2 + PI * lat / SPHERE_LATITUDES
            val p1 = -PI / 2 + PI * (lat + 1) / SPHERE_LATITUDES
            for (lon in 0 until SPHERE_LONGITUDES) {
                val a0 = PI * 2 * lon / SPHERE_LONGITUDES
                val a1 = PI * 2 * (lon + 1) / SPHERE_LONGITUDES
                val lightTint = ((cos(a0) + 1.0) * 0.5).toFloat()
                val color = blend(shadow, light, lightTint)
                vertex(buffer, matrix, center, radius, p0, a0, color)
                vertex(buffer, matrix, center, radius, p0, a1, color)
                vertex(buffer, matrix, center, radius, p1, a1, color)
                vertex(buffer, matrix, center, radius, p1, a0, color)
            }
        }
        BufferUploader.m_231202_(buffer.m_231175_())
    }

    /**
     * lat is elevation from the XZ plane and lon is the angle around the y axis, measured from +x
     * toward +z.
     */
    private fun vertex(buffer: BufferBuilder, matrix: Matrix4f, center: Vec3, radius: Double, lat: Double, lon: Double, color: IntArray) {
        vertex(buffer, transform = matrix, x = center.f_82479_ + cos(lat) * cos(lon) * radius, y = center.f_82480_ + sin(lat) * radius, z = center.f_82481_ + cos(lat) * sin(lon) * radius, color = color)
    }

    /**
     * Blends each channel linearly, alpha included, and truncates with toInt. For example, 22 and
     * 118 at an amount of 0.5 give 70.
     */
    private fun blend(a: IntArray, b: IntArray, amount: Float) = IntArray(4) { (a[it] + (b[it] - a[it]) * amount).toInt() }

    /**
     * Every quad vertex passes through here. Coordinates are narrowed to Float and passed with
     * transform, and the color is read from indices 0 to 3, so every color array needs at least
     * four entries.
     */
    private fun vertex(buffer: BufferBuilder, transform: Matrix4f, x: Double, y: Double, z: Double, color: IntArray) {
        buffer.m_252986_(transform, x.toFloat(), y.toFloat(), z.toFloat()).m_6122_(color[0], color[1], color[2], color[3]).m_5752_()
    }

    companion object {
        /**
         * SKY_SEGMENTS is shared by the dome and the smoke bands, so changing it alters both.
         */
        private const val SKY_SEGMENTS = 72
        private const val SPHERE_LONGITUDES = 28
        private const val SPHERE_LATITUDES = 14
    }
}
