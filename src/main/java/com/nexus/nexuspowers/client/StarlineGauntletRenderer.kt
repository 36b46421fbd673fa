/*
 * Draws a gauntlet on a player's left arm, given the Player and its PlayerRenderer. render returns
 * at once unless ModItems.hasStarlineGauntlet accepts the player. Otherwise it lines poses up with
 * the player model's left arm and writes twelve solid boxes through cube, face and vertex, then
 * fetches a second buffer for the lens. The shapes match StarlineCurioRenderer's except that here
 * the shell spans 3.8 to 12.1 px, the trim is 2.40 px in half width and 1 px tall, and the finger
 * bars reach 13.1 px.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.client.model.PlayerModel
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.player.PlayerRenderer
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player

/**
 * A singleton whose only field is TEXTURE, so render needs no setup before use.
 */
object StarlineGauntletRenderer {

    /**
     * Same layout as StarlineCurioRenderer. The boxes use the strip v 0 to 0.25 split into four u
     * columns, and the lens uses u 0 to 0.5, v 0.5 to 1.
     */
    private val TEXTURE =
        ResourceLocation("nexuspowers", "textures/item/warp_topaz_gauntlet.png")

    /**
     * No followBodyRotations call is made here. Placement depends on the poses the caller passes
     * in, plus the arm transform.
     */
    fun render(
        player: Player,
        renderer: PlayerRenderer,
        poses: PoseStack,
        buffers: MultiBufferSource,
        light: Int
    ) {
        // Only render when the player has the gauntlet
        if (!ModItems.hasStarlineGauntlet(player)) return

        // The ownership check comes before this call, so a player without the gauntlet returns
        // with poses untouched. Every path past this line reaches the closing call at the end.
        poses.m_85836_()

        // Hook into the player's left arm so the gauntlet stays aligned with the arm swing
        val model = renderer.m_7200_() as PlayerModel<*>
        // Box coordinates below are relative to this arm. The trim spans 2.8 to 3.8 px and the
        // shell 3.8 to 12.1 px, so they meet with no gap.
        model.f_102812_.m_104299_(poses)

        // Taken once, after the arm transform, and used for every box and for the lens.
        val pose = poses.m_85850_()

        // All twelve solid boxes go here with the caller's light, before the lens buffer is
        // fetched.
        val cb  = buffers.m_6299_(RenderType.m_110458_(TEXTURE))

        // Gauntlet core body shell
        cube(
            cb, pose,
            -2.15f / 16f, 3.8f / 16f, -2.15f / 16f,
            2.15f / 16f, 12.1f / 16f, 2.15f / 16f,
            42, 31, 45, 255,
            0f, 0f, 0.25f, 0.25f,
            light
        )

        // Sleeve base trim
        cube(
            cb, pose,
            -2.40f / 16f, 2.8f / 16f, -2.40f / 16f,
            2.40f / 16f, 3.8f / 16f, 2.40f / 16f,
            25, 18, 27, 255,
            0.25f, 0f, 0.50f, 0.25f,
            light
        )

        // Gold thumb locking bar
        cube(
            cb, pose,
            -2.65f / 16f, 8.50f / 16f, -0.60f / 16f,
            -2.05f / 16f, 10.50f / 16f, 0.60f / 16f,
            244, 162, 29, 255,
            0.50f, 0f, 0.75f, 0.25f,
            light
        )

        // Four metallic finger stripes
        for (i in 0 until 4) {
            // The bars start at -1.80, -0.80, 0.20 and 1.20 px and are each 0.75 px wide. The last
            // one ends at 1.95 px, within the shell's 2.15 px half width.
            val xOffset = (-1.80f + i * 1.0f) / 16f
            // Each bar's top at 13.1 px stands 1.0 px above the shell top at 12.1. Its z range of
            // -2.2 to -1.30 pokes 0.05 px past the shell front at -2.15.
            cube(
                cb, pose,
                xOffset, 11.8f / 16f, -2.2f / 16f,
                xOffset + 0.75f / 16f, 13.1f / 16f, -1.30f / 16f,
                244, 162, 29, 255,
                0.50f, 0f, 0.75f, 0.25f,
                light
            )
        }

        // Emitter assembly
        cube(
            cb, pose,
            -1.60f / 16f, 7.80f / 16f, -2.45f / 16f,
            1.60f / 16f, 11.20f / 16f, -2.15f / 16f,
            244, 162, 29, 255,
            0.75f, 0f, 1.00f, 0.25f,
            light
        )

        // Core top trim
        cube(
            cb, pose,
            -0.30f / 16f, 11.20f / 16f, -2.55f / 16f,
            0.30f / 16f, 11.70f / 16f, -2.10f / 16f,
            255, 206, 84, 255,
            0.75f, 0f, 1.00f, 0.25f,
            light
        )

        // Core bottom trim
        cube(
            cb, pose,
            -0.30f / 16f, 7.30f / 16f, -2.55f / 16f,
            0.30f / 16f, 7.80f / 16f, -2.10f / 16f,
            255, 206, 84, 255,
            0.75f, 0f, 1.00f, 0.25f,
            light
        )

        // Left side trim
        cube(
            cb, pose,
            -2.0f / 16f, 9.2f / 16f, -2.55f / 16f,
            -1.6f / 16f, 9.8f / 16f, -2.10f / 16f,
            255, 206, 84, 255,
            0.75f, 0f, 1.00f, 0.25f,
            light
        )

        // Right side trim
        cube(
            cb, pose,
            1.6f / 16f, 9.2f / 16f, -2.55f / 16f,
            2.0f / 16f, 9.8f / 16f, -2.10f / 16f,
            255, 206, 84, 255,
            0.75f, 0f, 1.00f, 0.25f,
            light
        )

        // The lens uses u 0 to 0.5 and v 0.5 to 1. At z -2.52 it sits 0.07 px in front of the
        // emitter face at -2.45, lit by a constant rather than `light`.
        // Fetched after the last solid box: the immediate buffer source ends the solid batch when
        // another type is fetched.
        val emss = buffers.m_6299_(RenderType.m_234338_(TEXTURE))

        // Emissive surface light pass, full-bright
        quadEmissive(
            emss, pose,
            -1.35f / 16f, 8.05f / 16f,
            1.35f / 16f, 10.95f / 16f,
            -2.52f / 16f,
            0f, 0.5f,
            0.5f, 1f,
            15728880
        )

        // Paired with the poses call at the start of render, after both buffers are written.
        poses.m_85849_()
    }

