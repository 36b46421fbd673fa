/*
 * Draws a gauntlet as a Curios item on the wearer's left arm. It is built from solid coloured
 * boxes plus one flat lens quad that gets a constant light. render stops unless the parent model
 * is a HumanoidModel, then lines poseStack up with the body and the left arm and takes one pose.
 * Every box goes through cube, which makes six face calls, and each face makes four vertex calls.
 * All solid boxes are written before the lens buffer is fetched, so the order of the fetches
 * matters. Coordinates are written in pixels divided by 16.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import net.minecraft.client.model.EntityModel
import net.minecraft.client.model.HumanoidModel
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.RenderLayerParent
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import top.theillusivec4.curios.api.SlotContext
import top.theillusivec4.curios.api.client.ICurioRenderer

/**
 * Its only field is TEXTURE, so separate render calls share no other state.
 */
class StarlineCurioRenderer : ICurioRenderer {

    /**
     * Both buffers sample this one texture. The boxes use the strip v 0 to 0.25, cut into four u
     * columns: 0 to 0.25 for the shell, 0.25 to 0.5 for the trim, 0.5 to 0.75 for the gold bars,
     * and 0.75 to 1 for the emitter and core pieces. The lens reads u 0 to 0.5, v 0.5 to 1.
     */
    private val TEXTURE =
        ResourceLocation("nexuspowers", "textures/item/warp_topaz_gauntlet.png")

