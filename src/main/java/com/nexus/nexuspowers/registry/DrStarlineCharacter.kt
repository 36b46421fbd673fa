/*
 * Runs six indexed abilities on the server, gated by ModItems.hasStarlineGauntlet, and keeps their
 * state in the player's getNexusData object. The registration binds five slots to trigger. trigger
 * checks water, a per-index cooldown and a shared Tech bar, then dispatches by index to one effect
 * routine and charges the cost and cooldown afterwards. tick must run every server tick for each
 * player: it counts cooldowns down, refills the bar near redstone, drains it in water and renews
 * the timed speed, aerial and power buffs. onKill adds charge, onDeath blasts nearby entities, and
 * changes are pushed with NetworkHandler.sync.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.dsl.CharacterRegistry
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler

import net.minecraft.ChatFormatting
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object DrStarlineCharacter {
    /**
     * Tech cost per ability index, read in parallel with COOLDOWNS; index 5 needs the whole
     * 100-point bar, which tick and onKill cap at 100.
     */
    private val COSTS = floatArrayOf(14f, 16f, 20f, 24f, 28f, 100f)
    /**
     * Cooldowns in ticks, lowered by one per tick in tick; at 20 ticks per second the first is 5.5
     * s and the last, 30 * 60, is 90 s.
     */
    private val COOLDOWNS = intArrayOf(110, 220, 260, 300, 340, 30 * 60)

    /**
     * Each slot passes its number minus one as the index, so slot 1 maps to index 0; no slot in
     * this registration maps to index 5.
     */
    val STARLINE = CharacterRegistry.register("starline") {
        ability(1) {
            name = "Warp Topaz Window"
            cooldownTicks = COOLDOWNS[0]
            onTrigger { trigger(it, 0) }
        }

        ability(2) {
            name = "Tricore: Speed"
            cooldownTicks = COOLDOWNS[1]
            onTrigger { trigger(it, 1) }
        }

        ability(3) {
            name = "Tricore: Flight"
            cooldownTicks = COOLDOWNS[2]
            onTrigger { trigger(it, 2) }
        }

        ability(4) {
            name = "Tricore: Power"
            cooldownTicks = COOLDOWNS[3]
            onTrigger { trigger(it, 3) }
        }

        ability(5) {
            name = "Hypno-Gear Directive"
            cooldownTicks = COOLDOWNS[4]
            onTrigger { trigger(it, 4) }
        }
    }

    fun trigger(player: Player, index: Int) {
        // Rejecting indices outside 0..5 before anything else keeps COSTS and COOLDOWNS lookups in
        // range.
        if (player !is ServerPlayer || index !in 0..5) return

        val data = player.getNexusData()

        if (!ModItems.hasStarlineGauntlet(player)) return

        if (player.isInWater) {
            player.displayClientMessage(
                Component.literal("The Warp Topaz shorts out in water.")
                    .withStyle(ChatFormatting.DARK_AQUA),
                true
            )
            return
        }

        // The shown time rounds up: 45 ticks left gives 45 / 20 + 1 = 3s, and an exact 40 also
        // shows 3s.
        if (data.getStarlineCooldown(index) > 0) {
            player.displayClientMessage(
                Component.literal("Tricore recalibration: ${data.getStarlineCooldown(index) / 20 + 1}s")
                    .withStyle(ChatFormatting.LIGHT_PURPLE),
                true
            )
            return
        }

        // Only the full cost passes this check, yet the later subtraction is still clamped at
        // zero.
        if (data.starlineTechBar < COSTS[index]) {
            player.displayClientMessage(
                Component.literal("Insufficient Tech charge.")
                    .withStyle(ChatFormatting.RED),
                true
            )
            return
        }

        val level = player.serverLevel()
        // Eye position and unit look vector are computed once and serve every effect routine as
        // origin and aim.
        val start = player.eyePosition
        val look = player.lookAngle.normalize()

        when (index) {
            0 -> {
                val before = player.position()
                warpWindow(player, level, start, look)
                // warpWindow returns nothing, so an unchanged position is the only sign that it
                // found no exit.
                if (player.position() == before) return
            }
            1 -> speedCore(player, level, start, look)
            2 -> flightCore(player, level, start, look)
            3 -> powerCore(player, level, start)
            4 -> hypnoDirective(player, level, start, look)
            5 -> topazSingularity(player, level, start, look)
        }

        // Cost and cooldown are charged after the effect runs, except when warpWindow finds no
        // exit and the player stays in place.
        data.starlineTechBar = (data.starlineTechBar - COSTS[index]).coerceAtLeast(0f)
        // tick counts this value down, and the next trigger for the index is refused until it
        // reaches zero.
        data.setStarlineCooldown(index, COOLDOWNS[index])
        NetworkHandler.sync(player)
    }

    /**
     * Steps up to 18 blocks along the look vector, keeping the last step whose shifted hitbox
     * collides with nothing, then teleports there. Entities around the exit take 5 magic damage
     * and a push along the look's horizontal direction.
     */
    private fun warpWindow(player: ServerPlayer, level: ServerLevel, start: Vec3, look: Vec3) {
        var safe = player.position()
        // Advance along the look direction until the first blocked step
        for (step in 1..18) {
            // Offsets are taken from the feet position, and the bounding box is moved by the same
            // amount, so the whole hitbox is tested at each step.
            val candidate = player.position().add(look.scale(step.toDouble()))
            val bounds = player.boundingBox.move(candidate.subtract(player.position()))

            // Stopping at the first blocked step keeps the warp from passing through a wall into
            // open space beyond.
            if (!level.noCollision(player, bounds)) break

            safe = candidate
        }

        // With unit steps the squared distance is the step count squared: 0 if step 1 is blocked,
        // 1 if only step 1 is clear. Both fail, so an exit needs at least two clear steps (4 ≥ 2).
        if (safe.distanceToSqr(player.position()) < 2.0) {
            player.displayClientMessage(Component.literal("No stable Topaz exit."), true)
            return
        }

        // The exit raised to eye height becomes the VFX end point, pairing with start, the old eye
        // position.
        val midpoint = safe.add(0.0, player.eyeHeight.toDouble(), 0.0)
        player.teleportTo(safe.x, safe.y, safe.z)
        player.fallDistance = 0f

        // A box 4.6 wide and 3.8 tall, centred one block above the new feet.
        val exitBox = AABB.ofSize(safe.add(0.0, 1.0, 0.0), 4.6, 3.8, 4.6)
        for (target in targets(level, player, exitBox)) {
            // Clearing invulnerableTime lets this hit land even if the target was hurt moments
            // before; the other damaging routines do the same.
            target.invulnerableTime = 0
            target.hurt(player.damageSources().magic(), 5f)
            target.push(look.x * 0.75, 0.30, look.z * 0.75)
        }

        NetworkHandler.sendStarlineVfx(level, 0, start, midpoint, 1.22f)
        player.play(level, ModSounds.STARLINE_WARP.get())
    }

    /**
     * Sets a 180-tick counter that tick uses to renew Speed, and applies Speed III (amplifier 2)
     * and Haste II (amplifier 1) for 190 ticks now.
     */
    private fun speedCore(player: ServerPlayer, level: ServerLevel, start: Vec3, look: Vec3) {
        val data = player.getNexusData()
        data.starlineSpeedTicks = 180
        player.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SPEED, 190, 2, false, false, true))
        player.addEffect(
            MobEffectInstance(MobEffects.DIG_SPEED, 190, 1, false, false, true)
        )

        // The VFX beam runs 6 blocks ahead of the eyes.
        val endPoint = start.add(look.scale(6.0))
        NetworkHandler.sendStarlineVfx(level, 1, start, endPoint, 1.0f)
        player.play(level, ModSounds.STARLINE_SPEED.get())
    }

    /**
     * Adds a forward and upward impulse to the current velocity. A 160-tick aerial counter then
     * makes tick hold fall distance at zero and renew Slow Falling.
     */
    private fun flightCore(player: ServerPlayer, level: ServerLevel, start: Vec3, look: Vec3) {
        val data = player.getNexusData()
        data.starlineAerialTicks = 160
        player.deltaMovement = player.deltaMovement.add(look.x * 0.85, 0.68, look.z * 0.85)
        // Marks the velocity change so it is sent to the client, which moves the player.
        player.hurtMarked = true
        player.fallDistance = 0f
        player.addEffect(MobEffectInstance(MobEffects.SLOW_FALLING, 175, 0, false, false, true))

        val endPoint = start.add(0.0, 6.0, 0.0)
        NetworkHandler.sendStarlineVfx(level, 2, start, endPoint, 1.05f)
        player.play(level, ModSounds.STARLINE_FLIGHT.get())
    }

    /**
     * Grants Strength II and Resistance II for 170 ticks and sets a 160-tick counter that tick
     * uses to renew Resistance. Every target within 4.25 blocks of the hitbox takes 8 magic damage
     * and is pushed outward from the player.
     */
    private fun powerCore(player: ServerPlayer, level: ServerLevel, start: Vec3) {
        val data = player.getNexusData()
        data.starlinePowerTicks = 160
        player.addEffect(
            MobEffectInstance(MobEffects.DAMAGE_BOOST, 170, 1, false, false, true)
        )
        player.addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 170, 1, false, false, true))

        val box = player.boundingBox.inflate(4.25)
        for (target in targets(level, player, box)) {
            target.invulnerableTime = 0
            target.hurt(player.damageSources().magic(), 8f)
            val push = target.position().subtract(player.position()).normalize()
            target.push(push.x * 1.05, 0.48, push.z * 1.05)
        }

        NetworkHandler.sendStarlineVfx(level, 3, start, player.position().add(0.0, 0.08, 0.0), 1.25f)
        player.play(level, ModSounds.STARLINE_POWER.get())
    }

    /**
     * Keeps targets within 22 blocks whose direction from the eyes has a dot product above 0.72
     * with the look, a cone of about 44 degrees. It then picks the one closest to the look ray,
     * which favours the target nearest the aim over the nearest by distance.
     */
    private fun hypnoDirective(player: ServerPlayer, level: ServerLevel, start: Vec3, look: Vec3) {
        val scanBox = player.boundingBox.inflate(22.0)
        val target = targets(level, player, scanBox)
            .filter { look.dot(it.eyePosition.subtract(start).normalize()) > 0.72 }
            .minByOrNull { candidate ->
                distanceToRay(candidate.eyePosition, start, look)
            }

        // With no target the beam ends 18 blocks ahead and power drops to 0.72.
        val endPoint = target?.eyePosition ?: start.add(look.scale(18.0))
        if (target != null) {
            target.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 150, 3, false, false, true))
            target.addEffect(MobEffectInstance(MobEffects.WEAKNESS, 150, 2, false, false, true))
            target.addEffect(
                MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false, true)
            )

            // Mobs also drop their current target and path; other living entities only receive the
            // effects.
            if (target is Mob) {
                target.target = null
                target.navigation.stop()
            }
        }

        val power = if (target == null) 0.72f else 1.22f
        NetworkHandler.sendStarlineVfx(level, 4, start, endPoint, power)
        player.play(level, ModSounds.STARLINE_HYPNO.get())
    }

    /**
     * Pulls and damages everything within 6 blocks of a point 12 blocks ahead of the eyes, marking
     * each target with Glowing for 100 ticks.
     */
    private fun topazSingularity(player: ServerPlayer, level: ServerLevel, start: Vec3, look: Vec3) {
        val center = start.add(look.scale(12.0))
        val intake = AABB.ofSize(center, 12.0, 12.0, 12.0)
        for (target in targets(level, player, intake)) {
            val vector = center.subtract(target.position())
            val distance = vector.lengthSqr()
            // The 12-block cube is trimmed to a sphere of radius 6: a target offset by (6, 6, 6)
            // has 108 > 36 and is skipped.
            if (distance > 36.0) continue

            target.invulnerableTime = 0
            target.hurt(player.damageSources().magic(), 14f)
            val normalized = vector.normalize()
            // The push points toward the centre, drawing targets in, plus 0.42 upward.
            target.push(normalized.x * 0.92, 0.42, normalized.z * 0.92)
            target.addEffect(
                MobEffectInstance(MobEffects.GLOWING, 100, 0, false, false, true)
            )
        }

        NetworkHandler.sendStarlineVfx(level, 5, start, center, 1.75f)
        player.sendSystemMessage(Component.literal("THE TOPAZ OBEYS.").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD))
        player.play(level, ModSounds.STARLINE_SINGULARITY.get(), 1.2f)
    }

    /**
     * A null excluded player means the sound goes to every nearby listener, the caster included.
     */
    private fun Player.play(level: ServerLevel, sound: SoundEvent, volume: Float = 1f, pitch: Float = 1f) {
        level.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, pitch)
    }

    /**
     * Cooldowns fall before the gauntlet check, so they keep expiring while the gauntlet is
     * absent.
     */
    fun tick(player: ServerPlayer) {
        val data = player.getNexusData()
        for (index in 0 until 6) {
            if (data.getStarlineCooldown(index) > 0) {
                data.setStarlineCooldown(index, data.getStarlineCooldown(index) - 1)
            }
        }

        if (!ModItems.hasStarlineGauntlet(player)) return

        // In water each tick drains 0.18 charge (3.6 per second) and cancels all three timed
        // buffs. It also plays a sound once a second and syncs every 10 ticks.
        if (player.isInWater) {
            if (player.tickCount % 20 == 0) {
                player.play(player.serverLevel(), ModSounds.STARLINE_SHORT_OUT.get(), 0.85f)
            }
            data.starlineTechBar = (data.starlineTechBar - 0.18f).coerceAtLeast(0f)
            data.starlineSpeedTicks = 0
            data.starlineAerialTicks = 0
            data.starlinePowerTicks = 0
            if (player.tickCount % 10 == 0) NetworkHandler.sync(player)
            return
        }

        val level = player.serverLevel()
        val position = player.blockPosition()
        val hasRedstoneAccess = hasRedstoneFeed(level, position)
        if (hasRedstoneAccess) {
            // 0.80 per tick is 16 per second, so an empty bar fills in 125 ticks.
            data.starlineTechBar = (data.starlineTechBar + 0.80f).coerceAtMost(100f)
        }

        if (data.starlineSpeedTicks > 0) {
            data.starlineSpeedTicks -= 1
            // The 12-tick effect is renewed every tick while the counter runs, so it lapses at
            // most 12 ticks after the counter reaches zero.
            player.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SPEED, 12, 2, true, false, false))
        }

        if (data.starlineAerialTicks > 0) {
            data.starlineAerialTicks -= 1
            player.fallDistance = 0f
            player.addEffect(MobEffectInstance(MobEffects.SLOW_FALLING, 12, 0, true, false, false))
        }

        if (data.starlinePowerTicks > 0) {
            data.starlinePowerTicks -= 1
            player.addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12, 1, true, false, false))
        }

        // Syncing every 10 ticks means the client can lag the server state by up to 9 ticks.
        if (player.tickCount % 10 == 0) NetworkHandler.sync(player)
    }

    /**
     * Returns only when the player has neither the gauntlet nor "starline" as active character;
     * otherwise adds 15 charge, capped at 100.
     */
    fun onKill(player: ServerPlayer) {
        if (!ModItems.hasStarlineGauntlet(player) &&
            ModItems.getActiveCharacter(player) != "starline"
        ) return

        player.getNexusData().starlineTechBar =
            (player.getNexusData().starlineTechBar + 15f)
                .coerceAtMost(100f)
        NetworkHandler.sync(player)
    }

    /**
     * Deals 12 magic damage to targets within 10 blocks, pushes them away and confuses them for
     * 100 ticks, then sends VFX kind 6, which no ability uses.
     */
    fun onDeath(player: ServerPlayer) {
        if (!ModItems.hasStarlineGauntlet(player)) return

        val level = player.serverLevel()
        val box = player.boundingBox.inflate(10.0)
        for (target in targets(level, player, box)) {
            target.invulnerableTime = 0
            target.hurt(player.damageSources().magic(), 12f)
            val away = target.position().subtract(player.position())
            // A target less than 0.1 block from the player has no usable direction, so it is
            // pushed along +Z instead.
            val direction = if (away.lengthSqr() < 0.01) Vec3(0.0, 0.0, 1.0) else away.normalize()
            target.push(direction.x * 1.25, 0.85, direction.z * 1.25)
            target.addEffect(
                MobEffectInstance(MobEffects.CONFUSION, 100, 0, false, false, true)
            )
        }

        NetworkHandler.sendStarlineVfx(
            level,
            6,
            player.position().add(0.0, 1.0, 0.0),
            player.position().add(0.0, 5.0, 0.0),
            1.6f
        )
    }

    // Charged by a direct redstone signal or by redstone blocks, lamps or torches nearby
    private fun hasRedstoneFeed(level: ServerLevel, center: BlockPos): Boolean {
        // A direct signal into the player's block returns first; otherwise a 7 by 5 by 7 box of
        // 245 blocks is scanned.
        if (level.hasNeighborSignal(center)) return true

        for (x in -3..3) {
            for (y in -2..2) {
                for (z in -3..3) {
                    val block = level.getBlockState(center.offset(x, y, z)).block
                    if (block === Blocks.REDSTONE_BLOCK ||
                        block === Blocks.REDSTONE_LAMP ||
                        block === Blocks.REDSTONE_TORCH
                    ) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Keeps living entities other than the owner that are not allied to it; every damaging routine
     * uses this filter.
     */
    private fun targets(level: ServerLevel, owner: Player, box: AABB): List<LivingEntity> {
        return level.getEntitiesOfClass(LivingEntity::class.java, box) { target ->
            target.isAlive && target !== owner && !target.isAlliedTo(owner)
        }
    }

    // Squared distance from the point to the forward ray starting at origin
    private fun distanceToRay(point: Vec3, origin: Vec3, direction: Vec3): Double {
        // Clamping the projection at zero makes points behind the origin measure to the origin
        // itself. For example, origin (0,0,0), direction (1,0,0) and point (3,4,0) project to 3
        // and give 16.
        val projection = point.subtract(origin).dot(direction).coerceAtLeast(0.0)
        return point.distanceToSqr(origin.add(direction.scale(projection)))
    }
}