    /**
     * Builds an axis-aligned box with one flat colour and one texture rectangle on all six faces.
     * The fixed normals assume each first corner coordinate is the smaller one, and every call
     * here keeps to that.
     */
    private fun cube(
        builder: VertexConsumer,
        pose: PoseStack.Pose,
        x0: Float, y0: Float, z0: Float,
        x1: Float, y1: Float, z1: Float,
        r: Int, g: Int, b: Int, a: Int,
        u: Float, texV: Float,
        uEnd: Float, vEnd: Float,
        light: Int
    ) {
        // Six faces, each with its outward normal
        face(builder, pose, x0, y0, z0, x1, y1, z0, 0f, 0f, -1f, r, g, b, a, u, texV, uEnd, vEnd, light)
        // The +Z face passes z1 as face's z0 and swaps the x ends, which reverses the corner order
        // of the -Z face.
        face(builder, pose, x1, y0, z1, x0, y1, z1, 0f, 0f, 1f, r, g, b, a, u, texV, uEnd, vEnd, light)
        // face reads only x0 for X faces, so -X passes x0 twice and +X passes x1 twice, with the z
        // ends swapped.
        face(builder, pose, x0, y0, z1, x0, y1, z0, -1f, 0f, 0f, r, g, b, a, u, texV, uEnd, vEnd, light)
        face(builder, pose, x1, y0, z0, x1, y1, z1, 1f, 0f, 0f, r, g, b, a, u, texV, uEnd, vEnd, light)
        // face reads only y0 for Y faces, so -Y passes y0 and +Y passes y1, with the z ends
        // swapped.
        face(builder, pose, x0, y0, z0, x1, y0, z1, 0f, -1f, 0f, r, g, b, a, u, texV, uEnd, vEnd, light)
        face(builder, pose, x0, y1, z1, x1, y1, z0, 0f, 1f, 0f, r, g, b, a, u, texV, uEnd, vEnd, light)
    }

