/*
 * Names the type ids that SansVfxPacket carries, from 0 to 6. A value's meaning depends on both
 * sides using the same numbers.
 */
package com.nexus.nexuspowers.network

object SansVfxType {
    const val BONE_THROW = 0
    const val TELEPORT = 1
    const val BLASTER = 2
    const val SOUL_GRAB = 3
    const val GROUND_BONES = 4
    const val OVERLOAD = 5
    const val BLASTER_IMPACT = 6
}
