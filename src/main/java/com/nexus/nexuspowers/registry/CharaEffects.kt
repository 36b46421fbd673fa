/*
 * Server-side pass-through that sends a Chara VFX packet; when no target is given, the source
 * doubles as the target.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.network.NetworkHandler
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.phys.Vec3

object CharaEffects {
    fun emit(level: ServerLevel, type: Int, source: Vec3, target: Vec3 = source, intensity: Float = 1f) {
        NetworkHandler.sendCharaVfx(level, type, source, target, intensity)
    }
}
