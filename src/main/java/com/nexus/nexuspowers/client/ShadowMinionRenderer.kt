/*
 * Renders the shadow minion mob, with a texture and model setup chosen per entity and an extra
 * aura layer on top. Each frame the renderer first tells the shared model which variant it is
 * drawing, then runs the normal mob render, which also draws the attached layers. The aura layer
 * is drawn only for the gray variant, not for the pale one, and is skipped when the entity's
 * m_20145_ check returns true. Both the model layer location and the two textures live in the
 * companion object.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.nexus.nexuspowers.entity.ShadowMinionEntity
import net.minecraft.client.model.geom.ModelLayerLocation
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.MobRenderer
import net.minecraft.client.renderer.entity.layers.RenderLayer
import net.minecraft.client.renderer.texture.OverlayTexture
import net.minecraft.resources.ResourceLocation

/**
 * 0.26f is the shadow radius passed to MobRenderer; the model is built from the part stored under
 * LAYER.
 */
class ShadowMinionRenderer(context: EntityRendererProvider.Context) :
    MobRenderer<ShadowMinionEntity, ShadowMinionModel>(
        context, ShadowMinionModel(context.m_174023_(LAYER)), 0.26f
    ) {

    init {
        m_115326_(AuraLayer(this))
    }

    /**
     * The paleVariant flag alone picks the texture, so a minion switches texture as soon as the
     * flag changes.
     */
    override fun m_5478_(entity: ShadowMinionEntity) =
        if (entity.paleVariant) PALE_TEXTURE else GRAY_TEXTURE

    override fun m_7392_(
        entity: ShadowMinionEntity,
        yaw: Float,
        partial: Float,
        pose: PoseStack,
        buffers: MultiBufferSource,
        light: Int
    ) {
        // One model instance serves every minion, so it must be set up for this entity before each
        // super render, or it would keep the previous minion's variant.
        f_115290_.prepareVariant(entity)
        super.m_7392_(entity, yaw, partial, pose, buffers, light)
    }

    private class AuraLayer(parent: ShadowMinionRenderer) :
        RenderLayer<ShadowMinionEntity, ShadowMinionModel>(parent) {

        /**
         * Draws a slightly enlarged copy of the model as an aura, using the gray texture only.
         */
        override fun m_6494_(
            pose: PoseStack,
            buffers: MultiBufferSource,
            light: Int,
            entity: ShadowMinionEntity,
            limbSwing: Float,
            limbAmount: Float,
            partial: Float,
            age: Float,
            yaw: Float,
            pitch: Float
        ) {
            // The pale variant never gets an aura.
            if (entity.paleVariant || entity.m_20145_()) return
            pose.m_85836_()
            // The 1.045 factor on all three axes makes the aura shell about 4.5% larger than the
            // body, so it sits just outside the base model.
            pose.m_85841_(1.045f, 1.045f, 1.045f)
            m_117386_().renderAura(
                pose,
                buffers.m_6299_(RenderType.m_234338_(GRAY_TEXTURE)),
                OverlayTexture.f_118083_,
                0.09f
            )
            pose.m_85849_()
        }
    }

    companion object {
        /**
         * The model root in the constructor is looked up under this key.
         */
        val LAYER = ModelLayerLocation(ResourceLocation("nexuspowers", "shadow_minion"), "main")
        private val GRAY_TEXTURE =
            ResourceLocation("nexuspowers", "textures/entity/shadow_minion_gray.png")
        private val PALE_TEXTURE =
            ResourceLocation("nexuspowers", "textures/entity/shadow_minion_pale.png")
    }
}
