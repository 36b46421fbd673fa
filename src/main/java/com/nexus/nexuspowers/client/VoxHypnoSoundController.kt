/*
 * Drives one client-side looping sound that follows the local player's voxHypnoTicks counter,
 * checked at the end of each client tick. The controller keeps the single current HypnoLoop, the
 * previous tick's hypnotised state and the UUID of the player that state belongs to; when the
 * player changes, it stops and drops the loop and resets that state. Each tick sets the loop's
 * target to 1 or 0. HypnoLoop's own tick then steps its volume toward that target and marks itself
 * finished once it has faded out, so the controller can release it.
 */
package com.nexus.nexuspowers.client

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModSounds
import java.util.UUID
import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import kotlin.ranges.coerceIn

@Mod.EventBusSubscriber(value = [Dist.CLIENT], modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object VoxHypnoSoundController {
    /**
     * The one loop this controller owns; null when none has been started or after a faded loop is
     * released.
     */
    private var loop: HypnoLoop? = null
    /**
     * Last tick's result, used to detect the change from not hypnotised to hypnotised.
     */
    private var wasHypnotised = false
    /**
     * UUID of the local player the state belongs to; null while there is no player.
     */
    private var playerIdentity: UUID? = null

    @SubscribeEvent
    fun clientTick(event: TickEvent.ClientTickEvent) {
        // Work runs only in the END phase, so each tick is handled once.
        if (event.phase != TickEvent.Phase.END) return
        val minecraft = Minecraft.m_91087_()
        val player = minecraft.f_91074_

        // Reset state and stop sound if the local player changed
        if (player?.m_20148_() != playerIdentity) {
            loop?.let {
                it.stopImmediately()
                minecraft.m_91106_().m_120399_(it)
            }
            loop = null
            wasHypnotised = false
            playerIdentity = player?.m_20148_()
        }

        // A missing player, missing data or missing counter counts as 0 ticks, so only a positive
        // counter means hypnotised.
        val hypnotised = (player?.let { getNexusData(it)?.voxHypnoTicks ?: 0 } ?: 0) > 0
        var current = loop
        
        // On entering the state, a leftover loop, such as one still fading from an earlier
        // episode, is stopped at once rather than reused, so the new loop starts from volume 0.
        if (hypnotised && !wasHypnotised) {
            // Transition to hypnotised: ensure clean start
            current?.let {
                it.stopImmediately()
                minecraft.m_91106_().m_120399_(it)
            }
            current = HypnoLoop().also {
                loop = it
                minecraft.m_91106_().m_120367_(it)
            }
        } else if (hypnotised && (current == null || current.m_7801_() || !minecraft.m_91106_().m_120403_(current))) {
            // Re-ensure looping if stopped unexpectedly
            current = HypnoLoop().also {
                // Reached while still hypnotised when no loop is stored or either check on the
                // stored one fails; the old instance is simply replaced, not stopped here.
                loop = it
                minecraft.m_91106_().m_120367_(it)
            }
        }

        // A target of 0 does not stop the loop right away; HypnoLoop fades it out over the
        // following ticks.
        current?.target = if (hypnotised) 1.0f else 0f
        // Once the fade-out has finished, the loop is released, so the next rising edge builds a
        // new one.
        if (current?.finished == true && loop === current) loop = null
        wasHypnotised = hypnotised
    }

    private class HypnoLoop :
        AbstractTickableSoundInstance(
            ModSounds.VOX_HYPNO.get(),
            SoundSource.PLAYERS,
            RandomSource.m_216327_(),
        ) {
        /**
         * The level the volume moves toward; the controller writes 1 or 0 each tick.
         */
        var target = 1f
        /**
         * Becomes true when the loop stops, whether by fading out or through stopImmediately.
         */
        var finished = false
            private set

        /**
         * The volume starts at 0f, so the loop fades in from silence.
         */
        init {
            f_119578_ = true
            f_119579_ = 0
            f_119582_ = true
            f_119580_ = SoundInstance.Attenuation.NONE
            f_119573_ = 0f
            f_119574_ = 1f
        }

        // Lets the engine start the loop while its volume is still 0.
        override fun m_7767_(): Boolean = true

        override fun m_7788_() {
            // Rises by at most 0.075 and falls by at most 0.04 per tick: from 0 to 1 takes about
            // 14 ticks (13 × 0.075 = 0.975, then a clamped 0.025), and from 1 to 0 about 25.
            val rate = if (target > f_119573_) 0.075f else 0.04f
            f_119573_ += (target - f_119573_).coerceIn(-rate, rate)
            // The 0.004 threshold absorbs floating-point leftovers from repeated 0.04 steps; the
            // volume is snapped to exactly 0 before the loop stops.
            if (target <= 0f && f_119573_ <= 0.004f) {
                f_119573_ = 0f
                finished = true
                m_119609_()
            }
        }

        /**
         * Skips the fade, zeroing target and volume and marking the loop finished at once; the
         * controller uses it when the player changes or when a new loop replaces this one.
         */
        fun stopImmediately() {
            target = 0f
            f_119573_ = 0f
            finished = true
            m_119609_()
        }
    }
}
