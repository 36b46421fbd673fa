/*
 * Integer codes that name the Chara effect kinds, numbered 0 to 4.
 */
package com.nexus.nexuspowers.network

object CharaVfxType {
    const val SLASH = 0
    const val TIME_FIELD = 1
    const val MARK = 2
    const val AURA = 3
    const val SOUL_REFORM = 4
}
