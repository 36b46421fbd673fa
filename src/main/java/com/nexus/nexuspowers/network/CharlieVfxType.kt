/*
 * Integer codes that name the Charlie effect kinds, numbered 0 to 6 with none skipped.
 */
package com.nexus.nexuspowers.network

object CharlieVfxType {
    const val NOTES = 0
    const val FIREBALL = 1
    const val SHIELD = 2
    const val DEMON_STRENGTH = 3
    const val REGEN = 4
    const val SURFACE_SAVE = 5
    const val NOTE_IMPACT = 6
}
