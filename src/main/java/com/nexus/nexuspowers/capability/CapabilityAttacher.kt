/*
 * Forge event handler that adds a NexusProvider under the key nexuspowers:data when capabilities
 * are gathered for an entity, but only if that entity is a Player; other entities get nothing from
 * this handler.
 */
package com.nexus.nexuspowers.capability

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraftforge.event.AttachCapabilitiesEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(
    modid = "nexuspowers",
    bus   = Mod.EventBusSubscriber.Bus.FORGE,
)
object CapabilityAttacher {

    @SubscribeEvent
    fun onAttachCapabilities(event: AttachCapabilitiesEvent<Entity>) {
        val entity = event.`object`
        if (entity is Player) {
            event.addCapability(
                ResourceLocation("nexuspowers", "data"),
                NexusProvider(),
            )
        }
    }

}
