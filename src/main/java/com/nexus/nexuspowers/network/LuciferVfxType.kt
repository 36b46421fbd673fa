package com.nexus.nexuspowers.network

/** Integer codes shared between server and client. */
object LuciferVfxType {
    /**
     * These are the type codes sent in LuciferVfxPacket. Renumbering them changes which effect a
     * sent code plays.
     */
    const val SWORD = 0
    const val SPEARS = 1
    const val TELEPORT = 2
    const val DEMON = 3
    const val FLIGHT = 4
    const val IMPACT = 5
}
