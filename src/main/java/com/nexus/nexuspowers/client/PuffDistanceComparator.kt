/*
 * Orders puffs by distanceSqr, smallest first.
 */
package com.nexus.nexuspowers.client

import kotlin.comparisons.compareValues

class PuffDistanceComparator : Comparator<AlastorShadowMobilityRenderer.PuffRender> {
    override fun compare(a: AlastorShadowMobilityRenderer.PuffRender, b: AlastorShadowMobilityRenderer.PuffRender): Int {
        return compareValues(a.distanceSqr, b.distanceSqr)
    }
}
