/*
 * Routes a player's ability key presses to per-character handlers and carries out the Alastor and
 * Demon Alastor powers itself, along with shared sound, colour and particle helpers.
 * triggerAbility is the entry point: it applies global gates (capture, Sonic in water,
 * nullification), dispatches on the string from ModItems.getActiveCharacter, and otherwise falls
 * back to possessed-mob abilities or the knife-bound "chara" abilities. The Alastor handlers read
 * and change the player's NexusData (soulBar, soulsOwned, cooldown counters shown as ticks/20
 * seconds, toggles), spend charge and set cooldowns, and the dispatcher then pushes the result
 * with NetworkHandler.sync. Visuals come from AlastorElectricity, NetworkHandler.sendAlastorVfx
 * and ParticleScheduler. spawnAbilityParticles captures every position when it is called, so
 * scheduled frames do not follow the player afterwards.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.dsl.CharacterRegistry
import com.nexus.nexuspowers.dsl.ParticleSystem
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import java.util.UUID
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.GameRules
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f

/**
 * Holds no fields of its own; all per-player state lives in the data returned by getNexusData,
 * which these methods change through its properties.
 */
object AbilityHandler {
    /**
     * Maps a sound key, case-insensitively, to a ModSounds entry and plays it at the player's
     * coordinates in SoundSource.PLAYERS; for example "Sonic_Boost" matches "sonic_boost". An
     * unknown key leaves eventProvider null, so nothing plays and no error is raised. The entry's
     * get() is only called after a key has matched.
     */
    fun playSound(player: Player, name: String, volume: Float = 1.0F, pitch: Float = 1.0F) {
        val eventProvider = when (name.lowercase()) {
            "alastor_glitch" -> ModSounds.ALASTOR_GLITCH
            "alastor_fire" -> ModSounds.ALASTOR_FIRE
            "alastor_tentacle" -> ModSounds.ALASTOR_TENTACLE
            "alastor_deal" -> ModSounds.ALASTOR_DEAL
            "alastor_death" -> ModSounds.ALASTOR_DEATH
            "alastor_mobility" -> ModSounds.ALASTOR_MOBILITY
            "vox_blast" -> ModSounds.VOX_BLAST
            "vox_summon" -> ModSounds.VOX_SUMMON
            "vox_hypno" -> ModSounds.VOX_HYPNO
            "vox_deal" -> ModSounds.VOX_DEAL
            "vox_wire" -> ModSounds.VOX_WIRE
            "vox_mobility" -> ModSounds.VOX_MOBILITY
            "adam_angelic_blast" -> ModSounds.ADAM_ANGELIC_BLAST
            "adam_guitar_slash" -> ModSounds.ADAM_GUITAR_SLASH
            "adam_exorcists" -> ModSounds.ADAM_EXORCISTS
            "adam_retribution" -> ModSounds.ADAM_RETRIBUTION
            "adam_portal" -> ModSounds.ADAM_PORTAL
            "lucifer_spears" -> ModSounds.LUCIFER_SPEARS
            "lucifer_sword" -> ModSounds.LUCIFER_SWORD
            "lucifer_strength" -> ModSounds.LUCIFER_STRENGTH
            "lucifer_teleport" -> ModSounds.LUCIFER_TELEPORT
            "lucifer_duck" -> ModSounds.LUCIFER_DUCK
            "sonic_boost" -> ModSounds.SONIC_BOOST
            "sonic_speed_toggle" -> ModSounds.SONIC_SPEED_TOGGLE
            "sonic_spin_dash" -> ModSounds.SONIC_SPIN_DASH
            "sonic_homing" -> ModSounds.SONIC_HOMING
            "sonic_steal" -> ModSounds.SONIC_STEAL
            "eggman_boost" -> ModSounds.EGGMAN_BOOST
            "eggman_laser_charge" -> ModSounds.EGGMAN_LASER_CHARGE
            "eggman_rocket" -> ModSounds.EGGMAN_ROCKET
            "eggman_laser_fire" -> ModSounds.EGGMAN_LASER_FIRE
            "eggman_minions" -> ModSounds.EGGMAN_MINIONS
            "eggman_nullify" -> ModSounds.EGGMAN_NULLIFY
            "sans_blaster" -> ModSounds.SANS_BLASTER
            "sans_bone" -> ModSounds.SANS_BONE
            "sans_ground_bones" -> ModSounds.SANS_GROUND_BONES
            "sans_teleport" -> ModSounds.SANS_TELEPORT
            "sans_grab" -> ModSounds.SANS_GRAB
            "sans_speak" -> ModSounds.SANS_SPEAK
            "husker_card_form" -> ModSounds.HUSKER_CARD_FORM
            "husker_card_shoot" -> ModSounds.HUSKER_CARD_SHOOT
            "husker_dice" -> ModSounds.HUSKER_DICE
            "husker_explosion" -> ModSounds.HUSKER_EXPLOSION
            "husker_deal" -> ModSounds.HUSKER_DEAL
            "slash" -> ModSounds.SLASH
            "slow" -> ModSounds.SLOW
            "possess" -> ModSounds.POSSESS
            "aura" -> ModSounds.AURA
            "second_chance" -> ModSounds.SECOND_CHANCE
            else -> null
        }
        
        eventProvider?.let {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), it.get(), SoundSource.PLAYERS, volume, pitch)
        }
    }

    /**
     * Turns a named colour or a hex string into an RGB vector with each channel in 0..1. Five
     * names are recognised; anything else has one leading '#' removed and is parsed in base 16.
     * For example "gold" becomes FFD700, which gives (1.0, 215/255 ≈ 0.843, 0.0).
     */
    fun parseColor(color: String): Vector3f {
        val hex = when (color.lowercase()) {
            "red" -> "FF0000"
            "purple" -> "800080"
            "cyan" -> "00FFFF"
            "gold" -> "FFD700"
            "dark_red" -> "500000"
            else -> color.removePrefix("#")
        }
        // Text that does not parse as an Int in base 16 falls back to white, and so does any value
        // above Int.MAX_VALUE, such as eight digits starting with 8 to F. Short forms are read as
        // plain numbers, so "#abc" becomes 0x000ABC rather than a three-digit shorthand.
        val rgb = hex.toIntOrNull(16) ?: 0xFFFFFF
        // Only the low 24 bits are used. For "7F00FF00" the masks drop the top byte 7F and give
        // (0, 1.0, 0).
        val r = (rgb shr 16 and 0xFF) / 255.0f
        val g = (rgb shr 8 and 0xFF) / 255.0f
        val b = (rgb and 0xFF) / 255.0f
        return Vector3f(r, g, b)
    }

    /**
     * Draws a three-turn helical dust trail in the given colour at size 1.1. It runs from the
     * player's m_20182_ position offset by (0, 1, 0) to the same offset on the target. The helix
     * radius grows from zero at each end to 0.45 in the middle, so the beam meets both bodies at a
     * single point.
     */
    fun drawSoulBeam(player: Player, target: LivingEntity, level: ServerLevel, color: Vector3f) {
        val start = player.m_20182_().m_82520_(0.0, 1.0, 0.0)
        val end = target.m_20182_().m_82520_(0.0, 1.0, 0.0)
        val dist = start.m_82554_(end)
        // Uses eight points per unit of distance, clamped to 15..60: a distance of 3 gives 24
        // steps, 1 gives 15 and 10 gives 60. The loop runs 0..steps inclusive, so it emits one
        // particle more than steps.
        val steps = (dist * 8).toInt().coerceIn(15, 60)
        val dust = DustParticleOptions(color, 1.1f)
        
        for (i in 0..steps) {
            // pct goes from 0 at the caster to exactly 1 at the target, because i reaches steps.
            val pct = i.toFloat() / steps
            val p = start.m_165921_(end, pct.toDouble())
            val angle = pct * Math.PI * 6 // 3 complete helical spirals
            val pathVec = end.m_82546_(start).m_82541_()
            // The helper axis must not be nearly parallel to the path, or the cross product below
            // would collapse. When the path's x component exceeds 0.9 in magnitude, the y axis is
            // used instead of x.
            val temp = if (abs(pathVec.f_82479_) > 0.9) Vec3(0.0, 1.0, 0.0) else Vec3(1.0, 0.0, 0.0)
            // perp1 and perp2 are perpendicular to the path and to each other, and they span the
            // plane the helix circles in.
            val perp1 = pathVec.m_82537_(temp).m_82541_()
            val perp2 = pathVec.m_82537_(perp1).m_82541_()
            // sin(pct·π) is 0 at both ends and 1 at pct 0.5, so the offset peaks at 0.45 midway.
            // At pct 0.25 it is about 0.318.
            val r = 0.45 * sin(pct * Math.PI)
            // cos and sin of angle place the point on a circle of radius r in the perp1–perp2
            // plane. At pct 0.5 the angle is 3π, so cos is −1 and the point sits 0.45 along
            // −perp1.
            val offset = perp1.m_82490_(cos(angle) * r).m_82549_(perp2.m_82490_(sin(angle) * r))
            val finalPos = p.m_82549_(offset)
            level.m_8767_(dust, finalPos.f_82479_, finalPos.f_82480_, finalPos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0)
        }
    }

    /**
     * Plays one of five particle patterns ("sparkle", "vortex", "ring", "pulse", "sweep", matched
     * case-insensitively) around the player; any other pattern name does nothing. It returns at
     * once when level.f_46443_ is true or the level is not a ServerLevel. Each pattern hands
     * ParticleScheduler.scheduleProcedural a frame count and a lambda that takes the frame index i
     * and total, picks its stage from i and returns true. Colours are fixed inside each pattern.
     */
    fun spawnAbilityParticles(player: Player, effect: ParticleSystem) {
        val level = player.m_9236_()
        if (level.f_46443_) return
        val serverLevel = level as? ServerLevel ?: return
        
        parseColor(effect.colorHex)
        // pos, target and targetPos are read once here. Every scheduled frame therefore draws
        // around where the player stood at this call, even if the player moves later.
        val pos = player.m_20182_()
        // When m_20202_() returns null the player itself is used, so targetPos equals pos. Only
        // the pulse pattern reads targetPos.
        val target = player.m_20202_() ?: player
        val targetPos = target.m_20182_()
        
        when (effect.pattern.lowercase()) {
            "sparkle" -> ParticleScheduler.scheduleProcedural(25) { i, total ->
                if (i < 12) {
                    // Frames 0..11 draw a rising gold ring, frames 10..20 a tall column and frames
                    // 20 and up a spherical burst. Frames 10 and 11 draw the first two stages, and
                    // frame 20 draws both the column top and a burst of radius 0. Here pct steps
                    // by 1/12, so the ring climbs to 11/12 of 2.2, about 2.02, at frame 11.
                    val pct = i / 12.0
                    val y = pos.f_82480_ + pct * 2.2
                    // hOffset is 0.82 at the ends and 1.0 at pct 0.5, so the ring bulges outward
                    // mid-climb. rot turns each ring 0.3 rad further per frame, which makes the
                    // layers spiral.
                    val hOffset = 0.82 + sin(pct * Math.PI) * 0.18
                    val rot = i * 0.3
                    
                    // Steps of 15 degrees give 24 points per ring.
                    for (deg in 0 until 360 step 15) {
                        val rad = Math.toRadians(deg.toDouble()) + rot
                        val px = pos.f_82479_ + cos(rad) * hOffset
                        val pz = pos.f_82481_ + sin(rad) * hOffset
                        val dust = DustParticleOptions(Vector3f(1.0f, 0.95f, 0.15f), 1.5f)
                        serverLevel.m_8767_(dust, px, y, pz, 1, 0.01, 0.01, 0.01, 0.0)
                    }
                }
                
                if (i in 10..20) {
                    // At frame 15 pct is 0.5, so the column ring sits 6.25 above the feet; at
                    // frame 20 it reaches the full 12.5. The radius stays 1.95, while the green
                    // channel rises from 0.85 to 1.0.
                    val pct = (i - 10) / 10.0
                    val maxH = 12.5
                    val r = 1.95
                    val y = pos.f_82480_ + pct * maxH
                    // Steps of 18 degrees give 20 points. The extra particle on multiples of 36
                    // adds 10 more per frame.
                    for (deg in 0 until 360 step 18) {
                        val rad = Math.toRadians(deg.toDouble())
                        val px = pos.f_82479_ + cos(rad) * r
                        val pz = pos.f_82481_ + sin(rad) * r
                        val dust = DustParticleOptions(Vector3f(1.0f, 0.85f + (pct * 0.15f).toFloat(), 0.08f), 1.7f)
                        serverLevel.m_8767_(dust, px, y, pz, 1, 0.01, 0.01, 0.01, 0.0)
                        if (deg % 36 == 0) {
                            serverLevel.m_8767_(ParticleTypes.f_123810_, px, y, pz, 1, 0.0, 0.03, 0.0, 0.01)
                        }
                    }
                }
                
                if (i >= 20) {
                    // The burst radius grows by 1.04 per frame from 0 at frame 20; frame 24 gives
                    // pct 0.8 and radius 4.16.
                    val pct = (i - 20) / 5.0
                    val radius = pct * 5.2
                    for (j in 0 until 40) {
                        // u is an azimuth and v = acos(2·rand − 1) makes cos(v) uniform on −1..1.
                        // This spreads the 40 points evenly over the sphere's surface instead of
                        // bunching them at the poles.
                        val u = Math.random() * Math.PI * 2
                        val v = Math.acos(2.0 * Math.random() - 1.0)
                        val px = pos.f_82479_ + radius * sin(v) * cos(u)
                        // The sphere is centred 1.0 above pos.
                        val py = pos.f_82480_ + 1.0 + radius * sin(v) * sin(u)
                        val pz = pos.f_82481_ + radius * cos(v)
                        val dust = DustParticleOptions(Vector3f(1.0f, 0.95f, 0.2f), 1.35f)
                        serverLevel.m_8767_(dust, px, py, pz, 1, 0.01, 0.01, 0.01, 0.0)
                        // About 40% of the points, roughly 16 of the 40 per frame, add two more
                        // particle types.
                        if (Math.random() < 0.4) {
                            serverLevel.m_8767_(ParticleTypes.f_175827_, px, py, pz, 1, 0.0, 0.02, 0.0, 0.01)
                            serverLevel.m_8767_(ParticleTypes.f_123810_, px, py, pz, 1, 0.0, 0.02, 0.0, 0.01)
                        }
                    }
                }
                true
            }

            "vortex" -> ParticleScheduler.scheduleProcedural(20) { i, total ->
                val pct = i.toFloat() / total
                // The funnel radius shrinks from 3.3 at pct 0 to 0.825 at pct 1 (3.3 × 0.25) while
                // y climbs toward 4.8. rotation adds 0.12 rad per frame, so each layer is twisted
                // against the one below.
                val radius = 3.3 * (1.0f - pct * 0.75f)
                val y = pos.f_82480_ + pct * 4.8
                val rotation = i * 0.12

                // Each of the 24 angles draws a red point and, through the minus signs, a
                // near-black point diametrically opposite, giving two interleaved spirals. The
                // red's green channel is only 0.05·pct, so its shade barely shifts.
                for (deg in 0 until 360 step 15) {
                    val rad = Math.toRadians(deg.toDouble()) + rotation
                    val px1 = pos.f_82479_ + cos(rad) * radius
                    val pz1 = pos.f_82481_ + sin(rad) * radius
                    
                    val px2 = pos.f_82479_ - cos(rad) * radius
                    val pz2 = pos.f_82481_ - sin(rad) * radius
                    
                    val red = DustParticleOptions(Vector3f(0.98f, 0.05f * pct, 0.0f), 1.6f)
                    val black = DustParticleOptions(Vector3f(0.08f, 0.0f, 0.0f), 1.4f)
                    
                    serverLevel.m_8767_(red, px1, y, pz1, 1, 0.01, 0.01, 0.01, 0.0)
                    serverLevel.m_8767_(black, px2, y, pz2, 1, 0.01, 0.01, 0.01, 0.0)
                    
                    // Multiples of 30 select 12 of the 24 angles for the extra pair of particles.
                    if (deg % 30 == 0) {
                        serverLevel.m_8767_(ParticleTypes.f_123799_, px1, y, pz1, 1, 0.0, 0.02, 0.0, 0.01)
                        serverLevel.m_8767_(ParticleTypes.f_123756_, px2, y, pz2, 1, 0.0, 0.03, 0.0, 0.02)
                    }
                }
                
                // A ground ring 0.1 above pos grows from 0 to 3.8 with pct as the funnel narrows,
                // with 15 points per frame.
                val baseRadius = pct * 3.8
                for (deg in 0 until 360 step 24) {
                    val rad = Math.toRadians(deg.toDouble())
                    val px = pos.f_82479_ + cos(rad) * baseRadius
                    val pz = pos.f_82481_ + sin(rad) * baseRadius
                    serverLevel.m_8767_(ParticleTypes.f_123762_, px, pos.f_82480_ + 0.1, pz, 1, 0.0, 0.01, 0.0, 0.01)
                    // Only on even frames, angles that are multiples of 48 (0, 48, …, 336, so 8
                    // points) add a second particle at 0.2 height.
                    if (deg % 48 == 0 && i % 2 == 0) {
                        serverLevel.m_8767_(ParticleTypes.f_123755_, px, pos.f_82480_ + 0.2, pz, 1, 0.0, 0.02, 0.0, 0.01)
                    }
                }
                true
            }

            "ring" -> ParticleScheduler.scheduleProcedural(15) { i, total ->
                val pct = i.toFloat() / total
                // The radius grows linearly to 7.5, and rotation reaches three full turns (6π) at
                // pct 1. At pct 0.5, for example, the arms are 3.75 out and rotated by 3π.
                val radius = pct * 7.5
                val rotation = pct * 3.0 * Math.PI * 2

                // Four arms a quarter turn apart trace a spinning cross. Their height follows
                // sin(pct·π) and peaks 0.70 above pos at pct 0.5.
                for (armIdx in 0 until 4) {
                    val angle = rotation + armIdx * (Math.PI / 2.0)
                    val px = pos.f_82479_ + cos(angle) * radius
                    val pz = pos.f_82481_ + sin(angle) * radius
                    val height = pos.f_82480_ + 0.15 + sin(pct * Math.PI) * 0.55
                    
                    // Color shifts from cyan toward blue as the ring expands
                    val r = (0.0f + pct * 0.15f).coerceIn(0.0f, 1.0f)
                    // g falls from 0.85 to 0.50 while r rises to 0.15 by pct 1. The clamps keep
                    // both inside 0..1 even if pct passed 1.
                    val g = (0.85f - pct * 0.35f).coerceIn(0.0f, 1.0f)
                    val b = 1.0f
                    
                    val dust = DustParticleOptions(Vector3f(r, g, b), 1.5f)
                    serverLevel.m_8767_(dust, px, height, pz, 1, 0.01, 0.01, 0.01, 0.0)
                    // Even frames add a second particle at each arm point.
                    if (i % 2 == 0) {
                        serverLevel.m_8767_(ParticleTypes.f_175821_, px, height, pz, 1, 0.0, 0.01, 0.0, 0.0)
                    }
                }
                
                // sin(pct·π/2) eases out. By pct 0.5 the dome already has 0.707 of its size, about
                // 3.68 out and 2.97 up, and then it slows toward 5.2 and 4.2.
                val domeRadius = sin(pct * Math.PI / 2.0) * 5.2
                val domeHeight = sin(pct * Math.PI / 2.0) * 4.2
                // Ten-degree steps give 36 points on the dome ring, and every third one (12
                // points) adds an extra particle.
                val stepDeg = 10
                for (deg in 0 until 360 step stepDeg) {
                    val rad = Math.toRadians(deg.toDouble())
                    val px = pos.f_82479_ + cos(rad) * domeRadius
                    val pz = pos.f_82481_ + sin(rad) * domeRadius
                    val py = pos.f_82480_ + domeHeight
                    
                    val blue = DustParticleOptions(Vector3f(0.0f, 0.95f, 0.95f), 1.3f)
                    serverLevel.m_8767_(blue, px, py, pz, 1, 0.01, 0.01, 0.01, 0.0)
                    if (deg % 30 == 0) {
                        serverLevel.m_8767_(ParticleTypes.f_175827_, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0)
                    }
                }
                
                // From frame 12 on, two more particle calls (counts 3 and 1) fire at the centre on
                // each frame.
                if (i >= 12) {
                    serverLevel.m_8767_(ParticleTypes.f_123745_, pos.f_82479_, pos.f_82480_ + 0.4, pos.f_82481_, 3, 0.2, 0.1, 0.2, 0.02)
                    serverLevel.m_8767_(ParticleTypes.f_123746_, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, 1, 0.1, 0.1, 0.1, 0.03)
                }
                true
            }

            "pulse" -> ParticleScheduler.scheduleProcedural(12) { i, total ->
                if (i >= 6) {
                    // Frames 6 and up draw a rising double helix around targetPos; lower frames
                    // fall through to the collapsing ring below. pct is (i−6)/6, so frame 9 gives
                    // 0.5.
                    val pct = (i - 6) / 6.0
                    val maxHeight = 4.5
                    val double_helix = 8
                    
                    for (step in 0 until double_helix) {
                        // Each frame draws 8 sub-steps that fill the next 1/6 of pct, so
                        // consecutive frames join into one continuous strand. Frame 6 covers
                        // subPct 0 to 0.146, and frame 7 starts at 0.167.
                        val subPct = pct + (step.toDouble() / double_helix) * (1.0 / 6.0)
                        val y = targetPos.f_82480_ + subPct * maxHeight
                        // angle grows by 4.8π per unit of subPct, about 2.4 turns over the full
                        // 4.5 height. radius tapers from 1.15 to 0.97 at subPct 1.
                        val angle = subPct * 4.8 * Math.PI
                        val radius = 1.15 - subPct * 0.18
                        if (radius <= 0.0) return@scheduleProcedural true
                        
                        val px1 = targetPos.f_82479_ + cos(angle) * radius
                        val pz1 = targetPos.f_82481_ + sin(angle) * radius
                        
                        // The second strand is the first point reflected through the axis, so it
                        // runs half a turn out of phase and uses a darker purple.
                        val px2 = targetPos.f_82479_ - cos(angle) * radius
                        val pz2 = targetPos.f_82481_ - sin(angle) * radius
                        
                        val purple = DustParticleOptions(Vector3f(0.75f, 0.0f, 0.95f), 1.6f)
                        val deepPurple = DustParticleOptions(Vector3f(0.35f, 0.0f, 0.55f), 1.3f)
                        
                        serverLevel.m_8767_(purple, px1, y, pz1, 1, 0.0, 0.0, 0.0, 0.0)
                        serverLevel.m_8767_(deepPurple, px2, y, pz2, 1, 0.0, 0.0, 0.0, 0.0)
                        
                        // Even sub-steps (4 of 8) add one particle of each listed type to both
                        // strands.
                        if (step % 2 == 0) {
                            serverLevel.m_8767_(ParticleTypes.f_123789_, px1, y, pz1, 1, 0.0, 0.01, 0.0, 0.0)
                            serverLevel.m_8767_(ParticleTypes.f_123771_, px2, y, pz2, 1, 0.0, 0.01, 0.0, 0.0)
                        }
                    }
                    return@scheduleProcedural true
                }
                
                // In the collapse stage radius = (6−i)/6 × 4.2, which is 4.2 at frame 0 and 0.7 at
                // frame 5. rotation adds 0.4 rad per frame.
                val pct = (6 - i) / 6.0
                val radius = pct * 4.2
                val rotation = i * 0.4
                
                // Steps of 12 degrees give 30 points, and multiples of 24 add a second type on 15
                // of them.
                for (deg in 0 until 360 step 12) {
                    val rad = Math.toRadians(deg.toDouble()) + rotation
                    val px = targetPos.f_82479_ + cos(rad) * radius
                    val pz = targetPos.f_82481_ + sin(rad) * radius
                    // The ring also rises 0.12 per frame and reaches 0.70 above targetPos at frame
                    // 5.
                    val py = targetPos.f_82480_ + 0.1 + i * 0.12
                    
                    // dx and dz are the radial direction negated and scaled by 0.18, so they aim
                    // from each ring point back toward the centre.
                    val dx = -cos(rad) * 0.18
                    val dz = -sin(rad) * 0.18
                    
                    serverLevel.m_8767_(ParticleTypes.f_123760_, px, py, pz, 1, dx, -0.02, dz, 0.15)
                    if (deg % 24 == 0) {
                        serverLevel.m_8767_(ParticleTypes.f_123765_, px, py, pz, 1, dx * 0.5, 0.01, dz * 0.5, 0.01)
                    }
                }
                true
            }

            "sweep" -> {
                // look, perp, upVec and eyePos are computed once, before scheduling. The slash
                // therefore keeps the facing the player had when it was triggered.
                val look = player.m_20154_()
                // perp is look turned a quarter turn about the vertical axis, (−z, 0, x), and then
                // passed to m_82541_. It gives the slash its sideways span.
                val perp = Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82541_()
                val upVec = Vec3(0.0, 1.0, 0.0)
                // The slash is centred 0.8 along look from the m_146892_ position.
                val eyePos = player.m_146892_().m_82549_(look.m_82490_(0.8))
                
                ParticleScheduler.scheduleProcedural(10) { i, total ->
                    if (i < 4) {
                        // Frames 0..3 each draw a quarter of the arc from −1.2 to 1.2 rad, so the
                        // blade sweeps across over four frames. Frame 1, for example, covers −0.6
                        // to 0.0.
                        val startAngle = -1.2
                        val endAngle = 1.2
                        val angleStep = (endAngle - startAngle) / 4.0
                        val currentStart = startAngle + i * angleStep
                        val currentEnd = startAngle + (i + 1) * angleStep
                        
                        // With steps = 15 and an inclusive loop, each slice has 16 points, and a
                        // slice's last point repeats the next slice's first.
                        val steps = 15
                        for (step in 0..steps) {
                            val subPct = step.toDouble() / steps
                            val angle = currentStart + subPct * (currentEnd - currentStart)
                            
                            // sin(angle) moves the point up to 1.6 sideways, and cos(angle) keeps
                            // it up to 1.3 ahead (about 0.47 at the arc ends). sin(1.5·angle)·0.45
                            // raises one end and lowers the other, which tilts the arc; at angle
                            // 1.2 the lift is sin(1.8)·0.45 ≈ 0.44.
                            val offset = perp.m_82490_(sin(angle) * 1.6)
                                .m_82549_(look.m_82490_(cos(angle) * 1.3))
                                .m_82549_(upVec.m_82490_(sin(angle * 1.5) * 0.45))
                                
                            val p = eyePos.m_82549_(offset)
                            
                            val blade = DustParticleOptions(Vector3f(1.0f, 0.0f, 0.0f), 1.8f)
                            serverLevel.m_8767_(blade, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.02, 0.02, 0.02, 0.0)
                            
                            val edge = DustParticleOptions(Vector3f(0.08f, 0.0f, 0.0f), 1.4f)
                            // The dark edge trails 0.1 behind along look's horizontal parts and
                            // sits 0.05 lower, so it outlines the red blade.
                            serverLevel.m_8767_(edge, p.f_82479_ - look.f_82479_ * 0.1, p.f_82480_ - 0.05, p.f_82481_ - look.f_82481_ * 0.1, 1, 0.0, 0.0, 0.0, 0.0)
                            serverLevel.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0.01)
                            
                            // Frames 0 and 2 add extra particles, but only at the first point of
                            // their slice.
                            if (i % 2 == 0 && step == 0) {
                                serverLevel.m_8767_(ParticleTypes.f_123766_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0)
                                serverLevel.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0.01)
                            }
                        }
                        return@scheduleProcedural true
                    }
                    
                    // Frames 4 and on draw a ground-level fan that spreads outward. pct = (i−4)/5,
                    // so frame 9 gives pct 1 and a radius of 5.0.
                    val pct = (i - 4) / 5.0
                    val radius = pct * 5.0
                    
                    // The fan spans ±60° around look in 6° steps, 21 points. x and z rotate look's
                    // horizontal parts by deg. Because look keeps its vertical part, its
                    // horizontal length shrinks when the player was looking up or down, and the
                    // fan shrinks with it.
                    for (deg in -60..60 step 6) {
                        val rad = Math.toRadians(deg.toDouble())
                        val cosR = cos(rad)
                        val sinR = sin(rad)
                        val x = look.f_82479_ * cosR - look.f_82481_ * sinR
                        val z = look.f_82479_ * sinR + look.f_82481_ * cosR
                        
                        val px = pos.f_82479_ + x * radius
                        val pz = pos.f_82481_ + z * radius
                        val py = pos.f_82480_ + 0.15
                        
                        val spark = DustParticleOptions(Vector3f(1.0f, 0.35f, 0.0f), 1.2f)
                        serverLevel.m_8767_(spark, px, py, pz, 1, 0.0, 0.01, 0.0, 0.0)
                        // Multiples of 12 pick 11 of the 21 angles for an extra particle 0.05
                        // higher.
                        if (deg % 12 == 0) {
                            serverLevel.m_8767_(ParticleTypes.f_123797_, px, py + 0.05, pz, 1, 0.0, 0.02, 0.0, 0.01)
                        }
                    }
                    true
                }
            }
        }
    }

    /**
     * Lists the player's deal partners in chat as a summon menu. It needs soulsOwned above 0 and
     * at least one partner. dealPartners is a comma-separated string whose empty segments are
     * dropped, so "a,,b," yields two entries. Online partners get a clickable line that runs
     * "/summon_soul <uuid>", and offline ones get a grey line.
     */
    private fun openAlastorSoulMenu(player: Player) {
        val data = player.getNexusData()
        if (data.soulsOwned <= 0) {
            player.m_213846_(Component.m_237113_("§cYou do not own any souls to summon!"))
            return
        }
        val partners = data.dealPartners.split(",").filter { it.isNotEmpty() }
        if (partners.isEmpty()) {
            player.m_213846_(Component.m_237113_("§cNo deal partners registered!"))
            return
        }
        player.m_213846_(Component.m_237113_("§4=================================="))
        player.m_213846_(Component.m_237113_("§cSelect a soul to summon to you:"))
        // If m_20194_() returns null, the method stops after the header lines and the menu has no
        // closing border.
        val server = player.m_20194_() ?: return
        for (uuidStr in partners) {
            // Each stored entry must be a valid UUID string. UUID.fromString throws
            // IllegalArgumentException otherwise, which ends the loop and the method.
            val targetUUID = UUID.fromString(uuidStr)
            val targetPlayer = server.m_6846_().m_11259_(targetUUID)
            // The fallback label only appears on offline lines, which then read "Offline Player
            // (xxxxxx) (Offline)" using the first six characters of the stored entry.
            val name = targetPlayer?.m_36316_()?.name ?: "Offline Player (${uuidStr.take(6)})"
            if (targetPlayer != null) {
                val msg = Component.m_237113_("  §e* §b$name §a[Click to Summon]")
                // The click event runs the summon command with this partner's UUID, and the hover
                // text names who will be summoned. The style is applied back to msg with m_6270_
                // before sending.
                val style = msg.m_7383_()
                    .m_131142_(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/summon_soul $uuidStr"))
                    .m_131144_(HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Summon $name to your position")))
                msg.m_6270_(style)
                player.m_213846_(msg)
            } else {
                player.m_213846_(Component.m_237113_("  §8* §7$name (Offline)"))
            }
        }
        player.m_213846_(Component.m_237113_("§4=================================="))
    }

    /**
     * Runs one of Alastor's six base abilities for index 0..5; other indices do nothing. It first
     * blocks while abilitiesDisabledTicks is positive, and it hands off to
     * triggerDemonAlastorAbility when isDemonForm is set. Indices 0, 2 and 4 check a cooldown and
     * a soulBar threshold, then deduct the cost and set a scaled cooldown whether or not their
     * ServerLevel branch ran. Index 3 charges only when a request is sent.
     */
    fun triggerAlastorAbility(player: Player, index: Int) {
        val data = player.getNexusData()
        if (data.abilitiesDisabledTicks > 0) {
            // Ticks are shown as whole seconds by integer division: 39 ticks display as 1s and 19
            // as 0s.
            player.m_213846_(Component.m_237113_("§cYour powers are disabled by electricity for ${data.abilitiesDisabledTicks / 20}s!"))
            return
        }

        if (data.isDemonForm) {
            triggerDemonAlastorAbility(player, index)
            return
        }

        // Each owned soul cuts cooldowns by 10%, capped at 60%. With 3 souls the ratio is 0.70, so
        // a 1200-tick cooldown becomes 840; with 6 or more it is 0.40, giving 480 ticks. The clamp
        // also keeps the ratio at 1.0 if soulsOwned were negative.
        val cdReductionRatio = 1.0f - (data.soulsOwned * 0.10f).coerceIn(0.0f, 0.60f)

        when (index) {
            0 -> { // Tentacle Summon
                val cooldown = data.alastorCooldown1
                if (cooldown > 0) {
                    player.m_213846_(Component.m_237113_("§cTentacle Summon on cooldown: ${cooldown / 20}s"))
                    return
                }

                // The soulBar check runs before the level check, and the cost below sits outside
                // it. A call where the level branch is skipped still spends 10 and starts the
                // cooldown.
                if (data.soulBar < 10.0f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 10% Soul Bar."))
                    return
                }

                val level = player.m_9236_()
                if (!level.f_46443_ && level is ServerLevel) {
                    // Twin tentacles reaching from behind the player to a point ahead
                    val look = player.m_20154_().m_82541_()
                    val sideRaw = Vec3(-look.f_82481_, 0.0, look.f_82479_)
                    // When the player looks almost straight up or down, the horizontal
                    // perpendicular has near-zero length, so a fixed x axis is used instead.
                    val side = if (sideRaw.m_82556_() > 0.001) sideRaw.m_82541_() else Vec3(1.0, 0.0, 0.0)
                    // rootOrigin sits 0.42 behind the player and 1.18 up, and the two roots are
                    // 0.52 to either side. The tips fan out 1.18 to either side of a point 10.5
                    // ahead and 0.72 up, so the tentacles splay outward.
                    val rootOrigin = player.m_20182_().m_82546_(look.m_82490_(0.42)).m_82520_(0.0, 1.18, 0.0)
                    val leftRoot = rootOrigin.m_82549_(side.m_82490_(0.52))
                    val rightRoot = rootOrigin.m_82546_(side.m_82490_(0.52))
                    val tip = player.m_20182_().m_82549_(look.m_82490_(10.5)).m_82520_(0.0, 0.72, 0.0)
                    val leftTip = tip.m_82549_(side.m_82490_(1.18))
                    val rightTip = tip.m_82546_(side.m_82490_(1.18))

                    AlastorElectricity.tentacleBetween(level, leftRoot, leftTip, 1.08f)
                    AlastorElectricity.tentacleBetween(level, rightRoot, rightTip, 1.08f)
                    AlastorElectricity.arcBetween(level, rootOrigin.m_82520_(0.0, 0.28, 0.0), tip, 1.05f)
                    AlastorElectricity.arcBetween(level, leftRoot, leftTip, 0.78f)
                    AlastorElectricity.arcBetween(level, rightRoot, rightTip, 0.78f)
                    AlastorElectricity.shadowBurst(level, rootOrigin, 0.72f)

                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 1.0f, 0.6f)

                    // Damage is applied through ten boxes, 4 wide and 4 tall, centred one block
                    // apart along look. Neighbouring boxes overlap heavily, so one entity can be
                    // collected by several boxes and passed to m_6469_ with 15 once per box it is
                    // in. look includes pitch, so aiming upward raises the boxes.
                    for (dist in 1..10) {
                        val impact = player.m_20182_().m_82549_(look.m_82490_(dist.toDouble()))
                        val box = AABB(impact.f_82479_ - 2.0, impact.f_82480_ - 1.0, impact.f_82481_ - 2.0, impact.f_82479_ + 2.0, impact.f_82480_ + 3.0, impact.f_82481_ + 2.0)
                        val targets = level.m_6249_(player, box) { it is LivingEntity && it.m_6084_() }
                        for (t in targets) {
                            if (t is LivingEntity) {
                                t.m_6469_(player.m_269291_().m_269425_(), 15.0f)
                                // The vector given to m_20256_ takes look's x and z scaled by 0.8,
                                // with a fixed 0.55 vertical part.
                                t.m_20256_(Vec3(look.f_82479_ * 0.8, 0.55, look.f_82481_ * 0.8))
                            }
                        }
                    }
                }

                data.soulBar -= 10.0f
                // The base is 1200 ticks scaled by the soul ratio; for example, 2 souls give 1200
                // × 0.8 = 960.
                data.alastorCooldown1 = (1200 * cdReductionRatio).toInt()
            }
            // A toggle with no cooldown: turning it off is free and removes two effects, while
            // turning it on needs and spends 20 soulBar. Only the flag changes here; the removed
            // effects are not applied in this method.
            1 -> { // Shadow Mobility - Toggleable
                val level = player.m_9236_()
                if (data.shadowMobilityActive) {
                    data.shadowMobilityActive = false
                    player.m_21195_(MobEffects.f_19596_)
                    player.m_21195_(MobEffects.f_19609_)
                    // Chat and sound are skipped when level.f_46443_ is true, but the flag and the
                    // soulBar change happen either way.
                    if (!level.f_46443_) {
                        player.m_213846_(Component.m_237113_("§aShadow Mobility deactivated."))
                        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_TELEPORT.get(), SoundSource.PLAYERS, 0.8f, 0.7f)
                    }
                } else {
                    if (data.soulBar < 20.0f) {
                        player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 20% Soul Bar to activate."))
                        return
                    }
                    data.shadowMobilityActive = true
                    data.soulBar -= 20.0f
                    if (!level.f_46443_) {
                        player.m_213846_(Component.m_237113_("§dShadow Mobility activated."))
                        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_TELEPORT.get(), SoundSource.PLAYERS, 0.8f, 0.4f)
                    }
                }
            }
            2 -> { // Screen Glitch
                val cooldown = data.alastorCooldown3
                if (cooldown > 0) {
                    player.m_213846_(Component.m_237113_("§cScreen Glitch on cooldown: ${cooldown / 20}s"))
                    return
                }

                if (data.soulBar < 30.0f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 30% Soul Bar."))
                    return
                }

                val level = player.m_9236_()
                if (!level.f_46443_ && level is ServerLevel) {
                    val range = 15.0
                    // The 15-block search inflates the player's bounding box, so it covers a cube,
                    // not a sphere, and its corners reach further than 15.
                    val box = player.m_20191_().m_82400_(range)
                    val entities = level.m_6249_(player, box) { it is LivingEntity && it.m_6084_() }

                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1.2f, 1.8f)
                    val castPos = player.m_20182_().m_82520_(0.0, 1.12, 0.0)
                    AlastorElectricity.sigil(level, player.m_20182_().m_82520_(0.0, 0.06, 0.0), 1.02f)
                    AlastorElectricity.shadowBurst(level, castPos, 1.35f)
                    // The ten arcs start at ray × 0.2π (36° apart) plus a
                    // level.f_46441_.m_188500_() draw times 0.24. Their length is 5.2 plus a draw
                    // times 2.8, and their height offset is −0.65 plus a draw times 2.4.
                    repeat(10) { ray ->
                        val theta = (ray * Math.PI * 0.2) + (level.f_46441_.m_188500_() * 0.24)
                        val len = 5.2 + level.f_46441_.m_188500_() * 2.8
                        val end = castPos.m_82520_(cos(theta) * len, -0.65 + level.f_46441_.m_188500_() * 2.4, sin(theta) * len)
                        AlastorElectricity.arcBetween(level, castPos, end, 0.68f)
                    }

                    // Players get screenGlitchTicks of 200 plus a 200-tick effect and are synced.
                    // Mobs get two 120-tick effects at amplifier 3. Other living entities in the
                    // box are collected but left unchanged.
                    for (t in entities) {
                        if (t is ServerPlayer) {
                            val targetData = t.getNexusData()
                            targetData.screenGlitchTicks = 200 // 10 seconds
                            t.m_7292_(MobEffectInstance(MobEffects.f_19610_, 200, 0, false, false, true))
                            NetworkHandler.sync(t)
                            t.m_213846_(Component.m_237113_("§4⚠️ SCREEN GLITCHED BY ALASTOR! ⚠️"))
                        } else if (t is Mob) {
                            t.m_7292_(MobEffectInstance(MobEffects.f_19597_, 120, 3, false, false, true))
                            t.m_7292_(MobEffectInstance(MobEffects.f_19606_, 120, 3, false, false, true))
                        }
                    }
                }

                data.soulBar -= 30.0f
                // The base is 2400 ticks scaled by the soul ratio; with 4 souls that gives 1440.
                data.alastorCooldown3 = (2400 * cdReductionRatio).toInt()
            }
            // Sends a soul-deal offer to a player being looked at within 10 blocks. Nothing is
            // charged if no one is targeted or the target is already bound. A sent offer costs 40
            // and sets a fixed 200-tick cooldown that soulsOwned does not shorten.
            3 -> { // Deal
                val cooldown = data.alastorCooldown4
                if (cooldown > 0) {
                    player.m_213846_(Component.m_237113_("§cDeal on cooldown: ${cooldown / 20}s"))
                    return
                }

                if (data.soulBar < 40.0f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 40% Soul Bar."))
                    return
                }

                val level = player.m_9236_()
                if (!level.f_46443_) {
                    val range = 10.0
                    val start = player.m_146892_()
                    val look = player.m_20154_()
                    val end = start.m_82549_(look.m_82490_(range))
                    val box = player.m_20191_().m_82400_(range)
                    var targetPlayer: ServerPlayer? = null
                    val entities = level.m_6249_(player, box) { it is ServerPlayer && it.m_6084_() }
                    // Takes the first ServerPlayer, in the order m_6249_ returns them, whose
                    // bounding box grown by 0.5 is crossed by the segment from the eye point to
                    // end. That player is not necessarily the nearest one.
                    for (e in entities) {
                        if (e is ServerPlayer) {
                            val eBox = e.m_20191_().m_82400_(0.5)
                            val opt = eBox.m_82371_(start, end)
                            if (opt.isPresent) {
                                targetPlayer = e
                                break
                            }
                        }
                    }

                    if (targetPlayer != null) {
                        val targetData = targetPlayer.getNexusData()
                        // A target qualifies only when both soulOwner and voxOwner are empty, so
                        // players already bound to either owner are refused.
                        if (targetData.soulOwner.isEmpty() && targetData.voxOwner.isEmpty()) {
                            val contractNote = player.m_20148_().toString()
                            // The caster's UUID string is stored as dealRequestFrom and synced to
                            // the target.
                            targetData.dealRequestFrom = contractNote
                            NetworkHandler.sync(targetPlayer)

                            targetPlayer.m_213846_(Component.m_237113_("§c⚠️ Alastor (${player.m_36316_().name}) is offering you a deal! §ePress [E] to Accept or [N] to Refuse. §cSelling your soul binds you until Alastor dies!"))
                            player.m_213846_(Component.m_237113_("§aDeal request sent to ${targetPlayer.m_36316_().name}."))
                            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 0.7f, 1.2f)
                            if (level is ServerLevel) {
                                val hand = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.22))
                                // The arc runs from 0.22 ahead of the caster's m_146892_ point to
                                // 62% of the target's m_20206_ height.
                                val chest = targetPlayer.m_20182_().m_82520_(0.0, targetPlayer.m_20206_() * 0.62, 0.0)
                                AlastorElectricity.arcBetween(level, hand, chest, 0.92f)
                                AlastorElectricity.sigil(level, targetPlayer.m_20182_().m_82520_(0.0, 0.05, 0.0), 0.62f)
                                AlastorElectricity.shadowBurst(level, chest, 0.52f)
                            }

                            data.soulBar -= 40.0f
                            data.alastorCooldown4 = 200 // 10 sec cooldown
                        } else {
                            player.m_213846_(Component.m_237113_("§c${targetPlayer.m_36316_().name} has already sold their soul!"))
                        }
                    } else {
                        player.m_213846_(Component.m_237113_("§cNo player targeted in range! Look directly at a player within 10 blocks."))
                    }
                }
            }
            // Casts at the block hit by a 30-block ray from m_146892_ along look, ignoring fluids.
            // If the ray hits nothing, it casts at the ray's end instead. Seven zones around that
            // point each get a vfx packet and deal damage.
            4 -> { // Fire Summon: green hellfire pillars around the targeted spot
                val cooldown = data.alastorCooldown5
                if (cooldown > 0) {
                    player.m_213846_(Component.m_237113_("§cFire Summon on cooldown: ${cooldown / 20}s"))
                    return
                }

                if (data.soulBar < 50.0f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 50% Soul Bar."))
                    return
                }

                val level = player.m_9236_()
                if (!level.f_46443_ && level is ServerLevel) {
                    val range = 30.0
                    val start = player.m_146892_()
                    val look = player.m_20154_()
                    val end = start.m_82549_(look.m_82490_(range))
                    val clip = ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
                    val hit = level.m_45547_(clip)
                    // On a MISS the full 30-block end point is used, which can be in mid-air.
                    val targetPos = if (hit.m_6662_() == HitResult.Type.MISS) end else hit.m_82450_()

                    val hand = player.m_146892_().m_82546_(look.m_82490_(0.18))
                    val chasmMouth = targetPos.m_82520_(0.0, 0.35, 0.0)
                    AlastorElectricity.arcBetween(level, hand, chasmMouth, 1.42f)
                    AlastorElectricity.shadowBurst(level, targetPos.m_82520_(0.0, 0.45, 0.0), 1.48f)

                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1.5f, 0.5f)
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 1.0f, 0.3f)

                    player.m_213846_(Component.m_237113_("§2§lGREEN HELLFIRE SUMMONED!"))

                    // The zones are the centre, four points 3 blocks out on the axes, and only two
                    // diagonals, at (2.5, 2.5) and (−2.5, −2.5). The layout is therefore not
                    // symmetric.
                    val fireZones = listOf(
                        Vec3(0.0, 0.0, 0.0),
                        Vec3(3.0, 0.0, 0.0),
                        Vec3(-3.0, 0.0, 0.0),
                        Vec3(0.0, 0.0, 3.0),
                        Vec3(0.0, 0.0, -3.0),
                        Vec3(2.5, 0.0, 2.5),
                        Vec3(-2.5, 0.0, -2.5)
                    )

                    for (offset in fireZones) {
                        val zoneCenter = targetPos.m_82549_(offset)
                        val spawnFireHeight = zoneCenter.m_82520_(0.0, 8.4, 0.0)
                        NetworkHandler.sendAlastorVfx(level, 0, zoneCenter, spawnFireHeight, 1.35f)

                        // Each zone box is 4 wide and spans from 0.5 below to 10 above the zone
                        // centre. Neighbouring boxes overlap (the centre box reaches x = 2 and the
                        // +3 zone starts at x = 1), so an entity in an overlap gets 10 damage and
                        // m_20254_(8) once per zone containing it.
                        val zoneBox = AABB(zoneCenter.f_82479_ - 2.0, zoneCenter.f_82480_ - 0.5, zoneCenter.f_82481_ - 2.0, zoneCenter.f_82479_ + 2.0, zoneCenter.f_82480_ + 10.0, zoneCenter.f_82481_ + 2.0)
                        val zoneEntities = level.m_6249_(player, zoneBox) { it is LivingEntity && it.m_6084_() }
                        for (ze in zoneEntities) {
                            if (ze is LivingEntity) {
                                ze.m_6469_(player.m_269291_().m_269425_(), 10.0f)
                                ze.m_20254_(8)
                            }
                        }
                    }
                    AlastorElectricity.sigil(level, targetPos.m_82520_(0.0, 0.12, 0.0), 1.0f)
                }

                data.soulBar -= 50.0f
                data.alastorCooldown5 = (2400 * cdReductionRatio).toInt()
            }
            5 -> { // Soul Summon Menu
                openAlastorSoulMenu(player)
            }
        }
    }

    /**
     * Entry point for an ability key. It runs global gates, dispatches on the active character
     * string, and otherwise falls back to possession or the chara knife abilities. Gate order
     * matters: capture and the Lilith tag block everything, Sonic is blocked in water, and
     * abilitiesDisabledTicks blocks every character except eggman's index 4.
     */
    fun triggerAbility(player: Player, index: Int) {
        val data = player.getNexusData()
        val activeChar = ModItems.getActiveCharacter(player)
        
        // Capture is detected either by the isCaptured flag or by a "nexuspowers_lilith_captured"
        // entry in m_19880_(), and either source alone suppresses abilities.
        if (data.isCaptured || player.m_19880_().contains("nexuspowers_lilith_captured")) {
            player.m_5661_(Component.m_237113_("§5Might of Lilith containment is suppressing your powers."), true)
            return
        }

        if (activeChar == "sonic" && player.m_20069_()) {
            player.m_213846_(Component.m_237113_("§cSonic cannot use speed abilities in water!"))
            return
        }

        // The exemption lets eggman's index 4 run while nullified; every other character and index
        // stops here.
        if (data.abilitiesDisabledTicks > 0 && !(activeChar == "eggman" && index == 4)) {
            player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
            return
        }

        // mask, starline and trollhunter return without the sync that the characters below get
        // here.
        if (activeChar == "mask") {
            TheMaskCharacter.trigger(player, index)
            return
        }

        if (activeChar == "starline") {
            DrStarlineCharacter.trigger(player, index)
            return
        }

        if (activeChar == "trollhunter") {
            TrollhunterCharacter.trigger(player, index)
            return
        }

        // For alastor, vox, eggman, adam, charlie, husker and lucifer, the handler runs for any
        // Player, and a sync follows only for a ServerPlayer.
        if (activeChar == "alastor") {
            triggerAlastorAbility(player, index)
            if (player is ServerPlayer) NetworkHandler.sync(player)
            return
        }

        if (activeChar == "vox") {
            CharaCharacter.triggerVoxAbility(player, index)
            if (player is ServerPlayer) NetworkHandler.sync(player)
            return
        }

        if (activeChar == "eggman") {
            triggerEggmanAbility(player, index)
            if (player is ServerPlayer) NetworkHandler.sync(player)
            return
        }

        if (activeChar == "adam") {
            triggerAdamAbility(player, index)
            if (player is ServerPlayer) NetworkHandler.sync(player)
            return
        }

        if (activeChar == "charlie") {
            triggerCharlieAbility(player, index)
            if (player is ServerPlayer) NetworkHandler.sync(player)
            return
        }

        if (activeChar == "husker") {
            triggerHuskerAbility(player, index)
            if (player is ServerPlayer) NetworkHandler.sync(player)
            return
        }

        if (activeChar == "lucifer") {
            triggerLuciferAbility(player, index)
            if (player is ServerPlayer) NetworkHandler.sync(player)
            return
        }

        // sans and sonic run only for a ServerPlayer; for any other Player they return without
        // doing anything.
        if (activeChar == "sans") {
            if (player is ServerPlayer) {
                triggerSansAbility(player, index)
                NetworkHandler.sync(player)
            }
            return
        }

        if (activeChar == "sonic") {
            if (player is ServerPlayer) {
                triggerSonicAbility(player, index)
                NetworkHandler.sync(player)
            }
            return
        }

        val level = player.m_9236_()
        // A possessedEntityId other than −1 routes keys to the possessed mob. If that id no longer
        // resolves to a Mob for which m_6084_() is true, the key is ignored without a message.
        if (data.possessedEntityId != -1) {
            val mob = level.m_6815_(data.possessedEntityId) as? Mob ?: return
            if (!mob.m_6084_()) return
            
            val abilities = MobAbilityRegistry.getAbilities(mob)
            
            // Index 2 releases possession before the mob's ability list is consulted.
            if (index == 2) {
                CharaCharacter.releasePossession(player)
                return
            }
            
            // Only indices 0 and 1 map to mob abilities, and only when the list is long enough. A
            // null list, a one-entry list for index 1, or index 3 or higher returns silently.
            if (abilities != null && index in 0..1 && index < abilities.size) {
                val ability = abilities[index]
                // Indices 0 and 1 each have their own cooldown field. The hate cost is spent and
                // the cooldown set before ability.trigger runs.
                val cd = if (index == 0) data.mobAbility1Cooldown else data.mobAbility2Cooldown
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§c${ability.name} on cooldown: ${cd / 20}s"))
                    return
                }
                
                if (data.hate < ability.hateCost) {
                    player.m_213846_(Component.m_237113_("§cNot enough Hate! Needs ${ability.hateCost.toInt()} Hate."))
                    return
                }
                
                data.hate -= ability.hateCost
                if (index == 0) data.mobAbility1Cooldown = ability.cooldownTicks
                else data.mobAbility2Cooldown = ability.cooldownTicks
                
                ability.trigger(player, mob)
                if (player is ServerPlayer) NetworkHandler.sync(player)
            }
            return
        }
        
        // Without possession, the chara abilities need a non-empty equipped knife. An OwnerName
        // tag naming someone else blocks use, while a missing or empty tag lets anyone use it.
        val knife = ModItems.getEquippedKnife(player)
        if (knife.m_41619_()) return
        val tag = knife.m_41784_()
        val owner = if (tag.m_128441_("OwnerName")) tag.m_128461_("OwnerName") else ""
        if (owner.isNotEmpty() && owner != player.m_36316_().name) {
            player.m_213846_(Component.m_237113_("§cThis item belongs to $owner!"))
            return
        }

        if (data.spiderActive) {
            player.m_213846_(Component.m_237113_("§cAbilities disabled due to nearby spider!"))
            return
        }

        // The key index maps to ability id index + 1, so key 0 fires id 1. A missing character or
        // id returns silently.
        val character = CharacterRegistry.CHARACTERS["chara"] ?: return
        val ability = character.abilities.find { it.id == index + 1 } ?: return
        
        ability.trigger(player)
        if (player is ServerPlayer) {
            NetworkHandler.sync(player)
        }
    }

    /**
     * Runs the Demon Alastor versions of the six Alastor abilities. When it is reached from
     * triggerAlastorAbility, the disabled-ticks check there has already passed. Cooldowns here are
     * fixed tick counts (400, 1200, 1800, 1800). As in the base form, indices 0, 2 and 4 deduct
     * soulBar and set their cooldown even when the ServerLevel branch is skipped.
     */
    fun triggerDemonAlastorAbility(player: Player, index: Int) {
        val data = player.getNexusData()
        val level = player.m_9236_()
        val cdReductionRatio = 1.0f - (data.soulsOwned * 0.10f).coerceIn(0.0f, 0.60f)

        when (index) {
            0 -> { // Abyssal Tendrils
                val cooldown = data.alastorCooldown1
                if (cooldown > 0) {
                    player.m_213846_(Component.m_237113_("§cAbyssal Tendrils on cooldown: ${cooldown / 20}s"))
                    return
                }
                if (data.soulBar < 20.0f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 20 Soul Bar."))
                    return
                }
                if (!level.f_46443_ && level is ServerLevel) {
                    // Demon Alastor: Abyssal Tendrils - Forest of tentacles
                    val range = 15.0
                    val box = player.m_20191_().m_82400_(range)
                    // Every living entity in a 15-block inflation of the player's box is hit,
                    // regardless of where the tendril visuals land.
                    val entities = level.m_6249_(player, box) { it is LivingEntity && it.m_6084_() }

                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 1.2f, 0.4f)
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1.0f, 0.5f)

                    val abyssCenter = player.m_20182_().m_82520_(0.0, 0.72, 0.0)
                    AlastorElectricity.sigil(level, player.m_20182_().m_82520_(0.0, 0.06, 0.0), 2.85f)
                    AlastorElectricity.shadowBurst(level, abyssCenter, 2.55f)
                    // Twelve tendrils are spaced 30° (π/6) apart with a centred jitter of (draw −
                    // 0.5) × 0.18. Each is rooted 0.38 out from abyssCenter and ends 12.4 plus a
                    // scaled draw away from the player.
                    repeat(12) { tendril ->
                        val angle = (tendril * Math.PI / 6.0) + (level.f_46441_.m_188500_() - 0.5) * 0.18
                        val spread = Vec3(cos(angle), 0.0, sin(angle))
                        val rootPos = abyssCenter.m_82549_(spread.m_82490_(0.38)).m_82520_(0.0, level.f_46441_.m_188500_() * 0.62, 0.0)
                        val impactPos = player.m_20182_().m_82549_(spread.m_82490_(12.4 + level.f_46441_.m_188500_() * 2.6))
                            .m_82520_(0.0, 0.22 + level.f_46441_.m_188500_() * 1.35, 0.0)
                        val scale = (0.82 + level.f_46441_.m_188500_() * 0.26).toFloat()
                        AlastorElectricity.tentacleBetween(level, rootPos, impactPos, scale)
                        AlastorElectricity.arcBetween(level, rootPos, impactPos, scale * 0.58f)
                    }

                    for (e in entities) {
                        if (e is LivingEntity) {
                            e.m_6469_(player.m_269291_().m_269425_(), 12.0f)
                            e.m_7292_(MobEffectInstance(MobEffects.f_19597_, 200, 2, false, true, true))
                            // The direction points away from the caster. Within 0.1 blocks the
                            // fixed +z direction is used instead.
                            val launchDir = e.m_20182_().m_82546_(player.m_20182_()).let { if (it.m_82553_() > 0.1) it.m_82541_() else Vec3(0.0, 0.0, 1.0) }
                            // The horizontal part is 1.6 along that direction, with 0.9 up; an
                            // entity due east gets (1.6, 0.9, 0).
                            e.m_20256_(Vec3(launchDir.f_82479_ * 1.6, 0.9, launchDir.f_82481_ * 1.6))
                            e.f_19864_ = true
                        }
                    }
                }
                data.soulBar -= 20.0f
                data.alastorCooldown1 = 400 // 20 seconds cooldown
            }
            1 -> { // Shadow Feast
                // Same toggle as base index 1 with different text: turning off is free, turning on
                // needs and spends 20, and there is no cooldown.
                if (data.shadowMobilityActive) {
                    data.shadowMobilityActive = false
                    player.m_21195_(MobEffects.f_19596_)
                    player.m_21195_(MobEffects.f_19609_)
                    if (!level.f_46443_) {
                        player.m_213846_(Component.m_237113_("§aShadow Feast deactivated."))
                        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_TELEPORT.get(), SoundSource.PLAYERS, 0.8f, 0.7f)
                    }
                } else {
                    if (data.soulBar < 20.0f) {
                        player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 20 Soul Bar to activate."))
                        return
                    }
                    data.shadowMobilityActive = true
                    data.soulBar -= 20.0f
                    if (!level.f_46443_) {
                        player.m_213846_(Component.m_237113_("§dShadow Feast activated. Pure Shadow Beast Mode!"))
                        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_TELEPORT.get(), SoundSource.PLAYERS, 0.8f, 0.3f)
                    }
                }
            }
            2 -> { // Broadcast Blackout
                val cooldown = data.alastorCooldown3
                if (cooldown > 0) {
                    player.m_213846_(Component.m_237113_("§cBroadcast Blackout on cooldown: ${cooldown / 20}s"))
                    return
                }
                if (data.soulBar < 40.0f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 40 Soul Bar."))
                    return
                }
                if (!level.f_46443_ && level is ServerLevel) {
                    // Demon Alastor: Broadcast Blackout
                    data.broadcastBlackoutTicks = 1200 // 60 seconds
                    val range = 100.0
                    val box = player.m_20191_().m_82400_(range)
                    
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.5f, 0.5f)

                    val blackoutCenter = player.m_20182_().m_82520_(0.0, 1.34, 0.0)
                    AlastorElectricity.sigil(level, player.m_20182_().m_82520_(0.0, 0.07, 0.0), 3.0f)
                    AlastorElectricity.shadowBurst(level, blackoutCenter, 3.0f)
                    // Fourteen arcs spaced 2π/14 apart, each 13 plus a draw times 8 long.
                    repeat(14) { ray ->
                        val angle = ray * Math.PI * 2.0 / 14.0 + (level.f_46441_.m_188500_() - 0.5) * 0.16
                        val len = 13.0 + level.f_46441_.m_188500_() * 8.0
                        val end = blackoutCenter.m_82520_(cos(angle) * len, -0.9 + level.f_46441_.m_188500_() * 4.6, sin(angle) * len)
                        AlastorElectricity.arcBetween(level, blackoutCenter, end, 0.72f)
                    }

                    // Glitch nearby players' screens and turn nearby mobs on each other
                    val nearbyEntities = level.m_6249_(player, box) { it.m_6084_() }
                    for (e in nearbyEntities) {
                        if (e is ServerPlayer) {
                            // Players get 1200 ticks of screenGlitchTicks and a sync, but no
                            // potion effect, unlike the base Screen Glitch.
                            e.getNexusData().screenGlitchTicks = 1200
                            e.m_213846_(Component.m_237113_("§4⚠️ BROADCAST BLACKOUT ACTIVE! ⚠️"))
                            NetworkHandler.sync(e)
                        } else if (e is Mob) {
                            // Pick a random nearby living target, sparing Alastor players
                            val scanBox = e.m_20191_().m_82400_(20.0)
                            // Each Mob scans 20 blocks around itself for live LivingEntities other
                            // than itself, skipping players whose active character is alastor. The
                            // caster is therefore spared, while other mobs and non-Alastor players
                            // can be picked.
                            val possibleTargets = level.m_6249_(e, scanBox) { it is LivingEntity && it.m_6084_() && it != e && (it !is Player || ModItems.getActiveCharacter(it) != "alastor") }
                            if (possibleTargets.isNotEmpty()) {
                                val randomTarget = possibleTargets.random()
                                e.m_6710_(randomTarget as? LivingEntity)
                            }
                        }
                    }
                }
                data.soulBar -= 40.0f
                data.alastorCooldown3 = 1200 // 60 seconds cooldown
            }
            // Costs 50 and sets an 1800-tick cooldown only when an online deal partner is found;
            // otherwise it only shows the message.
            3 -> { // Soul Siphon
                val cooldown = data.alastorCooldown4
                if (cooldown > 0) {
                    player.m_213846_(Component.m_237113_("§cSoul Siphon on cooldown: ${cooldown / 20}s"))
                    return
                }
                if (data.soulBar < 50.0f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 50 Soul Bar."))
                    return
                }

                val dealPartnersList = data.dealPartners.split(",").filter { it.isNotEmpty() }
                var victim: ServerPlayer? = null
                // Partners are tried in stored order, and the first one that is online and passes
                // m_6084_() is taken. When m_20194_() is null, every lookup yields null and the
                // no-partner message follows. Each entry must parse as a UUID.
                for (partnerUuid in dealPartnersList) {
                    val p = player.m_20194_()?.m_6846_()?.m_11259_(UUID.fromString(partnerUuid))
                    if (p != null && p.m_6084_()) {
                        victim = p
                        break
                    }
                }

                if (victim != null) {
                    // Drain the first online deal partner
                    victim.m_7292_(MobEffectInstance(MobEffects.f_19613_, 600, 3, false, true, true))
                    victim.m_7292_(MobEffectInstance(MobEffects.f_19597_, 600, 1, false, true, true))
                    victim.m_213846_(Component.m_237113_("§5§o\"Thank you for your cooperation.\""))
                    victim.m_9236_().m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 0.8f, 0.5f)

                    // Empower Demon Alastor temporarily
                    player.m_7292_(MobEffectInstance(MobEffects.f_19600_, 600, 2, false, true, true))
                    player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 600, 1, false, true, true))
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1.0f, 1.2f)
                    if (level is ServerLevel) {
                        val from = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.62, 0.0)
                        val to = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.68, 0.0)
                        // ortho is horizontal and perpendicular to the victim-to-caster line. The
                        // two thin arcs are offset 0.28 at the victim and 0.16 at the caster on
                        // opposite sides, so each crosses the main arc.
                        val mid = to.m_82546_(from)
                        val orthoRaw = mid.m_82537_(Vec3(0.0, 1.0, 0.0))
                        // A vertical line makes the cross product near zero, so the x axis is used
                        // instead.
                        val ortho = if (orthoRaw.m_82556_() > 0.001) orthoRaw.m_82541_() else Vec3(1.0, 0.0, 0.0)
                        AlastorElectricity.arcBetween(level, from, to, 1.46f)
                        AlastorElectricity.arcBetween(level, from.m_82549_(ortho.m_82490_(0.28)), to.m_82546_(ortho.m_82490_(0.16)), 0.72f)
                        AlastorElectricity.arcBetween(level, from.m_82546_(ortho.m_82490_(0.28)), to.m_82549_(ortho.m_82490_(0.16)), 0.72f)
                        AlastorElectricity.sigil(level, victim.m_20182_().m_82520_(0.0, 0.05, 0.0), 0.78f)
                        AlastorElectricity.sigil(level, player.m_20182_().m_82520_(0.0, 0.05, 0.0), 0.78f)
                        AlastorElectricity.shadowBurst(level, to, 0.86f)
                    }

                    data.soulBar -= 50.0f
                    
                    // DealBattery.transfer runs after the soulBar cost. Its Float result is shown
                    // as a whole percent only when above 0; 12.7, for example, shows as 12.
                    val stolen = DealBattery.transfer(player, victim, "alastor")
                    if (stolen > 0f) {
                        victim.m_5661_(Component.m_237113_("§2Soul contract: -${stolen.toInt()}% power"), true)
                        player.m_5661_(Component.m_237113_("§aSoul siphon: +${stolen.toInt()}% charge"), true)
                    }

                    data.alastorCooldown4 = 1800 // 90 seconds
                } else {
                    player.m_213846_(Component.m_237113_("§cNo online deal partners found to siphon!"))
                }
            }
            // Targets the block hit within 40 blocks along look, or the end point on a miss, like
            // base Fire Summon at 30. The cost of 60 and the 1800-tick cooldown are applied after
            // the level branch.
            4 -> { // Eldritch Chasm
                val cooldown = data.alastorCooldown5
                if (cooldown > 0) {
                    player.m_213846_(Component.m_237113_("§cEldritch Chasm on cooldown: ${cooldown / 20}s"))
                    return
                }
                if (data.soulBar < 60.0f) {
                    player.m_213846_(Component.m_237113_("§cNot enough Soul charge! Needs 60 Soul Bar."))
                    return
                }
                if (!level.f_46443_ && level is ServerLevel) {
                    // Demon Alastor: Eldritch Chasm - Rips open a gorge toward the targeted spot
                    val range = 40.0
                    val start = player.m_146892_()
                    val look = player.m_20154_()
                    val end = start.m_82549_(look.m_82490_(range))
                    val clip = ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
                    val hit = level.m_45547_(clip)
                    val targetPos = if (hit.m_6662_() == HitResult.Type.MISS) end else hit.m_82450_()

                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1.8f, 0.4f)
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1.2f, 0.5f)
                    val sourceArc = player.m_20182_().m_82520_(0.0, 0.72, 0.0)
                    val chasmCenterArc = targetPos.m_82520_(0.0, 0.32, 0.0)
                    AlastorElectricity.arcBetween(level, sourceArc, chasmCenterArc, 2.18f)
                    AlastorElectricity.sigil(level, targetPos.m_82520_(0.0, 0.07, 0.0), 2.35f)
                    AlastorElectricity.shadowBurst(level, chasmCenterArc, 2.62f)
                    repeat(7) { ray ->
                        val angle = (ray * Math.PI * 2.0 / 7.0) + level.f_46441_.m_188500_() * 0.22
                        val outward = Vec3(cos(angle), 0.0, sin(angle))
                        val from = targetPos.m_82549_(outward.m_82490_(0.7)).m_82520_(0.0, -0.18, 0.0)
                        val to = targetPos.m_82549_(outward.m_82490_(5.2 + level.f_46441_.m_188500_() * 3.8)).m_82520_(0.0, 1.2 + level.f_46441_.m_188500_() * 3.4, 0.0)
                        AlastorElectricity.tentacleBetween(level, from, to, 0.78f)
                    }

                    // Carve a trench along the path to the target while mob griefing is enabled
                    val steps = (player.m_20182_().m_82554_(targetPos) * 3).toInt().coerceAtLeast(10)
                    for (t in 0..steps) {
                        // The path starts at the caster's own position (t = 0), so the first cubes
                        // are carved around and under the caster.
                        val pos = player.m_20182_().m_165921_(targetPos, t.toDouble() / steps)
                        // The game rule is re-read at every path point. When it is off no blocks
                        // break, but the rest of the ability still runs.
                        if (level.m_46469_().m_46207_(GameRules.f_46132_)) {
                            val blockPos = BlockPos(floor(pos.f_82479_).toInt(), floor(pos.f_82480_).toInt(), floor(pos.f_82481_).toInt())
                            // Break a 3x4x3 block around each path point
                            for (dx in -1..1) {
                                for (dy in -1..2) {
                                    for (dz in -1..1) {
                                        val p = blockPos.m_7918_(dx, dy, dz)
                                        val state = level.m_8055_(p)
                                        // Only blocks where m_60795_() is false and m_60800_ is at
                                        // least 0 go to m_46961_. Points one third of a block
                                        // apart revisit mostly the same 36-block cube.
                                        if (!state.m_60795_() && state.m_60800_(level, p) >= 0.0F) {
                                            level.m_46961_(p, false)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Pull entities towards the chasm center
                    val pullBox = AABB(targetPos.f_82479_ - 10.0, targetPos.f_82480_ - 10.0, targetPos.f_82481_ - 10.0, targetPos.f_82479_ + 10.0, targetPos.f_82480_ + 10.0, targetPos.f_82481_ + 10.0)
                    val pulledEntities = level.m_6249_(player, pullBox) { it is LivingEntity && it.m_6084_() }
                    for (e in pulledEntities) {
                        if (e is LivingEntity) {
                            val pullDir = targetPos.m_82546_(e.m_20182_())
                            // Within 0.1 blocks of the centre, Vec3.f_82478_ is used as the
                            // direction instead.
                            val dir = if (pullDir.m_82553_() > 0.1) pullDir.m_82541_() else Vec3.f_82478_
                            e.m_20256_(Vec3(dir.f_82479_ * 0.9, 0.3, dir.f_82481_ * 0.9))
                            e.f_19864_ = true
                            e.m_6469_(player.m_269291_().m_269425_(), 3.0f)
                            e.m_7292_(MobEffectInstance(MobEffects.f_19607_, 20, 0, false, false))
                            e.m_20254_(8)
                        }
                    }

                    // Summon Shadow Minions from the abyss
                    val summonCount = 3 + level.f_46441_.m_188503_(3)
                    for (s in 0 until summonCount) {
                        // An entity that could not be created is skipped, so fewer than
                        // summonCount may spawn.
                        val minion = ModEntities.SHADOW_MINION.get().m_20615_(level) ?: continue
                        val offsetAngle = (s * Math.PI * 2.0 / summonCount) + level.f_46441_.m_188500_() * 0.28
                        // Each minion is placed 1.15 plus a draw times 1.15 from targetPos and
                        // 0.12 above it, with a yaw of m_188501_() × 360.
                        val radius = 1.15 + level.f_46441_.m_188500_() * 1.15
                        minion.m_7678_(
                            targetPos.f_82479_ + cos(offsetAngle) * radius,
                            targetPos.f_82480_ + 0.12,
                            targetPos.f_82481_ + sin(offsetAngle) * radius,
                            level.f_46441_.m_188501_() * 360f,
                            0f
                        )
                        // The second bindTo argument is true when s plus an m_188503_(3) draw is
                        // divisible by 3.
                        minion.bindTo(
                            player,
                            (s + level.f_46441_.m_188503_(3)) % 3 == 0
                        )
                        // m_21153_(8.0f) is called before m_7967_ adds the minion to the level.
                        minion.m_21153_(8.0f)
                        level.m_7967_(minion)
                    }
                }
                data.soulBar -= 60.0f
                data.alastorCooldown5 = 1800 // 90s cooldown
            }
            5 -> { // Soul Summon Menu
                openAlastorSoulMenu(player)
            }
        }
    }
}
