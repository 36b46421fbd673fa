package com.nexus.nexuspowers.registry

import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries

/**
 * No loot modifier is registered yet: the register alone is attached to the mod bus.
 */
object ModLootModifiers {
    val REGISTRY = DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "nexuspowers")
}
