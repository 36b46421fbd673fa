package com.nexus.nexuspowers.registry

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.BlockTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.AreaEffectCloud
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.animal.Wolf
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.monster.Skeleton
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Arrow
import net.minecraft.world.entity.projectile.LargeFireball
import net.minecraft.world.entity.projectile.SmallFireball
import net.minecraft.world.item.DyeColor
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.minecraftforge.registries.ForgeRegistries

fun triggerEggmanAbility(player: Player, index: Int) {
    val data = player.getNexusData()
    val level = player.m_9236_()
    // Only the server side runs abilities, and the client side returns here.
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    // Index 4 (rocket shoes) stays usable while nullified, so the shoes can still be switched off.
    if (data.abilitiesDisabledTicks > 0 && index != 4) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    when (index) {
        0 -> { // Minion Army
            val remaining = data.eggmanCooldown1
            // Seconds shown use integer division: 1199 ticks shows as 59s.
            if (remaining > 0) { player.m_213846_(Component.m_237113_("§cMinion Army on cooldown: ${remaining / 20}s")); return }
            if (data.eggmanChaosBar < 20f) { player.m_213846_(Component.m_237113_("§cYour Chaos Bar needs 20% to use this ability!")); return }
            data.eggmanChaosBar = (data.eggmanChaosBar - 20f).coerceAtLeast(0f)

            val pos = player.m_20182_()
            var spawnedCount = 0
            val numToSpawn = 5
            for (i in 0 until numToSpawn) {
                val wolf = Wolf(EntityType.f_20499_, level)
                // Five wolves sit evenly on a circle of radius 3, 72 degrees apart. For example, i
                // = 1 gives an offset of about (0.93, 2.85).
                val angle = (i * (360.0 / numToSpawn)) * Math.PI / 180.0
                val sx = pos.f_82479_ + Math.cos(angle) * 3.0
                val sz = pos.f_82481_ + Math.sin(angle) * 3.0
                wolf.m_7678_(sx, pos.f_82480_, sz, 0f, 0f)
                wolf.m_20049_("nexuspowers_eggman_minion")
                wolf.m_20049_("eggman_owner_${player.m_20148_()}")
                wolf.m_21828_(player)
                wolf.m_30397_(DyeColor.RED)
                wolf.m_6593_(Component.m_237113_("§cEggmans Minions"))
                wolf.m_20340_(true)
                // Max health is raised before current health is set, because current health is
                // limited to the maximum. Setting 40 first would clamp it to the old cap. Health
                // is only set when the attribute exists.
                wolf.m_21051_(Attributes.f_22276_)?.let {
                    it.m_22100_(40.0)
                    wolf.m_21153_(40f)
                }
                wolf.m_21051_(Attributes.f_22281_)?.m_22100_(8.0)

                // Only wolves the level accepts are counted, so the message can report fewer than
                // 5.
                if (serverLevel.m_7967_(wolf)) spawnedCount++
            }

            player.m_213846_(Component.m_237113_("§2Canine Minions deployed! ($spawnedCount canines)"))
            AbilityHandler.playSound(player, "eggman_minions")
            NetworkHandler.sendEggmanVfx(serverLevel, 0, player.m_20182_(), player.m_20182_().m_82520_(0.0, 2.5, 0.0), 1.22f)
            data.eggmanCooldown1 = 1200
            NetworkHandler.sync(player as ServerPlayer)
        }
        1 -> { // Death Egg Laser
            val remaining = data.eggmanCooldown2
            if (remaining > 0) { player.m_213846_(Component.m_237113_("§cDeath Egg Laser on cooldown: ${remaining / 20}s")); return }
            if (data.eggmanChaosBar < 50f) { player.m_213846_(Component.m_237113_("§cYour Chaos Bar needs 50% to use this ability!")); return }

            val maxDist = 200.0
            val eyePos = player.m_146892_()
            val lookDir = player.m_20154_()
            val targetPos = eyePos.m_82549_(lookDir.m_82490_(maxDist))
            val rayHit = level.m_45547_(ClipContext(eyePos, targetPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            // On a miss the laser aims at the full 200-block end point, which may be open air.
            val finalTgt = if (rayHit.m_6662_() == HitResult.Type.MISS) targetPos else rayHit.m_82450_()
            val targetX = finalTgt.f_82479_
            val targetY = finalTgt.f_82480_
            val targetZ = finalTgt.f_82481_

            // Energy and cooldown are taken at cast time, before the 40-tick charge, so they are
            // spent even if the blast never happens.
            data.eggmanChaosBar = (data.eggmanChaosBar - 50f).coerceAtLeast(0f)
            data.eggmanCooldown2 = 1200
            NetworkHandler.sync(player as ServerPlayer)

            AbilityHandler.playSound(player, "eggman_laser_charge")
            (player as ServerPlayer).m_213846_(Component.m_237113_("§e[SPACE SYSTEM] Death Egg Laser charging..."))
            val chargePos = Vec3(targetX, targetY, targetZ)
            NetworkHandler.sendEggmanVfx(serverLevel, 1, chargePos, chargePos.m_82520_(0.0, 120.0, 0.0), 1.35f)

            ParticleScheduler.scheduleProcedural(41) { rawT, _ ->
                val cx = targetX.toInt() shr 4
                val cz = targetZ.toInt() shr 4
                if (!serverLevel.m_7726_().m_5563_(cx, cz)) {
                    false
                } else {
                    // Steps below 40 are the charge phase, with a charge sound at 0, 10, 20 and
                    // 30. The fire branch runs from step 40.
                    if (rawT < 40) {
                        if (rawT % 10 == 0) AbilityHandler.playSound(player, "eggman_laser_charge")
                    } else {
                        AbilityHandler.playSound(player, "eggman_laser_fire")
                        (player as ServerPlayer).m_213846_(Component.m_237113_("§cDEATH EGG LASER FIRED!"))
                        NetworkHandler.sendEggmanVfx(serverLevel, 2, chargePos, chargePos.m_82520_(0.0, 120.0, 0.0), 1.75f)

                        // Radius 3 around the target gives 7 by 7 = 49 columns.
                        val radius = 3 // 7x7 crater
                        val startX = targetX.toInt()
                        val startZ = targetZ.toInt()
                        // Each column is cleared from 60 below the target, never lower than the
                        // world's minimum height, up to the top of the world.
                        val startY = (targetY.toInt() - 60).coerceAtLeast(serverLevel.m_141937_())
                        val endY = serverLevel.m_151558_()

                        val columns = mutableListOf<Pair<Int, Int>>()
                        for (bx in (startX - radius)..(startX + radius)) {
                            for (bz in (startZ - radius)..(startZ + radius)) {
                                columns.add(bx to bz)
                            }
                        }

                        // Both counters live outside the inner callback, so they carry over
                        // between ticks and destroyedCount totals all columns. The inner schedule
                        // has 49 column steps, one final-impact step and one idle step, 51 in
                        // total.
                        var currentCol = 0
                        var destroyedCount = 0

                        // Clears one column per tick, then plays the final impact
                        ParticleScheduler.scheduleProcedural(columns.size + 2) { _, _ ->
                            if (currentCol < columns.size) {
                                val (bx, bz) = columns[currentCol++]
                                for (by in startY until endY) {
                                    val pos = BlockPos(bx, by, bz)
                                    val state = serverLevel.m_8055_(pos)
                                    // Air and blocks in the excluded tag are left in place.
                                    // Everything else is broken with no drops.
                                    if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13070_)) {
                                        serverLevel.m_46961_(pos, false)
                                        destroyedCount++
                                    }
                                }
                                // Small sub-effect for the column
                                serverLevel.m_8767_(ParticleTypes.f_123813_, bx.toDouble(), targetY, bz.toDouble(), 3, 0.5, 0.5, 0.5, 0.0)
                            } else if (currentCol == columns.size) {
                                // Final impact
                                serverLevel.m_8767_(ParticleTypes.f_123812_, targetX, targetY, targetZ, 15, 4.0, 4.0, 4.0, 0.0)
                                (player as ServerPlayer).m_213846_(Component.m_237113_("§6Obliterated $destroyedCount blocks."))
                                // Moves currentCol past columns.size so the final impact runs
                                // exactly once, and the last scheduled step does nothing.
                                currentCol++
                            }
                            true
                        }
                    }
                    true
                }
            }
        }
        2 -> { // Power Nullify
            val remaining = data.eggmanCooldown3
            if (remaining > 0) { player.m_213846_(Component.m_237113_("§cPower Nullify on cooldown: ${remaining / 20}s")); return }
            if (data.eggmanChaosBar < 30f) { player.m_213846_(Component.m_237113_("§cYour Chaos Bar needs 30% to use this ability!")); return }
            data.eggmanChaosBar = (data.eggmanChaosBar - 30f).coerceAtLeast(0f)

            val box = player.m_20191_().m_82400_(10.0)
            var affectedCount = 0
            // The query leaves out the caster, so only other players within 10 blocks are
            // nullified, for 1200 ticks (60 s).
            serverLevel.m_6249_(player, box) { it is Player }.forEach { e ->
                val targetNd = (e as Player).getNexusData()
                targetNd.abilitiesDisabledTicks = 1200
                e.m_213846_(Component.m_237113_("§cYour powers have been nullified by Eggman for 60 seconds!"))
                NetworkHandler.sync(e as ServerPlayer)
                affectedCount++
            }

            NetworkHandler.sendEggmanVfx(serverLevel, 3, player.m_20182_(), player.m_20182_().m_82520_(0.0, 0.2, 0.0), 1.18f)
            AbilityHandler.playSound(player, "eggman_nullify")
            player.m_213846_(Component.m_237113_("§6Power Nullify activated! Affected $affectedCount players."))
            // The caster gets powerNullifyTicks, not the abilitiesDisabledTicks given to the
            // targets.
            data.powerNullifyTicks = 1200
            data.eggmanCooldown3 = 1200
            NetworkHandler.sync(player as ServerPlayer)
        }
        3 -> { // Power Boost
            val remaining = data.eggmanCooldown4
            if (remaining > 0) { player.m_213846_(Component.m_237113_("§cPower Boost on cooldown: ${remaining / 20}s")); return }
            if (data.eggmanChaosBar < 40f) { player.m_213846_(Component.m_237113_("§cYour Chaos Bar needs 40% to use this ability!")); return }
            data.eggmanChaosBar = (data.eggmanChaosBar - 40f).coerceAtLeast(0f)

            val durationTicks = 20 * 60 // 60 seconds
            // Amplifier 4 is level V for the first four effects. The last one uses amplifier 2,
            // level III.
            player.m_7292_(MobEffectInstance(MobEffects.f_19600_, durationTicks, 4))
            player.m_7292_(MobEffectInstance(MobEffects.f_19606_, durationTicks, 4))
            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, durationTicks, 4))
            player.m_7292_(MobEffectInstance(MobEffects.f_19603_, durationTicks, 4))
            player.m_7292_(MobEffectInstance(MobEffects.f_19605_, durationTicks, 2))

            NetworkHandler.sendEggmanVfx(serverLevel, 4, player.m_20182_(), player.m_20182_().m_82520_(0.0, 3.5, 0.0), 1.28f)
            AbilityHandler.playSound(player, "eggman_boost")
            player.m_213846_(Component.m_237113_("§6POWER BOOST ENGAGED! Maximum output for 60 seconds!"))
            data.eggmanBoostTicks = durationTicks
            data.eggmanCooldown4 = 1200
            NetworkHandler.sync(player as ServerPlayer)
        }
        4 -> { // Rocket Shoes
            // With no fuel the shoes are forced off rather than toggled, and the change is synced
            // before returning.
            if (data.rocketFuel <= 0f) { player.m_213846_(Component.m_237113_("§cRocket shoes out of fuel!")); data.rocketActive = false; NetworkHandler.sync(player as ServerPlayer); return }
            data.rocketActive = !data.rocketActive
            if (data.rocketActive) {
                player.m_213846_(Component.m_237113_("§6Rocket boots primed! Tap [Jump] repeatedly for thrust."))
                AbilityHandler.playSound(player, "eggman_rocket")
                NetworkHandler.sendEggmanVfx(serverLevel, 5, player.m_20182_().m_82520_(0.0, 0.22, 0.0), player.m_20182_().m_82549_(player.m_20154_()), 1.35f)
            } else {
                player.m_213846_(Component.m_237113_("§7Rocket shoes deactivated."))
            }
            NetworkHandler.sync(player as ServerPlayer)
        }
    }
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: ADAM
// ══════════════════════════════════════════════════════════════

