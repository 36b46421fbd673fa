/*
 * Registers the nexuspowers creative tab, whose title comes from the itemGroup.nexuspowers key and
 * whose icon lambda returns a RADIO_STAFF stack.
 */
package com.nexus.nexuspowers.registry

import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.ItemStack
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.RegistryObject

object ModTabs {
    val REGISTRY: DeferredRegister<CreativeModeTab> = DeferredRegister.create(Registries.f_279569_, "nexuspowers")

    /**
     * Holds every item of ModItems, in registration order.
     */
    val NEXUS_POWERS: RegistryObject<CreativeModeTab> = REGISTRY.register("nexuspowers") {
        // The icon and item lambdas are stored, not run here; each run of the item lambda adds one
        // entry per ModItems registry object through m_246326_.
        CreativeModeTab.m_257815_()
            .m_257941_(Component.m_237115_("itemGroup.nexuspowers"))
            .m_257737_ { ItemStack(ModItems.RADIO_STAFF.get()) }
            .m_257501_ { _, output -> ModItems.REGISTRY.entries.forEach { output.m_246326_(it.get()) } }
            .m_257652_()
    }
}
