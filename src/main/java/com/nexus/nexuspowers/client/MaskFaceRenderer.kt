/*
 * Draws one textured quad for a mask face onto the player. Inside a push/pop of the pose stack, it
 * applies the transform of the model part f_102808_ through m_104299_, then writes the quad into
 * the buffer for TEXTURE.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.player.PlayerRenderer
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player

/** Renders a mask texture on the player's front face. */
object MaskFaceRenderer {
    private val TEXTURE = ResourceLocation("nexuspowers", "textures/entity/the_mask_face.png")

    fun render(player: Player, renderer: PlayerRenderer, poses: PoseStack, buffers: MultiBufferSource, light: Int) {
        poses.m_85836_()
        renderer.m_7200_().f_102808_.m_104299_(poses)
        val pose = poses.m_85850_()
        val out = buffers.m_6299_(RenderType.m_234338_(TEXTURE))
        // The quad lies at the fixed depth z = -0.2521875, just past 0.25 in magnitude. It spans x
        // -0.25..0.25 and y -0.5..0 in that part's space.
        val z = -0.2521875f
        quad(out, pose, -0.25f, -0.50f, 0.25f, 0.00f, z, light)
        poses.m_85849_()
    }

    /**
     * The corners go (x0, y1), (x1, y1), (x1, y0), (x0, y0), with texture coordinates covering
     * 0..1. v = 0 falls on y0, and v = 1 on y1.
     */
    private fun quad(v: VertexConsumer, p: PoseStack.Pose, x0: Float, y0: Float, x1: Float, y1: Float, z: Float, light: Int) {
        vertex(v, p, x0, y1, z, 0f, 1f, light)
        vertex(v, p, x1, y1, z, 1f, 1f, light)
        vertex(v, p, x1, y0, z, 1f, 0f, light)
        vertex(v, p, x0, y0, z, 0f, 0f, light)
    }

    private fun vertex(v: VertexConsumer, p: PoseStack.Pose, x: Float, y: Float, z: Float, u: Float, w: Float, light: Int) {
        // Each vertex is opaque white (255 in all four channels) with the overlay
        // OverlayTexture.f_118083_ and the supplied light. Its normal is (0, 0, -1), passed
        // through p.m_252943_().
        v.m_252986_(p.m_252922_(), x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, w).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(p.m_252943_(), 0f, 0f, -1f).m_5752_()
    }
}