    /**
     * The limb, tick, yaw and pitch arguments are not read. Placement comes only from poseStack
     * and the parent model's left arm.
     */
    override fun <T : LivingEntity, M : EntityModel<T>> render(
        stack: ItemStack,
        slotContext: SlotContext,
        poseStack: PoseStack,
        renderLayerParent: RenderLayerParent<T, M>,
        multiBufferSource: MultiBufferSource,
        light: Int,
        limbSwing: Float,
        limbSwingAmount: Float,
        partialTicks: Float,
        ageInTicks: Float,
        netHeadYaw: Float,
        headPitch: Float
    ) {
        // Used only as the argument to followBodyRotations.
        val entity = slotContext.entity()
        val model = renderLayerParent.m_7200_()

        // Only humanoid models have an arm to attach the gauntlet to
        if (model !is HumanoidModel<*>) return

        // The model check returns before this call, so a non-humanoid model leaves poseStack
        // untouched. Every path that reaches this line also reaches the closing poseStack call at
        // the end.
        poseStack.m_85836_()

        // Follow the body's rotation, then move onto the left arm
        @Suppress("UNCHECKED_CAST")
        ICurioRenderer.followBodyRotations(entity, model as HumanoidModel<LivingEntity>)
        // From here on, box coordinates are relative to the arm, with y running along it. The trim
        // spans 2 to 3.5 px, the shell 3.5 to 12 px, and the finger bars reach 13 px.
        model.f_102812_.m_104299_(poseStack)

        // Taken once after the arm transform and shared by every box and by the lens.
        val pose = poseStack.m_85850_()
        // Receives all twelve solid boxes: shell, trim, thumb bar, four finger bars, emitter and
        // four core pieces. Each one takes the caller's `light`.
        val cb = multiBufferSource.m_6299_(RenderType.m_110458_(TEXTURE))

        // Model base
        cube(
            cb, pose,
            -2.15f / 16f, 3.5f / 16f, -2.15f / 16f,
            2.15f / 16f, 12.0f / 16f, 2.15f / 16f,
            42, 31, 45, 255, 0f, 0f, 0.25f, 0.25f, light
        )

        // Trim for the base
        cube(
            cb, pose,
            -2.45f / 16f, 2.0f / 16f, -2.45f / 16f,
            2.45f / 16f, 3.5f / 16f, 2.45f / 16f,
            25, 18, 27, 255, 0.25f, 0f, 0.50f, 0.25f, light
        )

        // Thumb golden bar
        cube(
            cb, pose,
            -2.65f / 16f, 8.50f / 16f, -0.60f / 16f,
            -2.05f / 16f, 10.50f / 16f, 0.60f / 16f,
            244, 162, 29, 255, 0.50f, 0f, 0.75f, 0.25f, light
        )

        // Finger golden bars
        for (i in 0 until 4) {
            // The bars start at -1.80, -0.80, 0.20 and 1.20 px and are each 0.75 px wide, which
            // leaves 0.25 px gaps. The last bar ends at 1.95 px, inside the shell's 2.15 px half
            // width.
            val xOffset = (-1.80f + i * 1.0f) / 16f
            // Each bar spans z -2.2 to -1.30, so it pokes 0.05 px out past the shell's front face
            // at -2.15. Its top at 13.0 px stands 1 px above the shell's top at 12.0.
            cube(
                cb, pose,
                xOffset, 11.8f / 16f, -2.2f / 16f,
                xOffset + 0.75f / 16f, 13.0f / 16f, -1.30f / 16f,
                244, 162, 29, 255, 0.50f, 0f, 0.75f, 0.25f, light
            )
        }

        // Emitter cone
        cube(
            cb, pose,
            -1.60f / 16f, 7.80f / 16f, -2.45f / 16f,
            1.60f / 16f, 11.20f / 16f, -2.15f / 16f,
            244, 162, 29, 255, 0.75f, 0f, 1.00f, 0.25f, light
        )

        // Core, top
        cube(
            cb, pose,
            -0.30f / 16f, 11.20f / 16f, -2.55f / 16f,
            0.30f / 16f, 11.70f / 16f, -2.10f / 16f,
            255, 206, 84, 255, 0.75f, 0f, 1.00f, 0.25f, light
        )

        // Core backing plate
        cube(
            cb, pose,
            -0.30f / 16f, 7.30f / 16f, -2.55f / 16f,
            0.30f / 16f, 7.80f / 16f, -2.10f / 16f,
            255, 206, 84, 255, 0.75f, 0f, 1.00f, 0.25f, light
        )

        // Left side accent
        cube(
            cb, pose,
            -2.0f / 16f, 9.2f / 16f, -2.55f / 16f,
            -1.6f / 16f, 9.8f / 16f, -2.10f / 16f,
            255, 206, 84, 255, 0.75f, 0f, 1.00f, 0.25f, light
        )

        // Right side accent
        cube(
            cb, pose,
            1.6f / 16f, 9.2f / 16f, -2.55f / 16f,
            2.0f / 16f, 9.8f / 16f, -2.10f / 16f,
            255, 206, 84, 255, 0.75f, 0f, 1.00f, 0.25f, light
        )

        // The lens at z -2.52 lies 0.07 px in front of the emitter face at -2.45, and its 2.7 x
        // 2.9 px area stays inside the emitter's 3.2 x 3.4. It gets a constant light instead of
        // `light`, so it ignores the wearer's lighting.
        // Fetched after the last solid box: the immediate buffer source ends the solid batch when
        // another type is fetched.
        val emss = multiBufferSource.m_6299_(RenderType.m_234338_(TEXTURE))

        // Energy lens light pass, full-bright
        quadEmissive(
            emss, pose,
            -1.35f / 16f, 8.05f / 16f,
            1.35f / 16f, 10.95f / 16f,
            -2.52f / 16f,
            0f, 0.5f,
            0.5f, 1f,
            15728880
        )

        // Paired with the poseStack call at the start of render, and reached only after both
        // buffers have been written.
        poseStack.m_85849_()
    }