fun triggerAdamAbility(player: Player, index: Int) {
    val data = player.getNexusData()
    val level = player.m_9236_()
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    // Every Adam ability, including the flight toggle, is blocked while nullified.
    if (data.abilitiesDisabledTicks > 0) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    when (index) {
        0 -> { // Guitar Slash Beam
            val remaining = data.adamCooldown1
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cGuitar Slash Beam on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.adamAngelBar < 20f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs 20% to use this ability!"))
                return
            }
            data.adamAngelBar = (data.adamAngelBar - 20f).coerceAtLeast(0f)
            // Energy and cooldown are spent up front, before any hit is found.
            data.adamCooldown1 = 1200

            val start = player.m_146892_()
            val look = player.m_20154_().m_82541_()
            AbilityHandler.playSound(player, "adam_guitar_slash")

            val vfxStart = start
            val vfxEnd = start.m_82549_(look.m_82490_(30.0))
            NetworkHandler.sendAdamVfx(serverLevel, 0, vfxStart, vfxEnd, 1.28f)

            // The set is shared across all steps, so an entity inside several overlapping cubes is
            // damaged only once.
            val hitEntities = mutableSetOf<UUID>()

            ParticleScheduler.scheduleProcedural(20) { t, _ ->
                val pos = start.m_82549_(look.m_82490_(t * 1.5))
                val box = AABB(pos.f_82479_ - 1.5, pos.f_82480_ - 1.5, pos.f_82481_ - 1.5, pos.f_82479_ + 1.5, pos.f_82480_ + 1.5, pos.f_82481_ + 1.5)

                // Entities tagged as exorcists, like the skeletons from ability 3, are never hit.
                for (e in serverLevel.m_6249_(player, box) { it is LivingEntity && it.m_20148_() !in hitEntities && !it.m_19880_().contains("nexuspowers_exorcist") }) {
                    (e as LivingEntity).m_6469_(serverLevel.m_269111_().m_269075_(player), 8f)
                    hitEntities.add(e.m_20148_())
                }
                true
            }
        }

        1 -> { // Angelic Blast
            val remaining = data.adamCooldown2
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cAngelic Blast on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.adamAngelBar < 40f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs 40% to use this ability!"))
                return
            }
            data.adamAngelBar = (data.adamAngelBar - 40f).coerceAtLeast(0f)
            data.adamCooldown2 = 1200

            val start = player.m_146892_()
            val look = player.m_20154_().m_82541_()

            player.m_213846_(Component.m_237113_("§e§lANGELIC BLAST!"))
            AbilityHandler.playSound(player, "adam_angelic_blast")

            val vfxStart = start
            val vfxEnd = start.m_82549_(look.m_82490_(60.0))
            NetworkHandler.sendAdamVfx(serverLevel, 1, vfxStart, vfxEnd, 1.52f)

            val hitEntities = mutableSetOf<UUID>()
            // Everything runs in this one call: 31 sample points 2 blocks apart from 0 to 60. Each
            // has a 4-block cube, so the cubes touch and leave no gaps.
            for (step in 0..60 step 2) {
                val pos = start.m_82549_(look.m_82490_(step.toDouble()))
                val box = AABB(pos.f_82479_ - 2.0, pos.f_82480_ - 2.0, pos.f_82481_ - 2.0, pos.f_82479_ + 2.0, pos.f_82480_ + 2.0, pos.f_82481_ + 2.0)

                for (e in serverLevel.m_6249_(player, box) { it is LivingEntity && it.m_20148_() !in hitEntities && !it.m_19880_().contains("nexuspowers_exorcist") }) {
                    (e as LivingEntity).m_6469_(serverLevel.m_269111_().m_269075_(player), 8f)
                    hitEntities.add(e.m_20148_())
                }

                // Dropped items in the cube are removed before the blocks around the point are
                // broken.
                serverLevel.m_6249_(player, AABB(pos.f_82479_ - 2.0, pos.f_82480_ - 2.0, pos.f_82481_ - 2.0, pos.f_82479_ + 2.0, pos.f_82480_ + 2.0, pos.f_82481_ + 2.0)) { it is ItemEntity }.forEach {
                    it.m_146870_()
                }

                // Explode blocks
                val bx = pos.f_82479_.toInt()
                val by = pos.f_82480_.toInt()
                val bz = pos.f_82481_.toInt()
                // Breaks a 3 by 3 by 3 block around each point without drops, skipping air and the
                // excluded tag.
                for (dx in -1..1) {
                    for (dy in -1..1) {
                        for (dz in -1..1) {
                            val bPos = BlockPos(bx + dx, by + dy, bz + dz)
                            val bState = serverLevel.m_8055_(bPos)
                            if (!bState.m_60795_() && !bState.m_204336_(BlockTags.f_13070_)) {
                                serverLevel.m_46961_(bPos, false)
                            }
                        }
                    }
                }
            }
        }

        2 -> { // Portal Creation
            val remaining = data.adamCooldown3
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cPortal Creation on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.adamAngelBar < 30f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs 30% to use this ability!"))
                return
            }
            data.adamAngelBar = (data.adamAngelBar - 30f).coerceAtLeast(0f)
            data.adamCooldown3 = 1200

            // Spawn an AreaEffectCloud portal (lasts 30 seconds)
            val portal = AreaEffectCloud(level, player.m_20185_(), player.m_20186_(), player.m_20189_())
            portal.m_19712_(1.5f)
            // 600 ticks is 30 s at 20 ticks per second.
            portal.m_19734_(600) // 30 seconds
            portal.m_19724_(ParticleTypes.f_123810_)
            portal.m_6593_(Component.m_237113_("Adam's Spawn Portal"))
            portal.m_20340_(true)
            portal.m_20049_("nexuspowers_adam_portal")
            portal.m_20049_("portal_owner_${player.m_20148_()}")

            // Energy and cooldown are already spent even if the level refuses the portal.
            if (serverLevel.m_7967_(portal)) {
                player.m_213846_(Component.m_237113_("§eSpawn Portal created! Walk into it to teleport home."))
                AbilityHandler.playSound(player, "adam_portal")
                NetworkHandler.sendAdamVfx(serverLevel, 2, player.m_20182_(), player.m_20182_().m_82520_(0.0, 3.5, 0.0), 1.22f)
            }
        }

        3 -> { // Summon Exorcists
            val remaining = data.adamCooldown4
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cSummon Exorcists on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.adamAngelBar < 40f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs 40% to use this ability!"))
                return
            }
            data.adamAngelBar = (data.adamAngelBar - 40f).coerceAtLeast(0f)
            data.adamCooldown4 = 1200

            var spawned = 0
            for (i in 0 until 3) {
                // Each skeleton lands up to 2 blocks from the caster on X and Z.
                val offsetX = (Math.random() - 0.5) * 4.0
                val offsetZ = (Math.random() - 0.5) * 4.0
                val skele = Skeleton(EntityType.f_20524_, level)
                skele.m_6034_(player.m_20185_() + offsetX, player.m_20186_(), player.m_20189_() + offsetZ)
                skele.m_6593_(Component.m_237113_("Exorcist"))
                skele.m_20340_(true)
                skele.m_8061_(EquipmentSlot.HEAD, ItemStack(Items.f_42468_))
                skele.m_8061_(EquipmentSlot.MAINHAND, ItemStack(Items.f_42411_))
                skele.m_20049_("nexuspowers_exorcist")
                skele.m_20049_("exorcist_owner_${player.m_20148_()}")

                if (serverLevel.m_7967_(skele)) spawned++
            }

            player.m_213846_(Component.m_237113_("§eExorcists summoned! ($spawned exorcists)"))
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_DARK.get(), SoundSource.PLAYERS, 1.0f, 1.2f)
            NetworkHandler.sendAdamVfx(serverLevel, 3, player.m_20182_(), player.m_20182_().m_82520_(0.0, 4.5, 0.0), 1.2f)
        }

        4 -> { // Jump Flight
            // 2% is needed only to switch flight on. Switching off is always allowed.
            if (!data.adamFlightActive && data.adamAngelBar < 2f) {
                player.m_213846_(Component.m_237113_("§cYour Angel Bar needs at least 2% to enable flight!"))
                return
            }
            data.adamFlightActive = !data.adamFlightActive
            player.m_213846_(Component.m_237113_("§eJump Flight: ${if (data.adamFlightActive) "§aEnabled" else "§cDisabled"}"))

            if (data.adamFlightActive) {
                NetworkHandler.sendAdamVfx(serverLevel, 4, player.m_20182_().m_82520_(0.0, 0.2, 0.0), player.m_20182_().m_82549_(player.m_20154_()), 1.18f)
            }
        }
    }
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: HUSKER
// ══════════════════════════════════════════════════════════════

