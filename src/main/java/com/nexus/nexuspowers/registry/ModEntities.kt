/*
 * Registers the mod's single entity type, shadow_minion, on a deferred register in the nexuspowers
 * namespace, built from a ShadowMinionEntity factory and MobCategory.f_21642_.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.entity.ShadowMinionEntity
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.MobCategory
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

object ModEntities {
    /**
     * Entries take effect only once this register is attached to the mod event bus.
     */
    val REGISTRY: DeferredRegister<EntityType<*>> = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "nexuspowers")

    val SHADOW_MINION: RegistryObject<EntityType<ShadowMinionEntity>> = REGISTRY.register("shadow_minion") {
        // This supplier is stored here and runs only when the register fires, so the type is built
        // then.
        EntityType.Builder.m_20704_<ShadowMinionEntity>({ type, level -> ShadowMinionEntity(type, level) }, MobCategory.f_21642_)
            .m_20699_(0.5f, 1.1f)
            .m_20712_("shadow_minion")
    }
}
