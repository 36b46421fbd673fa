/*
 * Orders players by the value m_20238_ gives for the stored camera position, smallest first.
 */
package com.nexus.nexuspowers.client

import kotlin.comparisons.compareValues

import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.world.phys.Vec3

class PlayerCameraDistanceComparator(private val camera: Vec3) : Comparator<AbstractClientPlayer> {
    override fun compare(a: AbstractClientPlayer, b: AbstractClientPlayer): Int {
        return compareValues(a.m_20238_(camera), b.m_20238_(camera))
    }
}
