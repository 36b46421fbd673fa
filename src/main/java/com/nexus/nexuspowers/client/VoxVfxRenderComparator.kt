/*
 * Orders VoxVfxManager's visible effects by ascending distanceSqr, so nearer effects sort first.
 */
package com.nexus.nexuspowers.client

import java.util.Comparator
import kotlin.comparisons.compareValues

class VoxVfxRenderComparator : Comparator<VoxVfxManager.VisibleEffect> {
    override fun compare(a: VoxVfxManager.VisibleEffect, b: VoxVfxManager.VisibleEffect): Int =
        compareValues(a.distanceSqr, b.distanceSqr)
}
