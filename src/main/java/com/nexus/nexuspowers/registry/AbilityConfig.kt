package com.nexus.nexuspowers.registry

/**
 * Config for a single ability.
 */
class AbilityConfig(
    val id: Int,
    val name: String,
    val cooldownTicks: Int,
    val maxCharges: Int = 1,
    val isPassive: Boolean = false,
    val sound: String? = null,
    val particlePattern: String? = null,
    val particleColor: String? = null,
    val particleScale: Float = 1f,
    val particleCount: Int = 20,
    /** Hate cost of the ability. */
    val hateCost: Float = 0f,
)
