/*
 * Runs a server-side character whose abilities spend an Amulet Bar and use cooldown slots, both
 * kept in each player's Nexus data. Chat text is matched against two incantations: one awakens the
 * armor or calls the amulet back after a death, and the other starts the Eclipse state. Ability
 * keys go through trigger, which checks the cooldown and the bar, runs one effect routine, then
 * charges the cost and starts the cooldown. tick lowers every timer by one per call, refills the
 * bar and drives the shield and helmet effects. onDeath, onRespawn and onLogin move the amulet
 * back to its bearer or to its bound owner.
 */
package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.NexusPowers
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.dsl.CharacterRegistry
import com.nexus.nexuspowers.network.NetworkHandler
import java.util.Locale
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.MobType
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.item.ItemStack
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.world.ForgeChunkManager

object TrollhunterCharacter {
    const val CHARACTER_ID = "trollhunter"
    const val AMULET_BAR_NAME = "Amulet Bar"
    const val INCANTATION = "For the glory of Merlin, daylight is mine to command"
    const val ECLIPSE_INCANTATION = "For the doom of Gunmar, Eclipse is mine to command"
    /**
     * Must equal what normalizeIncantation makes of INCANTATION, with the comma dropped and
     * everything lowercased; otherwise the spoken phrase is never recognized.
     */
    private const val NORMALIZED_INCANTATION = "for the glory of merlin daylight is mine to command"
    /**
     * Same rule as NORMALIZED_INCANTATION, applied to ECLIPSE_INCANTATION.
     */
    private const val NORMALIZED_ECLIPSE_INCANTATION = "for the doom of gunmar eclipse is mine to command"
    // Marks a dropped amulet that waits for its offline owner to log in
    private const val OWNER_RECALL_TAG = "nexuspowers_amulet_owner_recall"
    /**
     * Amulet Bar cost per ability index 0..5. Index 5 (Eclipse, 100) equals the bar's cap, so
     * Eclipse needs a full bar.
     */
    private val COSTS = floatArrayOf(10f, 22f, 24f, 18f, 45f, 100f)
    /**
     * Cooldowns in ticks per index 0..5. For example, 2400 ticks is 120 seconds at 20 ticks per
     * second.
     */
    private val COOLDOWNS = intArrayOf(70, 180, 320, 260, 600, 2400)
    /**
     * Ability keys 1..5 map to trigger indices 0..4. Index 5 (Eclipse) has no key here and is
     * reached through invokeEclipseIncantation or trigger(player, 5).
     */
    val TROLLHUNTER = CharacterRegistry.register(CHARACTER_ID) {
        ability(1) {
            name = "Sword of Daylight"
            cooldownTicks = COOLDOWNS[0]
            onTrigger { player -> trigger(player, 0) }
        }
        ability(2) {
            name = "Birthstone Glaives"
            cooldownTicks = COOLDOWNS[1]
            onTrigger { player -> trigger(player, 1) }
        }
        ability(3) {
            name = "Killstone Shield"
            cooldownTicks = COOLDOWNS[2]
            onTrigger { player -> trigger(player, 2) }
        }
        ability(4) {
            name = "Gunmar's Eye"
            cooldownTicks = COOLDOWNS[3]
            onTrigger { player -> trigger(player, 3) }
        }
        ability(5) {
            name = "Daylight Judgment"
            cooldownTicks = COOLDOWNS[4]
            onTrigger { player -> trigger(player, 4) }
        }
    }

    /**
     * Case, punctuation and spacing do not matter, so "FOR the glory of Merlin... daylight is mine
     * to command!" still matches.
     */
    fun recognizesIncantation(text: String): Boolean {
        return normalizeIncantation(text) == NORMALIZED_INCANTATION
    }

    fun recognizesEclipseIncantation(text: String): Boolean {
        return normalizeIncantation(text) == NORMALIZED_ECLIPSE_INCANTATION
    }

