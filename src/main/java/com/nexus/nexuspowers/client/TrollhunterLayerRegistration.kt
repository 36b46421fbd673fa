/*
 * Adds a TrollhunterArmorLayer to each player renderer that the AddLayers event supplies, once for
 * the "default" skin and once for "slim". Each layer is told whether it belongs to the slim
 * renderer.
 */
package com.nexus.nexuspowers.client

import net.minecraft.client.renderer.entity.player.PlayerRenderer
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.EntityRenderersEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

/**
 * Subscribes on the mod event bus, on the client side only.
 */
@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.MOD, value = [Dist.CLIENT])
object TrollhunterLayerRegistration {

    @SubscribeEvent
    fun addPlayerLayers(event: EntityRenderersEvent.AddLayers) {
        for (skin in listOf("default", "slim")) {
            // A skin name with no renderer is skipped rather than stopping the loop.
            val renderer = event.getPlayerSkin<PlayerRenderer>(skin) ?: continue
            renderer.m_115326_(
                TrollhunterArmorLayer(
                    renderer,
                    skin == "slim",
                ),
            )
        }
    }
}
