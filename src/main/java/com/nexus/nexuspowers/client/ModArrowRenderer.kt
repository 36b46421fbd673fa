/*
 * Draws arrows whose colour is 43262 or 43263 as a bone made of four textured quads, and hands
 * every other arrow to the inherited ArrowRenderer. getTextureLocation uses the same colour test
 * to pick the texture. render picks the transform: 43263 turns the pose to the arrow's
 * interpolated yaw and pitch, while 43262 scales its height by the arrow's age. Both branches then
 * emit quads through drawQuad inside one pushPose/popPose pair, so their transforms do not carry
 * over into later rendering.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.math.Axis
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.ArrowRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.projectile.Arrow
import org.joml.Matrix3f
import org.joml.Matrix4f

/**
 * Renders bone arrows (colors 43262 and 43263) as a textured bone model; other arrows use the default renderer.
 * The KineticBone (43263) uses a custom floating orientation.
 */
class ModArrowRenderer(context: EntityRendererProvider.Context) : ArrowRenderer<Arrow>(context) {
    private val boneTexture = ResourceLocation("nexuspowers", "textures/entity/sans_bone.png")

    override fun getTextureLocation(entity: Arrow): ResourceLocation {
        val color = entity.color
        // Colours other than the two bone colours pick the tipped texture when positive, and the
        // plain arrow texture at zero or below.
        return when (color) {
            43262, 43263 -> boneTexture
            else -> if (color > 0) ResourceLocation("textures/entity/projectiles/tipped_arrow.png") else ResourceLocation("textures/entity/projectiles/arrow.png")
        }
    }

    override fun render(entity: Arrow, yaw: Float, partialTicks: Float, poseStack: PoseStack, bufferSource: MultiBufferSource, packedLight: Int) {
        val color = entity.color
        when (color) {
            43262, 43263 -> {
                poseStack.pushPose()
                if (color == 43263) {
                     // --- Flying Bone (Kinetic) ---
                    // Align nose towards the arrow's rotation with -90 degree fix
                    val yaw = entity.yRotO + (entity.yRot - entity.yRotO) * partialTicks
                    // Interpolates linearly between last tick and this tick, e.g. xRotO 10, xRot
                    // 20 and partialTicks 0.5 give 15.
                    val pitch = entity.xRotO + (entity.xRot - entity.xRotO) * partialTicks
                    // The Z tilt is multiplied after the Y turn, so it acts in the bone's
                    // already-yawed frame.
                    poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(yaw - 90f))
                    poseStack.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(pitch))
                    poseStack.scale(1.2f, 1.2f, 1.2f)
                } else {
                    // --- Sans Split VFX (43262) ---
                    // Grow in over the first 5 ticks, shrink over the last 5
                    val life = entity.tickCount
                    // The 25-tick span is fixed here and is not read from the entity.
                    val totalLife = 25
                    val scaleY = when {
                        // Example: tickCount 2 gives 0.4, tickCount 22 gives (25 − 22) / 5 = 0.6,
                        // and tickCount 20 gives 1.0 because 20 > 20 is false.
                        life < 5 -> life / 5.0f
                        life > totalLife - 5 -> (totalLife - life) / 5.0f
                        else -> 1.0f
                    }
                    
                    // Sink below the ground while scaled down so the bone rises as it grows
                    poseStack.translate(0.0, -1.0 + scaleY, 0.0)
                    // The translate comes before the scale, so the sink offset is in unscaled
                    // blocks. At scaleY 0.4 the base sits 0.6 below the origin and the bone is 1.6
                    // × 1.5 × 0.4 = 0.96 tall.
                    poseStack.scale(1.2f, 1.5f * scaleY, 1.2f)
                }
                
                // The no-cull render type keeps each quad visible from behind as well.
                val consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(boneTexture))
                // Read after the branch transforms so the quads and normals pick them up.
                val pose = poseStack.last()
                val matrix = pose.pose()
                val normal = pose.normal()

                // Front and back lie in the X–Y plane at z = 0, while right and left lie in the
                // Z–Y plane at x = 0, crossing at the centre.
                val width = 0.4f
                val height = 1.6f 

                // Front (Facing +Z)
                drawQuad(matrix, normal, consumer, -width/2, width/2, 0f, height, 0f, 0f, 1f, 1f, 1f, 1f, packedLight)
                // Back (Facing -Z)
                drawQuad(matrix, normal, consumer, width/2, -width/2, 0f, height, 0f, 0f, -1f, 1f, 1f, 1f, packedLight)
                // Right (Facing +X)
                drawQuad(matrix, normal, consumer, 0f, 0f, 0f, height, -width/2, width/2, 1f, 0f, 0f, 1f, packedLight)
                // Left (Facing -X)
                drawQuad(matrix, normal, consumer, 0f, 0f, 0f, height, width/2, -width/2, -1f, 0f, 0f, 1f, packedLight)

                poseStack.popPose()
            }
            else -> super.render(entity, yaw, partialTicks, poseStack, bufferSource, packedLight)
        }
    }

    /**
     * Emits four vertices in the order bottom-min, bottom-max, top-max, top-min. X and Z both go
     * from min to max, so a quad spans X when minZ equals maxZ and spans Z when minX equals maxX.
     * U runs 0→1 across the quad and V runs 1 at the bottom to 0 at the top, in white with no
     * overlay.
     */
    private fun drawQuad(pose: Matrix4f, normal: Matrix3f, buffer: VertexConsumer, minX: Float, maxX: Float, minY: Float, maxY: Float, minZ: Float, maxZ: Float, nx: Float, ny: Float, nz: Float, scaleU: Float, packedLight: Int) {
        buffer.vertex(pose, minX, minY, minZ).color(255, 255, 255, 255).uv(0f, 1f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(packedLight).normal(normal, nx, ny, nz).endVertex()
        buffer.vertex(pose, maxX, minY, maxZ).color(255, 255, 255, 255).uv(1f, 1f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(packedLight).normal(normal, nx, ny, nz).endVertex()
        buffer.vertex(pose, maxX, maxY, maxZ).color(255, 255, 255, 255).uv(1f, 0f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(packedLight).normal(normal, nx, ny, nz).endVertex()
        buffer.vertex(pose, minX, maxY, minZ).color(255, 255, 255, 255).uv(0f, 0f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(packedLight).normal(normal, nx, ny, nz).endVertex()
    }
}
