package com.nexus.nexuspowers.registry

/**
 * A character and its abilities.
 */
class CharacterConfig(
    val name: String,
    val abilities: List<AbilityConfig>,
)
