/*
 * Capability provider that owns one NexusData object, exposes it through the shared CAPABILITY
 * handle, and passes NBT save and load straight to that object's saveNBT and loadNBT, so the
 * stored data is whatever NexusData writes.
 */
package com.nexus.nexuspowers.capability

import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraftforge.common.capabilities.Capability
import net.minecraftforge.common.capabilities.CapabilityManager
import net.minecraftforge.common.capabilities.CapabilityToken
import net.minecraftforge.common.capabilities.ICapabilitySerializable
import net.minecraftforge.common.util.LazyOptional

/**
 * Attaches a single [NexusData] instance to every Player entity.
 * Registered via [CapabilityAttacher].
 */
class NexusProvider : ICapabilitySerializable<CompoundTag> {

    companion object {
        /**
         * Looked up from the anonymous token's type argument; being in the companion, one handle
         * is shared by every provider.
         */
        val CAPABILITY: Capability<NexusData> =
            CapabilityManager.get(object : CapabilityToken<NexusData>() {})
    }

    private val instance = NexusData()
    /**
     * Built once per provider so that every lookup returns the same NexusData.
     */
    private val optional: LazyOptional<NexusData> = LazyOptional.of { instance }

    /**
     * orEmpty returns the optional only when cap is CAPABILITY and an empty LazyOptional for any
     * other capability; side is ignored.
     */
    override fun <T> getCapability(cap: Capability<T>, side: Direction?): LazyOptional<T> =
        CAPABILITY.orEmpty(cap, optional)

    override fun serializeNBT(): CompoundTag = instance.saveNBT()

    override fun deserializeNBT(nbt: CompoundTag) = instance.loadNBT(nbt)
}
