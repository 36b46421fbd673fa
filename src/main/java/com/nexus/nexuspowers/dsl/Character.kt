/*
 * Holds a character's name, its abilities and its tick, kill, damage-taken and death hooks, as
 * produced by CharacterBuilder.
 */
package com.nexus.nexuspowers.dsl

import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraftforge.event.entity.living.LivingDeathEvent

class Character(
    val name: String,
    val abilities: List<Ability>,
    val onTick: (Player) -> Unit,
    val onKill: (Player, LivingEntity) -> Unit,
    val onTakeDamage: (Player, DamageSource, Float) -> Unit,
    val onDeath: (Player, LivingDeathEvent) -> Unit
)
