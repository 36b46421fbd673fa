/*
 * Names nine integer effect codes, 0 through 8, as compile-time constants.
 */
package com.nexus.nexuspowers.network

object TrollhunterVfxType {
    const val TRANSFORM = 0
    const val SLASH = 1
    const val RECALL = 2
    const val GLAIVES = 3
    const val SHIELD = 4
    const val HELMET = 5
    const val JUDGMENT = 6
    const val DEATH = 7
    const val ECLIPSE = 8
}
