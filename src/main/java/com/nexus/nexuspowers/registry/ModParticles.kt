/*
 * Declares three simple particle types, soul, alastor_arc and alastor_tentacle, on a deferred
 * register in the nexuspowers namespace.
 */
package com.nexus.nexuspowers.registry

import net.minecraft.core.particles.ParticleType
import net.minecraft.core.particles.SimpleParticleType
import net.minecraftforge.registries.DeferredRegister
import net.minecraftforge.registries.ForgeRegistries
import net.minecraftforge.registries.RegistryObject

/**
 * Their providers are registered in ClientModBusEvents.
 */
object ModParticles {
    val REGISTRY: DeferredRegister<ParticleType<*>> = DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "nexuspowers")

    /**
     * Each id is joined to the namespace, so this one becomes nexuspowers:soul; client providers
     * must use the same RegistryObject.
     */
    val SOUL: RegistryObject<SimpleParticleType> = REGISTRY.register("soul") { SimpleParticleType(false) }
    val ALASTOR_ARC: RegistryObject<SimpleParticleType> = REGISTRY.register("alastor_arc") { SimpleParticleType(false) }
    val ALASTOR_TENTACLE: RegistryObject<SimpleParticleType> = REGISTRY.register("alastor_tentacle") { SimpleParticleType(false) }
}
