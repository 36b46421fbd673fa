/*
 * Orders puffs by distanceSqr from largest to smallest by swapping the arguments.
 */
package com.nexus.nexuspowers.client

import kotlin.comparisons.compareValues

class PuffDistanceDescendingComparator : Comparator<AlastorShadowMobilityRenderer.PuffRender> {
    override fun compare(a: AlastorShadowMobilityRenderer.PuffRender, b: AlastorShadowMobilityRenderer.PuffRender): Int {
        return compareValues(b.distanceSqr, a.distanceSqr)
    }
}
