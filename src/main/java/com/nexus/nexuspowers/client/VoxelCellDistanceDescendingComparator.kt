/*
 * Orders voxel cells by distanceSqr from largest to smallest, because b is compared before a.
 */
package com.nexus.nexuspowers.client

import kotlin.comparisons.compareValues

class VoxelCellDistanceDescendingComparator : Comparator<AlastorShadowMobilityRenderer.VoxelCell> {
    override fun compare(a: AlastorShadowMobilityRenderer.VoxelCell, b: AlastorShadowMobilityRenderer.VoxelCell): Int {
        return compareValues(b.distanceSqr, a.distanceSqr)
    }
}
