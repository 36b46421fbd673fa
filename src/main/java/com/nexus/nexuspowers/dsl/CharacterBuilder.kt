/*
 * Gathers abilities and event hooks for one character through DSL calls, then produces a
 * Character. Abilities are appended in call order, each hook setter replaces any earlier block,
 * and unset hooks remain no-ops.
 */
package com.nexus.nexuspowers.dsl

import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraftforge.event.entity.living.LivingDeathEvent

class CharacterBuilder(val name: String) {
    /**
     * Typed as a read-only List but built with mutableListOf, which lets ability cast and add to
     * it; build passes this same instance to Character.
     */
    val abilities: List<Ability> = mutableListOf()
    private var tickAction: (Player) -> Unit = {}
    private var killAction: (Player, LivingEntity) -> Unit = { _, _ -> }
    private var damageAction: (Player, DamageSource, Float) -> Unit = { _, _, _ -> }
    private var deathAction: (Player, LivingDeathEvent) -> Unit = { _, _ -> }

    /**
     * Duplicate ids are not checked, so both entries are kept.
     */
    fun ability(id: Int, init: AbilityBuilder.() -> Unit) {
        val builder = AbilityBuilder(id)
        builder.init()
        (abilities as MutableList<Ability>).add(builder.build())
    }

    fun onTick(block: (Player) -> Unit) { tickAction = block }
    fun onKill(block: (Player, LivingEntity) -> Unit) { killAction = block }
    fun onTakeDamage(block: (Player, DamageSource, Float) -> Unit) { damageAction = block }
    fun onDeath(block: (Player, LivingDeathEvent) -> Unit) { deathAction = block }

    fun build(): Character {
        return Character(name, abilities, tickAction, killAction, damageAction, deathAction)
    }
}