fun triggerHuskerAbility(player: Player, index: Int) {
    val data = player.getNexusData()
    val level = player.m_9236_()
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    if (data.abilitiesDisabledTicks > 0) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    // With noCooldowns every cooldown below becomes 0, for example 1200 * 0 = 0.
    val cdMult = if (data.noCooldowns) 0f else 1f
    // Only paths that set success get the sync at the end. Refusals return before it.
    var success = false

    when (index) {
        0 -> { // Card Form
            val cd = data.huskerCooldown1
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cCard Form on cooldown: ${cd / 20}s"))
                return
            }
            if (data.huskerMagicBar < 30f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs 30% to use this ability!"))
                return
            }
            data.huskerMagicBar = (data.huskerMagicBar - 30f).coerceAtLeast(0f)
            data.huskerCooldown1 = (1200 * cdMult).toInt()
            data.inCardFormTicks = 200 // 10 seconds

            player.m_213846_(Component.m_237113_("§dYou turned into a playing card! You have Resistance IV."))
            // Amplifier 3 is Resistance IV, matching the message, and 200 ticks matches
            // inCardFormTicks.
            player.m_7292_(MobEffectInstance(MobEffects.f_19606_, 200, 3, false, false, true))
            AbilityHandler.playSound(player, "husker_card_form")
            NetworkHandler.sendHuskerVfx(serverLevel, 0, player.m_20182_(), player.m_20182_().m_82520_(0.0, 2.4, 0.0), 1.3f)
            success = true
        }
        1 -> { // Card Shoot
            val cd = data.huskerCooldown2
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cCard Shoot on cooldown: ${cd / 20}s"))
                return
            }
            if (data.huskerMagicBar < 20f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs 20% to use this ability!"))
                return
            }
            data.huskerMagicBar = (data.huskerMagicBar - 20f).coerceAtLeast(0f)
            data.huskerCooldown2 = (1200 * cdMult).toInt()

            player.m_213846_(Component.m_237113_("§d§lCARD SHOOT!"))
            AbilityHandler.playSound(player, "husker_card_shoot")

            val yaw = player.m_146908_()
            val pitch = Math.toRadians(player.m_146909_().toDouble())
            val cosPitch = Math.cos(pitch)
            // One set serves all five cards, so a target struck by several cards takes the 7
            // damage only once.
            val hitSet = mutableSetOf<UUID>()

            NetworkHandler.sendHuskerVfx(serverLevel, 1, player.m_146892_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(25.0)), 1.25f)

            // Shoot 5 card bullets (2 to each side of center)
            for (i in -2..2) {
                // Five cards at yaw offsets of -13, -6.5, 0, 6.5 and 13 degrees.
                val cardYaw = yaw + (i * 6.5f)
                val yawRad = Math.toRadians(cardYaw.toDouble())

                // Unit direction built from yaw and pitch, with pitch shared by all cards.
                val dx = -Math.sin(yawRad) * cosPitch
                val dy = -Math.sin(pitch)
                val dz = Math.cos(yawRad) * cosPitch
                val look = Vec3(dx, dy, dz).m_82541_()

                val startPos = player.m_146892_()

                // Trace gun line to find hit
                for (step in 1..25) {
                    // Each card checks 25 points 1 block apart, with a 1.5-block cube at each.
                    val pos = startPos.m_82549_(look.m_82490_(step.toDouble()))
                    val hitBox = AABB(pos.f_82479_ - 0.75, pos.f_82480_ - 0.75, pos.f_82481_ - 0.75, pos.f_82479_ + 0.75, pos.f_82480_ + 0.75, pos.f_82481_ + 0.75)
                    val targets = serverLevel.m_6249_(player, hitBox) {
                        it is LivingEntity && it.m_6084_() && !hitSet.contains(it.m_20148_())
                    }
                    for (t in targets) {
                        (t as LivingEntity).m_6469_(serverLevel.m_269111_().m_269075_(player), 7f)
                        hitSet.add(t.m_20148_())
                    }
                }
            }
            success = true
        }
        2 -> { // Dice Throw
            val cd = data.huskerCooldown3
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cDice Throw on cooldown: ${cd / 20}s"))
                return
            }
            if (data.huskerMagicBar < 25f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs 25% to use this ability!"))
                return
            }
            data.huskerMagicBar = (data.huskerMagicBar - 25f).coerceAtLeast(0f)
            data.huskerCooldown3 = (1200 * cdMult).toInt()

            player.m_213846_(Component.m_237113_("§d§lDICE THROW!"))
            AbilityHandler.playSound(player, "husker_dice")

            NetworkHandler.sendHuskerVfx(serverLevel, 2, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_().m_82490_(4.5)).m_82520_(0.0, 1.0, 0.0), 1.22f)

            for (i in 0 until 3) {
                val look = player.m_20154_()
                val dx = (Math.random() - 0.5) * 0.25
                val dy = (Math.random() - 0.5) * 0.12
                val dz = (Math.random() - 0.5) * 0.25
                // Look direction plus jitter of up to ±0.125 sideways and ±0.06 vertically, raised
                // by 0.25, then normalised to speed 1.1.
                val vec = Vec3(look.f_82479_ + dx, look.f_82480_ + dy + 0.25, look.f_82481_ + dz).m_82541_().m_82490_(1.1)

                val dice = ItemEntity(level, player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_(), ItemStack(ModItems.DICE.get()))
                dice.m_20334_(vec.f_82479_, vec.f_82480_, vec.f_82481_)
                // The game treats a pickup delay of 32767 as permanent, so the dice cannot be
                // picked up.
                dice.m_32010_(32767)
                dice.m_20049_("nexuspowers_dice_bomb")
                // The result of spawning is ignored, and the ability counts as used either way.
                serverLevel.m_7967_(dice)
            }
            success = true
        }
        3 -> { // Deal
            val cd = data.huskerCooldown4
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cDeal on cooldown: ${cd / 20}s"))
                return
            }
            if (data.huskerMagicBar < 10f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs 10% to make a deal!"))
                return
            }

            val maxDist = 10.0
            val eyePos = player.m_146892_()
            val lookDir = player.m_20154_()
            val targetVec = eyePos.m_82549_(lookDir.m_82490_(maxDist))

            // The search is the caster's box stretched 10 blocks along the look direction and
            // grown by 2. The first player returned is taken, not the nearest one or the one in
            // the crosshair.
            val searchBox = player.m_20191_().m_82369_(lookDir.m_82490_(maxDist)).m_82400_(2.0)
            val targets = serverLevel.m_6249_(player, searchBox) {
                it is Player && it != player
            }

            var targetPlayer: Player? = null
            for (target in targets) {
                if (target is Player) {
                    targetPlayer = target
                    break
                }
            }

            // Energy and cooldown are charged only once a target exists, so a miss costs nothing.
            if (targetPlayer != null) {
                val targetNd = targetPlayer.getNexusData()
                // A new request overwrites any pending one, because the target holds one requester
                // UUID at a time.
                targetNd.huskerDealRequestFrom = player.m_20148_().toString()
                NetworkHandler.sync(targetPlayer as ServerPlayer)

                (targetPlayer as ServerPlayer).m_213846_(Component.m_237113_("§d§k???§r §dHusker (${player.m_36316_().name}) is offering you a deal! §ePress [E] to Accept or [N] to Refuse. §dSelling your soul binds you until Husker dies!"))
                player.m_213846_(Component.m_237113_("§aDeal request sent to ${(targetPlayer as ServerPlayer).m_36316_().name}."))
                AbilityHandler.playSound(player, "husker_deal")
                NetworkHandler.sendHuskerVfx(serverLevel, 4, player.m_20182_().m_82520_(0.0, 1.0, 0.0), (targetPlayer as ServerPlayer).m_20182_().m_82520_(0.0, 1.0, 0.0), 1.2f)

                data.huskerMagicBar = (data.huskerMagicBar - 10f).coerceAtLeast(0f)
                data.huskerCooldown4 = (1200 * cdMult).toInt()
                success = true
            } else {
                player.m_213846_(Component.m_237113_("§cNo player targeted! Look directly at a player within 10 blocks."))
            }
        }
        4 -> { // Husker Flight
            if (!data.huskerFlightActive && data.huskerMagicBar < 2f) {
                player.m_213846_(Component.m_237113_("§cYour Magic Bar needs at least 2% to enable flight!"))
                return
            }
            data.huskerFlightActive = !data.huskerFlightActive
            player.m_213846_(Component.m_237113_("§dJump Flight: ${if (data.huskerFlightActive) "§aEnabled" else "§cDisabled"}"))
            if (data.huskerFlightActive) {
                NetworkHandler.sendHuskerVfx(serverLevel, 5, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_()), 1.2f)
            }
            success = true
        }
        5 -> { // Summon Deal Partner
            // Partners are stored as a comma-separated UUID list. Empty pieces from "" or ",," are
            // dropped.
            val partners = data.huskerDealPartners.split(",").filter { it.isNotEmpty() }
            if (partners.isEmpty()) {
                player.m_213846_(Component.m_237113_("§cNo deal partners registered!"))
                return
            }

            // This branch only shows a menu and changes no data, so success stays false and the
            // sync is skipped.
            player.m_213846_(Component.m_237113_("§d=================================="))
            player.m_213846_(Component.m_237113_("§cSelect a soul to summon to you:"))

            val server = player.m_20194_() ?: return
            for (uuidStr in partners) {
                // Each entry must be a valid UUID string, since UUID.fromString throws otherwise.
                val uuid = UUID.fromString(uuidStr)
                val targetPlayer = server.m_6846_().m_11259_(uuid)
                // Offline partners are shown by the first 6 characters of their UUID.
                val pName = targetPlayer?.m_36316_()?.name ?: "Offline Player (${uuidStr.take(6)})"

                if (targetPlayer != null) {
                    val textComp = Component.m_237113_("  §e* §b$pName §a[Click to Summon]")
                    // Clicking runs the summon command with the partner's UUID. Offline partners
                    // get no click action.
                    textComp.m_6270_(textComp.m_7383_()
                        .m_131142_(ClickEvent(ClickEvent.Action.RUN_COMMAND, "/summon_husker_soul $uuidStr"))
                        .m_131144_(HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Summon $pName to your position"))))
                    player.m_213846_(textComp)
                } else {
                    player.m_213846_(Component.m_237113_("  §8* §7$pName (Offline)"))
                }
            }
            player.m_213846_(Component.m_237113_("§d=================================="))
        }
    }

    if (success) {
        NetworkHandler.sync(player as ServerPlayer)
    }
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: LUCIFER
// ══════════════════════════════════════════════════════════════

fun triggerLuciferAbility(player: Player, index: Int) {
    val data = player.getNexusData()
    val level = player.m_9236_()
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    if (data.abilitiesDisabledTicks > 0) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    val cdMult = if (data.noCooldowns) 0f else 1f
    var success = false

    when (index) {
        0 -> { // Golden Sword
            // This is a toggle. Switching off costs nothing and has no cooldown, while switching
            // on spends 20 King energy.
            if (data.luciferGoldenSwordActive) {
                data.luciferGoldenSwordActive = false
                player.m_213846_(Component.m_237113_("§6Golden Sword: §cDeactivated"))

                // Remove every item with the registry path "golden_sword" from the player's inventory
                player.m_150109_().m_36022_({ stack ->
                    val rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_())
                    rl?.m_135815_() == "golden_sword"
                }, -1, player.f_36095_.m_39730_())

                AbilityHandler.playSound(player, "lucifer_sword")
            } else {
                if (data.luciferKingBar < 20f) {
                    player.m_213846_(Component.m_237113_("§cNot enough King energy!"))
                    return
                }
                data.luciferKingBar = (data.luciferKingBar - 20f).coerceAtLeast(0f)
                data.luciferGoldenSwordActive = true
                player.m_213846_(Component.m_237113_("§6Golden Sword: §aActivated"))

                val gs = ItemStack(ModItems.GOLDEN_SWORD.get())
                // The summoned flag in the stack's tag marks this copy as made by the ability.
                gs.m_41784_().m_128379_("nexuspowers_summoned", true)

                // If mainhand is empty or air, slot it there.
                if (player.m_21205_().m_41619_()) {
                    player.m_21008_(InteractionHand.MAIN_HAND, gs)
                } else {
                    if (!player.m_150109_().m_36054_(gs)) player.m_36176_(gs, false)
                }

                AbilityHandler.playSound(player, "lucifer_sword")
                NetworkHandler.sendLuciferVfx(serverLevel, 0, player.m_20182_(), player.m_20182_().m_82520_(0.0, 2.8, 0.0), 1.3f)
            }
            success = true
        }
        1 -> { // Angelic Spears
            val cd = data.luciferCooldown2
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cAngelic Spears on cooldown: ${cd / 20}s"))
                return
            }
            if (data.luciferKingBar < 40f) {
                player.m_213846_(Component.m_237113_("§cNot enough King energy!"))
                return
            }
            data.luciferKingBar = (data.luciferKingBar - 40f).coerceAtLeast(0f)
            data.luciferCooldown2 = (1200 * cdMult).toInt()

            player.m_213846_(Component.m_237113_("§e§lANGELIC SPEARS!"))
            AbilityHandler.playSound(player, "lucifer_spears")

            val look = player.m_20154_()
            val speed = 2.2

            NetworkHandler.sendLuciferVfx(serverLevel, 1, player.m_146892_(), player.m_146892_().m_82549_(look.m_82490_(34.0)), 1.38f)

            for (i in 0 until 5) {
                // Offsets run from -0.24 to 0.24 radians, about ±14 degrees, around the vertical
                // axis. The rotation keeps the horizontal length of the look vector and leaves Y
                // unchanged.
                val offsetAngle = (i - 2) * 0.12
                val dx = look.f_82479_ * Math.cos(offsetAngle) - look.f_82481_ * Math.sin(offsetAngle)
                val dz = look.f_82479_ * Math.sin(offsetAngle) + look.f_82481_ * Math.cos(offsetAngle)
                val dy = look.f_82480_

                val spear = Arrow(level, player)
                // Launched at 2.2 with zero inaccuracy, so the spread comes only from the rotation
                // above.
                spear.m_6686_(dx, dy, dz, speed.toFloat(), 0.0f)
                spear.m_20049_("nexuspowers_angelic_spear")
                spear.m_36870_(MobEffectInstance(MobEffects.f_19619_, 200))
                serverLevel.m_7967_(spear)
            }
            success = true
        }
        2 -> { // Teleport Dash
            // Teleport Dash has no cooldown, so only energy limits it.
            if (data.luciferKingBar < 15f) {
                player.m_213846_(Component.m_237113_("§cNot enough King energy!"))
                return
            }
            data.luciferKingBar = (data.luciferKingBar - 15f).coerceAtLeast(0f)

            val dashDist = 20.0
            val start = player.m_20182_().m_82520_(0.0, 1.0, 0.0)
            val look = player.m_20154_()
            val targetVec = start.m_82549_(look.m_82490_(dashDist))
            val ray = level.m_45547_(ClipContext(start, targetVec, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            var finalDest = ray.m_82450_()
            // On a block hit the destination is pulled 0.5 blocks back along the look, so the
            // player does not end up inside the block face.
            if (ray.m_6662_() != HitResult.Type.MISS) {
                finalDest = finalDest.m_82546_(look.m_82490_(0.5))
            }

            // Step up one block when the landing block is solid
            var landPos = BlockPos(finalDest.f_82479_.toInt(), finalDest.f_82480_.toInt(), finalDest.f_82481_.toInt())
            // If the landing block is solid, the player is lifted onto the block above, keeping X
            // and Z.
            if (serverLevel.m_8055_(landPos).m_280296_()) {
                landPos = landPos.m_7494_()
                finalDest = Vec3(finalDest.f_82479_, landPos.m_123342_().toDouble(), finalDest.f_82481_)
            }

            val departure = player.m_20182_()
            player.m_6021_(finalDest.f_82479_, finalDest.f_82480_, finalDest.f_82481_)
            player.m_183634_()
            NetworkHandler.sendLuciferVfx(serverLevel, 2, departure, player.m_20182_(), 1.32f)

            AbilityHandler.playSound(player, "lucifer_teleport")
            success = true
        }
        3 -> { // Demon Strength
            val cd = data.luciferCooldown4
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cDemon Strength on cooldown: ${cd / 20}s"))
                return
            }
            if (data.luciferKingBar < 50f) {
                player.m_213846_(Component.m_237113_("§cNot enough King energy!"))
                return
            }
            data.luciferKingBar = (data.luciferKingBar - 50f).coerceAtLeast(0f)
            // 2400 ticks is a 120 s cooldown. The effects and luciferDemonStrengthTicks last 600
            // ticks (30 s), and amplifier 1 is level II.
            data.luciferCooldown4 = (2400 * cdMult).toInt()
            data.luciferDemonStrengthTicks = 600 // 30 seconds

            player.m_213846_(Component.m_237113_("§4§lDEMON STRENGTH ENABLED! ALL POWERS DOUBLED!"))
            AbilityHandler.playSound(player, "lucifer_strength")

            // Apply buffs
            player.m_7292_(MobEffectInstance(MobEffects.f_19600_, 600, 1, false, false, true))
            player.m_7292_(MobEffectInstance(MobEffects.f_19606_, 600, 1, false, false, true))
            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 600, 1, false, false, true))

            NetworkHandler.sendLuciferVfxTracked(serverLevel, 3, player, 1.4f)
            success = true
        }
        4 -> { // Universal Flight Toggle
            // Costs nothing and has no cooldown check.
            data.luciferFlightActive = !data.luciferFlightActive
            player.m_213846_(Component.m_237113_("§6Jump Flight: ${if (data.luciferFlightActive) "§aEnabled" else "§cDisabled"}"))
            if (data.luciferFlightActive) {
                NetworkHandler.sendLuciferVfxTracked(serverLevel, 4, player, 1.25f)
            }
            success = true
        }
    }

    if (success) {
        NetworkHandler.sync(player as ServerPlayer)
    }
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: SANS
// ══════════════════════════════════════════════════════════════

