/*
 * Hides a player's outer model layers for one render pass while the Trollhunter armour is active,
 * then puts them back. Callers pair begin and end for the same player and model. begin records the
 * current flags in an identity-keyed map and then clears them, and end removes that entry and
 * writes the saved values back. The player property names whoever is between the two calls; it can
 * be read from outside but is only set here.
 */
package com.nexus.nexuspowers.client

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems
import java.util.IdentityHashMap
import net.minecraft.client.model.PlayerModel
import net.minecraft.world.entity.player.Player

/**
 * Tracks the player currently being rendered. While the Trollhunter armour is
 * active, hides the outer skin layers between [begin] and [end] and restores
 * their previous visibility afterwards.
 */
object TrollhunterRenderContext {
    /**
     * Keyed by object identity rather than equals, so each Player instance has its own entry,
     * which exists only between a begin that saw active armour and its matching end.
     */
    private val previousVisibility = IdentityHashMap<Player, OverlayVisibility>()

    /**
     * Set by every begin, whether or not the armour is active; end clears it only while it still
     * refers to the same instance.
     */
    var player: Player? = null
        private set

    fun begin(value: Player, model: PlayerModel<*>) {
        player = value
        // Without active armour nothing is saved, so the matching end restores no flags and only
        // clears player.
        if (!ModItems.hasActiveTrollhunter(value)) return
        // All six flags, hat included, are captured before any is changed, so end can restore them
        // exactly even when the hat is left untouched below.
        previousVisibility[value] = OverlayVisibility(
            jacket = model.f_103378_.f_104207_,
            leftSleeve = model.f_103374_.f_104207_,
            rightSleeve = model.f_103375_.f_104207_,
            leftPants = model.f_103376_.f_104207_,
            rightPants = model.f_103377_.f_104207_,
            hat = model.f_102809_.f_104207_,
        )
        // The five body layers are hidden whenever the armour is active, with no further
        // condition.
        model.f_103378_.f_104207_ = false
        model.f_103374_.f_104207_ = false
        model.f_103375_.f_104207_ = false
        model.f_103376_.f_104207_ = false
        model.f_103377_.f_104207_ = false

        // Also hide the hat layer while the helmet or eclipse effect is active
        if (getNexusData(value).trollhunterHelmetTicks > 0 || getNexusData(value).trollhunterEclipseTicks > 0) {
            // When both tick counters are zero or less, the hat flag keeps its current value.
            model.f_102809_.f_104207_ = false
        }
    }

    fun end(value: Player, model: PlayerModel<*>) {
        // remove both reads and discards the saved entry, so a second end for the same player
        // leaves the model alone.
        previousVisibility.remove(value)?.let { previous ->
            model.f_103378_.f_104207_ = previous.jacket
            model.f_103374_.f_104207_ = previous.leftSleeve
            model.f_103375_.f_104207_ = previous.rightSleeve
            model.f_103376_.f_104207_ = previous.leftPants
            model.f_103377_.f_104207_ = previous.rightPants
            model.f_102809_.f_104207_ = previous.hat
        }
        if (player === value) player = null
    }

    /**
     * Snapshot of the six flags for one player, held only from begin to end.
     */
    private data class OverlayVisibility(
        val jacket: Boolean,
        val leftSleeve: Boolean,
        val rightSleeve: Boolean,
        val leftPants: Boolean,
        val rightPants: Boolean,
        val hat: Boolean,
    )
}
