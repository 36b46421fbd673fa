/*
 * Immutable record of a mob ability: its hate cost, cooldown in ticks and a player-on-mob trigger
 * callback.
 */
package com.nexus.nexuspowers.registry

import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player

class MobAbility(
    val name: String,
    val hateCost: Float,
    val cooldownTicks: Int,
    val description: String,
    val trigger: (player: Player, targetMob: Mob) -> Unit
)