fun triggerSansAbility(player: ServerPlayer, abilityIndex: Int) {
    val level = player.m_284548_()
    val data = player.getNexusData()

    // Power overload lockout — teleport still available
    val powersDisabled = data.sansPowersDisabledTicks > 0
    // Index 1 skips the lockout, so teleport stays available while sansPowersDisabledTicks is
    // running.
    if (powersDisabled && abilityIndex != 1) {
        player.m_213846_(Component.m_237113_("§c⚠ Powers overloaded! Wait ${data.sansPowersDisabledTicks / 20}s"))
        return
    }

    // Resource check
    val cost = when (abilityIndex) {
        0 -> 20f  // Bone throw
        1 -> 10f  // Teleportation
        2 -> 35f  // Gaster Blaster
        3 -> 15f  // Gravity Grab
        4 -> 30f  // Mega Ground Bones
        else -> 0f
    }
    // Cost is checked before the spam counters are touched, so a press refused for low energy
    // never counts toward a lockout. Unknown indices cost 0 and pass.
    if (data.sansBar < cost) {
        player.m_213846_(Component.m_237113_("§9Soul Bar needs at least ${cost.toInt()}% energy to use this ability!"))
        return
    }

    // === SPAM PROTECTION LOGIC ===
    val currentTick = player.f_19797_
    // The window is measured from the previous use, not the first, so each use refreshes it. Uses
    // of one ability at ticks 0, 90 and 180 each fall within 100 ticks of the one before and bring
    // the count to 3.
    if (currentTick - data.sansLastAbilityUseTick > 100) { // 5 sec window
        data.sansLastAbilitySpamCount = 1
        data.sansLastAbilityUsed = abilityIndex
    } else if (abilityIndex == data.sansLastAbilityUsed) {
        data.sansLastAbilitySpamCount++
    } else {
        data.sansLastAbilityUsed = abilityIndex
        data.sansLastAbilitySpamCount = 1
    }
    data.sansLastAbilityUseTick = currentTick

    var triggeredLockout = false
    // The use that reaches the third count still runs below, because the lockout only blocks later
    // presses. The count goes back to 0 so a new streak starts fresh after the lockout.
    if (data.sansLastAbilitySpamCount >= 3) {
        data.sansPowersDisabledTicks = 200 // 10 seconds lockout
        data.sansLastAbilitySpamCount = 0
        triggeredLockout = true
    }

    when (abilityIndex) {
        0 -> {
            // Bone Throw
            val cd = data.sansCooldown1; if (cd > 0) {
                player.m_213846_(Component.m_237113_("§9Bone Throw on cooldown: ${cd / 20}s")); return
            }
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            data.sansCooldown1 = 1200 // 60s

            val look = player.m_20154_()
            val bone = Arrow(level, player)
            // Speed 2.8 with a small inaccuracy, and a base damage of 9.
            bone.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 2.8f, 0.5f)
            bone.m_36781_(9.0)
            bone.m_20242_(true)
            bone.m_20225_(true)
            bone.m_36878_(ItemStack(Items.f_42738_).apply {
                m_41784_().m_128405_("CustomPotionColor", 43263)
            })
            bone.m_20049_("nexuspowers_sans_bone")
            level.m_7967_(bone)

            AbilityHandler.playSound(player, "sans_bone")
            // Send Bone VFX
            NetworkHandler.sendSansVfx(level, 0, player.m_20182_().m_82520_(0.0, 1.15, 0.0), player.m_20182_().m_82520_(0.0, 1.15, 0.0).m_82549_(look.m_82490_(8.0)), 1.0f)
            player.m_213846_(Component.m_237113_("§9⚀ Bone Throw!"))
        }

        1 -> {
            // Teleportation
            val cd = data.sansCooldown2; if (cd > 0) {
                player.m_213846_(Component.m_237113_("§9Teleport on cooldown: ${cd / 20}s")); return
            }
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            data.sansCooldown2 = 40 // 2s

            // 32-block teleport
            val maxDist = 32.0
            val eyePos = player.m_146892_()
            val look = player.m_20154_()
            val hit = level.m_45547_(ClipContext(eyePos, eyePos.m_82549_(look.m_82490_(maxDist)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            // Same landing rule as the dash: 0.5 back from a hit block, then up one if the block
            // is solid.
            var dest = if (hit.m_6662_() != HitResult.Type.MISS) hit.m_82450_().m_82546_(look.m_82490_(0.5)) else eyePos.m_82549_(look.m_82490_(maxDist))
            var bPos = BlockPos(dest.f_82479_.toInt(), dest.f_82480_.toInt(), dest.f_82481_.toInt())
            if (level.m_8055_(bPos).m_280296_()) {
                bPos = bPos.m_7494_()
                dest = Vec3(dest.f_82479_, bPos.m_123342_().toDouble(), dest.f_82481_)
            }

            val oldPos = player.m_20182_()
            player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_)
            player.m_183634_()
            NetworkHandler.sendSansVfx(level, 1, oldPos, player.m_20182_(), 1.0f)
            AbilityHandler.playSound(player, "sans_teleport")
        }

        2 -> {
            // Gaster Blaster (Summon up to 3 skulls)
            val cd = data.sansCooldown3; if (cd > 0) {
                player.m_213846_(Component.m_237113_("§9Gaster Blasters on cooldown: ${cd / 20}s")); return
            }
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            data.sansCooldown3 = 1200

            val searchBox = AABB(player.m_20185_() - 20, player.m_20186_() - 5, player.m_20189_() - 20, player.m_20185_() + 20, player.m_20186_() + 5, player.m_20189_() + 20)
            // Only living Mob entities count, within 20 blocks horizontally and 5 vertically,
            // nearest first.
            val targets = level.m_6249_(player, searchBox) { it is Mob && it.m_6084_() }
                .sortedBy { it.m_20270_(player) }
                .take(3)

            // take(3) already caps the list, so count is the number of targets found. With no
            // targets the energy and cooldown are still spent.
            val count = targets.size.coerceAtMost(3)
            for (i in 0 until count) {
                val mob = targets[i] as? Mob ?: continue
                // Skulls sit at -2.5, 0 and +2.5 blocks to the side, 3 blocks ahead and 2.5 above
                // the caster's feet.
                val offsetIdx = i - 1 // -1, 0, 1
                // The sideways axis is look crossed with up. Looking straight up or down makes it
                // near zero, which puts all three blasters on one spot.
                val offsetVec = player.m_20154_().m_82537_(Vec3(0.0, 1.0, 0.0)).m_82541_()
                val startX = player.m_20185_() + offsetVec.f_82479_ * (offsetIdx * 2.5) + player.m_20154_().f_82479_ * 3.0
                val startY = player.m_20186_() + 2.5
                val startZ = player.m_20189_() + offsetVec.f_82481_ * (offsetIdx * 2.5) + player.m_20154_().f_82481_ * 3.0

                val blaster = LargeFireball(
                    level,
                    player,
                    mob.m_20185_() - startX,
                    mob.m_20186_() + 1 - startY,
                    mob.m_20189_() - startZ,
                    0
                )
                // These are written with the same start point as the position below, so every
                // stored coordinate of the fireball agrees on the offset spot.
                blaster.f_19854_ = startX
                blaster.f_19855_ = startY
                blaster.f_19856_ = startZ
                blaster.m_6034_(startX, startY, startZ)
                blaster.m_20242_(true)
                blaster.m_37010_(ItemStack(ModItems.GASTER_BLASTER.get()))
                blaster.m_20049_("nexuspowers_gaster_blaster")
                blaster.m_20049_("nexuspowers_owner_${player.m_20148_()}")
                level.m_7967_(blaster)
                NetworkHandler.sendSansVfx(level, 2, Vec3(startX, startY, startZ), mob.m_20182_().m_82520_(0.0, mob.m_20192_() * 0.5, 0.0), 1.0f)
            }
            AbilityHandler.playSound(player, "sans_blaster")
            player.m_213846_(Component.m_237113_("§9☠ $count Gaster Blaster${if (count != 1) "s" else ""} summoned!"))
        }

        3 -> {
            // Gravity Grab / Pull
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            val range = 20.0
            val start = player.m_146892_()
            val look = player.m_20154_()
            val end = start.m_82549_(look.m_82490_(range))

            val searchBox = AABB(
                minOf(start.f_82479_, end.f_82479_) - 2,
                minOf(start.f_82480_, end.f_82480_) - 2,
                minOf(start.f_82481_, end.f_82481_) - 2,
                maxOf(start.f_82479_, end.f_82479_) + 2,
                maxOf(start.f_82480_, end.f_82480_) + 2,
                maxOf(start.f_82481_, end.f_82481_) + 2
            )

            var target: LivingEntity? = null
            var minDistance = range

            for (entity in level.m_45933_(player, searchBox)) {
                if (entity is LivingEntity && entity.m_6084_()) {
                    // A target counts if the ray from the eyes crosses its box grown by 0.5,
                    // measured to the crossing point. Otherwise it must lie within the 0.95
                    // dot-product cone, measured to its eyes. The closest under 20 blocks wins.
                    val intersection = entity.m_20191_().m_82400_(0.5).m_82371_(start, end)
                    val dist = if (intersection.isPresent) {
                        start.m_82554_(intersection.get())
                    } else {
                        val dirToEntity = entity.m_146892_().m_82546_(start)
                        val dot = dirToEntity.m_82541_().m_82526_(look)
                        if (dot > 0.95) dirToEntity.m_82553_() else Double.MAX_VALUE
                    }
                    if (dist < minDistance) {
                        minDistance = dist
                        target = entity
                    }
                }
            }

            if (target != null) {
                val eyePos = player.m_146892_()
                val pullTargetPos = eyePos.m_82549_(look.m_82490_(5.0))
                val diff = pullTargetPos.m_82546_(target.m_20182_())
                // Direction toward a point 5 blocks in front of the caster's eyes, scaled to 0.8
                // with 0.3 added upward. The pull speed does not depend on how far away the target
                // is.
                val pullVec = diff.m_82541_().m_82490_(0.8).m_82520_(0.0, 0.3, 0.0)

                target.m_20256_(pullVec)
                target.f_19864_ = true // Sync immediately

                // Send Sans VFX for the pull spell
                NetworkHandler.sendSansVfx(level, 3, player.m_146892_(), target.m_20182_(), 1.0f)
                AbilityHandler.playSound(player, "sans_grab")
            } else {
                player.m_213846_(Component.m_237113_("§9No target in sight!"))
            }
        }

        4 -> {
            // Mega Ground Bones
            val cd = data.sansCooldown5; if (cd > 0) {
                player.m_213846_(Component.m_237113_("§9Ground Bones on cooldown: ${cd / 20}s")); return
            }
            data.sansBar = (data.sansBar - cost).coerceAtLeast(0f)
            data.sansCooldown5 = 1200

            // Clip target location
            val maxDist = 16.0
            val eyePos = player.m_146892_()
            val look = player.m_20154_()
            val hit = level.m_45547_(ClipContext(eyePos, eyePos.m_82549_(look.m_82490_(maxDist)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            val targetX = if (hit.m_6662_() != HitResult.Type.MISS) hit.m_82450_().f_82479_ else eyePos.f_82479_ + look.f_82479_ * maxDist
            val targetZ = if (hit.m_6662_() != HitResult.Type.MISS) hit.m_82450_().f_82481_ else eyePos.f_82481_ + look.f_82481_ * maxDist

            // Find ground level from player
            var groundY = player.m_146904_()
            // Scans from 5 above to 10 below the caster's block Y at the target column and stops
            // at the first solid block with a non-solid block above. The bones then stand on top
            // of it. With no match, groundY stays at the caster's own Y.
            for (testY in (player.m_146904_() + 5) downTo (player.m_146904_() - 10)) {
                val pos = BlockPos(targetX.toInt(), testY, targetZ.toInt())
                if (level.m_8055_(pos).m_280296_() && !level.m_8055_(pos.m_7494_()).m_280296_()) {
                    groundY = testY + 1
                    break
                }
            }

            // Spawn sweeping layers of bones that sweep along 3x3 area
            for (dz in -1..1) {
                for (dx in -1..1) {
                    // Stagger spawn by 4 ticks per block to get a "sweeping wave" effect
                    val distZ = Math.abs(dz)
                    val distX = Math.abs(dx)
                    // The centre bone spawns at once, the four edge bones after 4 ticks and the
                    // four corners after 8. That gives 9 bones spaced 1.2 blocks apart.
                    val delay = (distZ + distX) * 4L

                    val bX = targetX + dx * 1.2
                    val bZ = targetZ + dz * 1.2

                    // The closure captures the target point and groundY, so each bone appears
                    // there after its delay even if the caster has moved.
                    ParticleScheduler.schedule(delay.toInt()) {
                        val bone = Arrow(level, player)
                        bone.m_6034_(bX, groundY.toDouble(), bZ)
                        bone.m_20242_(true)
                        bone.m_20225_(true)
                        bone.m_36878_(ItemStack(Items.f_42738_).apply {
                            m_41784_().m_128405_("CustomPotionColor", 43262)
                        })
                        bone.m_20256_(Vec3.f_82478_)
                        level.m_7967_(bone)

                        // Remove bone after 25 ticks
                        ParticleScheduler.schedule(25) {
                            bone.m_146870_()
                        }

                        // Deal damage to standing mob
                        val damageBox = AABB(bX - 0.8, groundY.toDouble(), bZ - 0.8, bX + 0.8, groundY + 2.0, bZ + 0.8)
                        level.m_6249_(player, damageBox) { it is LivingEntity && it.m_6084_() }.forEach { e ->
                            (e as LivingEntity).m_6469_(level.m_269111_().m_269425_(), 8f)
                            e.m_20256_(Vec3(e.m_20184_().f_82479_, 0.6, e.m_20184_().f_82481_)) // Toss them
                        }

                        AbilityHandler.playSound(player, "sans_ground_bones")
                    }
                }
            }
            NetworkHandler.sendSansVfx(level, 4, player.m_20182_(), Vec3(targetX, groundY.toDouble(), targetZ), 1.0f)
            player.m_213846_(Component.m_237113_("§9☠ Ground Bones!"))
        }
    }

    // Notify player about lockout if triggered
    if (triggeredLockout) {
        player.m_213846_(Component.m_237113_("§c⚠ Power Overuse! Abilities locked for 10s (Teleport still available)"))
        AbilityHandler.playSound(player, "sans_speak")
        NetworkHandler.sendSansVfx(level, 5, player.m_20182_(), player.m_146892_(), 1.0f)
    }

    // Early returns above skip this sync.
    NetworkHandler.sync(player)
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: SONIC
// ══════════════════════════════════════════════════════════════

fun triggerSonicAbility(player: ServerPlayer, abilityIndex: Int) {
    val level = player.m_284548_()
    val data = player.getNexusData()

    // Sonic abilities have no nullify check.
    when (abilityIndex) {
        0 -> { // Super Speed
            // Turning Super Speed off starts the 60 s cooldown. Turning it on only needs 15% and
            // spends nothing here.
            if (data.sonicSuperSpeedActive) {
                data.sonicSuperSpeedActive = false
                data.sonicCooldown1 = 1200 // 60s cooldown after deactivation
                player.m_21195_(MobEffects.f_19596_)
                NetworkHandler.sendSonicVfx(level, 1, player.m_20182_().m_82520_(0.0, 0.7, 0.0), player.m_20182_().m_82549_(player.m_20154_().m_82490_(2.0)), 1.0f)
                player.m_213846_(Component.m_237113_("§eSuper Speed deactivated! Cooldown started."))
            } else {
                val cd = data.sonicCooldown1
                if (cd > 0) {
                    player.m_213846_(Component.m_237113_("§eSuper Speed on cooldown: ${cd / 20}s"))
                    return
                }
                if (data.sonicBar < 15f) {
                    player.m_213846_(Component.m_237113_("§eNeed at least 15% Speed Energy!"))
                    return
                }
                data.sonicSuperSpeedActive = true
                player.m_213846_(Component.m_237113_("§eSuper Speed activated!"))
                AbilityHandler.playSound(player, "sonic_speed_toggle")
                NetworkHandler.sendSonicVfx(level, 0, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_()), 1.0f)
            }
        }
        1 -> { // Homing Spin Attack
            val cd = data.sonicCooldown2
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§eHoming Spin Dash on cooldown: ${cd / 20}s"))
                return
            }
            if (data.sonicBar < 25f) {
                player.m_213846_(Component.m_237113_("§eNeed at least 25% Speed Energy!"))
                return
            }

            // Find nearest living target in crosshair
            val range = 24.0
            val start = player.m_146892_()
            val look = player.m_20154_()
            val end = start.m_82549_(look.m_82490_(range))

            val searchBox = AABB(
                minOf(start.f_82479_, end.f_82479_) - 4, minOf(start.f_82480_, end.f_82480_) - 4, minOf(start.f_82481_, end.f_82481_) - 4,
                maxOf(start.f_82479_, end.f_82479_) + 4, maxOf(start.f_82480_, end.f_82480_) + 4, maxOf(start.f_82481_, end.f_82481_) + 4
            )

            var target: LivingEntity? = null
            var minDistance = range

            for (e in level.m_45933_(player, searchBox)) {
                if (e is LivingEntity && e.m_6084_() && e != player) {
                    // Aims at the target's position raised by half its eye height.
                    val center = e.m_20182_().m_82520_(0.0, e.m_20192_() * 0.5, 0.0)
                    val diff = center.m_82546_(start)
                    val dotProduct = diff.m_82541_().m_82526_(look)

                    // Allow a broad cone (cos threshold of 0.85 corresponds to ~31 degrees)
                    if (dotProduct > 0.85) {
                        val distance = diff.m_82553_()
                        if (distance < minDistance) {
                            minDistance = distance
                            target = e
                        }
                    }
                }
            }

            // The energy is spent after the search whether or not a target was found, so the
            // fallback jump still pays it.
            data.sonicBar = (data.sonicBar - 25f).coerceAtLeast(0f)
            data.sonicCooldown2 = 1200 // 60s cooldown

            if (target != null) {
                val toTarget = target.m_20182_().m_82520_(0.0, target.m_20192_() * 0.5, 0.0).m_82546_(player.m_20182_()).m_82541_()
                // Speed 1.8 toward the target plus 0.5 upward. The damage lands at once, not on
                // arrival.
                player.m_20256_(toTarget.m_82490_(1.8).m_82520_(0.0, 0.5, 0.0))
                player.f_19864_ = true

                target.m_6469_(level.m_269111_().m_269333_(player), 6f)
                AbilityHandler.playSound(player, "sonic_homing")
                NetworkHandler.sendSonicVfx(level, 2, player.m_20182_().m_82520_(0.0, 0.7, 0.0), target.m_20182_().m_82520_(0.0, target.m_20192_() * 0.5, 0.0), 1.0f)
                player.m_213846_(Component.m_237113_("§e⚁ Homing Spin Dash!"))
            } else {
                // No target: Fallback to flat forward spin dash boost
                player.m_20256_(look.m_82490_(1.4).m_82520_(0.0, 0.9, 0.0))
                player.f_19864_ = true

                AbilityHandler.playSound(player, "sonic_homing")
                NetworkHandler.sendSonicVfx(level, 2, player.m_20182_().m_82520_(0.0, 0.7, 0.0), player.m_20182_().m_82549_(look.m_82490_(8.0)).m_82520_(0.0, 2.0, 0.0), 0.85f)
                player.m_213846_(Component.m_237113_("§e⚁ Homing Spin Jump (No target in sight)"))
            }
        }
        2 -> { // Spin Dash (ground rush)
            val cd = data.sonicCooldown3
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§eSpin Dash on cooldown: ${cd / 20}s"))
                return
            }
            if (data.sonicBar < 20f) {
                player.m_213846_(Component.m_237113_("§eNeed at least 20% Speed Energy!"))
                return
            }
            data.sonicBar = (data.sonicBar - 20f).coerceAtLeast(0f)
            data.sonicCooldown3 = 1200

            val look = player.m_20154_()
            // The look is flattened to the horizontal plane, scaled to 2.5, and given 0.1 up.
            // Looking straight down flattens it to zero and leaves only the small lift.
            val launchVec = look.m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(2.5).m_82520_(0.0, 0.1, 0.0)
            player.m_20256_(launchVec)
            player.f_19864_ = true

            // Damage uses the box at the starting position, grown 2.2 sideways and 1.5 vertically,
            // before the player has moved.
            val damageBox = player.m_20191_().m_82377_(2.2, 1.5, 2.2)
            level.m_6249_(player, damageBox) { it is LivingEntity && it.m_6084_() && it != player }.forEach { e ->
                (e as LivingEntity).m_6469_(level.m_269111_().m_269333_(player), 6f)
                e.m_20256_(launchVec.m_82541_().m_82490_(0.8).m_82520_(0.0, 0.3, 0.0))
            }

            AbilityHandler.playSound(player, "sonic_spin_dash")
            NetworkHandler.sendSonicVfx(level, 3, player.m_20182_(), player.m_20182_().m_82549_(launchVec.m_82490_(3.0)), 1.0f)
            player.m_213846_(Component.m_237113_("§e⚂ Spin Dash!"))
        }
        3 -> { // Energy Steal
            val cd = data.sonicCooldown4
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§eEnergy Steal on cooldown: ${cd / 20}s"))
                return
            }
            // Find the nearest other player around the look direction within 15 blocks
            val range = 15.0
            val start = player.m_146892_()
            val look = player.m_20154_()
            val end = start.m_82549_(look.m_82490_(range))

            val searchBox = AABB(
                minOf(start.f_82479_, end.f_82479_) - 2, minOf(start.f_82480_, end.f_82480_) - 2, minOf(start.f_82481_, end.f_82481_) - 2,
                maxOf(start.f_82479_, end.f_82479_) + 2, maxOf(start.f_82480_, end.f_82480_) + 2, maxOf(start.f_82481_, end.f_82481_) + 2
            )

            var targetPlayer: Player? = null
            var minDistance = range

            // Picks the nearest other living player in the box by distance from the eyes. No angle
            // test is applied.
            for (e in level.m_45933_(player, searchBox)) {
                if (e is Player && e != player && e.m_6084_()) {
                    val diff = e.m_20182_().m_82546_(start)
                    val dist = diff.m_82553_()
                    if (dist < minDistance) {
                        minDistance = dist
                        targetPlayer = e
                    }
                }
            }

            if (targetPlayer == null) {
                player.m_213846_(Component.m_237113_("§cNo player targeted to steal energy from!"))
                return
            }

            val currentSonicBar = data.sonicBar
            // This is the room left in the 100-point bar.
            val deficit = (100f - currentSonicBar).coerceAtLeast(0f)

            if (deficit <= 0f) {
                player.m_213846_(Component.m_237113_("§cYour Speed Bar is already full!"))
                return
            }

            // The cooldown starts only once a target exists and the bar has room.
            data.sonicCooldown4 = 2400 // 2 minutes cooldown

            val otherData = targetPlayer.getNexusData()
            val otherChar = ModItems.getActiveCharacter(targetPlayer)
            // The pool is chosen by the target's active character. Any other value falls back to
            // the hate field.
            val targetEnergyPool = when (otherChar) {
                "eggman" -> otherData.eggmanChaosBar
                "husker" -> otherData.huskerMagicBar
                "alastor" -> otherData.soulBar
                "vox" -> otherData.voxElectricBar
                "adam" -> otherData.adamAngelBar
                "sans" -> otherData.sansBar
                "lucifer" -> otherData.luciferKingBar
                else -> otherData.hate
            }

            // Takes half the target's pool, capped at the caster's room. For example, a target at
            // 60 and a caster at 80 gives min(30, 20) = 20.
            val actualMaxSteal = targetEnergyPool / 2f
            val finalStealAmount = actualMaxSteal.coerceAtMost(deficit)

            // Deplete target energy
            when (otherChar) {
                "eggman" -> otherData.eggmanChaosBar = (otherData.eggmanChaosBar - finalStealAmount).coerceAtLeast(0f)
                "husker" -> otherData.huskerMagicBar = (otherData.huskerMagicBar - finalStealAmount).coerceAtLeast(0f)
                "alastor" -> otherData.soulBar = (otherData.soulBar - finalStealAmount).coerceAtLeast(0f)
                "vox" -> otherData.voxElectricBar = (otherData.voxElectricBar - finalStealAmount).coerceAtLeast(0f)
                "adam" -> otherData.adamAngelBar = (otherData.adamAngelBar - finalStealAmount).coerceAtLeast(0f)
                "sans" -> otherData.sansBar = (otherData.sansBar - finalStealAmount).coerceAtLeast(0f)
                "lucifer" -> otherData.luciferKingBar = (otherData.luciferKingBar - finalStealAmount).coerceAtLeast(0f)
                else -> otherData.hate = (otherData.hate - finalStealAmount).coerceAtLeast(0f)
            }

            // Add energy to Sonic
            data.sonicBar = (data.sonicBar + finalStealAmount).coerceAtMost(100f)

            targetPlayer.m_213846_(Component.m_237113_("§cYour energy was stolen by Sonic!"))
            player.m_213846_(Component.m_237113_("§e⚃ Energy stolen from ${targetPlayer.m_36316_().name}! (+${finalStealAmount.toInt()}% Speed Energy)"))

            // The target is synced here, and the caster at the end.
            NetworkHandler.sync(targetPlayer as ServerPlayer)
            AbilityHandler.playSound(player, "sonic_steal")
            NetworkHandler.sendSonicVfx(level, 4, player.m_20182_().m_82520_(0.0, 0.9, 0.0), targetPlayer.m_20182_().m_82520_(0.0, 0.9, 0.0), 1.0f)
        }
        4 -> { // Speed Boost / Dash Forward
            val cd = data.sonicCooldown5
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§eSpeed Boost on cooldown: ${cd / 20}s"))
                return
            }
            if (data.sonicBar < 10f) {
                player.m_213846_(Component.m_237113_("§eNeed at least 10% Speed Energy!"))
                return
            }
            data.sonicBar = (data.sonicBar - 10f).coerceAtLeast(0f)
            // 400 ticks is 20 s.
            data.sonicCooldown5 = 400 // 20s cooldown

            // Set player speed forward
            val look = player.m_20154_()
            player.m_20256_(look.m_82490_(2.2))
            player.f_19864_ = true

            AbilityHandler.playSound(player, "sonic_boost")
            NetworkHandler.sendSonicVfx(level, 5, player.m_20182_().m_82520_(0.0, 0.7, 0.0), player.m_20182_().m_82549_(look.m_82490_(8.0)).m_82520_(0.0, 0.7, 0.0), 1.0f)
            player.m_213846_(Component.m_237113_("§e⚄ Speed Boost!"))
        }
    }

    NetworkHandler.sync(player)
}

