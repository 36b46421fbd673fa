/*
 * Builds characters through CharacterBuilder and stores them in one shared map keyed by lowercased
 * name.
 */
package com.nexus.nexuspowers.dsl

object CharacterRegistry {
    val CHARACTERS = mutableMapOf<String, Character>()

    fun register(name: String, init: CharacterBuilder.() -> Unit): Character {
        val builder = CharacterBuilder(name)
        builder.init()
        val character = builder.build()
        // Names differing only in case share a key, so a later registration replaces the earlier
        // one.
        CHARACTERS[name.lowercase()] = character
        return character
    }
}
