/*
 * Renders LargeFireball entities. A fireball marked as a gaster blaster, either by an entry in
 * m_19880_ or by carrying the GASTER_BLASTER item, is drawn as that item's model scaled by 2.5 and
 * turned to face its velocity. Every other fireball goes to a ThrownItemRenderer. The PoseStack
 * push and pop are paired inside the gaster branch.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.entity.EntityRenderer
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.ThrownItemRenderer
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.projectile.LargeFireball
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack

class GasterBlasterRenderer(context: EntityRendererProvider.Context) : EntityRenderer<LargeFireball>(context) {

    /**
     * Fallback renderer for ordinary fireballs, created with scale 3.0 and the flag true.
     */
    private val defaultRenderer = ThrownItemRenderer<LargeFireball>(context, 3.0f, true)
    private val itemRenderer = Minecraft.m_91087_().m_91291_()

    override fun m_5478_(entity: LargeFireball): ResourceLocation {
        return ResourceLocation("nexuspowers", "textures/item/gaster_blaster.png")
    }

    override fun m_7392_(
        entity: LargeFireball,
        entityYaw: Float,
        partialTicks: Float,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        packedLight: Int
    ) {
        // Either test on its own is enough: the string found in m_19880_, or the item of the
        // m_7846_ stack matching the registered GASTER_BLASTER.
        val isGasterBlaster = entity.m_19880_().contains("nexuspowers_gaster_blaster") ||
                entity.m_7846_().m_41720_() == ModItems.GASTER_BLASTER.get()

        if (isGasterBlaster) {
            poseStack.m_85836_()

            // ── Scale ──────────────────────────────────────────────────────
            poseStack.m_85841_(2.5f, 2.5f, 2.5f)

            // ── Rotation ───────────────────────────────────────────────────
            // Calculate rotation based on the fireball's delta movement vector
            // so the skull looks like it's piercing forward.
            val velocity = entity.m_20184_()
            val speed = velocity.m_82553_()

            // Direction is taken from velocity only when speed exceeds 0.01. Velocity along +x
            // gives atan2 = 0, yaw 0 and therefore a Y rotation of -90. pitch comes from the
            // vertical share y / speed.
            if (speed > 0.01) {
                // Yaw: angle around Y axis
                val yaw = -Math.atan2(velocity.f_82481_, velocity.f_82479_).toFloat() * 57.295776f
                // Pitch: angle around X axis
                val pitch = Math.asin(velocity.f_82480_ / speed).toFloat() * 57.295776f

                // Rotate so the skull's mouth faces the direction of travel
                poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw - 90f))
                poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch))
            } else {
                // Fall back to entity rotation
                poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.f_19859_ + (entity.m_146908_() - entity.f_19859_) * partialTicks))
                // Interpolates from the previous rotation (f_19859_, f_19860_) to the current one
                // by partialTicks. For example, previous 10, current 20 and partialTicks 0.5 give
                // 15.
                poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTicks))
            }

            // This is applied after the scale and rotations, so it shifts the model by half a unit
            // on each axis before they act. Rotation and scaling therefore happen around the point
            // half a unit into the model.
            poseStack.m_85837_(-0.5, -0.5, -0.5)

            // ── Render ─────────────────────────────────────────────────────
            val stack = ItemStack(ModItems.GASTER_BLASTER.get())
            val model = itemRenderer.m_174264_(stack, entity.m_9236_(), null, 0)
            itemRenderer.m_115143_(
                stack,
                ItemDisplayContext.FIXED,
                false,
                poseStack,
                bufferSource,
                packedLight,
                OverlayTexture.f_118083_,
                model
            )

            poseStack.m_85849_()
        } else {
            defaultRenderer.m_7392_(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight)
        }
    }
}