    /**
     * The first nonzero normal component, checked in the order X, Y, Z, picks the axis. The quad
     * spans the other two axes at the first corner's coordinate on that axis.
     */
    private fun face(
        builder: VertexConsumer,
        pose: PoseStack.Pose,
        x0: Float, y0: Float, z0: Float,
        x1: Float, y1: Float, z1: Float,
        nx: Float, ny: Float, nz: Float,
        r: Int, g: Int, b: Int, a: Int,
        u: Float, v: Float,
        uEnd: Float, vEnd: Float,
        light: Int
    ) {
        when {
            // The y1 edge samples v and the y0 edge samples vEnd.
            nx != 0f -> {
                vertex(builder, pose, x0, y0, z0, u, vEnd, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y1, z0, u, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y1, z1, uEnd, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y0, z1, uEnd, vEnd, r, g, b, a, nx, ny, nz, light)
            }
            // Here u runs along x and v along z.
            ny != 0f -> {
                vertex(builder, pose, x0, y0, z0, u, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x1, y0, z0, uEnd, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x1, y0, z1, uEnd, vEnd, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y0, z1, u, vEnd, r, g, b, a, nx, ny, nz, light)
            }
            else -> {
                // Uses the same v rule as the X faces: v at y1, vEnd at y0.
                vertex(builder, pose, x0, y0, z0, u, vEnd, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y1, z0, u, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x1, y1, z0, uEnd, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x1, y0, z0, uEnd, vEnd, r, g, b, a, nx, ny, nz, light)
            }
        }
    }

    /**
     * One white, opaque quad at depth z. The normal here is +Z, where StarlineCurioRenderer's lens
     * uses -Z. Its higher y edge samples v1.
     */
    private fun quadEmissive(
        b: VertexConsumer,
        p: PoseStack.Pose,
        x0: Float, y0: Float,
        x1: Float, y1: Float,
        z: Float,
        u0: Float, v0: Float,
        u1: Float, v1: Float,
        light: Int
    ) {
        // Single white quad with a +Z normal
        vertex(b, p, x0, y1, z, u0, v1, 255, 255, 255, 255, 0f, 0f, 1f, light)
        vertex(b, p, x1, y1, z, u1, v1, 255, 255, 255, 255, 0f, 0f, 1f, light)
        vertex(b, p, x1, y0, z, u1, v0, 255, 255, 255, 255, 0f, 0f, 1f, light)
        vertex(b, p, x0, y0, z, u0, v0, 255, 255, 255, 255, 0f, 0f, 1f, light)
    }

    /**
     * Every box and lens vertex is written through here.
     */
    private fun vertex(
        builder: VertexConsumer,
        pose: PoseStack.Pose,
        x: Float, y: Float, z: Float,
        u: Float, w: Float,
        r: Int, g: Int, b: Int, a: Int,
        nx: Float, ny: Float, nz: Float,
        light: Int
    ) {
        // Writes position with pose.m_252922_(), colour, u and w, OverlayTexture.f_118083_, light,
        // and the normal with pose.m_252943_(), in that order, then ends the vertex.
        builder.m_252986_(pose.m_252922_(), x, y, z)
            .m_6122_(r, g, b, a)
            .m_7421_(u, w)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(pose.m_252943_(), nx, ny, nz)
            .m_5752_()
    }
}
