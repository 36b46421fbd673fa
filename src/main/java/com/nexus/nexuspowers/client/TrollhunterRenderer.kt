package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation

/**
 * Box-built drawing for the Trollhunter: the Amulet of Daylight as an item, and the boxes the
 * armour layer puts on the body. Sizes are in sixteenths of a block; colours follow the
 * daylight palette of TrollhunterVfxManager (silver, gold, daylight blue, eclipse red).
 */
object TrollhunterRenderer {
    /** A plain white texture; every box is coloured by its vertices. */
    val TEXTURE = ResourceLocation("nexuspowers", "textures/entity/trollhunter_armor.png")
    const val FULL_BRIGHT = 15728880

    val SILVER = intArrayOf(226, 240, 244)
    val GOLD = intArrayOf(255, 209, 91)
    val DAYLIGHT = intArrayOf(76, 204, 255)
    val ECLIPSE = intArrayOf(255, 49, 60)
    val INK = intArrayOf(5, 15, 27)

    /** The amulet in item space (0..1 on each axis): a silver disc, a gold frame and a glowing gem. */
    fun renderAmuletItem(poseStack: PoseStack, buffer: MultiBufferSource, light: Int) {
        val vc = buffer.m_6299_(RenderType.m_110458_(TEXTURE))
        val pose = poseStack.m_85850_()
        // Disc: a cross of two slabs reads as round at item size.
        box(vc, pose, 4f, 3f, 7f, 12f, 13f, 9f, SILVER, light)
        box(vc, pose, 3f, 4f, 7f, 13f, 12f, 9f, SILVER, light)
        // Gold frame in front, then the loop at the top for the chain.
        box(vc, pose, 5f, 4f, 6.5f, 11f, 12f, 7f, GOLD, light)
        box(vc, pose, 7f, 13f, 7.5f, 9f, 15f, 8.5f, GOLD, light)
        // Gem, full-bright.
        box(vc, pose, 6.5f, 6.5f, 6f, 9.5f, 9.5f, 6.5f, DAYLIGHT, FULL_BRIGHT)
    }

    /** A coloured box between two corners given in sixteenths of a block, in the current pose. */
    fun box(vc: VertexConsumer, pose: PoseStack.Pose, x0: Float, y0: Float, z0: Float, x1: Float, y1: Float, z1: Float,
            rgb: IntArray, light: Int) {
        val lo = floatArrayOf(x0 / 16f, y0 / 16f, z0 / 16f)
        val hi = floatArrayOf(x1 / 16f, y1 / 16f, z1 / 16f)
        for (axis in 0..2) for (side in 0..1) {
            val u = (axis + 1) % 3
            val v = (axis + 2) % 3
            val normal = FloatArray(3).also { it[axis] = if (side == 0) -1f else 1f }
            for ((cu, cv) in CORNERS) {
                val p = FloatArray(3)
                p[axis] = if (side == 0) lo[axis] else hi[axis]
                p[u] = if (cu == 0) lo[u] else hi[u]
                p[v] = if (cv == 0) lo[v] else hi[v]
                vc.m_252986_(pose.m_252922_(), p[0], p[1], p[2]).m_6122_(rgb[0], rgb[1], rgb[2], 255)
                    .m_7421_(cu.toFloat(), cv.toFloat()).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                    .m_252939_(pose.m_252943_(), normal[0], normal[1], normal[2]).m_5752_()
            }
        }
    }

    private val CORNERS = arrayOf(0 to 0, 1 to 0, 1 to 1, 0 to 1)
}
