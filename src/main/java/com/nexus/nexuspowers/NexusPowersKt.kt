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

/**
 * The two call forms of [nexusData]. Their JVM names differ from the property getter's, which the
 * Java mixins call as NexusPowersKt.getNexusData.
 */
@JvmName("nexusDataOf")
fun Player.getNexusData(): NexusData = nexusData

@JvmName("nexusDataFor")
fun getNexusData(player: Player): NexusData = player.nexusData
