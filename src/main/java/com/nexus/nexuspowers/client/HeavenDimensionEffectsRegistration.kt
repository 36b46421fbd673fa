/*
 * Registers a new HeavenDimensionEffects on the mod event bus, client side only, under
 * HeavenDimension.EFFECTS_ID, pairing that effects id with this sky, fog and lightmap renderer.
 */
package com.nexus.nexuspowers.client

import com.nexus.nexuspowers.world.HeavenDimension
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.MOD, value = [Dist.CLIENT])
object HeavenDimensionEffectsRegistration {
    @SubscribeEvent
    fun register(event: RegisterDimensionSpecialEffectsEvent) {
        event.register(HeavenDimension.EFFECTS_ID, HeavenDimensionEffects())
    }
}
