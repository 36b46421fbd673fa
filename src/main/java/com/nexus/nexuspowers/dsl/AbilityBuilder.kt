/*
 * Collects an ability's settings, defaulting to one charge, no cooldown, no cost, active and a
 * no-op action, then copies their current values into an Ability on build.
 */
package com.nexus.nexuspowers.dsl

import net.minecraft.world.entity.player.Player

class AbilityBuilder(val id: Int) {
    var name: String = ""
    var cooldownTicks: Int = 0
    var maxCharges: Int = 1
    var isPassive: Boolean = false
    var particleEffect: ParticleSystem? = null
    var sound: String? = null
    var hateCost: Float = 0f
    private var action: (Player) -> Unit = {}

    /**
     * A later call replaces the earlier effect.
     */
    fun particles(pattern: String, color: String, scale: Float = 1f, count: Int = 20) {
        particleEffect = ParticleSystem(pattern, color, scale, count)
    }

    fun onTrigger(block: (Player) -> Unit) {
        action = block
    }

    fun build(): Ability = Ability(id, name, cooldownTicks, maxCharges, isPassive, particleEffect, sound, hateCost, action)
}
