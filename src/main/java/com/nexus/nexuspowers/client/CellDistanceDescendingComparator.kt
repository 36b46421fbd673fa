/*
 * Orders voxel cells by distanceSqr from largest to smallest by swapping the arguments.
 */
package com.nexus.nexuspowers.client

import kotlin.comparisons.compareValues

class CellDistanceDescendingComparator : Comparator<AlastorShadowMobilityRenderer.VoxelCell> {
    override fun compare(a: AlastorShadowMobilityRenderer.VoxelCell, b: AlastorShadowMobilityRenderer.VoxelCell): Int {
        return compareValues(b.distanceSqr, a.distanceSqr)
    }
}
