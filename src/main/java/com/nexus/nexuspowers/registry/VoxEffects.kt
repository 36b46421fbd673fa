package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.network.NetworkHandler
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

internal object VoxEffects {
    /**
     * All effects go through sendVoxVfx; target defaults to source so single-point effects need
     * one position.
     */
    fun emit(level: ServerLevel, type: Int, source: Vec3, target: Vec3 = source, intensity: Float = 1f) {
        NetworkHandler.sendVoxVfx(level, type, source, target, intensity)
    }

    // effect type 0: arc between source and target
    fun arc(level: ServerLevel, source: Vec3, target: Vec3, intensity: Float = 1f) {
        emit(level, 0, source, target, intensity)
    }

    // effect type 6: impact at a single point
    fun impact(level: ServerLevel, center: Vec3, intensity: Float = 1f) {
        // Point effect: center is sent as both source and target.
        emit(level, 6, center, center, intensity)
    }
}
