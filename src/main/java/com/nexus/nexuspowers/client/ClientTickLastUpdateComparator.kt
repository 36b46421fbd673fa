/*
 * Orders map entries by the lastUpdateNanos of their PlayerState, oldest first. Keys are ignored.
 */
package com.nexus.nexuspowers.client

import kotlin.comparisons.compareValues

class ClientTickLastUpdateComparator : Comparator<Map.Entry<*, AlastorShadowMobilityRenderer.PlayerState>> {
    override fun compare(a: Map.Entry<*, AlastorShadowMobilityRenderer.PlayerState>, b: Map.Entry<*, AlastorShadowMobilityRenderer.PlayerState>): Int {
        return compareValues(a.value.lastUpdateNanos, b.value.lastUpdateNanos)
    }
}
