/*
 * Draws a VoxTekTv block entity as its block state's model, enlarged sixfold about the block's
 * horizontal centre. The render method scales the pose stack and fetches the model for the
 * entity's block state from the dispatcher obtained at construction. It then renders that same
 * model twice, with unit colour factors, the incoming light and overlay and empty model data, each
 * time into the buffer of a different render type.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.nexus.nexuspowers.block.VoxTekTvBlockEntity
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.block.BlockRenderDispatcher
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider
import net.minecraftforge.client.model.data.ModelData

class VoxTekTvBlockEntityRenderer(context: BlockEntityRendererProvider.Context) :
    BlockEntityRenderer<VoxTekTvBlockEntity> {

    /**
     * Obtained once from the provider context and reused for every render call.
     */
    private val blockRenderer: BlockRenderDispatcher = context.m_173584_()

    override fun m_6922_(
        blockEntity: VoxTekTvBlockEntity,
        partialTick: Float,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        packedLight: Int,
        packedOverlay: Int
    ) {
        // Paired with m_85849_ at the end of the method, so every transform below is applied
        // between the two calls.
        poseStack.m_85836_()
        
        // Move to the horizontal centre of the block before scaling
        poseStack.m_85837_(0.5, 0.0, 0.5)
        
        // Scale 6.0
        val scale = 6f
        // Y is not offset, so the model grows upward from the block's base: a unit-cube model
        // spans x and z from -2.5 to 3.5 and y from 0 to 6 in block space.
        poseStack.m_85841_(scale, scale, scale)
        
        // Translate back so it's centered correctly
        poseStack.m_85837_(-0.5, 0.0, -0.5)

        val blockState = blockEntity.m_58900_()
        // The model is looked up on every call, so a change of block state shows on the next
        // frame.
        val model = blockRenderer.m_110910_(blockState)

        val renderType = RenderType.m_110463_()
        val vertexConsumer = bufferSource.m_6299_(renderType)
        // The three 1f factors leave the model's colours unchanged.
        blockRenderer.m_110937_().renderModel(
            poseStack.m_85850_(),
            vertexConsumer,
            blockState,
            model,
            1f,
            1f,
            1f,
            packedLight,
            packedOverlay,
            ModelData.EMPTY,
            renderType
        )

        // Second pass of the same model, pose and lighting; only the render type and its vertex
        // consumer differ from the first pass.
        val cRenderType = RenderType.m_110466_()
        val cVertexConsumer = bufferSource.m_6299_(cRenderType)
        blockRenderer.m_110937_().renderModel(
            poseStack.m_85850_(),
            cVertexConsumer,
            blockState,
            model,
            1f,
            1f,
            1f,
            packedLight,
            packedOverlay,
            ModelData.EMPTY,
            cRenderType
        )

        // Closes the pair opened by m_85836_, after both passes have been drawn.
        poseStack.m_85849_()
    }
}
