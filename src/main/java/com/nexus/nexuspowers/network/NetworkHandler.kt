package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.getNexusData
import net.minecraft.server.level.ServerPlayer

/**
 * Whether a player is locked out of all Lilith powers: true if they are captured right now
 * (isCaptured) OR carry the nexuspowers_lilith_captured tag.
 */
fun ServerPlayer.isLilithPowerLocked(): Boolean =
    getNexusData(this).isCaptured || m_19880_().contains("nexuspowers_lilith_captured")