    /**
     * Builds a box from corner (x0, y0, z0) to (x1, y1, z1). All six faces get the same flat
     * colour and the same texture rectangle. The fixed normals assume x0 < x1, y0 < y1 and z0 <
     * z1, and every call in render meets that.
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
        // The +Z face passes z1 as face's z0 and swaps the x ends, so its corners run in the
        // reverse order of the -Z face.
        face(builder, pose, x1, y0, z1, x0, y1, z1, 0f, 0f, 1f, r, g, b, a, u, texV, uEnd, vEnd, light)
        // face reads only its own x0 for X faces. So -X passes x0 twice, +X passes x1 twice, and
        // the z ends are swapped between the two.
        face(builder, pose, x0, y0, z1, x0, y1, z0, -1f, 0f, 0f, r, g, b, a, u, texV, uEnd, vEnd, light)
        face(builder, pose, x1, y0, z0, x1, y1, z1, 1f, 0f, 0f, r, g, b, a, u, texV, uEnd, vEnd, light)
        // Y faces likewise read only face's y0: -Y gets y0 and +Y gets y1, with the z ends swapped
        // between them.
        face(builder, pose, x0, y0, z0, x1, y0, z1, 0f, -1f, 0f, r, g, b, a, u, texV, uEnd, vEnd, light)
        face(builder, pose, x0, y1, z1, x1, y1, z0, 0f, 1f, 0f, r, g, b, a, u, texV, uEnd, vEnd, light)
    }

    /**
     * Picks the axis from whichever normal component is nonzero, checking X, then Y, else Z. It
     * then emits one four-vertex quad across the other two axes. The coordinate on the normal's
     * axis comes only from the first corner.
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
            // Spans y and z. The y1 edge takes v and the y0 edge takes vEnd, so with v 0 and vEnd
            // 0.25, the higher corners sample v 0.
            nx != 0f -> {
                vertex(builder, pose, x0, y0, z0, u, vEnd, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y1, z0, u, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y1, z1, uEnd, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y0, z1, uEnd, vEnd, r, g, b, a, nx, ny, nz, light)
            }
            // Spans x and z at height y0. Here u follows x and v follows z, so the (x0, z0) corner
            // samples (u, v).
            ny != 0f -> {
                vertex(builder, pose, x0, y0, z0, u, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x1, y0, z0, uEnd, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x1, y0, z1, uEnd, vEnd, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y0, z1, u, vEnd, r, g, b, a, nx, ny, nz, light)
            }
            else -> {
                // Spans x and y at depth z0, using the same v rule as the X faces.
                vertex(builder, pose, x0, y0, z0, u, vEnd, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x0, y1, z0, u, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x1, y1, z0, uEnd, v, r, g, b, a, nx, ny, nz, light)
                vertex(builder, pose, x1, y0, z0, uEnd, vEnd, r, g, b, a, nx, ny, nz, light)
            }
        }
    }

    /**
     * Writes one white, opaque quad at a single depth z, with u0 to u1 across x. Unlike face, the
     * higher y edge takes v1, so with v0 0.5 and v1 1 the top of the lens samples v 1.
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
        // Single white quad facing -Z
        vertex(b, p, x0, y1, z, u0, v1, 255, 255, 255, 255, 0f, 0f, -1f, light)
        vertex(b, p, x1, y1, z, u1, v1, 255, 255, 255, 255, 0f, 0f, -1f, light)
        vertex(b, p, x1, y0, z, u1, v0, 255, 255, 255, 255, 0f, 0f, -1f, light)
        vertex(b, p, x0, y0, z, u0, v0, 255, 255, 255, 255, 0f, 0f, -1f, light)
    }

    /**
     * Every vertex of both the boxes and the lens passes through here, so they share the same
     * overlay constant and the same normal handling.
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
        // Feeds the arguments in a fixed order. Position goes in with pose.m_252922_(), then
        // colour, u and w, OverlayTexture.f_118083_ and light, then the normal with
        // pose.m_252943_(). The final call ends the vertex.
        builder.m_252986_(pose.m_252922_(), x, y, z)
            .m_6122_(r, g, b, a)
            .m_7421_(u, w)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(pose.m_252943_(), nx, ny, nz)
            .m_5752_()
    }
}
