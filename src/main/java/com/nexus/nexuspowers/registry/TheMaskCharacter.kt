/*
 * Runs a mask-gated ability kit on the server that works only at night. Each slot calls trigger,
 * which checks the mask, night time, the cooldown for that index and the Toon Force bar before it
 * runs one of six effects and charges cost and cooldown. Arsenal, balloon, dance and ultimate only
 * set counters in the player's Nexus data, and tick advances those counters, so tick must run on
 * every server tick for each player. Cuban Pete keeps the ids of the entities it affects in an
 * in-memory map keyed by the caster's UUID.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.dsl.Character
import com.nexus.nexuspowers.dsl.CharacterRegistry
import com.nexus.nexuspowers.network.NetworkHandler
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundSource
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

object TheMaskCharacter {
    /**
     * Toon Force cost for each trigger index from 0 to 5. trigger compares the bar with it first
     * and subtracts it only after the effect has run.
     */
    private val COSTS = floatArrayOf(12f, 18f, 24f, 22f, 35f, 100f)
    /**
     * Cooldown in ticks for each index. It is copied into the player's data on use and counted
     * down by one each tick.
     */
    private val COOLDOWNS = intArrayOf(160, 240, 320, 360, 3214, 1800)
    const val CUBAN_PETE_DURATION_TICKS = 2614
    const val CUBAN_PETE_RADIUS = 20.0
    private const val DANCING_TAG = "nexuspowers_mask_dancing"
    /**
     * Maps a caster's UUID to the ids of the entities dancing for that caster. Ids that leave the
     * radius are released on each update, and the whole entry is dropped when the dance ends.
     */
    private val danceTargets = mutableMapOf<UUID, MutableSet<Int>>()

    /**
     * Slots 1 to 5 map to trigger indexes 0 to 4.
     */
    val MASK: Character = CharacterRegistry.register("mask") {
        ability(1) { name = "Malarkey Mallet"; cooldownTicks = COOLDOWNS[0]; onTrigger { trigger(it, 0) } }
        ability(2) { name = "Twister Transit"; cooldownTicks = COOLDOWNS[1]; onTrigger { trigger(it, 1) } }
        ability(3) { name = "Pocket Arsenal"; cooldownTicks = COOLDOWNS[2]; onTrigger { trigger(it, 2) } }
        ability(4) { name = "Balloon-A-Matic"; cooldownTicks = COOLDOWNS[3]; onTrigger { trigger(it, 3) } }
        ability(5) { name = "Cuban Pete"; cooldownTicks = COOLDOWNS[4]; onTrigger { trigger(it, 4) } }
    }


    fun isNight(level: Level) = level.isNight

    /**
     * Checks run in a fixed order. Client players and out-of-range indexes return silently. A
     * missing mask or daytime, an active cooldown, or too little Toon Force each show an
     * action-bar message and stop before anything is charged.
     */
    fun trigger(player: Player, index: Int) {
        val server = player as? ServerPlayer ?: return
        if (index !in 0..5) return
        if (!ModItems.hasTheMask(server) || !isNight(server.level())) {
            server.displayClientMessage(Component.literal("Loki's magic answers only at night.").withStyle(ChatFormatting.DARK_GREEN), true); return
        }
        val data = server.getNexusData()
        // Adds one whole second to the rounded-down value, so 45 ticks shows 45/20+1 = 3s, and
        // exactly 40 ticks also shows 3s.
        if (data.getMaskCooldown(index) > 0) { server.displayClientMessage(Component.literal("The gag needs ${data.getMaskCooldown(index)/20+1}s to reset.").withStyle(ChatFormatting.YELLOW), true); return }
        if (data.maskToonBar < COSTS[index]) { server.displayClientMessage(Component.literal("Not enough Toon Force.").withStyle(ChatFormatting.RED), true); return }
        val level = server.serverLevel()
        // The endpoint is 24 blocks away for Pocket Arsenal and 8 for the others. It is the
        // arsenal beam's end and Balloon-A-Matic's fallback aim.
        val eye = server.eyePosition; val look = server.lookAngle.normalize(); val end = eye.add(look.scale(if (index == 2) 24.0 else 8.0))
        when (index) {
            0 -> malarkeyMallet(server, level, eye, look)
            1 -> twisterTransit(server, level, look)
            2 -> { data.maskArsenalTicks = 36; NetworkHandler.sendMaskVfx(level, 2, eye, end, 1.25f); play(level, server, ModSounds.MASK_ARSENAL.get(), 1.05f, 1.0f) }
            3 -> balloonAMatic(server, level, end)
            4 -> cubanPete(server, level)
            5 -> realityRiot(server, level)
        }
        // The bar is clamped here, so it never drops below zero.
        data.maskToonBar = (data.maskToonBar - COSTS[index]).coerceAtLeast(0f)
        data.setMaskCooldown(index, COOLDOWNS[index])
        NetworkHandler.sync(server)
    }

    /**
     * Hits everything in a box centred 3.7 blocks ahead of the eyes and 0.65 below them, 5.8 wide
     * and 4.2 tall. Each target takes 9 player-attack damage and a forward knock-up.
     */
    private fun malarkeyMallet(player: ServerPlayer, level: ServerLevel, eye: Vec3, look: Vec3) {
        val impact = eye.add(look.scale(3.7)).add(0.0, -0.65, 0.0)
        val box = AABB.ofSize(impact, 5.8, 4.2, 5.8)
        for (target in targets(level, player, box)) {
            // Clearing invulnerableTime lets the hit land even on a target that was just hurt.
            target.invulnerableTime = 0; target.hurt(player.damageSources().playerAttack(player), 9f)
            target.push(look.x * 1.45, 0.72, look.z * 1.45)
        }
        NetworkHandler.sendMaskVfx(level, 0, eye.add(0.0, -0.45, 0.0), impact, 1.35f)
        play(level, player, ModSounds.MASK_MALLET.get(), 1.2f, 0.92f)
    }

    private fun twisterTransit(player: ServerPlayer, level: ServerLevel, look: Vec3) {
        // Looking straight up or down leaves almost no horizontal part, so the dash falls back to
        // +Z.
        val horizontal = Vec3(look.x, 0.0, look.z).let { if (it.lengthSqr() < 1.0E-3) Vec3(0.0,0.0,1.0) else it.normalize() }
        val start = player.position(); var end = start
        // The dash takes one-block steps, up to 14, and stops before the first step whose moved
        // bounding box collides. Each clear step swipes a 3.2-block box. Because invulnerableTime
        // is reset, a target that overlaps several steps takes 6 damage each time.
        for (i in 1..14) { val candidate = start.add(horizontal.scale(i.toDouble())); val box = player.boundingBox.move(candidate.subtract(player.position())); if (!level.noCollision(player, box)) break; end = candidate; val swipe = AABB.ofSize(candidate.add(0.0, 1.0, 0.0), 3.2, 3.2, 3.2); for (target in targets(level, player, swipe)) { target.invulnerableTime = 0; target.hurt(player.damageSources().magic(), 6f); target.push(horizontal.x * 0.85, 0.55, horizontal.z * 0.85) } }
        // Resetting fall distance keeps the teleport from turning into fall damage.
        player.teleportTo(end.x, end.y, end.z); player.fallDistance = 0f
        NetworkHandler.sendMaskVfx(level, 1, start.add(0.0, 0.1, 0.0), end.add(0.0, 2.0, 0.0), 1.45f)
        play(level, player, ModSounds.MASK_TORNADO.get(), 1.15f, 1.0f)
    }

    private fun balloonAMatic(player: ServerPlayer, level: ServerLevel, aim: Vec3) {
        val box = player.boundingBox.inflate(9.0)
        // Takes up to four entities within 9 blocks, ordered by how close their eyes are to the
        // look ray.
        val found = targets(level, player, box).sortedBy { distanceToRay(it.eyePosition, player.eyePosition, player.lookAngle) }.take(4)
        for (target in found) {
            target.addEffect(MobEffectInstance(MobEffects.LEVITATION, 50, 1, false, false, true))
            target.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 6, false, false, true))
            target.addEffect(MobEffectInstance(MobEffects.WEAKNESS, 80, 2, false, false, true))
        }
        // The ids are stored as a comma-separated string so that tick can find the same entities
        // for the delayed damage.
        player.getNexusData().maskBalloonTargetIds = found.joinToString(",") { it.id.toString() }
        player.getNexusData().maskBalloonTicks = 60
        val sky = found.firstOrNull()?.position()?.add(0.0, 1.0, 0.0) ?: aim
        NetworkHandler.sendMaskVfx(level, 3, player.eyePosition, sky, 1.2f)
        play(level, player, ModSounds.MASK_BALLOON.get(), 1.0f, 1.0f)
    }

    private fun cubanPete(player: ServerPlayer, level: ServerLevel) {
        val data = player.getNexusData()
        data.maskDanceTicks = CUBAN_PETE_DURATION_TICKS
        // Resets the tracked set for this caster, then runs one update at once so the dance starts
        // on the cast tick.
        danceTargets[player.uuid] = linkedSetOf()
        updateCubanPeteDance(player, CUBAN_PETE_DURATION_TICKS)
        NetworkHandler.sendMaskVfx(level, 4, player.position(), player.position().add(0.0, 5.0, 0.0), 1.45f)
        play(level, player, ModSounds.MASK_DANCE.get(), 1.1f, 1.0f)
    }

    /**
     * Gives the caster 180 ticks of resistance, speed and strength, and sets the orb counter that
     * tick runs down.
     */
    private fun realityRiot(player: ServerPlayer, level: ServerLevel) {
        player.getNexusData().maskUltimateTicks = 180
        player.addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 180, 3, false, false, true))
        player.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SPEED, 180, 3, false, false, true))
        player.addEffect(MobEffectInstance(MobEffects.DAMAGE_BOOST, 180, 2, false, false, true))
        NetworkHandler.sendMaskVfx(level, 5, player.position().add(0.0, 1.0, 0.0), player.position().add(player.lookAngle.scale(12.0)), 1.8f)
        play(level, player, ModSounds.MASK_ULTIMATE.get(), 1.35f, 0.96f)
        player.sendSystemMessage(Component.literal("SOMEBODY STOP ME!").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
    }

    /**
     * Cooldowns and the dance run before the mask and night check, so they keep going by day. Bar
     * gain, buffs, the orb, the arsenal and the balloon advance only at night with the mask.
     */
    fun tick(player: ServerPlayer) {
        val data = player.getNexusData()
        for (i in 0 until 6) if (data.getMaskCooldown(i) > 0) data.setMaskCooldown(i, data.getMaskCooldown(i) - 1)
        // The clear happens on the tick the counter reaches zero, so a full dance applies 2614
        // updates, with elapsed running from 0 to 2613.
        if (data.maskDanceTicks > 0) { updateCubanPeteDance(player, data.maskDanceTicks); data.maskDanceTicks--; if (data.maskDanceTicks == 0) clearCubanPeteDance(player) }
        if (!ModItems.hasTheMask(player) || !isNight(player.level())) return
        // Gains 0.035 per tick under open sky and 0.022 otherwise, so an empty bar reaches 100 in
        // about 2858 ticks outdoors or 4546 under cover.
        val lunarGain = if (player.level().canSeeSky(player.blockPosition())) 0.035f else 0.022f
        data.maskToonBar = (data.maskToonBar + lunarGain).coerceAtMost(100f)
        player.addEffect(MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, false, false, false))
        player.addEffect(MobEffectInstance(MobEffects.JUMP, 30, 0, false, false, false))
        // Every 8 ticks an orb sits 3.4 blocks away at an angle of tickCount*0.72 radians. It
        // deals 4 magic damage inside a 3.6-block box and pushes targets along that angle.
        if (data.maskUltimateTicks > 0) { data.maskUltimateTicks--; if (player.tickCount % 8 == 0) { val theta = player.tickCount*0.72; val orb = player.position().add(cos(theta)*3.4,0.9,sin(theta)*3.4); val level=player.serverLevel(); for (target in targets(level, player, AABB.ofSize(orb,3.6,3.6,3.6))) { target.invulnerableTime=0; target.hurt(player.damageSources().magic(),4f); target.push(cos(theta)*0.5,0.28,sin(theta)*0.5) }; NetworkHandler.sendMaskVfx(level, 5, orb, orb.add(0.0,2.4,0.0), 0.65f) } }
        // The counter is decremented first, so a value of 36 fires at remaining values 33, 30 and
        // on down to 0, twelve volleys of 3 damage.
        if (data.maskArsenalTicks > 0) { data.maskArsenalTicks--; if (data.maskArsenalTicks % 3 == 0) fireArsenalVolley(player) }
        // Damage lands when the counter falls to 1, on the 59th tick after the cast. Ids that no
        // longer resolve to a living entity in the caster's level are skipped.
        if (data.maskBalloonTicks > 0) { data.maskBalloonTicks--; if (data.maskBalloonTicks == 1) { for (id in data.maskBalloonTargetIds.split(',').mapNotNull { it.toIntOrNull() }) { val target=player.level().getEntity(id) as? LivingEntity ?: continue; target.invulnerableTime=0; target.hurt(player.damageSources().magic(),7f); NetworkHandler.sendMaskVfx(player.serverLevel(),3,target.position(), target.position().add(0.0,2.2,0.0),0.8f) } ; data.maskBalloonTargetIds="" } }
        // This sits after the early return, so it only syncs at night with the mask.
        if (player.tickCount % 10 == 0) NetworkHandler.sync(player)
    }

    private fun updateCubanPeteDance(caster: ServerPlayer, ticksRemaining: Int) {
        val level = caster.serverLevel()
        val elapsed = CUBAN_PETE_DURATION_TICKS - ticksRemaining
        val tracked = danceTargets.getOrPut(caster.uuid) { linkedSetOf() }
        val radiusSqr = CUBAN_PETE_RADIUS * CUBAN_PETE_RADIUS
        val range = caster.boundingBox.inflate(CUBAN_PETE_RADIUS)
        // The box is a coarse filter, and the squared-distance check cuts it down to a sphere of
        // radius 20.
        val dancers = level.getEntitiesOfClass(LivingEntity::class.java, range) { target ->
            target.isAlive && target != caster && target.distanceToSqr(caster) <= radiusSqr
        }

        for (dancer in dancers) {
            tracked.add(dancer.id)
            dancer.addTag(DANCING_TAG)
            // These 12-tick effects are reapplied on every update, so they run out soon after an
            // entity stops being refreshed.
            dancer.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, 2, false, false, false))
            dancer.addEffect(MobEffectInstance(MobEffects.WEAKNESS, 12, 10, false, false, false))
            // Each entity gets a fixed phase from its id. For example, id 5 gives floorMod(85, 37)
            // = 11, so on the cast tick its beat is 11 and it stands. It crouches on beats 4 to 9
            // and 17 to 20 of every 24-tick bar.
            val wave = elapsed + Math.floorMod(dancer.id * 17, 37)
            val beat = wave % 24
            dancer.isShiftKeyDown = (beat in 4..9) || (beat in 17..20)
            val side = sin((wave + dancer.id * 3) * 0.31).toFloat()
            dancer.yRot += side * 12f
            dancer.yHeadRot = dancer.yRot + side * 28f
            dancer.xRot = (sin((wave + dancer.id * 5) * 0.52) * 24.0).toFloat()
            if (wave % 9 == 0) dancer.swing(if ((wave / 9 + dancer.id) % 2 == 0) InteractionHand.MAIN_HAND else InteractionHand.OFF_HAND, true)

            // Strafe and advance are rotated by the yaw into world X and Z. A 0.18 hop is added on
            // grounded ticks where wave plus id is a multiple of 18.
            val strafe = sin((wave + dancer.id) * 0.38) * 0.045
            val advance = cos((wave * 0.73 + dancer.id) * 0.26) * 0.035
            val radians = Math.toRadians(dancer.yRot.toDouble())
            val localX = strafe * cos(radians) - advance * sin(radians)
            val localZ = strafe * sin(radians) + advance * cos(radians)
            val hop = if (dancer.onGround() && (wave + dancer.id) % 18 == 0) 0.18 else 0.0
            val velocity = dancer.deltaMovement
            dancer.deltaMovement = velocity.add(localX, hop, localZ)

            // Mobs lose their target and stop pathing, so they keep dancing instead of attacking
            // or walking away.
            if (dancer is Mob) {
                dancer.target = null
                dancer.navigation.stop()
            }
            // Every fourth wave, a dancing player is sent a position packet so that their client
            // shows the forced rotation.
            if (dancer is ServerPlayer && wave % 4 == 0) {
                dancer.connection.teleport(dancer.x, dancer.y, dancer.z, dancer.yRot, dancer.xRot)
            }
        }

        val activeNow = dancers.mapTo(mutableSetOf()) { it.id }
        // Iterates over a copy so that ids can be removed from the tracked set. Ids that left the
        // radius are searched for in every level.
        for (id in tracked.toList().filterNot { it in activeNow }) {
            val entity = caster.server.allLevels.firstNotNullOfOrNull { it.getEntity(id) as? LivingEntity }
            if (entity != null) releaseDancer(entity)
            tracked.remove(id)
        }
    }

    private fun clearCubanPeteDance(caster: ServerPlayer) {
        val tracked = danceTargets.remove(caster.uuid).orEmpty()
        // The lookup covers only the caster's current level.
        for (id in tracked) (caster.serverLevel().getEntity(id) as? LivingEntity)?.let(::releaseDancer)
    }

    private fun releaseDancer(dancer: LivingEntity) {
        dancer.removeTag(DANCING_TAG)
        dancer.isShiftKeyDown = false
        dancer.removeEffect(MobEffects.MOVEMENT_SLOWDOWN)
        dancer.removeEffect(MobEffects.WEAKNESS)
    }

    private fun fireArsenalVolley(player: ServerPlayer) {
        val level = player.serverLevel(); val eye = player.eyePosition; val look = player.lookAngle.normalize(); val box = player.boundingBox.inflate(26.0)
        // Keeps entities within 26 blocks that lie ahead of the view (cosine above 0.55) and picks
        // the one nearest the look ray. With no target, the beam ends 24 blocks ahead.
        val target = targets(level, player, box).filter { look.dot(it.eyePosition.subtract(eye).normalize()) > 0.55 }.minByOrNull { distanceToRay(it.eyePosition, eye, look) }
        val end = target?.eyePosition ?: eye.add(look.scale(24.0))
        if (target != null) { target.invulnerableTime = 0; target.hurt(player.damageSources().playerAttack(player), 3f) }
        NetworkHandler.sendMaskVfx(level, 2, eye.add(look.scale(0.55)), end, 0.62f)
    }

    /**
     * Adds 7 Toon Force, capped at 100, only when the active character is "mask".
     */
    fun onKill(player: ServerPlayer) { if (ModItems.getActiveCharacter(player) == "mask") { player.getNexusData().maskToonBar = (player.getNexusData().maskToonBar + 7f).coerceAtMost(100f); NetworkHandler.sync(player) } }
    /**
     * Deals 12 magic damage to everything within 10 blocks and pushes it away from the body. A
     * target standing almost on the body is pushed toward +Z.
     */
    fun onDeath(player: ServerPlayer) { if (!ModItems.hasTheMask(player)) return; val level = player.serverLevel(); for (target in targets(level, player, player.boundingBox.inflate(10.0))) { target.invulnerableTime = 0; target.hurt(player.damageSources().magic(), 12f); val v = target.position().subtract(player.position()); val away = if (v.lengthSqr() < 0.01) Vec3(0.0,0.0,1.0) else v.normalize(); target.push(away.x * 1.4, 0.85, away.z * 1.4) }; NetworkHandler.sendMaskVfx(level, 6, player.position().add(0.0,1.0,0.0), player.position().add(0.0,6.0,0.0), 1.8f); play(level, player, ModSounds.MASK_DEATH.get(), 1.4f, 0.90f) }

    private fun targets(level: ServerLevel, owner: Player, box: AABB): List<LivingEntity> = level.getEntitiesOfClass(LivingEntity::class.java, box) { it.isAlive && it != owner && !it.isAlliedTo(owner) }
    // Squared distance from the point to the closest point on the ray (never behind the origin)
    private fun distanceToRay(point: Vec3, origin: Vec3, direction: Vec3): Double { val delta = point.subtract(origin); val t = delta.dot(direction).coerceAtLeast(0.0); return point.distanceToSqr(origin.add(direction.scale(t))) }
    /**
     * A null player means no one is excluded, so the caster hears the sound too.
     */
    private fun play(level: ServerLevel, player: Player, sound: SoundEvent, volume: Float, pitch: Float) { level.playSound(null, player.x, player.y, player.z, sound, SoundSource.PLAYERS, volume, pitch) }
}
