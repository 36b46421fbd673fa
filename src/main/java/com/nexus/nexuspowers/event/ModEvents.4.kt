package com.nexus.nexuspowers.event

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.AbilityHandler
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player
import net.minecraftforge.event.entity.player.AttackEntityEvent
import net.minecraftforge.event.entity.player.PlayerEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
class ModEvents {

    @SubscribeEvent
    fun onAttackEntity(event: AttackEntityEvent) {
        val player = event.entity
        val data = player.getNexusData()

        // A player currently possessed by another player cannot attack
        val existingPossessions = player.level().players().find {
            // A player whose possessedEntityId equals this player's id is possessing this player.
            // Only players in the same level are checked.
            it.getNexusData().possessedEntityId == player.id
        }
        // Checked first, so a possessed player cannot attack even while possessing something
        // itself.
        if (existingPossessions != null) {
            event.isCanceled = true
            return
        }

        // -1 means nothing is possessed.
        if (data.possessedEntityId != -1) {
            // Stops the player from hitting the mob it is possessing.
            if (event.target.id == data.possessedEntityId) {
                event.isCanceled = true
                return
            }
            // Only the server redirects the attack to the mob. The client just cancels, so it
            // never plays its own hit.
            if (!player.level().isClientSide) {
                // Cancel before the early returns below, so the player's own hit stays cancelled
                // even when no redirected strike happens.
                event.isCanceled = true

                // Non-living targets are ignored, and the attack stays cancelled.
                val target = event.target as? LivingEntity ?: return
                // If the id no longer resolves to a Mob, nothing strikes.
                val possessedMob = player.level().getEntity(data.possessedEntityId) as? Mob ?: return

                // The possessed mob strikes the target in the player's place
                possessedMob.doHurtTarget(target)
                possessedMob.swing(InteractionHand.MAIN_HAND)

                AbilityHandler.playSound(player, "slash", 0.8f, 0.9f)
            } else {
                event.isCanceled = true
            }
        }
    }

