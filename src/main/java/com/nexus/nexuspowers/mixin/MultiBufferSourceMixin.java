package com.nexus.nexuspowers.mixin;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MultiBufferSource.BufferSource.class)
public class MultiBufferSourceMixin {
    
    /**
     * Runs after every BufferSource is constructed. When fixedBuffers is not empty, it swaps it for
     * a copy that also holds the four green glint types, so they get buffers of their own.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "<init>", at = @org.spongepowered.asm.mixin.injection.At("RETURN"))
    private void onInit(com.mojang.blaze3d.vertex.BufferBuilder fallbackBuffer, java.util.Map<net.minecraft.client.renderer.RenderType, com.mojang.blaze3d.vertex.BufferBuilder> fixedBuffers, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        try {
            java.lang.reflect.Field field;
            try {
                // Tries the readable field name first, then f_109905_.
                field = MultiBufferSource.BufferSource.class.getDeclaredField("fixedBuffers");
            } catch (NoSuchFieldException e) {
                field = MultiBufferSource.BufferSource.class.getDeclaredField("f_109905_");
            }
            field.setAccessible(true);
            java.util.Map<net.minecraft.client.renderer.RenderType, com.mojang.blaze3d.vertex.BufferBuilder> originalMap = (java.util.Map<net.minecraft.client.renderer.RenderType, com.mojang.blaze3d.vertex.BufferBuilder>) field.get(this);
            // Temporary sources have no fixed buffers and draw everything through the fallback one.
            if (originalMap.isEmpty()) {
                return;
            }
            
            // A copy is stored instead of editing in place, so the original map itself is never
            // changed.
            java.util.Map<net.minecraft.client.renderer.RenderType, com.mojang.blaze3d.vertex.BufferBuilder> newMap = new java.util.HashMap<>(originalMap);
            
            // 256 is the initial size of each new builder.
            newMap.put(com.nexus.nexuspowers.client.ModRenderTypes.GREEN_GLINT, new com.mojang.blaze3d.vertex.BufferBuilder(256));
            newMap.put(com.nexus.nexuspowers.client.ModRenderTypes.GREEN_GLINT_DIRECT, new com.mojang.blaze3d.vertex.BufferBuilder(256));
            newMap.put(com.nexus.nexuspowers.client.ModRenderTypes.GREEN_ENTITY_GLINT, new com.mojang.blaze3d.vertex.BufferBuilder(256));
            newMap.put(com.nexus.nexuspowers.client.ModRenderTypes.GREEN_ENTITY_GLINT_DIRECT, new com.mojang.blaze3d.vertex.BufferBuilder(256));
            
            field.set(this, newMap);
        } catch (Exception e) {
            // Any failure leaves the original map in place and lets construction finish, with only
            // a stack trace printed.
            e.printStackTrace();
        }
    }
}
