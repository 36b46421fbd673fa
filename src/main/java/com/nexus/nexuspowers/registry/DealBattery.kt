package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.nexusData
import com.nexus.nexuspowers.network.NetworkHandler
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player

/**
 * Deal Battery transfer.
 *
 * Takes up to 10 charge from the subject's character battery and adds it to the
 * owner's battery for the given receiver ("alastor" or "vox").
 */
object DealBattery {
    /**
     * Returns the charge actually moved, 0 when nothing moved. Both players are synced only after
     * a nonzero transfer.
     */
    fun transfer(owner: Player, subject: Player, receiver: String): Float {
        val subjectData = subject.nexusData
        // Use the equipped character; if none is equipped, fall back to the last active one.
        val equippedChar = ModItems.getActiveCharacter(subject)
        val character = when {
            equippedChar != "none" -> equippedChar
            else -> subjectData.lastActiveCharacter
        }
        // The fallback is remembered even when the transfer below moves nothing, so a later call
        // with nothing equipped draws from this character.
        if (equippedChar != "none") {
            subjectData.lastActiveCharacter = equippedChar
        }

        // Find the battery field of that character; anything else draws from hate.
        val availableCharge = when (character) {
            "eggman"  -> subjectData.eggmanChaosBar
            "husker"  -> subjectData.huskerMagicBar
            "alastor" -> subjectData.soulBar
            "vox"     -> subjectData.voxElectricBar
            "adam"    -> subjectData.adamAngelBar
            "sans"    -> subjectData.sansBar
            "sonic"   -> subjectData.sonicBar
            "lucifer" -> subjectData.luciferKingBar
            "charlie" -> subjectData.songBar
            else      -> subjectData.hate
        }

        // Receiver's cap is doubled in demon form; unknown receivers have no room.
        val ownerData = owner.nexusData
        val maxCap = if (ownerData.isDemonForm) 200f else 100f
        val spaceRemaining = when (receiver) {
            "alastor" -> maxCap - ownerData.soulBar
            "vox"     -> maxCap - ownerData.voxElectricBar
            else      -> 0f
        }
        // Capped at 10 per call, at the subject's charge and at the receiver's free room, with
        // negative room counted as zero. Example: demon form, owner soulBar 195, subject bar 30
        // gives min(10, 30, 5) = 5.
        val transferAmount = minOf(10f, minOf(availableCharge, spaceRemaining.coerceAtLeast(0f)))

        // An empty or negative source bar, a full receiver or an unknown receiver all end here,
        // with neither player's bars changed.
        if (transferAmount <= 0f) return 0f

        // Deduct from the subject's character battery
        when (character) {
            "eggman"  -> subjectData.eggmanChaosBar   -= transferAmount
            "husker"  -> subjectData.huskerMagicBar   -= transferAmount
            "alastor" -> subjectData.soulBar          -= transferAmount
            "vox"     -> subjectData.voxElectricBar   -= transferAmount
            "adam"    -> subjectData.adamAngelBar     -= transferAmount
            "sans"    -> subjectData.sansBar          -= transferAmount
            "sonic"   -> subjectData.sonicBar         -= transferAmount
            "lucifer" -> subjectData.luciferKingBar   -= transferAmount
            "charlie" -> subjectData.songBar          -= transferAmount
            else      -> subjectData.hate             -= transferAmount
        }

        // Add to receiver's designated battery store
        when (receiver) {
            "alastor" -> ownerData.soulBar        += transferAmount
            "vox"     -> ownerData.voxElectricBar += transferAmount
        }

        // Sync both players
        (subject as? ServerPlayer)?.let { NetworkHandler.sync(it) }
        (owner as? ServerPlayer)?.let { NetworkHandler.sync(it) }

        return transferAmount
    }
}