    // Lowercases and collapses punctuation/whitespace runs into single spaces
    private fun normalizeIncantation(text: String): String {
        // Example: "Merlin, daylight!" becomes "merlin, daylight!", then "merlin daylight " after
        // the replace, then "merlin daylight" after the trim. Non-ASCII letters also become
        // spaces.
        return text.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), " ").trim()
    }

    /**
     * Handles the awakening phrase. If a death recall is pending, it recalls the amulet whether or
     * not the player holds one, and that recall also awakens the player. It awakens directly only
     * when the amulet is held, no recall is pending and the player is not already awakened.
     */
    fun invokeIncantation(player: ServerPlayer) {
        val data = player.getNexusData()
        if (!ModItems.hasTrollhunterAmulet(player)) {
            if (data.trollhunterDeathPending) returnAmuletToPlayer(player)
            else player.sendSystemMessage(Component.literal("The Amulet of Daylight does not answer an unbound bearer.").withStyle(ChatFormatting.DARK_AQUA))
            return
        }
        if (data.trollhunterDeathPending) {
            returnAmuletToPlayer(player)
            return
        }
        if (data.trollhunterAwakened) {
            player.displayClientMessage(Component.literal("Daylight is already yours to command.").withStyle(ChatFormatting.AQUA), true)
            return
        }
        // The visual effect starts just above the feet, at +0.08.
        awaken(player, player.position().add(0.0, 0.08, 0.0), false)
    }

    /**
     * Eclipse uses its own cooldown slot 5 and needs a full bar. It skips trigger, so the bar is
     * reset straight to 0 and no cost is subtracted.
     */
    fun invokeEclipseIncantation(player: ServerPlayer) {
        if (!ModItems.hasActiveTrollhunter(player)) {
            player.displayClientMessage(Component.literal("Daylight armor must answer before Eclipse can be commanded.").withStyle(ChatFormatting.DARK_RED), true)
            return
        }
        val data = player.getNexusData()
        val remaining = data.getTrollhunterCooldown(5)
        if (remaining > 0) {
            // Seconds shown round up past whole seconds: 70 ticks gives 70/20+1 = 4s, and exactly
            // 40 ticks shows 3s.
            player.displayClientMessage(Component.literal("Eclipse recovery: ${remaining / 20 + 1}s").withStyle(ChatFormatting.RED), true)
            return
        }
        if (data.amuletBar < 100f) {
            player.displayClientMessage(Component.literal("Eclipse requires a full Amulet Bar.").withStyle(ChatFormatting.RED), true)
            return
        }
        val level = player.serverLevel()
        val origin = player.getEyePosition()
        triumbricEclipse(player, level, origin)
        data.amuletBar = 0f
        data.setTrollhunterCooldown(5, COOLDOWNS[5])
        NetworkHandler.sync(player)
    }

    /**
     * Sets the awakened state and clears every death and timed-effect field. This makes a fresh
     * transformation never inherit shield, helmet or eclipse ticks. fromDeath decides how the bar
     * is reset and whether healing is applied.
     */
    private fun awaken(player: ServerPlayer, origin: Vec3, fromDeath: Boolean) {
        val data = player.getNexusData()
        data.trollhunterAwakened = true
        // After a death the bar is set to exactly 40. Otherwise it is raised to at least 65: a bar
        // at 30 becomes 65, and a bar at 80 stays 80.
        data.amuletBar = if (fromDeath) 40f else data.amuletBar.coerceAtLeast(65f)
        data.trollhunterDeathPending = false
        data.trollhunterDeathDimension = ""
        data.trollhunterShieldTicks = 0
        data.trollhunterHelmetTicks = 0
        data.trollhunterEclipseTicks = 0
        if (fromDeath) {
            // Health is set to 12, or to the max health if that is lower, even if the player had
            // more.
            player.health = minOf(player.maxHealth, 12f)
            player.addEffect(MobEffectInstance(MobEffects.REGENERATION, 100, 1, false, false, true))
            player.addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 1, false, false, true))
        }
        val target = player.position().add(0.0, 1.2, 0.0)
        val level = player.serverLevel()
        NetworkHandler.sendTrollhunterVfx(level, 0, origin, target, if (fromDeath) 1.5f else 1.3f)
        level.playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_TRANSFORM.get(), SoundSource.PLAYERS, 1.15f, 1.0f)
        player.sendSystemMessage(Component.literal(if (fromDeath) "The Amulet returns. For the glory of Merlin, Daylight is yours to command!" else "For the glory of Merlin, Daylight is yours to command!").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
        NetworkHandler.sync(player)
    }

    /**
     * Returns the amulet to the player after a pending death. Amulets dropped near the recorded
     * death spot are collected if possible, and a fresh default amulet is given otherwise. With
     * awakenOnArrival the player is awakened at once; without it only the pending state is
     * cleared. The call does nothing unless a death is pending.
     */
    private fun returnAmuletToPlayer(player: ServerPlayer, awakenOnArrival: Boolean = true) {
        val data = player.getNexusData()
        if (!data.trollhunterDeathPending) return
        // The search box and the visual effect are centered 1.1 above the recorded death position.
        val origin = Vec3(data.trollhunterDeathX, data.trollhunterDeathY + 1.1, data.trollhunterDeathZ)
        // Matches the dimension by its saved id string. If no loaded level has that id, deathLevel
        // is null, no entities are searched and the default amulet is used.
        val deathLevel = player.server.allLevels.firstOrNull { level ->
            level.dimension().location().toString() == data.trollhunterDeathDimension
        }

        // Amulets near the death spot that are unbound or bound to this player
        val droppedAmulets = deathLevel?.getEntitiesOfClass(ItemEntity::class.java, AABB.ofSize(origin, 5.0, 5.0, 5.0))
            ?.filter { entity ->
                entity.item.item === ModItems.AMULET_OF_DAYLIGHT.get() &&
                    (entity.item.tag?.getString("OwnerUUID") ?: "")
                        .let { it.isBlank() || it == player.uuid.toString() }
            } ?: emptyList()

        // Only the first match is kept, as a single item, but every matching entity is discarded.
        // This stops duplicates from staying on the ground.
        val recoveredAmulet = droppedAmulets.firstOrNull()?.item?.copy()?.apply { count = 1 }
        droppedAmulets.forEach { it.discard() }
        // A player who already holds an amulet receives none, although the dropped ones are still
        // removed.
        if (!ModItems.hasTrollhunterAmulet(player)) {
            giveAmulet(player, recoveredAmulet ?: ModItems.AMULET_OF_DAYLIGHT.get().defaultInstance)
        }
        // In the same dimension, one effect travels from the death spot to the player. Across
        // dimensions, a separate effect plays at each end.
        if (deathLevel == player.serverLevel()) {
            NetworkHandler.sendTrollhunterVfx(player.serverLevel(), 2, origin, player.position().add(0.0, 1.2, 0.0), 1.35f)
        } else {
            deathLevel?.let { NetworkHandler.sendTrollhunterVfx(it, 2, origin, origin, 1.05f) }
            NetworkHandler.sendTrollhunterVfx(player.serverLevel(), 2, player.position().add(0.0, 1.2, 0.0), player.position().add(0.0, 1.2, 0.0), 1.35f)
        }
        player.serverLevel().playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_RECALL.get(), SoundSource.PLAYERS, 1.1f, 1.0f)

        if (awakenOnArrival) {
            awaken(player, origin, true)
        } else {
            // Only the pending flag and dimension are cleared. The player stays unawakened until
            // invokeIncantation is used again.
            data.trollhunterDeathPending = false
            data.trollhunterDeathDimension = ""
            player.sendSystemMessage(
                Component.literal("The Amulet of Daylight has returned. Speak Merlin's incantation to summon the armor.")
                    .withStyle(ChatFormatting.AQUA)
            )
            NetworkHandler.sync(player)
        }
    }

    /**
     * After respawn the amulet comes back without the armor, since awakenOnArrival is false.
     */
    fun onRespawn(player: ServerPlayer) {
        if (player.getNexusData().trollhunterDeathPending) {
            returnAmuletToPlayer(player, awakenOnArrival = false)
        }
    }

    private fun giveAmulet(player: ServerPlayer, amulet: ItemStack) {
        // Forces a single item. If the inventory cannot take it, it is dropped at the player's
        // position.
        amulet.count = 1
        if (!player.inventory.add(amulet)) player.drop(amulet, false)
    }

    /**
     * Returns null when there is no tag, the OwnerUUID string is blank, or the string is not a
     * valid UUID.
     */
    private fun boundOwnerId(amulet: ItemStack): UUID? {
        val raw = amulet.tag?.getString("OwnerUUID") ?: return null
        if (raw.isBlank()) return null
        return runCatching { UUID.fromString(raw) }.getOrNull()
    }

    /**
     * Collects amulets queued by onDeath for this owner while they were offline. Only entities in
     * currently loaded chunks are seen, which is why onDeath force-loads the chunk they sit in.
     */
    fun onLogin(player: ServerPlayer) {
        val queuedAmulets = player.server.allLevels.flatMap { level ->
            level.allEntities.filterIsInstance<ItemEntity>().filter { entity ->
                entity.tags.contains(OWNER_RECALL_TAG) &&
                entity.item.item === ModItems.AMULET_OF_DAYLIGHT.get() &&
                entity.item.tag?.getString("OwnerUUID") == player.uuid.toString()
            }
        }
        if (queuedAmulets.isEmpty()) return
        // When several are queued, the first one found supplies the item copy and the effect
        // origin.
        val queuedAmulet = queuedAmulets.first()

        val origin = queuedAmulet.position()
        val originLevel = queuedAmulet.level() as ServerLevel
        val recoveredAmulet = queuedAmulet.item.copy().apply { count = 1 }
        queuedAmulets.forEach {
            // Releases the chunk ticket that onDeath took under this player's UUID, then removes
            // the entity. Each queued entity is handled this way.
            ForgeChunkManager.forceChunk(it.level() as ServerLevel, NexusPowers.MODID, player.uuid, it.chunkPosition().x, it.chunkPosition().z, false, false)
            it.discard()
        }
        if (!ModItems.hasTrollhunterAmulet(player)) giveAmulet(player, recoveredAmulet)
        if (originLevel == player.serverLevel()) {
            NetworkHandler.sendTrollhunterVfx(originLevel, 2, origin, player.position().add(0.0, 1.2, 0.0), 1.45f)
        } else {
            NetworkHandler.sendTrollhunterVfx(originLevel, 2, origin, origin, 1.05f)
            NetworkHandler.sendTrollhunterVfx(player.serverLevel(), 2, player.position().add(0.0, 1.2, 0.0), player.position().add(0.0, 1.2, 0.0), 1.35f)
        }
        player.serverLevel().playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_RECALL.get(), SoundSource.PLAYERS, 1.1f, 1.0f)
        player.sendSystemMessage(Component.literal("Your bound Amulet of Daylight has completed its return.").withStyle(ChatFormatting.AQUA))
        NetworkHandler.sync(player)
    }

    /**
     * Common entry point for abilities. It needs a server player, an index in 0..5 that fits COSTS
     * and COOLDOWNS, and an active character. The ability runs before the cost is charged, so its
     * own effects see the bar and timers as they were before the call.
     */
    fun trigger(player: net.minecraft.world.entity.player.Player, index: Int) {
        if (player !is ServerPlayer || index !in 0..5 || !ModItems.hasActiveTrollhunter(player)) return
        val data = player.getNexusData()
        val remaining = data.getTrollhunterCooldown(index)
        if (remaining > 0) {
            // Same rounding as the Eclipse message: 180 ticks left shows 10s.
            player.displayClientMessage(Component.literal("Amulet recovery: ${remaining / 20 + 1}s").withStyle(ChatFormatting.BLUE), true)
            return
        }
        if (data.amuletBar < COSTS[index]) {
            player.displayClientMessage(Component.literal("Not enough Amulet Bar.").withStyle(ChatFormatting.RED), true)
            return
        }

        val level = player.serverLevel()
        val origin = player.getEyePosition()
        val look = player.lookAngle.normalize()
        when (index) {
            0 -> swordOfDaylight(player, level, origin, look)
            1 -> birthstoneGlaives(player, level, origin, look)
            2 -> killstoneShield(player, level, origin)
            3 -> gunmarsEye(player, level, origin)
            4 -> daylightJudgment(player, level, origin, look)
            5 -> triumbricEclipse(player, level, origin)
        }
        // Clamped at 0 for safety, although the check above already ensures the bar covers the
        // cost.
        data.amuletBar = (data.amuletBar - COSTS[index]).coerceAtLeast(0f)
        data.setTrollhunterCooldown(index, COOLDOWNS[index])
        NetworkHandler.sync(player)
    }

    private fun swordOfDaylight(player: ServerPlayer, level: ServerLevel, origin: Vec3, look: Vec3) {
        // Hits are limited to a 6.25-block reach within a cone around the look direction, where
        // the dot product is at least 0.30.
        level.forwardTargets(player, origin, look, 6.25, 0.30).forEach { target ->
            target.daylightDamage(player, 10f)
            // Knockback follows only the horizontal part of the look direction, with a fixed 0.34
            // upward lift.
            target.push(look.x * 1.15, 0.34, look.z * 1.15)
            // Flags the velocity change so it is sent to clients.
            target.hurtMarked = true
        }
        NetworkHandler.sendTrollhunterVfx(level, 1, origin, origin.add(look.scale(5.8)), 1.30f)
        level.playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_SWORD.get(), SoundSource.PLAYERS, 1.05f, 1.0f)
    }

    private fun birthstoneGlaives(player: ServerPlayer, level: ServerLevel, origin: Vec3, look: Vec3) {
        // The sideways axis is the look direction crossed with up. When looking nearly straight up
        // or down the cross product is almost zero, so a fixed +X axis is used instead.
        val right = look.cross(Vec3(0.0, 1.0, 0.0)).let { if (it.lengthSqr() < 0.01) Vec3(1.0, 0.0, 0.0) else it.normalize() }
        // Shared by both glaives, so an entity touched by both sides, or by many steps, is damaged
        // only once.
        val hits = linkedSetOf<UUID>()
        // Two glaives sweep outward on either side along a sine arc
        listOf(-1.0, 1.0).forEach { side ->
            for (step in 1..18) {
                val curve = step / 18.0
                val point = origin.add(look.scale(step.toDouble())).add(right.scale(side * sin(curve * PI) * 2.2))
                val box = AABB.ofSize(point, 2.2, 2.2, 2.2)
                level.targets(player, box).forEach { target ->
                    if (hits.add(target.uuid)) {
                        target.daylightDamage(player, 8f)
                        target.addEffect(MobEffectInstance(MobEffects.GLOWING, 80, 0, false, false, true))
                    }
                }
            }
            NetworkHandler.sendTrollhunterVfx(level, 3, origin, origin.add(look.scale(18.0)).add(right.scale(side * 0.4)), 1.20f)
        }
        level.playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_GLAIVES.get(), SoundSource.PLAYERS, 1.05f, 1.0f)
    }

    private fun killstoneShield(player: ServerPlayer, level: ServerLevel, origin: Vec3) {
        // Matches the 220-tick resistance below. While these ticks are above zero, tick reflects
        // nearby projectiles.
        player.getNexusData().trollhunterShieldTicks = 220
        player.addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 220, 1, false, false, true))
        NetworkHandler.sendTrollhunterVfx(level, 4, origin, player.position().add(0.0, 1.0, 0.0), 1.25f)
        level.playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_SHIELD_RAISE.get(), SoundSource.PLAYERS, 1.10f, 1.0f)
    }

    private fun gunmarsEye(player: ServerPlayer, level: ServerLevel, origin: Vec3) {
        // While helmet ticks remain, tick keeps removing blindness and darkness and refreshes
        // glowing every 20 ticks.
        player.getNexusData().trollhunterHelmetTicks = 320
        // Night vision lasts 20 ticks longer than the helmet timer.
        player.addEffect(MobEffectInstance(MobEffects.NIGHT_VISION, 340, 0, false, false, true))
        player.removeEffect(MobEffects.BLINDNESS)
        player.removeEffect(MobEffects.DARKNESS)
        // Marks every living target within 32 blocks of the player's box for the same 320 ticks.
        level.targets(player, player.boundingBox.inflate(32.0)).forEach { target ->
            target.addEffect(MobEffectInstance(MobEffects.GLOWING, 320, 0, false, false, true))
        }
        NetworkHandler.sendTrollhunterVfx(level, 5, origin, player.position().add(0.0, 1.75, 0.0), 1.05f)
        level.playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_HELMET.get(), SoundSource.PLAYERS, 1.0f, 1.0f)
    }

    private fun daylightJudgment(player: ServerPlayer, level: ServerLevel, origin: Vec3, look: Vec3) {
        // Dedupes across the 20 overlapping 3.6-block boxes placed one block apart along the look
        // line, so each target is hit at most once per cast.
        val hits = linkedSetOf<UUID>()
        for (step in 1..20) {
            val point = origin.add(look.scale(step.toDouble()))
            level.targets(player, AABB.ofSize(point, 3.6, 3.6, 3.6)).forEach { target ->
                if (hits.add(target.uuid)) {
                    // With Eclipse active, an undead target takes 14 x 1.65 x 1.35 = about 31.2
                    // damage.
                    target.daylightDamage(player, 14f)
                    target.addEffect(MobEffectInstance(MobEffects.GLOWING, 160, 0, false, false, true))
                    target.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1, false, false, true))
                    target.push(look.x * 0.75, 0.42, look.z * 0.75)
                    target.hurtMarked = true
                }
            }
        }
        NetworkHandler.sendTrollhunterVfx(level, 6, origin, origin.add(look.scale(20.0)), 1.55f)
        level.playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_JUDGMENT.get(), SoundSource.PLAYERS, 1.20f, 1.0f)
    }

    /**
     * Starts a 400-tick Eclipse. Shield and helmet timers are raised to at least 400 but never
     * shortened, so an unfinished longer timer survives.
     */
    private fun triumbricEclipse(player: ServerPlayer, level: ServerLevel, origin: Vec3) {
        val data = player.getNexusData()
        data.trollhunterEclipseTicks = 400
        data.trollhunterShieldTicks = maxOf(data.trollhunterShieldTicks, 400)
        data.trollhunterHelmetTicks = maxOf(data.trollhunterHelmetTicks, 400)
        player.addEffect(MobEffectInstance(MobEffects.DAMAGE_BOOST, 400, 2, false, false, true))
        player.addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 400, 1, false, false, true))
        player.addEffect(MobEffectInstance(MobEffects.MOVEMENT_SPEED, 400, 1, false, false, true))
        NetworkHandler.sendTrollhunterVfx(level, 8, origin, player.position().add(0.0, 1.0, 0.0), 1.75f)
        player.sendSystemMessage(Component.literal("For the doom of Gunmar, Eclipse is mine to command!").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD))
        level.playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_ECLIPSE.get(), SoundSource.PLAYERS, 1.20f, 1.0f)
    }

    /**
     * Counts down all six cooldown slots and every timer by one per call. It drops the armor if
     * the amulet is gone, then runs the active effects. The order matters: the amulet check
     * returns before any active effect runs.
     */
    fun tick(player: ServerPlayer) {
        val data = player.getNexusData()
        for (i in 0 until 6) if (data.getTrollhunterCooldown(i) > 0) data.setTrollhunterCooldown(i, data.getTrollhunterCooldown(i) - 1)
        if (data.trollhunterDeathReturnCooldown > 0) data.trollhunterDeathReturnCooldown--
        if (data.trollhunterMightTicks > 0) data.trollhunterMightTicks--
        if (data.trollhunterAegisTicks > 0) data.trollhunterAegisTicks--
        if (data.trollhunterShieldTicks > 0) data.trollhunterShieldTicks--
        if (data.trollhunterHelmetTicks > 0) data.trollhunterHelmetTicks--
        if (data.trollhunterEclipseTicks > 0) data.trollhunterEclipseTicks--
        if (data.trollhunterAwakened && !ModItems.hasTrollhunterAmulet(player)) {
            data.trollhunterAwakened = false
            data.trollhunterShieldTicks = 0
            data.trollhunterHelmetTicks = 0
            data.trollhunterEclipseTicks = 0
            player.sendSystemMessage(Component.literal("Without the bonded amulet, the Daylight armor dissolves.").withStyle(ChatFormatting.GRAY))
            NetworkHandler.sync(player)
            return
        }
        // Everything after this point runs only while the character is active.
        if (!ModItems.hasActiveTrollhunter(player)) return

        // Daylight means daytime with open sky above the player's block. Roofs, caves and night
        // all use the slower rate.
        val inDaylight = player.level().isDay && player.level().canSeeSky(player.blockPosition())
        if (data.trollhunterEclipseTicks <= 0) {
            // No refill during Eclipse. Otherwise the bar gains 0.045 per tick (0.9 per second) in
            // daylight and 0.018 (0.36 per second) elsewhere. Refilling the 10-point sword cost
            // takes about 11 seconds in daylight.
            data.amuletBar = (data.amuletBar + if (inDaylight) 0.045f else 0.018f).coerceAtMost(100f)
        }
        player.addEffect(MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12, if (data.trollhunterEclipseTicks > 0) 1 else 0, true, false, false))
        if (data.trollhunterShieldTicks > 0) {
            // Reflect incoming projectiles away from the player's chest
            player.serverLevel().levelProjectiles(player).forEach { projectile ->
                val away = projectile.position().subtract(player.position().add(0.0, 1.0, 0.0)).let { if (it.lengthSqr() < 0.01) player.lookAngle else it.normalize() }
                // Taking ownership both credits the player and removes the projectile from
                // levelProjectiles on later ticks, so each projectile is turned only once.
                projectile.owner = player
                // Launched directly away from the chest point at speed 1.45 with a small upward
                // lift. A projectile at the chest uses the look direction.
                projectile.deltaMovement = away.scale(1.45).add(0.0, 0.08, 0.0)
                projectile.hurtMarked = true
                NetworkHandler.sendTrollhunterVfx(player.serverLevel(), 4, player.position().add(0.0, 1.0, 0.0), projectile.position(), 0.30f)
            }
        }
        // Runs once every 20 ticks. Glowing lasts 35 ticks, so the overlap keeps targets within 28
        // blocks lit without a gap.
        if (data.trollhunterHelmetTicks > 0 && player.tickCount % 20 == 0) {
            player.removeEffect(MobEffects.BLINDNESS)
            player.removeEffect(MobEffects.DARKNESS)
            player.serverLevel().targets(player, player.boundingBox.inflate(28.0)).forEach { target ->
                target.addEffect(MobEffectInstance(MobEffects.GLOWING, 35, 0, true, false, true))
            }
        }
        // Full sync every 10 ticks carries the slowly changing bar and timers to the client.
        if (player.tickCount % 10 == 0) NetworkHandler.sync(player)
    }

    private fun net.minecraft.server.level.ServerLevel.levelProjectiles(player: ServerPlayer): List<Projectile> {
        // Picks live, moving projectiles (squared speed above 0.02) within 4.5 blocks that the
        // player does not already own.
        return getEntitiesOfClass(Projectile::class.java, player.boundingBox.inflate(4.5)) { it.isAlive && it.owner !== player && it.deltaMovement.lengthSqr() > 0.02 }
    }

    /**
     * Each kill adds 9 to the bar, up to 100, but only while the character is active.
     */
    fun onKill(player: ServerPlayer) {
        if (!ModItems.hasActiveTrollhunter(player)) return
        player.getNexusData().amuletBar = (player.getNexusData().amuletBar + 9f).coerceAtMost(100f)
        NetworkHandler.sync(player)
    }

    /**
     * Only an awakened bearer holding the amulet triggers this. The owner is read before any state
     * changes, and it counts only when the amulet is bound to someone other than the dying player.
     */
    fun onDeath(player: ServerPlayer) {
        val data = player.getNexusData()
        if (!data.trollhunterAwakened) return
        if (!ModItems.hasTrollhunterAmulet(player)) return
        val level = player.serverLevel()
        val carriedAmulet = ModItems.getEquippedTrollhunterAmulet(player)
        val ownerId = boundOwnerId(carriedAmulet)?.takeIf { it != player.uuid }
        val onlineOwner = ownerId?.let { player.server.playerList.getPlayer(it) }

        data.trollhunterAwakened = false
        // Records the death spot and dimension so that returnAmuletToPlayer can later search there
        // for the dropped amulet.
        data.trollhunterDeathPending = true
        data.trollhunterShieldTicks = 0
        data.trollhunterHelmetTicks = 0
        data.trollhunterEclipseTicks = 0
        data.trollhunterDeathX = player.x
        data.trollhunterDeathY = player.y
        data.trollhunterDeathZ = player.z
        data.trollhunterDeathDimension = level.dimension().location().toString()

        // Death burst: every target within 10 blocks takes 12 daylight damage. Eclipse was cleared
        // just above, so its multiplier no longer applies.
        level.targets(player, player.boundingBox.inflate(10.0)).forEach { target ->
            target.daylightDamage(player, 12f)
            // Pushes targets straight away from the player horizontally. Targets at the same spot
            // fall back to +Z.
            val away = target.position().subtract(player.position()).let { if (it.lengthSqr() < 0.01) Vec3(0.0, 0.0, 1.0) else it.normalize() }
            target.push(away.x * 1.25, 0.82, away.z * 1.25)
            target.hurtMarked = true
        }
        val vfxOrigin = player.position().add(0.0, 1.0, 0.0)
        NetworkHandler.sendTrollhunterVfx(level, 7, vfxOrigin, vfxOrigin, 1.60f)
        level.playSound(null, player.x, player.y, player.z, ModSounds.TROLLHUNTER_DEATH.get(), SoundSource.PLAYERS, 1.15f, 1.0f)
        // A borrowed amulet goes back to its bound owner instead of waiting at the death spot
        if (ownerId != null) {
            val recoveredAmulet = carriedAmulet.copy().apply { count = 1 }
            // Removes the borrowed amulet from the bearer before it is handed to the owner or
            // queued, so only one copy exists.
            carriedAmulet.shrink(1)
            // A borrowed amulet does not come back to the bearer, so no recall stays pending for
            // them.
            data.trollhunterDeathPending = false
            if (onlineOwner != null) {
                // An owner who already holds an amulet is not given a second one.
                if (!ModItems.hasTrollhunterAmulet(onlineOwner)) giveAmulet(onlineOwner, recoveredAmulet)
                if (onlineOwner.serverLevel() == level) {
                    NetworkHandler.sendTrollhunterVfx(level, 2, vfxOrigin, onlineOwner.position().add(0.0, 1.2, 0.0), 1.45f)
                } else {
                    NetworkHandler.sendTrollhunterVfx(level, 2, vfxOrigin, vfxOrigin, 1.10f)
                    NetworkHandler.sendTrollhunterVfx(onlineOwner.serverLevel(), 2, onlineOwner.position().add(0.0, 1.2, 0.0), onlineOwner.position().add(0.0, 1.2, 0.0), 1.35f)
                }
                onlineOwner.serverLevel().playSound(null, onlineOwner.x, onlineOwner.y, onlineOwner.z, ModSounds.TROLLHUNTER_RECALL.get(), SoundSource.PLAYERS, 1.10f, 1.0f)
                onlineOwner.sendSystemMessage(Component.literal("Your bound Amulet of Daylight has returned from ${player.gameProfile.name}.").withStyle(ChatFormatting.AQUA))
                NetworkHandler.sync(onlineOwner)
            } else {
                // Owner is offline: leave a persistent tagged item that onLogin collects
                val queuedAmulet = ItemEntity(level, player.x, player.y + 1.0, player.z, recoveredAmulet).apply {
                    addTag(OWNER_RECALL_TAG)
                    setNeverPickUp()
                    setUnlimitedLifetime()
                    setInvulnerable(true)
                    setDeltaMovement(0.0, 0.18, 0.0)
                }
                level.addFreshEntity(queuedAmulet)
                // The death spot's chunk stays loaded under the owner's ticket, as onLogin sees
                // only loaded entities; onLogin releases it.
                ForgeChunkManager.forceChunk(level, NexusPowers.MODID, ownerId, queuedAmulet.chunkPosition().x, queuedAmulet.chunkPosition().z, true, false)
                NetworkHandler.sendTrollhunterVfx(level, 2, vfxOrigin, vfxOrigin, 1.10f)
            }
            player.sendSystemMessage(Component.literal("The Amulet of Daylight returns to its bound owner.").withStyle(ChatFormatting.DARK_AQUA))
        }
        NetworkHandler.sync(player)
    }

    /**
     * Damage is multiplied by 1.65 against undead and by 1.35 while the caster's Eclipse is
     * active. A base of 10 against undead without Eclipse gives 16.5.
     */
    private fun LivingEntity.daylightDamage(player: ServerPlayer, base: Float) {
        // Resetting invulnerability lets repeated hits within one cast, or back-to-back casts, all
        // land.
        invulnerableTime = 0
        val undead = if (mobType == MobType.UNDEAD) 1.65f else 1.0f
        val eclipse = if (player.getNexusData().trollhunterEclipseTicks > 0) 1.35f else 1.0f
        hurt(player.damageSources().magic(), base * undead * eclipse)
        if (mobType == MobType.UNDEAD) setSecondsOnFire(3)
    }

    /**
     * Living targets in the box, leaving out the owner, dead entities and spectating players.
     * Other players are included.
     */
    private fun net.minecraft.server.level.ServerLevel.targets(owner: net.minecraft.world.entity.player.Player, box: AABB): List<LivingEntity> {
        return getEntitiesOfClass(LivingEntity::class.java, box) { it.isAlive && it !== owner && (it !is ServerPlayer || !it.isSpectator) }
    }

    private fun net.minecraft.server.level.ServerLevel.forwardTargets(owner: net.minecraft.world.entity.player.Player, origin: Vec3, look: Vec3, range: Double, minDot: Double): List<LivingEntity> {
        // The cube has side range and is centered half a range ahead, so it reaches from the
        // origin out to the full range along look. The filter below then trims it to a sphere and
        // a cone.
        val box = AABB.ofSize(origin.add(look.scale(range * 0.5)), range, range, range)
        return targets(owner, box).filter { target ->
            val vec = target.eyePosition.subtract(origin)
            // minDot 0.30 allows targets up to about 72.5 degrees off the look direction. The
            // distance is measured to the target's eyes, not its feet.
            vec.lengthSqr() <= range * range && vec.normalize().dot(look) >= minDot
        }
    }
}
