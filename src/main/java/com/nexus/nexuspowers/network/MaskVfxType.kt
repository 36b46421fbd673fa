/*
 * Effect codes for MaskVfxPacket's type field, matched by value on both sides.
 */
package com.nexus.nexuspowers.network

object MaskVfxType {
    const val MALLET = 0
    const val TORNADO = 1
    const val ARSENAL = 2
    const val BALLOON = 3
    const val DANCE = 4
    const val RIOT = 5
    const val DEATH = 6
    const val TRANSFORM = 7
}
