/*
 * Replaces the buffer source passed into ItemRenderer.render when the stack is the
 * nexuspowers:radio_staff item. The replacement wrapper swaps four vanilla glint render types for
 * the matching green types from ModRenderTypes and hands every request on to the original source.
 * Every other stack, including an empty one, gets the original source back unchanged.
 */
package com.nexus.nexuspowers.mixin;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemRenderer.class)
public class ItemRendererMixin {

    /**
     * argsOnly with HEAD rewrites the method's MultiBufferSource parameter before any of render's
     * code uses it.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true)
    private MultiBufferSource modifyBufferSource(MultiBufferSource originalBuffer, ItemStack stack) {
        // Empty stacks skip the registry lookup and keep the original source.
        if (!stack.m_41619_()) {
            net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS
                    .getKey(stack.m_41720_());
            // Matches only the exact id nexuspowers:radio_staff; a null key or any other item
            // keeps the original source.
            if (id != null && id.m_135827_().equals("nexuspowers") && id.m_135815_().equals("radio_staff")) {
                // A new wrapper is made on every render call for the staff, and it holds on to
                // originalBuffer.
                return new MultiBufferSource() {
                    @Override
                    public com.mojang.blaze3d.vertex.VertexConsumer m_6299_(
                            net.minecraft.client.renderer.RenderType renderType) {
                        net.minecraft.client.renderer.RenderType targetType = renderType;
                        // Compares by identity against the objects returned by m_110490_,
                        // m_110493_, m_110496_ and m_110499_; any other render type is passed
                        // through unchanged.
                        if (renderType == net.minecraft.client.renderer.RenderType.m_110490_()) {
                            targetType = com.nexus.nexuspowers.client.ModRenderTypes.GREEN_GLINT;
                        } else if (renderType == net.minecraft.client.renderer.RenderType.m_110493_()) {
                            targetType = com.nexus.nexuspowers.client.ModRenderTypes.GREEN_GLINT_DIRECT;
                        } else if (renderType == net.minecraft.client.renderer.RenderType.m_110496_()) {
                            targetType = com.nexus.nexuspowers.client.ModRenderTypes.GREEN_ENTITY_GLINT;
                        } else if (renderType == net.minecraft.client.renderer.RenderType.m_110499_()) {
                            targetType = com.nexus.nexuspowers.client.ModRenderTypes.GREEN_ENTITY_GLINT_DIRECT;
                        }
                        // The original source must be able to give out buffers for the green
                        // types; MultiBufferSourceMixin adds fixed buffers for all four to every
                        // BufferSource that has fixed buffers.
                        return originalBuffer.m_6299_(targetType);
                    }
                };
            }
        }
        return originalBuffer;
    }
}
