/*
 * Runs an ability for a player after checking Hate, then charges or cooldown, all kept in the data
 * from getNexusData. Any failed check returns before data changes, visuals play or the action
 * runs. Passing checks spend the cost, play sound and particles for active abilities, then call
 * the action.
 */
package com.nexus.nexuspowers.dsl

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.AbilityHandler

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player

class Ability(
    val id: Int,
    val name: String,
    val cooldownTicks: Int,
    val maxCharges: Int,
    val isPassive: Boolean,
    val particleEffect: ParticleSystem?,
    val sound: String?,
    val hateCost: Float,
    val action: (Player) -> Unit
) {
    fun trigger(player: Player) {
        val data = player.getNexusData()
        // Ability ids are 1-based, so id 1 uses slot 0 for charges and cooldown.
        val index = id - 1

        // Hate Check First
        if (data.hate < hateCost) {
            player.m_213846_(Component.m_237113_("§cNot enough Hate! Needs ${hateCost.toInt()}% Hate."))
            return
        }

        // Each use spends one charge, but the cooldown starts only if none is running, so later
        // uses don't reset it: charges 2 becomes 1.
        if (maxCharges > 1) {
            val charges = data.getCharges(index)
            if (charges <= 0) {
                player.m_213846_(Component.m_237113_("§cNo charges left for $name!"))
                return
            }
            data.hate -= hateCost
            data.setCharges(index, charges - 1)
            if (data.getCooldown(index) == 0) data.setCooldown(index, cooldownTicks)
        } else {
            // The Hate check above still applies here, but nothing is deducted and no cooldown is
            // set.
            if (id == 3 || isPassive) {
                // No cooldown and no hate cost for ability 3 or passive abilities
            } else {
                val cd = data.getCooldown(index)
                if (cd > 0) {
                    // Ticks become whole seconds by integer division, so 45 ticks shows 2s.
                    player.m_213846_(Component.m_237113_("§cAbility on cooldown: ${cd / 20}s"))
                    return
                }
                data.hate -= hateCost
                data.setCooldown(index, cooldownTicks)
            }
        }

        // Trigger visuals/sounds only for active abilities
        if (!isPassive) sound?.let { AbilityHandler.playSound(player, it) }
        if (!isPassive) particleEffect?.let { AbilityHandler.spawnAbilityParticles(player, it) }
        
        // The action runs for passive abilities too, after any visuals.
        action(player)
    }
}
