/*
 * Effect codes for HuskerVfxPacket's type field; DEAL marks accepted deals.
 */
package com.nexus.nexuspowers.network

object HuskerVfxType {
    const val CARD_FORM = 0
    const val CARD_FAN = 1
    const val DICE_THROW = 2
    const val DICE_IMPACT = 3
    const val DEAL = 4
    const val FLIGHT = 5
}
