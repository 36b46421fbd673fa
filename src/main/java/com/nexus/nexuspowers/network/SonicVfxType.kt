/*
 * Names the type ids that SonicVfxPacket carries, from 0 to 5. The sender and the receiver must
 * agree on them.
 */
package com.nexus.nexuspowers.network

object SonicVfxType {
    const val SPEED_ON = 0
    const val SPEED_OFF = 1
    const val HOMING = 2
    const val SPIN_DASH = 3
    const val ENERGY_STEAL = 4
    const val BOOST = 5
}
