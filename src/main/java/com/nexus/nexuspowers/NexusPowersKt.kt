@file:JvmName("NexusPowersKt")

package com.nexus.nexuspowers

import com.nexus.nexuspowers.capability.NexusData
import com.nexus.nexuspowers.capability.NexusProvider
import net.minecraft.world.entity.player.Player

/**
 * Without the capability a fresh, detached NexusData is returned, so changes to it are lost.
 */
val Player.nexusData: NexusData
    get() = getCapability(NexusProvider.CAPABILITY).orElse(NexusData())
