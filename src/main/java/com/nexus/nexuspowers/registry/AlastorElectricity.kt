/*
 * Thin server-side wrappers that send Alastor visual-effect packets through NetworkHandler, each
 * fixing one VFX type id and a source/target pair.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.network.NetworkHandler
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

object AlastorElectricity {
    // VFX type ids: 0 arc, 1 tentacle, 2 sigil, 3 shadow burst
    fun arcBetween(level: ServerLevel, source: Vec3, target: Vec3, intensity: Float = 1f) {
        NetworkHandler.sendAlastorVfx(level, 0, source, target, intensity)
    }

    fun tentacleBetween(level: ServerLevel, source: Vec3, target: Vec3, intensity: Float = 1f) {
        NetworkHandler.sendAlastorVfx(level, 1, source, target, intensity)
    }

    /**
     * Single-point effects still pass a target: the burst uses a point one block above the center,
     * and the sigil one block along +X.
     */
    fun shadowBurst(level: ServerLevel, center: Vec3, intensity: Float = 1f) {
        NetworkHandler.sendAlastorVfx(level, 3, center, center.add(0.0, 1.0, 0.0), intensity)
    }

    fun sigil(level: ServerLevel, center: Vec3, intensity: Float = 1f) {
        NetworkHandler.sendAlastorVfx(level, 2, center, center.add(1.0, 0.0, 0.0), intensity)
    }
}
