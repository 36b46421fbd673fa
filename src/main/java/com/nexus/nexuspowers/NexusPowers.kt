/*
 * Acts as the mod entry point. Its constructor attaches the mod's deferred registries and
 * lifecycle listeners to the Kotlin Forge mod event bus, then loads the debug config. The
 * listeners run later, as Forge fires each event. Common setup queues network registration, and
 * the inter-mod enqueue step asks Curios for hands and necklace slot types. Capability
 * registration adds NexusData, and attribute creation gives the shadow minion entity its attribute
 * set.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.capability.NexusData
import com.nexus.nexuspowers.entity.ShadowMinionEntity
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.CharaCharacter
import com.nexus.nexuspowers.registry.DrStarlineCharacter
import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModEntities
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModLootModifiers
import com.nexus.nexuspowers.registry.ModParticles
import com.nexus.nexuspowers.registry.ModSounds
import com.nexus.nexuspowers.registry.ModTabs
import com.nexus.nexuspowers.registry.TheMaskCharacter
import com.nexus.nexuspowers.registry.TrollhunterCharacter
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent
import net.minecraftforge.event.entity.EntityAttributeCreationEvent
import net.minecraftforge.eventbus.api.IEventBus
import net.minecraftforge.fml.InterModComms
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent
import thedarkcolour.kotlinforforge.KotlinModLoadingContext
import top.theillusivec4.curios.api.SlotTypePreset

@Mod(NexusPowers.MODID)
class NexusPowers {
    companion object {
        const val MODID = "nexuspowers"
    }

    init {
        val bus: IEventBus = KotlinModLoadingContext.get().kEventBus
        ModBlocks.REGISTRY.register(bus)
        ModBlocks.BLOCK_ENTITIES.register(bus)
        ModItems.REGISTRY.register(bus)
        ModSounds.REGISTRY.register(bus)
        ModTabs.REGISTRY.register(bus)
        ModLootModifiers.REGISTRY.register(bus)
        ModParticles.REGISTRY.register(bus)
        // Registries have to be attached here, during mod construction and before the bus fires
        // its registration events. registerEntityAttributes depends on SHADOW_MINION having been
        // registered through this step.
        ModEntities.REGISTRY.register(bus)
        
        bus.addListener(this::commonSetup)
        bus.addListener(this::enqueueIMC)
        bus.addListener(this::registerCapabilities)
        
        bus.addListener(this::registerEntityAttributes)
        
        // Touch the character objects so they are initialized
        CharaCharacter.CHARA
        TheMaskCharacter.MASK
        DrStarlineCharacter.STARLINE
        TrollhunterCharacter.TROLLHUNTER

        ModDebugConfig.load()
    }

    private fun commonSetup(event: FMLCommonSetupEvent) {
        // enqueueWork defers the call so it runs on the main thread rather than on the parallel
        // setup worker.
        event.enqueueWork {
            NetworkHandler.register()
        }
    }

    private fun enqueueIMC(event: InterModEnqueueEvent) {
        InterModComms.sendTo("curios", "register_type") {
            SlotTypePreset.HANDS.messageBuilder.build()
        }
        InterModComms.sendTo("curios", "register_type") {
            SlotTypePreset.NECKLACE.messageBuilder.build()
        }
    }

    private fun registerCapabilities(event: RegisterCapabilitiesEvent) {
        event.register(NexusData::class.java)
    }

    private fun registerEntityAttributes(event: EntityAttributeCreationEvent) {
        // get() resolves only because the entity registry was attached in the constructor, and
        // entity registration completes before attribute creation fires.
        event.put(ModEntities.SHADOW_MINION.get(), ShadowMinionEntity.attributes().m_22265_())
    }
}
