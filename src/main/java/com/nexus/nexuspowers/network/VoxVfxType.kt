/*
 * Integer ids for Vox effect kinds, sent as VoxVfxPacket's type field.
 */
package com.nexus.nexuspowers.network

object VoxVfxType {
    const val ARC = 0
    const val CABLE = 1
    const val SIGNAL = 2
    const val WARP = 3
    const val GRID = 4
    const val BEAM = 5
    const val IMPACT = 6
    const val HYPNO = 7
}
