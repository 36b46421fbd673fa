/*
 * Names the type ids that StarlineVfxPacket carries, from 0 to 6. The sender and the receiver must
 * agree on them.
 */
package com.nexus.nexuspowers.network

object StarlineVfxType {
    const val WARP = 0
    const val SPEED = 1
    const val AERIAL = 2
    const val POWER = 3
    const val HYPNO = 4
    const val SINGULARITY = 5
    const val DEATH = 6
}