// ══════════════════════════════════════════════════════════════
//  TRIGGER: CHARLIE
// ══════════════════════════════════════════════════════════════

fun triggerCharlieAbility(player: Player, index: Int) {
    val data = player.getNexusData()
    val level = player.m_9236_()
    if (level.f_46443_) return
    val serverLevel = level as? ServerLevel ?: return

    if (data.abilitiesDisabledTicks > 0) {
        player.m_213846_(Component.m_237113_("§cYour powers are nullified!"))
        return
    }

    val cdMult = if (data.noCooldowns) 0f else 1f

    when (index) {
        0 -> { // Gold Magic Notes
            val remaining = data.charlieCooldown1
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cGold Magic Notes on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.songBar < 15f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 15f).coerceAtLeast(0f)
            // 600 ticks is 30 s, or 0 with noCooldowns.
            data.charlieCooldown1 = (600 * cdMult).toInt() // 30s cooldown
            data.charlieNotesTicks = 20 * 3 // 3s
            player.m_213846_(Component.m_237113_("§e🎤 Gold Magic Notes activated!"))

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1f, 1.8f)
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1f, 1.5f)

            NetworkHandler.sendCharlieVfx(serverLevel, 0, player.m_146892_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(5.0)), 1.0f, player.m_19879_())
        }
        1 -> { // Fire Ball
            val remaining = data.charlieCooldown2
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cFire ball on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.songBar < 10f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 10f).coerceAtLeast(0f)
            data.charlieCooldown2 = (800 * cdMult).toInt()

            // Shoot fire ball
            val launchX = player.m_20154_().f_82479_
            val launchY = player.m_20154_().f_82480_
            val launchZ = player.m_20154_().f_82481_

            val ball = SmallFireball(
                level,
                player,
                launchX,
                launchY,
                launchZ
            ).apply {
                // Placed after construction at eye height minus 0.2, the same start point the VFX
                // uses below.
                m_6034_(player.m_20185_(), player.m_20188_() - 0.2, player.m_20189_())
                m_20049_("nexuspowers_charlie_fireball")
            }

            serverLevel.m_7967_(ball)

            // Audio Cast Sound
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1f, 1.2f)
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 0.8f, 1.4f)

            val direction = player.m_20154_()
            val startSpawn = Vec3(player.m_20185_(), player.m_20188_() - 0.2, player.m_20189_())
            NetworkHandler.sendCharlieVfx(serverLevel, 1, startSpawn, startSpawn.m_82549_(direction.m_82490_(6.0)), 1.0f)

            player.m_213846_(Component.m_237113_("§e🔥 Shot a gold fire ball!"))
        }
        2 -> { // Gold Shield
            val remaining = data.charlieCooldown3
            if (remaining > 0) {
                player.m_213846_(Component.m_237113_("§cGold shield on cooldown: ${remaining / 20}s"))
                return
            }
            if (data.songBar < 30f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 30f).coerceAtLeast(0f)
            data.charlieCooldown3 = (1000 * cdMult).toInt()
            data.charlieShieldTicks = 20 * 6 // 6s Duration shield

            player.m_213846_(Component.m_237113_("§e🛡️ Gold shield active!"))
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1f, 1.3f)

            NetworkHandler.sendCharlieVfx(serverLevel, 2, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_()), 1.0f, player.m_19879_())
        }
        3 -> { // Demon Strength
            val cd = data.charlieCooldown4
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cDemon Strength on cooldown: ${cd / 20}s"))
                return
            }
            if (data.songBar < 50f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 50f).coerceAtLeast(0f)
            data.charlieCooldown4 = (2400 * cdMult).toInt()
            data.charlieStrengthTicks = 600 // 30s Duration

            player.m_213846_(Component.m_237113_("§4§lDEMON STRENGTH ENABLED! ALL POWERS DOUBLED!"))
            AbilityHandler.playSound(player, "lucifer_strength")
            player.m_7292_(MobEffectInstance(MobEffects.f_19600_, 600, 1, false, false, true))
            player.m_7292_(MobEffectInstance(MobEffects.f_19606_, 600, 1, false, false, true))
            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 600, 1, false, false, true))

            NetworkHandler.sendCharlieVfx(serverLevel, 3, player.m_20182_(), player.m_20182_().m_82549_(player.m_20154_()), 1.15f, player.m_19879_())
        }
        4 -> { // Regeneration Aura
            val cd = data.charlieCooldown5
            if (cd > 0) {
                player.m_213846_(Component.m_237113_("§cRegeneration Aura on cooldown: ${cd / 20}s"))
                return
            }
            if (data.songBar < 40f) {
                player.m_213846_(Component.m_237113_("§cNot enough Song energy!"))
                return
            }
            data.songBar = (data.songBar - 40f).coerceAtLeast(0f)
            data.charlieCooldown5 = (1000 * cdMult).toInt()

            // Regen non-hostile living entities around player
            val range = 12.0
            val bounds = player.m_20191_().m_82400_(range)

            // The query excludes the caster, who gets the effect separately below. Enemy types are
            // left out. Amplifier 2 gives Regeneration III for 80 ticks.
            val players = serverLevel.m_6249_(player, bounds) { e -> e is LivingEntity && e.m_6084_() && e !is Enemy }
            player.m_7292_(MobEffectInstance(MobEffects.f_19605_, 20 * 4, 2, false, true, true))

            players.forEach {
                if (it is LivingEntity) {
                    it.m_7292_(MobEffectInstance(MobEffects.f_19605_, 20 * 4, 2, false, true, true))
                }
            }
            player.m_213846_(Component.m_237113_("§e💖 Regeneration Aura activated!"))

            // Audio Heal Sound
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 0.4f, 1.6f)
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1.0f, 1.4f)

            NetworkHandler.sendCharlieVfx(serverLevel, 4, player.m_20182_(), player.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.0f, player.m_19879_())
        }
    }

    // This function takes any Player, so the sync only runs for server players.
    if (player is ServerPlayer) {
        NetworkHandler.sync(player)
    }
}
