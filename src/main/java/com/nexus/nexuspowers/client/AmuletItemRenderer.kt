/*
 * Draws the amulet item in every display context except when it is held in a first- or
 * third-person hand by a player for whom ModItems.hasActiveTrollhunter is true.
 */
package com.nexus.nexuspowers.client

import com.mojang.blaze3d.vertex.PoseStack
import com.nexus.nexuspowers.registry.ModItems

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack

class AmuletItemRenderer : BlockEntityWithoutLevelRenderer(
    Minecraft.m_91087_().m_167982_(),
    Minecraft.m_91087_().m_167973_(),
) {
    override fun m_108829_(
        stack: ItemStack,
        transformType: ItemDisplayContext,
        poseStack: PoseStack,
        buffer: MultiBufferSource,
        combinedLight: Int,
        combinedOverlay: Int,
    ) {
        val handView = transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND ||
            transformType == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND ||
            transformType == ItemDisplayContext.THIRD_PERSON_LEFT_HAND ||
            transformType == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
        // TrollhunterRenderContext.player takes precedence, and the Minecraft field is the
        // fallback. When both are null, the hand check fails and the amulet is drawn.
        val owner: Player? = TrollhunterRenderContext.player ?: Minecraft.m_91087_().f_91074_
        if (handView && owner != null && ModItems.hasActiveTrollhunter(owner)) return
        TrollhunterRenderer.renderAmuletItem(poseStack, buffer, combinedLight)
    }
}
