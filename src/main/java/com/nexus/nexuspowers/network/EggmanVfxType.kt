/*
 * Integer codes sent in EggmanVfxPacket's type field.
 */
package com.nexus.nexuspowers.network

object EggmanVfxType {
    const val DEPLOY = 0
    const val ORBITAL_CHARGE = 1
    const val ORBITAL_FIRE = 2
    const val NULLIFY = 3
    const val OVERDRIVE = 4
    const val ROCKET = 5
}