    @SubscribeEvent
    fun onPlayerClone(event: PlayerEvent.Clone) {
        val original = event.original
        val old = original.getNexusData()
        val newData = event.entity.getNexusData()

        // Every field must be copied here by hand; a field left out starts at the new data's
        // default after death or a dimension change.
        newData.hate = old.hate
        newData.lastActiveCharacter = old.lastActiveCharacter
        newData.slashCharges = old.slashCharges
        newData.slashCooldown = old.slashCooldown
        newData.slowCooldown = old.slowCooldown
        newData.possessCooldown = old.possessCooldown
        // The possession id is kept, so a possessed player stays blocked by the check in
        // onAttackEntity after the clone.
        newData.possessedEntityId = old.possessedEntityId
        newData.auraCooldown = old.auraCooldown
        newData.auraTicks = old.auraTicks
        newData.secondChanceCooldown = old.secondChanceCooldown

        newData.spiderActive = old.spiderActive
        newData.soulsOwned = old.soulsOwned
        newData.soulBar = old.soulBar
        newData.inShadowForm = old.inShadowForm
        newData.shadowFormTicks = old.shadowFormTicks
        newData.soulOwner = old.soulOwner
        newData.dealRequestFrom = old.dealRequestFrom
        newData.dealPartners = old.dealPartners
        newData.screenGlitchTicks = old.screenGlitchTicks
        newData.abilitiesDisabledTicks = old.abilitiesDisabledTicks

        newData.alastorCooldown1 = old.alastorCooldown1
        newData.alastorCooldown2 = old.alastorCooldown2
        newData.alastorCooldown3 = old.alastorCooldown3
        newData.alastorCooldown4 = old.alastorCooldown4
        newData.alastorCooldown5 = old.alastorCooldown5

        newData.voxOwner = old.voxOwner
        newData.voxDealRequestFrom = old.voxDealRequestFrom
        newData.voxDealPartners = old.voxDealPartners
        newData.voxElectricBar = old.voxElectricBar
        newData.shockwaveEntityId = old.shockwaveEntityId
        newData.voxCooldown1 = old.voxCooldown1
        newData.voxCooldown2 = old.voxCooldown2
        newData.voxCooldown3 = old.voxCooldown3
        newData.voxCooldown4 = old.voxCooldown4
        newData.voxHypnoTicks = old.voxHypnoTicks

        newData.eggmanChaosBar = old.eggmanChaosBar
        newData.rocketFuel = old.rocketFuel
        newData.powerNullifyTicks = old.powerNullifyTicks
        newData.eggmanBoostTicks = old.eggmanBoostTicks
        newData.eggmanCooldown1 = old.eggmanCooldown1
        newData.eggmanCooldown2 = old.eggmanCooldown2
        newData.eggmanCooldown3 = old.eggmanCooldown3
        newData.eggmanCooldown4 = old.eggmanCooldown4
        newData.eggmanCooldown5 = old.eggmanCooldown5
        // Rocket flight is not carried over and always ends on clone.
        newData.rocketActive = false

        // Item stacks are copied so the old and new player never share the same mutable stack.
        newData.possessedInventory = old.possessedInventory.copy()
        newData.possessedMainHand = old.possessedMainHand.copy()
        newData.possessedOffHand = old.possessedOffHand.copy()
        newData.possessedHead = old.possessedHead.copy()
        newData.possessedChest = old.possessedChest.copy()
        newData.possessedLegs = old.possessedLegs.copy()
        newData.possessedFeet = old.possessedFeet.copy()
        newData.possessedKnifeStack = old.possessedKnifeStack.copy()
        newData.mobOriginalMainHand = old.mobOriginalMainHand.copy()
        newData.mobOriginalOffHand = old.mobOriginalOffHand.copy()
        newData.mobOriginalHead = old.mobOriginalHead.copy()
        newData.mobOriginalChest = old.mobOriginalChest.copy()
        newData.mobOriginalLegs = old.mobOriginalLegs.copy()
        newData.mobOriginalFeet = old.mobOriginalFeet.copy()

        newData.adamAngelBar = old.adamAngelBar
        newData.adamCooldown1 = old.adamCooldown1
        newData.adamCooldown2 = old.adamCooldown2
        newData.adamCooldown3 = old.adamCooldown3
        newData.adamCooldown4 = old.adamCooldown4

        newData.huskerMagicBar = old.huskerMagicBar
        newData.huskerCooldown1 = old.huskerCooldown1
        newData.huskerCooldown2 = old.huskerCooldown2
        newData.huskerCooldown3 = old.huskerCooldown3
        newData.huskerCooldown4 = old.huskerCooldown4
        newData.inCardFormTicks = old.inCardFormTicks
        newData.huskerOwner = old.huskerOwner
        newData.huskerDealRequestFrom = old.huskerDealRequestFrom
        newData.huskerDealPartners = old.huskerDealPartners

        newData.luciferKingBar = old.luciferKingBar
        newData.luciferCooldown2 = old.luciferCooldown2
        newData.luciferCooldown4 = old.luciferCooldown4
        newData.luciferGoldenSwordActive = old.luciferGoldenSwordActive
        newData.luciferDemonStrengthTicks = old.luciferDemonStrengthTicks

        newData.sansBar = old.sansBar
        newData.sansCooldown1 = old.sansCooldown1
        newData.sansCooldown2 = old.sansCooldown2
        newData.sansCooldown3 = old.sansCooldown3
        newData.sansCooldown5 = old.sansCooldown5
        newData.sansPowersDisabledTicks = old.sansPowersDisabledTicks
        newData.sansLastAbilityUsed = old.sansLastAbilityUsed
        newData.sansLastAbilitySpamCount = old.sansLastAbilitySpamCount
        newData.sansLastAbilityUseTick = old.sansLastAbilityUseTick
        // The stillness count restarts from zero instead of being copied.
        newData.sansStillTicks = 0
        newData.sansRechargeDelayTicks = old.sansRechargeDelayTicks

        newData.sonicBar = old.sonicBar
        newData.sonicCooldown1 = old.sonicCooldown1
        newData.sonicCooldown2 = old.sonicCooldown2
        newData.sonicCooldown3 = old.sonicCooldown3
        newData.sonicCooldown4 = old.sonicCooldown4
        newData.sonicCooldown5 = old.sonicCooldown5
        newData.sonicSuperSpeedActive = old.sonicSuperSpeedActive

        newData.amuletBar = old.amuletBar
        newData.trollhunterCooldown1 = old.trollhunterCooldown1
        newData.trollhunterCooldown2 = old.trollhunterCooldown2
        newData.trollhunterCooldown3 = old.trollhunterCooldown3
        newData.trollhunterCooldown4 = old.trollhunterCooldown4
        newData.trollhunterCooldown5 = old.trollhunterCooldown5
        newData.trollhunterUltimateCooldown = old.trollhunterUltimateCooldown
        // Active transformations and effect timers are cleared, while cooldowns and pending-death
        // data below are kept.
        newData.trollhunterAwakened = false
        newData.trollhunterMightTicks = 0
        newData.trollhunterAegisTicks = 0
        newData.trollhunterShieldTicks = 0
        newData.trollhunterHelmetTicks = 0
        newData.trollhunterEclipseTicks = 0
        // Death position and dimension are kept, so they survive respawn.
        newData.trollhunterDeathPending = old.trollhunterDeathPending
        newData.trollhunterDeathReturnCooldown = old.trollhunterDeathReturnCooldown
        newData.trollhunterDeathX = old.trollhunterDeathX
        newData.trollhunterDeathY = old.trollhunterDeathY
        newData.trollhunterDeathZ = old.trollhunterDeathZ
        newData.trollhunterDeathDimension = old.trollhunterDeathDimension

        // Only the server side sends the copied data, so the client's view of the new player
        // matches it.
        if (event.entity is ServerPlayer) NetworkHandler.sync(event.entity as ServerPlayer)
    }
}
