package com.nexus.nexuspowers.event

import com.nexus.nexuspowers.ModDebugConfig
import com.nexus.nexuspowers.accessor.ILivingEntityAccessor
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.AbilityHandler
import com.nexus.nexuspowers.registry.CharaCharacter
import com.nexus.nexuspowers.registry.DrStarlineCharacter
import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.TheMaskCharacter
import com.nexus.nexuspowers.registry.TrollhunterCharacter
import java.util.UUID
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.AreaEffectCloud
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.animal.Wolf
import net.minecraft.world.entity.monster.Witch
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.ForgeHooks
import net.minecraftforge.event.ServerChatEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.loading.FMLEnvironment
import net.minecraftforge.registries.ForgeRegistries

/**
 * Registered on the Forge bus, so each handler below runs for every player on both the logical
 * client and the logical server.
 */
@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object ModEvents {
    @SubscribeEvent
    fun onPlayerTick(event: TickEvent.PlayerTickEvent) {
        // Only the END phase is handled. Without this check every counter below would tick twice
        // per game tick.
        if (event.phase != TickEvent.Phase.END) return
        val player = event.player
        val level = player.m_9236_()
        val data = player.getNexusData()

        val activeChar = ModItems.getActiveCharacter(player)
        // The last non-"none" character is kept on the server only, so switching to "none" does
        // not erase it.
        if (!level.f_46443_ && activeChar != "none") {
            data.lastActiveCharacter = activeChar
        }

        if (!level.f_46443_) {
            val sPlayer = player as? ServerPlayer
            val sLevel = level as? ServerLevel
            if (sPlayer != null && sLevel != null) {
                // Every half-second, push the deal chain state to an owner standing nearby
                if ((player as ServerPlayer).f_19797_ % 10 == 0) {
                    // Owner priority is soul, then vox, then husker. The first non-empty owner
                    // string picks the theme sent with the state.
                    val (ownerText, theme) = when {
                        data.soulOwner.isNotEmpty() -> data.soulOwner to "alastor"
                        data.voxOwner.isNotEmpty() -> data.voxOwner to "vox"
                        data.huskerOwner.isNotEmpty() -> data.huskerOwner to "husker"
                        else -> "" to ""
                    }
                    // An empty or malformed owner string parses to null here, and nothing is sent.
                    val ownerId = runCatching { UUID.fromString(ownerText) }.getOrNull()
                    val owner = ownerId?.let { sPlayer.f_8924_.m_6846_().m_11259_(it) }
                    // The owner only gets the state while online, in this same level, and within
                    // the 25.0 limit of m_20280_.
                    if (owner != null && owner.m_284548_() === sLevel && owner.m_20280_(player) <= 25.0) {
                        NetworkHandler.sendDealChainState(owner, sPlayer, theme)
                    }
                }
                // Lilith's Capture Logic: Handle this first to ensure total nullification
                if (data.isCaptured || (player as ServerPlayer).m_19880_().contains("nexuspowers_lilith_captured")) {
                    // Force-disable all special abilities
                    data.shadowMobilityActive = false
                    data.inShadowForm = false
                    data.rocketActive = false
                    data.sonicSuperSpeedActive = false
                    data.adamFlightActive = false
                    data.huskerFlightActive = false
                    data.luciferFlightActive = false
                    data.alastorBroadcastActive = false
                    data.voxBroadcastActive = false
                    // Possession is released before the early return, because no branch below runs
                    // for a captured player.
                    if (data.possessedEntityId != -1) {
                        CharaCharacter.releasePossession(player)
                    }
                    (player as ServerPlayer).m_21195_(MobEffects.f_19596_) // Ensure Speed is stripped
                    
                    if ((player as ServerPlayer).f_19797_ % 10 == 0) {
                        NetworkHandler.sync(sPlayer)
                    }
                    // The rest of the tick is skipped on the server: effects, max health, cooldown
                    // decay and per-character logic all pause. Only the sync every 10 ticks keeps
                    // the client current.
                    return // Skip all further logic
                }

                // Action Cooldown Acceleration (Server) - Ensure cooldowns cycle fast
                if ((player as ServerPlayer).f_19797_ % 5 == 0) {
                    // Runs every 5 ticks, in addition to the per-tick cooldown decrements in the
                    // character branches below.
                    acceleratePowerCooldowns(data, activeChar)
                }
                
                // THE MASK TICK
                if (activeChar == "mask" || data.maskDanceTicks > 0) {
                    // The Mask tick keeps running after switching away while dance ticks remain,
                    // so the dance can finish.
                    TheMaskCharacter.tick(sPlayer)
                }

                // Dr. Starline tick
                if (activeChar == "starline") DrStarlineCharacter.tick(sPlayer)

                // Trollhunter tick, also while awakened or with a death pending
                if (activeChar == "trollhunter" || data.trollhunterAwakened || data.trollhunterDeathPending
                ) TrollhunterCharacter.tick(sPlayer)

                // THE NEXUS PATCH: Neutralize vanilla fall damage logic if custom flying is active
                if (data.rocketActive || data.adamFlightActive || data.huskerFlightActive || data.luciferFlightActive) {
                    (player as ServerPlayer).f_19789_ = 0.0f
                }

                // ANTI-POWER TANK CHECK
                val pPos = (player as ServerPlayer).m_20183_()
                // Scans an 11×11×11 cube (1331 block reads) every tick and stops at the first
                // nullifier found.
                var nearNullifier = false
                outer@ for (dx in -5..5) for (dy in -5..5) for (dz in -5..5) {
                    val checkPos = pPos.m_7918_(dx, dy, dz)
                    if (sLevel.m_8055_(checkPos).m_60734_() == ModBlocks.POWER_NULLIFIER.get()) {
                        nearNullifier = true; break@outer
                    }
                }
                
                if (nearNullifier) {
                    // This is refreshed every tick while in range, and the decrement later in the
                    // same tick leaves it at 9. Leaving range lets it run out within 10 ticks, and
                    // the client is synced when it reaches 0.
                    data.abilitiesDisabledTicks = Math.max(data.abilitiesDisabledTicks, 10)
                    if ((player as ServerPlayer).f_19797_ % 20 == 0) {
                        (player as ServerPlayer).m_5661_(Component.m_237113_("§c⚠️ Powers Nullified by Nearby Nullifier Block! ⚠️"), true)
                        sLevel.m_8767_(ParticleTypes.f_123762_, (player as ServerPlayer).m_20185_(), (player as ServerPlayer).m_20186_() + 1, (player as ServerPlayer).m_20189_(), 5, 0.3, 0.5, 0.3, 0.01)
                    }
                }

                if (data.isDemonForm) {
                    val pTicks = (player as ServerPlayer).f_19797_
                    if (activeChar == "alastor" && !data.shadowMobilityActive && !data.inShadowForm) {
                        if (pTicks % 4 == 0) {
                            // The phase cycles 0,1,2 every 4 ticks. The radius steps
                            // 0.34/0.42/0.50 and the spine height 0.5/1.02/1.54, with a 120°
                            // offset per phase on top of 17° per tick.
                            val phase = (pTicks / 4) % 3
                            val rad = Math.toRadians(((pTicks * 17) + phase * 120).toDouble())
                            val source = (player as ServerPlayer).m_20182_().m_82520_(cos(rad) * (0.34 + phase * 0.08), 0.06, sin(rad) * (0.34 + phase * 0.08))
                            val spine = (player as ServerPlayer).m_20182_().m_82520_(cos(rad + 1.35) * 0.22, 0.5 + phase * 0.52, sin(rad + 1.35) * 0.22)
                            // The crown is placed at least 1.0 above the feet even when the entity
                            // height minus 0.08 is smaller.
                            val crown = (player as ServerPlayer).m_20182_().m_82520_(cos(rad - 0.72) * 0.48, ((player as ServerPlayer).m_20206_() - 0.08).coerceAtLeast(1.0), sin(rad - 0.72) * 0.48)
                            NetworkHandler.sendAlastorVfx(sLevel, 4, source, spine, 0.62f)
                            NetworkHandler.sendAlastorVfx(sLevel, 4, spine, crown, 0.48f)
                        }
                        // The ground pulse is sent every 40 ticks, independently of the 4-tick
                        // spiral.
                        if (pTicks % 40 == 0) {
                            val ground = (player as ServerPlayer).m_20182_().m_82520_(0.0, 0.035, 0.0)
                            NetworkHandler.sendAlastorVfx(sLevel, 2, ground, ground, 0.36f)
                        }
                    }
                }
            }
        }

        // Sonic sinks in water, except in creative or spectator mode
        if (activeChar == "sonic") {
            // This runs on both sides, so the client predicts the same downward pull the server
            // applies.
            if (player.m_20069_() && !player.m_150110_().f_35937_ && !player.m_5833_()) {
                // Horizontal velocity is kept. Vertical velocity becomes at most -0.2, so upward
                // swimming is cancelled and faster sinking is kept.
                player.m_20256_(Vec3(player.m_20184_().f_82479_, min(player.m_20184_().f_82480_, -0.2), player.m_20184_().f_82481_))
                player.f_19864_ = true 
            }
        }

        // RADIO STAFF SWAP (Offhand -> Mainhand)
        val leftHandItem = if (player.m_5737_() == HumanoidArm.RIGHT) player.m_21206_() else player.m_21205_()
        // "Left hand" depends on the main arm: for a right-handed player it is the off hand.
        if (!leftHandItem.m_41619_()) {
            val leftKey = ForgeRegistries.ITEMS.getKey(leftHandItem.m_41720_())
            if (leftKey?.m_135815_() == "radio_staff") {
                val temp = player.m_21205_().m_41777_()
                player.m_21008_(InteractionHand.MAIN_HAND, player.m_21206_().m_41777_())
                player.m_21008_(InteractionHand.OFF_HAND, temp)
            }
        }

        // Alastor Active Passive Management & Shadow Lock
        val checkChar = activeChar
        // Leaving Alastor while Shadow Mobility is on turns it off and strips Speed and
        // Invisibility at once, instead of letting them run out.
        if (checkChar != "alastor" && data.shadowMobilityActive) {
            data.shadowMobilityActive = false
            player.m_21195_(MobEffects.f_19596_)
            player.m_21195_(MobEffects.f_19609_)
        }

        if (checkChar == "alastor" && data.isDemonForm && data.shadowMobilityActive) {
            // Apply Speed & Invisibility
            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 10, 4, false, false, false))
            // Durations are only 10 ticks, refreshed every tick, so both effects end within half a
            // second once the condition fails.
            player.m_7292_(MobEffectInstance(MobEffects.f_19609_, 10, 1, false, false, false))
            
            // Leave ooze blocks behind in empty air
            val level = player.m_9236_()
            val serverLevel = level as? ServerLevel
            // Every second tick, ooze is placed only where the feet block is empty. It is
            // registered with the player's UUID so the manager can track it.
            if (serverLevel != null && player.f_19797_ % 2 == 0) {
                val pos = player.m_20183_()
                if (serverLevel.m_8055_(pos).m_60795_()) {
                    serverLevel.m_7731_(pos, Blocks.f_220856_.m_49966_(), 3)
                    AlastorOozeManager.addOoze(serverLevel, pos, player.m_20148_())
                }
            }
        }
        // The blackout counter counts down on both sides. Retargeting happens only every 20 ticks.
        if (data.broadcastBlackoutTicks > 0) {
            data.broadcastBlackoutTicks--
            if (player.f_19797_ % 20 == 0) {
                // Blackout: turn nearby mobs against random targets
                val range = 100.0
                val box = player.m_20191_().m_82400_(range)
                // Each mob within 100 blocks picks a random target within 20 blocks of itself. A
                // mob with no candidates keeps its current target.
                val mobs = player.m_9236_().m_6249_(player, box) { isBlackoutTarget(it) } as List<net.minecraft.world.entity.Mob>
                for (m in mobs) {
                    val targetBox = m.m_20191_().m_82400_(20.0)
                    val potentialTargets = player.m_9236_().m_6249_(m, targetBox) { target -> isMobTarget(m, target) }
                    if (potentialTargets.isNotEmpty()) m.m_6710_(potentialTargets.random() as? LivingEntity)
                }
            }
        }
        // This decrements on client and server alike, so both count down in step.
        if (data.voxRedirectTicks > 0) {
            data.voxRedirectTicks--
        }
        if (checkChar != "lucifer") {
            // Leaving Lucifer removes every inventory stack whose registry path is "golden_sword"
            // and clears the flag, so this runs once per switch.
            if (data.luciferGoldenSwordActive) {
                 data.luciferGoldenSwordActive = false
                 player.m_150109_().m_36022_({ pStack ->
                     val key = ForgeRegistries.ITEMS.getKey(pStack.m_41720_())
                     key?.m_135815_() == "golden_sword"
                 }, -1, player.f_36095_.m_39730_())
            }
            if (data.luciferDemonStrengthTicks > 0) {
                data.luciferDemonStrengthTicks = 0
            }
        }

        // Everything below runs on the server only. The client has already done the movement, hand
        // swap and flag cleanup above.
        if (level.f_46443_) return

        // A null here means no character-specific max health, and any modifier added earlier is
        // removed below.
        val expectedMaxHealth = when (activeChar) {
            "eggman" -> 20.0  // 10 hearts
            "husker" -> 40.0  // 20 hearts
            "alastor" -> 40.0 // 20 hearts
            "vox" -> 40.0     // 20 hearts
            "adam" -> 60.0    // 30 hearts
            "mask" -> 40.0    // 20 hearts
            "sans" -> 2.0     // 1 heart
            "chara" -> 30.0   // 15 hearts
            "sonic" -> 20.0   // 10 hearts
            "lucifer" -> 80.0 // 40 hearts
            "charlie" -> 80.0 // 40 hearts
            "starline" -> 20.0 // 10 hearts
            else -> null
        }

        val maxHealthAttr = player.m_21051_(Attributes.f_22276_)
        if (maxHealthAttr != null) {
            // A fixed UUID marks this modifier, so it can be found, replaced and removed across
            // ticks without stacking.
            val charHealthUUID = UUID.fromString("9f3a8b41-2c1a-4d3b-8f5c-7e6d5c4b3a2f")
            val currentMod = maxHealthAttr.m_22111_(charHealthUUID)
            
            // The target amount is relative to this base. For example, sans gives 2.0 - 20.0 =
            // -18.0 with a base of 20.
            val baseValue = maxHealthAttr.m_22115_() // This is usually 20.0 for players
            
            if (expectedMaxHealth != null) {
                // Calculate what the modifier amount should be to reach expectedMaxHealth
                val targetModifierValue = expectedMaxHealth - baseValue
                
                // The modifier is only rebuilt when its amount differs, so steady state does no
                // attribute work.
                if (currentMod == null || currentMod.m_22218_() != targetModifierValue) {
                    // Update modifier and adjust current health proportionally to avoid instant death
                    val oldMax = player.m_21233_()
                    // The old modifier is removed before the new one is added, so the same UUID is
                    // never added twice.
                    if (currentMod != null) maxHealthAttr.m_22120_(charHealthUUID)
                    maxHealthAttr.m_22118_(AttributeModifier(charHealthUUID, "Character Max Health", targetModifierValue, AttributeModifier.Operation.ADDITION))
                    
                    val newMax = player.m_21233_()
                    if (oldMax > 0 && newMax > 0) {
                        // Current health keeps its ratio to max. For example, 10 of 20 becomes 20
                        // of 40 when switching to a 40.0 character.
                        val healthRatio = player.m_21223_() / oldMax
                        player.m_21153_((healthRatio * newMax).coerceAtMost(newMax))
                    }
                }
            } else if (currentMod != null) {
                // Revert if character is "none" or unknown
                val oldMax = player.m_21233_()
                // The same ratio rule applies on removal. For example, 30 of 40 becomes 15 of 20.
                maxHealthAttr.m_22120_(charHealthUUID)
                val newMax = player.m_21233_()
                if (oldMax > 0 && newMax > 0) {
                    val healthRatio = player.m_21223_() / oldMax
                    player.m_21153_((healthRatio * newMax).coerceAtMost(newMax))
                }
            }
        }

        // Only the four effects listed in allPossibleEffects below are ever granted or stripped by
        // this passive system.
        val characterEffects = mapOf(
            "alastor" to listOf(MobEffects.f_19611_, MobEffects.f_19600_),
            "vox" to listOf(MobEffects.f_19611_, MobEffects.f_19600_, MobEffects.f_19608_),
            "chara" to listOf(MobEffects.f_19600_), 
            "eggman" to emptyList<MobEffect>(),
            "adam" to listOf(MobEffects.f_19600_),
            "lucifer" to listOf(MobEffects.f_19607_, MobEffects.f_19600_),
            "husker" to listOf(MobEffects.f_19600_),
            "sans" to emptyList<MobEffect>(),
            "sonic" to listOf(MobEffects.f_19600_), 
            "mask" to listOf(MobEffects.f_19611_),
            "starline" to emptyList<MobEffect>()
        )

        val activeEffects = characterEffects[activeChar] ?: emptyList()
        for (effect in activeEffects) {
            // This is reapplied every server tick with 299 ticks and amplifier 0, so the passive
            // never visibly runs out while the character is active.
            player.m_7292_(MobEffectInstance(effect, 299, 0, true, false, true))
        }

        // The list must include every effect that appears in characterEffects, otherwise a
        // switched-away passive is never stripped.
        val allPossibleEffects = listOf(
            MobEffects.f_19611_, MobEffects.f_19600_, MobEffects.f_19608_, MobEffects.f_19607_
        )

        for (effect in allPossibleEffects) {
            if (!activeEffects.contains(effect)) {
                val inst = player.m_21124_(effect)
                // Only remove amplifier-0 instances, the level granted by character passives
                if (inst != null && inst.m_19564_() == 0) {
                    player.m_21195_(effect)
                }
            }
        }

        ModDebugConfig.tickReload()
        // This is the server, so the cast holds.
        val sPlayer = player as ServerPlayer

        if (data.voxHypnoTicks > 0) {
            data.voxHypnoTicks--
            if (data.voxHypnoTicks == 0) NetworkHandler.sync(sPlayer)
        }
        if (data.screenGlitchTicks > 0) {
            data.screenGlitchTicks--
            if (data.screenGlitchTicks == 0) NetworkHandler.sync(sPlayer)
        }
        // The client is only synced on the transition to 0, not on every decrement.
        if (data.abilitiesDisabledTicks > 0) {
            data.abilitiesDisabledTicks--
            if (data.abilitiesDisabledTicks == 0) NetworkHandler.sync(sPlayer)
        }
        if (data.inShadowForm) {
            // This counts down from 100 (5 seconds) set by the Alastor escape below. The client is
            // synced every tick while the form lasts.
            data.shadowFormTicks--
            sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19609_, 10, 0, false, false, false))
            sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19596_, 10, 3, false, false, false))
            val level = sPlayer.m_284548_()
            if (sPlayer.f_19797_ % 8 == 0) {
                // The angle advances 29° every 8 ticks. The Long multiply keeps the tick count
                // from overflowing before the modulo.
                val angle = Math.toRadians(((sPlayer.f_19797_ * 29L) % 360L).toDouble())
                val source = Vec3(sPlayer.m_20185_() + cos(angle) * 0.52, sPlayer.m_20186_() + 0.28 + ((sPlayer.f_19797_ / 8) % 3) * 0.46, sPlayer.m_20189_() + sin(angle) * 0.52)
                // The target sits 0.54 above the source, clamped to 0.08 below the top of the
                // player's height.
                val target = Vec3(sPlayer.m_20185_() - sin(angle) * 0.34, (source.f_82480_ + 0.54).coerceAtMost(sPlayer.m_20186_() + sPlayer.m_20206_() - 0.08), sPlayer.m_20189_() + cos(angle) * 0.34)
                NetworkHandler.sendAlastorVfx(level, 0, source, target, 0.41f)
            }
            if (sPlayer.f_19797_ % 20 == 0) {
                val ground = sPlayer.m_20182_().m_82520_(0.0, 0.03, 0.0)
                NetworkHandler.sendAlastorVfx(level, 2, ground, ground, 0.32f)
            }
            // Form ends when the counter reaches 0. The collapse effect is sent at 48% of the
            // player's height.
            if (data.shadowFormTicks <= 0) {
                data.inShadowForm = false
                val collapse = sPlayer.m_20182_().m_82520_(0.0, sPlayer.m_20206_() * 0.48, 0.0)
                NetworkHandler.sendAlastorVfx(level, 3, collapse, collapse, 0.56f)
            }
            NetworkHandler.sync(sPlayer)
        }
        // Reset cooldowns if unlimited mode is on
        val isNoCd = if (!FMLEnvironment.production) ModDebugConfig.settings.noCooldowns else false
        // Debug no-cooldown settings are read only outside production. The per-player flag applies
        // everywhere.
        if (data.noCooldowns || isNoCd) {
            // Charges reset to 5 and cooldowns to 0 every tick while the mode is on, so abilities
            // can be used back to back.
            data.slashCharges = 5
            data.slashCooldown = 0
            data.slowCooldown = 0
            data.possessCooldown = 0
            data.auraCooldown = 0
            data.secondChanceCooldown = 0
            data.alastorCooldown1 = 0; data.alastorCooldown2 = 0; data.alastorCooldown3 = 0; data.alastorCooldown4 = 0; data.alastorCooldown5 = 0
            data.voxCooldown1 = 0; data.voxCooldown2 = 0; data.voxCooldown3 = 0; data.voxCooldown4 = 0
            data.sansCooldown1 = 0; data.sansCooldown2 = 0; data.sansCooldown3 = 0; data.sansCooldown5 = 0; data.sansPowersDisabledTicks = 0
            data.sonicCooldown1 = 0; data.sonicCooldown2 = 0; data.sonicCooldown3 = 0; data.sonicCooldown4 = 0; data.sonicCooldown5 = 0
            data.charlieCooldown1 = 0; data.charlieCooldown2 = 0; data.charlieCooldown3 = 0; data.charlieCooldown4 = 0; data.charlieCooldown5 = 0
        }

        // Characters without a branch here, such as mask, starline and trollhunter, fall into the
        // else branch at the end.
        when (activeChar) {
            "eggman" -> {
                val sLevel = level as ServerLevel
                // 1. CREATIVE FLIGHT FIX: Prevent auto-disabling in creative
                if (!sPlayer.m_150110_().f_35937_ && !sPlayer.m_5833_()) {
                    // Outside creative and spectator, any flight granted elsewhere is revoked each
                    // tick and pushed with m_6885_.
                    if (sPlayer.m_150110_().f_35936_ || sPlayer.m_150110_().f_35935_) {
                        sPlayer.m_150110_().f_35936_ = false
                        sPlayer.m_150110_().f_35935_ = false
                        sPlayer.m_6885_()
                    }
                }
                // These only decrement toward 0 and never go below it.
                if (data.eggmanCooldown1 > 0) data.eggmanCooldown1--
                if (data.eggmanCooldown2 > 0) data.eggmanCooldown2--
                if (data.eggmanCooldown3 > 0) data.eggmanCooldown3--
                if (data.eggmanCooldown4 > 0) data.eggmanCooldown4--
                if (data.powerNullifyTicks > 0) data.powerNullifyTicks--
                if (data.eggmanBoostTicks > 0) data.eggmanBoostTicks--

                // ROCKET PASSIVE CALCULATION
                // Checks inventory for fuel every second while the fuel bar is not full
                if (sPlayer.f_19797_ % 20 == 0 && data.rocketFuel <= 18.0f) {
                    // One fuel item per second at most: the loop breaks after the first stack that
                    // burns. Refuelling stops once the bar goes above 18.
                    for (i in 0 until sPlayer.m_150109_().m_6643_()) {
                        val stack = sPlayer.m_150109_().m_8020_(i)
                        if (!stack.m_41619_()) {
                            val burn = ForgeHooks.getBurnTime(stack, net.minecraft.world.item.crafting.RecipeType.f_44108_)
                            if (burn > 0) {
                                stack.m_41774_(1)
                                // Charge based on burn-time (1 coal = 10 fuel)
                                val addedFuel = (burn / 160.0f).coerceAtLeast(1.0f)
                                // A burn time of 1600 gives 10 fuel. Burn times below 160 still
                                // give 1, and the bar is capped at 20.
                                data.rocketFuel = (data.rocketFuel + addedFuel).coerceAtMost(20.0f)
                                AbilityHandler.playSound(player, "eggman_rocket")
                                sLevel.m_8767_(ParticleTypes.f_123762_, sPlayer.m_20185_(), sPlayer.m_20186_() + 0.5, sPlayer.m_20189_(), 5, 0.2, 0.2, 0.2, 0.01)
                                NetworkHandler.sync(sPlayer)
                                break
                            }
                        }
                    }
                }

                // MINION COMBAT: Unleashing the Hounds
                if (sPlayer.f_19797_ % 20 == 0) {
                    // Only wolves tagged with this player's UUID are commanded. They are checked
                    // once per second within 48 blocks.
                    val ownerTag = "eggman_owner_" + sPlayer.m_20148_()
                    val box = sPlayer.m_20191_().m_82400_(48.0)
                    val wolves = sLevel.m_6249_(player, box) { isMinionOf(ownerTag, it) }
                    for (wolf in wolves) {
                        if (wolf !is Wolf) continue
                        // A wolf that already has a living target keeps it. Only idle wolves are
                        // reassigned.
                        if (wolf.m_5448_() != null && wolf.m_5448_()!!.m_6084_()) continue
                        
                        val combatBox = wolf.m_20191_().m_82400_(16.0)
                        val hostiles = sLevel.m_6249_(wolf, combatBox) { target ->
                            isWolfTarget(player, target)
                        }
                        // The nearest valid target within 16 blocks is chosen. An empty list gives
                        // null and clears the target.
                        val nearest = hostiles.minByOrNull { it.m_20270_(wolf) }
                        wolf.m_6710_(nearest as? LivingEntity)
                    }
                }

                // CHAOS ENERGY: emergency extraction to the surface at low health
                if (data.eggmanChaosBar >= 100f && sPlayer.m_21223_() <= 6f) {
                    // This triggers at 6 health or less with a full bar, and teleports 1 block
                    // above the world surface at the current X/Z.
                    val highestY = sLevel.m_6924_(Heightmap.Types.WORLD_SURFACE, sPlayer.m_20183_().m_123341_(), sPlayer.m_20183_().m_123343_())
                    sPlayer.m_6021_(sPlayer.m_20185_(), highestY + 1.0, sPlayer.m_20189_())
                    // Health is set to 40% of max, for example 8 of 20, and the bar is emptied so
                    // the trigger is one-shot.
                    sPlayer.m_21153_(sPlayer.m_21233_() * 0.4f)
                    sPlayer.m_183634_()
                    data.eggmanChaosBar = 0f
                    AbilityHandler.playSound(player, "eggman_laser_fire")
                    sLevel.m_8767_(ParticleTypes.f_123812_, sPlayer.m_20185_(), sPlayer.m_20186_() + 1.0, sPlayer.m_20189_(), 3, 0.5, 0.5, 0.5, 0.0)
                    sPlayer.m_213846_(Component.m_237113_("§6☢ Chaos Energy triggered emergency extraction! Teleported to surface! ☢"))
                    NetworkHandler.sync(sPlayer)
                }
                // Charge CHAOS charge from redstone/furnace near Eggman
                if (sPlayer.f_19797_ % 20 == 0) {
                    // The scan covers a 17×7×17 box (2023 blocks) once a second and stops at the
                    // first active redstone or lit furnace.
                    val scanR = 8
                    val pPos = sPlayer.m_20183_()
                    var foundActivity = false
                    outer@ for (dx in -scanR..scanR) {
                        for (dy in -3..3) {
                            for (dz in -scanR..scanR) {
                                val bp = pPos.m_7918_(dx, dy, dz)
                                val bs = (level as ServerLevel).m_8055_(bp)
                                val blk = bs.m_60734_()
                                val isRedstone = (blk is net.minecraft.world.level.block.RedStoneWireBlock &&
                                    (bs.m_61143_(net.minecraft.world.level.block.RedStoneWireBlock.f_55500_) as Int) > 0)
                                || (blk is net.minecraft.world.level.block.RepeaterBlock && bs.m_61143_(net.minecraft.world.level.block.RepeaterBlock.f_52496_) as Boolean)
                                || (blk is net.minecraft.world.level.block.ComparatorBlock && bs.m_61143_(net.minecraft.world.level.block.ComparatorBlock.f_52496_) as Boolean)
                                || blk == net.minecraft.world.level.block.Blocks.f_50174_
                                || blk == net.minecraft.world.level.block.Blocks.f_50123_
                                val isLitFurnace = blk is net.minecraft.world.level.block.AbstractFurnaceBlock &&
                                    (bs.m_61143_(net.minecraft.world.level.block.AbstractFurnaceBlock.f_48684_) as Boolean)
                                if (isRedstone || isLitFurnace) { foundActivity = true; break@outer }
                            }
                        }
                    }
                    if (foundActivity) {
                        // Gains 3 per second of activity, so an empty bar fills in 34 seconds.
                        // Capped at 100.
                        data.eggmanChaosBar = (data.eggmanChaosBar + 3.0f).coerceAtMost(100f)
                        sPlayer.m_5661_(Component.m_237113_("§6☢ Chaos charging from redstone/furnace... ${data.eggmanChaosBar.toInt()}%"), true)
                    }
                }
                // State is pushed every 10 ticks, in addition to immediate syncs after discrete
                // events.
                if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            "husker" -> {
                val sLevel = level as? ServerLevel ?: return
                
                // OWNERSHIP CHECK FOR HAT
                val hat = ModItems.getEquippedTopHat(player)
                if (!hat.m_41619_()) {
                    val tag = hat.m_41784_()
                    if (!tag.m_128441_("OwnerName")) {
                        tag.m_128359_("OwnerName", sPlayer.m_36316_().name)
                        tag.m_128359_("OwnerUUID", sPlayer.m_20148_().toString())
                    }
                }

                if (data.huskerCooldown1 > 0) data.huskerCooldown1--
                if (data.huskerCooldown2 > 0) data.huskerCooldown2--
                if (data.huskerCooldown3 > 0) data.huskerCooldown3--
                if (data.huskerCooldown4 > 0) data.huskerCooldown4--
                if (data.inCardFormTicks > 0) data.inCardFormTicks--

                val wolfBox = sPlayer.m_20191_().m_82400_(10.0)
                // Any wolf within 10 blocks disables abilities for 20 ticks, refreshed each tick,
                // and cancels card form.
                val wolves = sLevel.m_45976_(Wolf::class.java, wolfBox)
                if (wolves.isNotEmpty()) {
                    data.abilitiesDisabledTicks = 20
                    data.inCardFormTicks = 0
                    // Drop flight only for players outside creative and spectator
                    if (sPlayer.m_150110_().f_35936_ || sPlayer.m_150110_().f_35935_) {
                        // Creative and spectator players keep their flight even while wolves
                        // nullify the powers.
                        val isCreative = sPlayer.m_150110_().f_35937_ || sPlayer.m_5833_()
                        if (!isCreative) {
                            sPlayer.m_150110_().f_35936_ = false
                            sPlayer.m_150110_().f_35935_ = false
                            sPlayer.m_6885_()
                        }
                    }
                    if (sPlayer.f_19797_ % 40 == 0) sPlayer.m_213846_(Component.m_237113_("§cWolves nullify your card magic!"))
                }

                // This triggers at 6 health or less with a full magic bar. The bar is emptied
                // first so it cannot fire again next tick.
                if (sPlayer.m_21223_() <= 6f && data.huskerMagicBar >= 100f) {
                    data.huskerMagicBar = 0f
                    sPlayer.m_213846_(Component.m_237113_("§d§lCARD MAGIC BURST ACTIVATED!"))
                    AbilityHandler.playSound(player, "husker_explosion")
                    NetworkHandler.sendHuskerVfx(sLevel, 3, sPlayer.m_20182_().m_82520_(0.0, 0.5, 0.0), sPlayer.m_20182_(), 1.8f)

                    // The set is passed to the target filter, so an entity already hit by an
                    // earlier trail can be left out of later boxes.
                    val damaged = mutableSetOf<UUID>()
                    val directions = listOf(
                        Vec3(1.0, 0.0, 0.0), Vec3(-1.0, 0.0, 0.0), Vec3(0.0, 0.0, 1.0), Vec3(0.0, 0.0, -1.0),
                        Vec3(0.7, 0.0, 0.7), Vec3(-0.7, 0.0, 0.7), Vec3(0.7, 0.0, -0.7), Vec3(-0.7, 0.0, -0.7)
                    )
                    for (dir in directions) {
                        for (step in 1..8) {
                            // Eight directions at 1 to 8 steps. Diagonals use 0.7 per axis, so
                            // every trail ends near 8 blocks out.
                            val p = sPlayer.m_20182_().m_82549_(dir.m_82490_(step.toDouble())).m_82520_(0.0, 0.5, 0.0)
                            
                            // VISUAL: burst at the end of each card trail
                            if (step == 8) {
                                NetworkHandler.sendHuskerVfx(sLevel, 3, p, p, 1.05f)
                                AbilityHandler.playSound(player, "husker_explosion")
                                
                                // DAMAGE: At the card terminus (step 8)
                                val box = AABB(p.f_82479_ - 2.5, p.f_82480_ - 1.5, p.f_82481_ - 2.5, p.f_82479_ + 2.5, p.f_82480_ + 2.5, p.f_82481_ + 2.5)
                                // Each terminus box spans 5 blocks across and 4 tall, from 1.5
                                // below to 2.5 above the trail point.
                                val targets = sLevel.m_6249_(player, box) { target -> isHuskerDamageTarget(damaged, target) }
                                for (t in targets) {
                                    if (t is LivingEntity) {
                                        // A hit deals 20 damage, and knockback follows the trail
                                        // direction at 1.2 with a 0.45 upward push.
                                        t.m_6469_(sLevel.m_269111_().m_269036_(player, player), 20f)
                                        damaged.add(t.m_20148_())
                                        t.m_20256_(dir.m_82541_().m_82490_(1.2).m_82520_(0.0, 0.45, 0.0))
                                        t.f_19864_ = true
                                    }
                                }
                            }
                        }
                    }
                    NetworkHandler.sync(sPlayer)
                }
                if ((player as ServerPlayer).f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            "alastor" -> {
                if (data.shadowMobilityActive) {
                    // Drains 0.1 per tick (2 per second) while active, and turns itself off at 0.
                    player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 30, 3, false, false, true))
                    player.m_7292_(MobEffectInstance(MobEffects.f_19609_, 30, 0, false, false, true))
                    data.soulBar = (data.soulBar - 0.1f).coerceAtLeast(0f)
                    if (data.soulBar <= 0f) {
                        data.shadowMobilityActive = false
                        player.m_21195_(MobEffects.f_19596_)
                        player.m_21195_(MobEffects.f_19609_)
                        sPlayer.m_213846_(Component.m_237113_("§cShadow Mobility deactivated (Out of Soul charge!)"))
                    }
                }
                
                // OWNERSHIP CHECK FOR RADIO STAFF
                val staff = ModItems.getEquippedRadioStaff(player)
                if (!staff.m_41619_()) {
                    val tag = staff.m_41784_()
                    if (!tag.m_128441_("OwnerName")) {
                        tag.m_128359_("OwnerName", sPlayer.m_36316_().name)
                        tag.m_128359_("OwnerUUID", sPlayer.m_20148_().toString())
                    }

                    // The staff mirrors souls, bar and cooldowns only while it carries this
                    // player's name. A staff claimed by someone else is left untouched.
                    if (tag.m_128461_("OwnerName") == sPlayer.m_36316_().name) {
                        tag.m_128405_("Souls", data.soulsOwned)
                        tag.m_128350_("SoulBar", data.soulBar)
                        // Tag suffixes are zero-based while the field names start at 1.
                        tag.m_128405_("AlastorCooldown_0", data.alastorCooldown1)
                        tag.m_128405_("AlastorCooldown_1", data.alastorCooldown2)
                        tag.m_128405_("AlastorCooldown_2", data.alastorCooldown3)
                        tag.m_128405_("AlastorCooldown_3", data.alastorCooldown4)
                        tag.m_128405_("AlastorCooldown_4", data.alastorCooldown5)
                    }
                }

                if (data.alastorCooldown1 > 0) data.alastorCooldown1--
                if (data.alastorCooldown2 > 0) data.alastorCooldown2--
                if (data.alastorCooldown3 > 0) data.alastorCooldown3--
                if (data.alastorCooldown4 > 0) data.alastorCooldown4--
                if (data.alastorCooldown5 > 0) data.alastorCooldown5--

                if (sPlayer.m_21223_() <= 6f && data.soulBar >= 100f && !data.inShadowForm) {
                    // This triggers at 6 health or less, with a full bar, when not already in
                    // Shadow Form. It lasts 100 ticks.
                    data.inShadowForm = true
                    data.shadowFormTicks = 100
                    data.soulBar = 0f
                    sPlayer.m_213846_(Component.m_237113_("§e👻 Soul Bar full! Shadow Form escape activated! 👻"))
                    val level = sPlayer.m_284548_()
                    val departureGround = sPlayer.m_20182_().m_82520_(0.0, 0.035, 0.0)
                    val departureBody = sPlayer.m_20182_().m_82520_(0.0, sPlayer.m_20206_() * 0.52, 0.0)
                    NetworkHandler.sendAlastorVfx(level, 2, departureGround, departureGround, 0.92f)
                    NetworkHandler.sendAlastorVfx(level, 3, departureBody, departureBody, 1.24f)
                    AbilityHandler.playSound(player, "alastor_death")
                    val highestY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, sPlayer.m_20183_().m_123341_(), sPlayer.m_20183_().m_123343_())
                    val arrivalGround = Vec3(sPlayer.m_20185_(), highestY + 0.035, sPlayer.m_20189_())
                    val arrivalBody = Vec3(sPlayer.m_20185_(), highestY + sPlayer.m_20206_() * 0.52, sPlayer.m_20189_())
                    NetworkHandler.sendAlastorVfx(level, 0, departureBody, arrivalBody, 0.88f)
                    // The teleport target is the heightmap Y at the current X/Z. Departure effects
                    // are sent before the move and arrival effects after it.
                    sPlayer.m_6021_(sPlayer.m_20185_(), highestY.toDouble(), sPlayer.m_20189_())
                    NetworkHandler.sendAlastorVfx(level, 2, arrivalGround, arrivalGround, 1.08f)
                    NetworkHandler.sendAlastorVfx(level, 3, arrivalBody, arrivalBody, 1.42f)
                    AbilityHandler.playSound(player, "alastor_mobility")
                    NetworkHandler.sync(sPlayer)
                }
                if (sPlayer.f_19797_ % 20 == 0) {
                    // Light is sampled one block above the feet. A level of 7 or less counts as
                    // darkness.
                    val brightness = level.m_46803_(sPlayer.m_20183_().m_7494_())
                    // Demon form raises the cap to 200, so the escape threshold of 100 is
                    // reachable before the cap either way.
                    val maxLimit = if (data.isDemonForm) 200f else 100f
                    if (brightness <= 7 && data.soulBar < maxLimit) {
                        // Gains 3 per second in darkness, so 0 to 100 takes 34 seconds.
                        data.soulBar = (data.soulBar + 3.0f).coerceAtMost(maxLimit)
                        sPlayer.m_5661_(Component.m_237113_("§8🌑 Soul charging in darkness... ${data.soulBar.toInt()}%"), true)
                        if (sPlayer.f_19797_ % 40 == 0) {
                            val chargeGround = sPlayer.m_20182_().m_82520_(0.0, 0.03, 0.0)
                            NetworkHandler.sendAlastorVfx(sPlayer.m_284548_(), 2, chargeGround, chargeGround, 0.27f)
                        }
                    }
                    NetworkHandler.sync(sPlayer)
                }
                if (data.hateMarkTicks > 0) {
                    data.hateMarkTicks--
                    // Burn animation on marked target every second
                    if (data.hateMarkTicks % 20 == 0) {
                        // This is checked only when the remaining ticks are a multiple of 20. A
                        // missing or dead target ends the mark at once.
                        val target = level.m_6815_(data.hateMarkTargetId) as? LivingEntity
                        if (target != null && target.m_6084_()) {
                            val sl = sPlayer.m_284548_()
                            val focus = target.m_20182_().m_82520_(0.0, 0.035, 0.0)
                            NetworkHandler.sendCharaVfx(sl, 2, focus, target.m_20182_(), 0.92f)
                        } else {
                            data.hateMarkTargetId = -1
                            data.hateMarkTicks = 0
                        }
                    }
                    // Resetting the id when ticks run out keeps a stale entity id from being
                    // reused.
                    if (data.hateMarkTicks <= 0) data.hateMarkTargetId = -1
                }
                if (data.hateMarkCooldown > 0) data.hateMarkCooldown--
            }
            "vox" -> {
                val sLevel = level as ServerLevel
                if (data.voxCooldown1 > 0) data.voxCooldown1--
                if (data.voxCooldown2 > 0) data.voxCooldown2--
                if (data.voxCooldown3 > 0) data.voxCooldown3--
                if (data.voxCooldown4 > 0) data.voxCooldown4--

                if (data.screenGlitchTicks > 0) {
                    // STUN: Freeze player movement
                    sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19597_, 10, 10, false, false, false))
                    // Velocity is zeroed every tick on top of heavy Slowness, so the player stays
                    // frozen while the glitch lasts.
                    sPlayer.m_20256_(Vec3.f_82478_) 
                    sPlayer.f_19864_ = true
                }
                // SHOCKWAVE FOLLOWER LOGIC
                val ownerTag = "vox_owner_" + sPlayer.m_20148_()
                val box = sPlayer.m_20191_().m_82400_(128.0)
                val sLevel2 = level as ServerLevel
                // Followers are matched by the owner tag within 128 blocks, and are collected
                // before the escape so it can remove them.
                val dolphins = sLevel2.m_6249_(player, box) { isShockwaveOfOwner(ownerTag, it) }
                
                // EMERGENCY ESCAPE (SHOK.WAV)
                if (sPlayer.m_21223_() <= 6f && data.voxElectricBar >= 100f) {
                    // This triggers at 6 health or less with a full bar. The arrival point is read
                    // after the teleport.
                    val departure = sPlayer.m_20182_().m_82520_(0.0, sPlayer.m_20206_() * 0.55, 0.0)
                    val highestY = sLevel.m_6924_(Heightmap.Types.WORLD_SURFACE, sPlayer.m_20183_().m_123341_(), sPlayer.m_20183_().m_123343_())
                    sPlayer.m_6021_(sPlayer.m_20185_(), highestY.toDouble(), sPlayer.m_20189_())
                    sPlayer.m_183634_()
                    val arrival = sPlayer.m_20182_().m_82520_(0.0, sPlayer.m_20206_() * 0.55, 0.0)
                    AbilityHandler.playSound(player, "vox_mobility")
                    NetworkHandler.sendVoxVfx(sLevel, 3, departure, arrival, 1.42f)
                    NetworkHandler.sendVoxVfx(sLevel, 6, arrival, arrival, 1.15f)
                    sPlayer.m_213846_(Component.m_237113_("§b⚡ Shok.Wav saved you and teleported you to the surface! ⚡"))
                    data.voxElectricBar = 0f
                    // Clear all active shockwaves
                    for (d in dolphins) d.m_146870_()
                    // All followers are discarded and the bar is emptied, so the escape fires
                    // once.
                    NetworkHandler.sync(sPlayer)
                }

                for (dolphin in dolphins) {
                    // A follower is discarded once its owner is dead or no longer playing Vox.
                    if (sPlayer.m_21224_() || ModItems.getActiveCharacter(player) != "vox") {
                        dolphin.m_146870_()
                        continue
                    }
                    // Follow logic: Stay close to player
                    val dDist = dolphin.m_20182_().m_82554_(sPlayer.m_20182_())
                    if (dDist > 16.0) {
                        // Warp follow if away too far
                        val followPos = sPlayer.m_20182_().m_82549_(sPlayer.m_20154_().m_82490_(-1.5)).m_82520_(0.0, 1.5, 0.0)
                        // Beyond 16 blocks the follower warps 1.5 behind and 1.5 above the player.
                        val departure = dolphin.m_20182_().m_82520_(0.0, 0.5, 0.0)
                        dolphin.m_6021_(followPos.f_82479_, followPos.f_82480_, followPos.f_82481_)
                        val arrival = dolphin.m_20182_().m_82520_(0.0, 0.5, 0.0)
                        NetworkHandler.sendVoxVfx(sLevel, 3, departure, arrival, 0.76f)
                        NetworkHandler.sendVoxVfx(sLevel, 6, arrival, arrival, 0.48f)
                    } else if (dDist > 3.0) {
                        // Smooth movement
                        val followPos = sPlayer.m_20182_().m_82520_(0.0, 1.2, 0.0)
                        // Between 3 and 16 blocks it moves at 0.25 toward a point 1.2 above the
                        // player, with vertical speed halved. Within 3 blocks it is left alone.
                        val moveVec = followPos.m_82546_(dolphin.m_20182_()).m_82541_().m_82490_(0.25)
                        dolphin.m_20256_(Vec3(moveVec.f_82479_, moveVec.f_82480_ * 0.5, moveVec.f_82481_))
                        dolphin.f_19864_ = true
                    }
                    
                    // Sync rotation with player to face target
                    dolphin.m_146922_(sPlayer.m_146908_())
                    dolphin.m_146926_(sPlayer.m_146909_())
                    // Air supply is reset to max each tick, so followers out of water do not
                    // drown.
                    dolphin.m_20301_(dolphin.m_6062_()) // Keep air supply full
                    
                    // AUTO-ATTACK LOGIC: Shoot the player's target!
                    // Every 1 second (20 ticks), check for nearby hostiles to zap.
                    if (dolphin.f_19797_ % 20 == 0) {
                        // Timing uses the follower's own tick count, so followers spawned at
                        // different times fire on different ticks.
                        val combatBox = dolphin.m_20191_().m_82400_(10.0)
                        val hostiles = sLevel2.m_6249_(dolphin, combatBox) { target ->
                            isHostileNear(player, target)
                        }
                        if (hostiles.isNotEmpty()) {
                            // Deals 4 damage to one random hostile within 10 blocks, credited to
                            // the follower and the player.
                            val target = hostiles.random() as LivingEntity
                            target.m_6469_(sPlayer.m_269291_().m_269104_(dolphin, player), 4.0f)
                            
                            val start = dolphin.m_20182_().m_82520_(0.0, 0.5, 0.0)
                            val end = target.m_20182_().m_82520_(0.0, 1.0, 0.0)
                            NetworkHandler.sendVoxVfx(sLevel, 0, start, end, 0.82f)
                            NetworkHandler.sendVoxVfx(sLevel, 6, end, end, 0.58f)
                            AbilityHandler.playSound(player, "vox_blast")
                        }
                    }

                    // PASSIVE POTION GRANT: Every 15 seconds (300 ticks)
                    if (dolphin.f_19797_ % 300 == 0) {
                        val effects = listOf(
                            MobEffects.f_19596_, // Speed
                            MobEffects.f_19600_, // Strength
                            MobEffects.f_19605_, // Regeneration
                            MobEffects.f_19606_  // Resistance
                        )
                        val chosenEffect = effects.random()
                        // Each follower independently grants one random effect every 300 of its
                        // ticks, lasting 160 ticks at level I.
                        sPlayer.m_7292_(MobEffectInstance(chosenEffect, 160, 0, false, true, true))
                        sPlayer.m_213846_(Component.m_237113_("§b⚡ Shockwave granted you ${Component.m_237115_(chosenEffect.m_19481_()).string} I! ⚡"))
                        AbilityHandler.playSound(player, "vox_wire")
                        val source = dolphin.m_20182_().m_82520_(0.0, 0.5, 0.0)
                        val target = sPlayer.m_20182_().m_82520_(0.0, sPlayer.m_20206_() * 0.56, 0.0)
                        NetworkHandler.sendVoxVfx(sLevel, 2, source, target, 0.52f)
                    }
                }

                if (sPlayer.f_19797_ % 20 == 0) {
                    // Charge in near players or water
                    val players = sLevel2.m_6443_(Player::class.java, sPlayer.m_20191_().m_82400_(16.0)) { isNearbyPlayer(player, it) }
                    // Nearby-player and water gains can both apply in the same second.
                    val maxLimit = if (data.isDemonForm) 200f else 100f
                    
                    if (players.isNotEmpty()) {
                        // Gains 2 per qualifying player, capped at 6, so three players already
                        // give the maximum.
                        val gain = (2f * players.size).coerceAtMost(6f)
                        data.voxElectricBar = (data.voxElectricBar + gain).coerceAtMost(maxLimit)
                        sPlayer.m_5661_(Component.m_237113_("§b⚡ Signal charging near players... ${data.voxElectricBar.toInt()}%"), true)
                    }
                    
                    // Water adds 3 more, for up to 9 per second in total.
                    if (sPlayer.m_20069_()) {
                        data.voxElectricBar = (data.voxElectricBar + 3.0f).coerceAtMost(maxLimit)
                        sPlayer.m_5661_(Component.m_237113_("§b⚡ Signal charging in water... ${data.voxElectricBar.toInt()}%"), true)
                    }
                }
                if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
        "adam" -> {
            val sLevel = level as? ServerLevel ?: return
            
            // AUTO-OWNERSHIP CHECK (Guitar)
            val guitarInHand = ModItems.getEquippedGuitar(player)
            if (!guitarInHand.m_41619_()) {
                val tag = guitarInHand.m_41784_()
                if (!tag.m_128441_("OwnerName")) {
                    tag.m_128359_("OwnerName", sPlayer.m_36316_().name)
                    tag.m_128359_("OwnerUUID", sPlayer.m_20148_().toString())
                }
            }

            if (data.adamCooldown1 > 0) data.adamCooldown1--
            if (data.adamCooldown2 > 0) data.adamCooldown2--
            if (data.adamCooldown3 > 0) data.adamCooldown3--
            if (data.adamCooldown4 > 0) data.adamCooldown4--

            val witches = sLevel.m_45976_(Witch::class.java, sPlayer.m_20191_().m_82400_(16.0))
            // Any witch within 16 blocks disables abilities for 20 ticks, refreshed each tick.
            if (witches.isNotEmpty()) {
                data.abilitiesDisabledTicks = 20
                if (sPlayer.f_19797_ % 40 == 0) sPlayer.m_213846_(Component.m_237113_("§cWitches nullify your angelic powers!"))
            }

            val portals = sLevel.m_6443_(AreaEffectCloud::class.java, sPlayer.m_20191_().m_82400_(1.5)) { isPortalOf(player, it) }
            if (portals.isNotEmpty()) {
                // This counts ticks spent touching one of the player's portal clouds and resets as
                // soon as none is within 1.5.
                data.adamPortalTime++
                // Feedback every 20 ticks (1 second)
                if (data.adamPortalTime % 20 == 1) {
                    // Messages show at ticks 1, 21 and 41, giving 3, 2 and 1 seconds remaining.
                    val remaining = 3 - data.adamPortalTime / 20
                    if (remaining > 0) sPlayer.m_213846_(Component.m_237113_("§eTeleporting in ${remaining}s..."))
                }
                // After 60 ticks the player is moved to their respawn point, or to the respawn
                // dimension's shared spawn if none is set.
                if (data.adamPortalTime >= 60) { // 3.0 seconds
                    data.adamPortalTime = 0
                    val respawnPos = sPlayer.m_8961_()
                    val respawnDim = sPlayer.m_8963_()
                    val sServer = sPlayer.f_8924_
                    // If the respawn dimension is unavailable, the current level is used.
                    val targetLevel = sServer.m_129880_(respawnDim) ?: sLevel
                    
                    var destX = 0.0
                    var destY = 0.0
                    var destZ = 0.0
                    if (respawnPos != null) {
                        destX = respawnPos.m_123341_() + 0.5
                        destY = respawnPos.m_123342_().toDouble()
                        destZ = respawnPos.m_123343_() + 0.5
                    } else {
                        val sharedSpawn = targetLevel.m_220360_()
                        destX = sharedSpawn.m_123341_() + 0.5
                        destY = sharedSpawn.m_123342_().toDouble()
                        destZ = sharedSpawn.m_123343_() + 0.5
                    }
                    
                    // Effects at departure
                    val portal = portals.first()
                    // Departure particles are taken from the portal before teleporting, so they
                    // show in the original level.
                    sLevel.m_8767_(ParticleTypes.f_123760_, portal.m_20185_(), portal.m_20186_() + 0.5, portal.m_20189_(), 40, 0.5, 0.5, 0.5, 0.2)
                    AbilityHandler.playSound(player, "adam_portal")
                    
                    // Teleport player
                    sPlayer.m_8999_(targetLevel, destX, destY, destZ, sPlayer.m_146908_(), sPlayer.m_146909_())
                    
                    // Effects at arrival
                    targetLevel.m_8767_(ParticleTypes.f_123760_, destX, destY + 0.5, destZ, 40, 0.5, 0.5, 0.5, 0.2)
                    AbilityHandler.playSound(player, "adam_portal")
                    
                    // The first portal found is removed after use.
                    portal.m_146870_()
                    sPlayer.m_213846_(Component.m_237113_("§eTeleported back to spawn point!"))
                }
            } else {
                data.adamPortalTime = 0
            }

            // HOLY RETRIBUTION (Near Death)
            if (sPlayer.m_21223_() <= 6f && data.adamAngelBar >= 100f) {
                data.adamAngelBar = 0f
                sPlayer.m_213846_(Component.m_237113_("§e§lHOLY RETRIBUTION ACTIVATED!"))
                val radius = 5.0
                val box = sPlayer.m_20191_().m_82400_(radius)
                // Every filtered entity within 5 blocks takes 1000 damage. The bar is emptied
                // first, so it fires once.
                val targets = sLevel.m_6249_(player, box) { isHolyTarget(it) }
                for (t in targets) {
                    if (t is LivingEntity) {
                        sLevel.m_8767_(ParticleTypes.f_123747_, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(), 5, 0.2, 0.2, 0.2, 0.0)
                        sLevel.m_8767_(ParticleTypes.f_123810_, t.m_20185_(), t.m_20186_() + 1, t.m_20189_(), 20, 0.3, 0.5, 0.3, 0.05)
                        t.m_6469_(sLevel.m_269111_().m_269425_(), 1000f)
                    }
                }
                sLevel.m_8767_(ParticleTypes.f_123747_, sPlayer.m_20185_(), sPlayer.m_20186_() + 1, sPlayer.m_20189_(), 15, 0.5, 0.5, 0.5, 0.0)
                sLevel.m_8767_(ParticleTypes.f_123810_, sPlayer.m_20185_(), sPlayer.m_20186_() + 1, sPlayer.m_20189_(), 100, 1.0, 2.0, 1.0, 0.1)
                AbilityHandler.playSound(player, "adam_retribution")
                NetworkHandler.sync(sPlayer)
            }
            if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
        }
        "sans" -> {
            val sLevel = level as? ServerLevel ?: return
            if (data.sansCooldown1 > 0) data.sansCooldown1--
            if (data.sansCooldown2 > 0) data.sansCooldown2--
            if (data.sansCooldown3 > 0) data.sansCooldown3--
            if (data.sansCooldown5 > 0) data.sansCooldown5--
            if (data.sansPowersDisabledTicks > 0) {
                data.sansPowersDisabledTicks--
                if (data.sansPowersDisabledTicks == 0) sPlayer.m_213846_(Component.m_237113_("§a⚠ Powers restored!"))
            }
            if (data.sansRechargeDelayTicks > 0) data.sansRechargeDelayTicks--
            val standingStill = sPlayer.m_20096_() && sPlayer.m_20184_().m_165925_() < 0.0004 && !sPlayer.m_20142_()
            // Stillness must last 50 ticks before recharge starts. The counter is capped at 60 and
            // drops to 0 on any movement.
            data.sansStillTicks = if (standingStill) (data.sansStillTicks + 1).coerceAtMost(60) else 0
            // Recharges 0.04 per tick (0.8 per second), so 0 to 100 takes 125 seconds of standing
            // still.
            if (data.sansPowersDisabledTicks <= 0 && data.sansRechargeDelayTicks <= 0 && data.sansStillTicks >= 50)
                data.sansBar = (data.sansBar + 0.04f).coerceAtMost(100f)
            if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
        }
            "chara" -> {
                // 1. SPIDER DETECTION (Range 7.0 blocks)
                val box = sPlayer.m_20191_().m_82400_(7.0)
                // The debug bypass is read only outside production.
                val spiders = level.m_6249_(player, box) { isSpiderNearby(it) }
                val isBypassed = if (!FMLEnvironment.production) ModDebugConfig.settings.bypassSpiderRestriction else false
                val currentSpiderToggle = spiders.isNotEmpty() && !isBypassed
                // The warning, possession release and aura shutdown happen only on the tick a
                // spider first appears.
                if (currentSpiderToggle && !data.spiderActive) {
                    sPlayer.m_213846_(Component.m_237113_("§c⚠️ Spider nearby! Powers disabled. ⚠️"))
                    if (data.possessedEntityId != -1) CharaCharacter.releasePossession(player)
                    data.auraTicks = 0 // Turn off aura
                }
                data.spiderActive = currentSpiderToggle

                // Slot 0 is the stab with charges. Slots 1 to 4 are plain cooldowns stored through
                // getCooldown/setCooldown.
                for (i in 0..4) {
                    if (i == 0) {
                        // STAB Cooldown Logic
                        if (data.slashCharges < 5) {
                            // While below 5 charges, one charge is gained each time the cooldown
                            // reaches 0. The cooldown restarts at 2400 ticks (2 minutes) until the
                            // stock is full again.
                            if (data.slashCooldown > 0) data.slashCooldown--
                            else {
                                data.slashCharges++
                                if (data.slashCharges < 5) data.slashCooldown = 2400
                            }
                        } else data.slashCooldown = 0
                    } else {
                        val cooldown = data.getCooldown(i)
                        if (cooldown > 0) data.setCooldown(i, cooldown - 1)
                    }
                }
                
                // AURA OF PURPOSE (Q)
                if (data.auraTicks > 0) {
                    // The aura sound repeats every 25 ticks and the visual every 7, counted on the
                    // remaining aura ticks.
                    data.auraTicks--
                    // SOUND OPTIMIZATION (Looping sound every 25 ticks instead of every tick)
                    if (data.auraTicks % 25 == 0) AbilityHandler.playSound(player, "aura", 0.6f, 1.0f)
                    
                    val sLevel = sPlayer.m_284548_()
                    if (data.auraTicks % 7 == 0) NetworkHandler.sendCharaVfx(sLevel, 3, sPlayer.m_20182_(), sPlayer.m_20182_().m_82520_(0.0, 3.4, 0.0), 1.16f)
                    val radius = 6.0
                    val auraBox = sPlayer.m_20191_().m_82400_(radius)
                    val victims = level.m_6249_(player, auraBox) { isAuraVictim(it) }
                    
                    for (victim in victims) {
                        if (victim is LivingEntity) {
                            // Weakness and Slowness II last 100 ticks and are refreshed every tick
                            // while the victim is in range.
                            victim.m_7292_(MobEffectInstance(MobEffects.f_19613_, 100, 0, false, true, true)) // Weakness
                            victim.m_7292_(MobEffectInstance(MobEffects.f_19597_, 100, 1, false, true, true)) // Slowness
                            // Darkness is applied only to victims with max health of 50 or less.
                            if (victim.m_21233_() <= 50f) victim.m_7292_(MobEffectInstance(MobEffects.f_216964_, 100, 0, false, true, true)) // Darkness
                            // Damage is 1 point every 10 aura ticks.
                            if (data.auraTicks % 10 == 0) victim.m_6469_(sPlayer.m_269291_().m_269104_(player, player), 1f)
                        }
                    }
                }

                if (data.possessedEntityId != -1) {
                    val target = level.m_6815_(data.possessedEntityId) as? LivingEntity
                    val isMobTarget = target is Mob
                    val isPlayerTarget = target is Player
                    // A Mob target counts as gone once the player's m_20202_ no longer returns it.
                    // Player targets are never treated this way.
                    val isVanished = isMobTarget && sPlayer.m_20202_() != target
                    
                    // While the target is valid, the possessor stays invisible and mirrors the
                    // target's health each tick.
                    if (target != null && target.m_6084_() && (!isVanished)) {
                        sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19609_, 40, 0, false, false, false))
                        
                        if (sPlayer.m_21223_() != target.m_21223_()) sPlayer.m_21153_(target.m_21223_())
                        
                        if (isPlayerTarget) {
                            // TARGET IS A PLAYER: Directly control their movement
                            val tPlayer = target as Player
                            // Movement is rebuilt from the stored yaw and input axes instead of
                            // from the target's own controls.
                            val rad = Math.toRadians(data.possessYaw.toDouble())
                            val f = data.possessForward
                            val s = data.possessStrafe
                            val speed = if (sPlayer.m_20142_()) 0.3 else 0.2 // Reasonable player speed
                            
                            // For example, yaw 0, forward 1 and strafe 0 gives dx 0 and dz 1, a
                            // move along +Z at 0.2 (0.3 when sprinting).
                            val dx = (-sin(rad) * f) + (cos(rad) * s)
                            val dz = (cos(rad) * f) + (sin(rad) * s)
                            
                            // A jump of 0.42 is applied only while the target is on the ground.
                            // Otherwise its current vertical speed is kept.
                            val yVel = if (data.possessJumping && tPlayer.m_20096_()) 0.42 else tPlayer.m_20184_().f_82480_
                            tPlayer.m_20334_(dx * speed, yVel, dz * speed)
                            tPlayer.f_19864_ = true // Ensure they aren't stuck on ground
                            tPlayer.m_6858_(sPlayer.m_20142_())
                            
                            // Sync player's view with Chara's camera
                            tPlayer.m_146922_(data.possessYaw)
                            tPlayer.m_146926_(data.possessPitch)
                            tPlayer.f_20885_ = data.possessYaw
                        }

                        // Sync hand items and armor
                        target.m_21008_(InteractionHand.MAIN_HAND, sPlayer.m_21205_())
                        // Both hands and all four armor slots are copied from the possessor every
                        // tick.
                        target.m_21008_(InteractionHand.OFF_HAND, sPlayer.m_21206_())
                        target.m_8061_(EquipmentSlot.HEAD, sPlayer.m_6844_(EquipmentSlot.HEAD))
                        target.m_8061_(EquipmentSlot.CHEST, sPlayer.m_6844_(EquipmentSlot.CHEST))
                        target.m_8061_(EquipmentSlot.LEGS, sPlayer.m_6844_(EquipmentSlot.LEGS))
                        target.m_8061_(EquipmentSlot.FEET, sPlayer.m_6844_(EquipmentSlot.FEET))
                        
                        // Sync usage state (Bow pull / Eating)
                        if (sPlayer.m_6117_()) {
                            // Item use is started only if the target is not already using
                            // something, and the remaining use ticks are then kept in step.
                            if (!target.m_6117_()) target.m_6672_(sPlayer.m_7655_())
                            (target as? ILivingEntityAccessor)?.setUseItemRemainingTicks(sPlayer.m_21212_())
                        } else if (target.m_6117_()) {
                            target.m_5810_()
                        }
                    } else if (sPlayer.f_19797_ - data.possessStartTick > 10) CharaCharacter.releasePossession(player)
                }
                
                // POSSESSION ABILITY TICKS
                if (data.possessedEntityId != -1) {
                    if (data.mobAbility1Cooldown > 0) data.mobAbility1Cooldown--
                    if (data.mobAbility2Cooldown > 0) data.mobAbility2Cooldown--
                    
                    // Passive HATE drain while possessing mobs (1 per second)
                    if (sPlayer.f_19797_ % 20 == 0) {
                        // While possessing, hate drains 1 per second and possession ends when it
                        // reaches 0.
                        data.hate = (data.hate - 1f).coerceAtLeast(0f)
                        if (data.hate <= 0f) CharaCharacter.releasePossession(player)
                    }
                } else if (sPlayer.f_19797_ % 200 == 0 && data.hate > 0) {
                    // Passive HATE natural decay (1 per 10 seconds)
                    data.hate = (data.hate - 1f).coerceAtLeast(0f)
                }

                if (!data.spiderActive && sPlayer.f_19797_ % 20 == 0) {
                    // At 25 or more hate, Strength (II at 75). At 50 or more, Speed and Resistance
                    // (II at 90). Each lasts 30 ticks and is refreshed every 20.
                    if (data.hate >= 25f) sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19600_, 30, if (data.hate >= 75f) 1 else 0, true, false, false))
                    if (data.hate >= 50f) {
                        sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19596_, 30, 0, true, false, false))
                        sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19606_, 30, if (data.hate >= 90f) 1 else 0, true, false, false))
                    }
                }
                if ((player as ServerPlayer).f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            "sonic" -> {
                val sLevel = level as? ServerLevel ?: return

                if (data.sonicCooldown1 > 0) data.sonicCooldown1--
                if (data.sonicCooldown2 > 0) data.sonicCooldown2--
                if (data.sonicCooldown3 > 0) data.sonicCooldown3--
                if (data.sonicCooldown4 > 0) data.sonicCooldown4--
                if (data.sonicCooldown5 > 0) data.sonicCooldown5--

                if (data.sonicSuperSpeedActive) {
                    if (player.m_20069_()) {
                        // TOGGLE OFF if in water
                        data.sonicSuperSpeedActive = false
                        // Water stops Super Speed and starts a 1200-tick (60 s) cooldown.
                        data.sonicCooldown1 = 1200
                        sPlayer.m_213846_(Component.m_237113_("§cSuper Speed deactivated in water!"))
                    } else {
                        // CONTINUOUS DRAIN (5 per sec = 0.25 per tick)
                        data.sonicBar = (data.sonicBar - 0.25f).coerceAtLeast(0f)
                        // The bar drains 0.25 per tick. Speed at amplifier 14 is refreshed with 15
                        // ticks so it lapses quickly once stopped.
                        player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 15, 14, false, false, false))

                        // An empty bar ends Super Speed with the same 1200-tick cooldown as water.
                        if (data.sonicBar <= 0f) {
                            // TOGGLE OFF: Bar is empty
                            data.sonicSuperSpeedActive = false
                            data.sonicCooldown1 = 1200
                            sPlayer.m_213846_(Component.m_237113_("§eSpeed Energy depleted! Super Speed deactivated."))
                        }
                    }
                }
            }
            "lucifer" -> {
                val sLevel = level as? ServerLevel ?: return

                // OWNERSHIP UPDATE FOR APPLE STAFF
                val appleStaffInHand = ModItems.getEquippedAppleStaff(player)
                if (!appleStaffInHand.m_41619_()) {
                    val tag = appleStaffInHand.m_41784_()
                    if (!tag.m_128441_("OwnerName")) {
                        tag.m_128359_("OwnerName", sPlayer.m_36316_().name)
                        tag.m_128359_("OwnerUUID", sPlayer.m_20148_().toString())
                    }
                }

                if (data.luciferCooldown2 > 0) data.luciferCooldown2--
                if (data.luciferCooldown4 > 0) data.luciferCooldown4--

                if (data.luciferDemonStrengthTicks > 0) {
                    // On the tick this reaches 0, Strength, Resistance and Speed are removed from
                    // the player.
                    data.luciferDemonStrengthTicks--
                    if (data.luciferDemonStrengthTicks == 0) {
                        sPlayer.m_21195_(MobEffects.f_19600_)
                        sPlayer.m_21195_(MobEffects.f_19606_)
                        sPlayer.m_21195_(MobEffects.f_19596_)
                        sPlayer.m_213846_(Component.m_237113_("§cDemon Strength expired!"))
                    }
                }

                // LUCIFER DEMON INDICATOR: tracked effect every 30 ticks while Demon Strength lasts
                if (data.luciferDemonStrengthTicks > 0 && (player as ServerPlayer).f_19797_ % 30 == 0) {
                    // Sent every 30 ticks while Demon Strength lasts.
                    NetworkHandler.sendLuciferVfxTracked(sLevel, 3, player, 1.16f)
                }

                // KING BAR EMERGENCY TELEPORT
                if (sPlayer.m_21223_() <= 6f && data.luciferKingBar >= 100f) {
                    // This triggers at 6 health or less with a full bar. The bar is emptied before
                    // teleporting, so it fires once.
                    data.luciferKingBar = 0f
                    sPlayer.m_213846_(Component.m_237113_("§6§lKING BAR ACTIVATED! Emergency teleport to spawn!"))
                    val respawnPos = sPlayer.m_8961_()
                    val respawnDim = sPlayer.m_8963_()
                    val sServer = sPlayer.f_8924_
                    // If the respawn dimension is unavailable, the current level is used, as for
                    // the Adam portal.
                    val targetLevel = sServer.m_129880_(respawnDim) ?: sLevel
                    
                    var destX = 0.0
                    var destY = 0.0
                    var destZ = 0.0
                    if (respawnPos != null) {
                        destX = respawnPos.m_123341_() + 0.5
                        destY = respawnPos.m_123342_().toDouble()
                        destZ = respawnPos.m_123343_() + 0.5
                    } else {
                        val sharedSpawn = targetLevel.m_220360_()
                        destX = sharedSpawn.m_123341_() + 0.5
                        destY = sharedSpawn.m_123342_().toDouble()
                        destZ = sharedSpawn.m_123343_() + 0.5
                    }
                    
                    val royalDeparture = sPlayer.m_20182_()
                    NetworkHandler.sendLuciferVfx(sLevel, 2, royalDeparture, royalDeparture, 1.45f)
                    AbilityHandler.playSound(player, "lucifer_teleport")
                    
                    // Teleport player
                    sPlayer.m_8999_(targetLevel, destX, destY, destZ, sPlayer.m_146908_(), sPlayer.m_146909_())
                    
                    val royalArrival = Vec3(destX, destY, destZ)
                    NetworkHandler.sendLuciferVfx(targetLevel, 2, royalArrival, royalArrival, 1.45f)
                    AbilityHandler.playSound(player, "lucifer_teleport")
                    NetworkHandler.sync(sPlayer)
                }
                if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            "charlie" -> {
                val sLevel = level as? ServerLevel ?: return

                // SONG BAR EMERGENCY TELEPORT
                if (data.songBar >= 100f && sPlayer.m_21223_() < 6f) {
                    // Search for highest safe solid block at player's XZ coordinates
                    var targetY = sPlayer.m_20186_()
                    // The search runs top-down from 320 to -64 for a solid block with a non-solid
                    // block above it. If none is found, the current Y is kept.
                    for (y in 320 downTo -64) {
                        val pos = net.minecraft.core.BlockPos(sPlayer.m_20183_().m_123341_(), y, sPlayer.m_20183_().m_123343_())
                        val state = sLevel.m_8055_(pos)
                        if (state.m_280296_() && !sLevel.m_8055_(pos.m_7494_()).m_280296_()) {
                            targetY = y + 1.0
                            break
                        }
                    }
                    
                    val departure = sPlayer.m_20182_()
                    // Only Y changes. X and Z stay the same and fall distance is reset after the
                    // move.
                    sPlayer.m_6021_(sPlayer.m_20185_(), targetY, sPlayer.m_20189_())
                    sPlayer.m_183634_()
                    data.songBar = 0f
                    sPlayer.m_213846_(Component.m_237113_("§e🎤 Song Bar full! Saved and teleported to the surface!"))
                    AbilityHandler.playSound(player, "lucifer_teleport")
                    NetworkHandler.sendCharlieVfx(sLevel, 5, departure, sPlayer.m_20182_(), 1.0f)
                    NetworkHandler.sync(sPlayer)
                }

                if (data.charlieCooldown1 > 0) data.charlieCooldown1--
                if (data.charlieCooldown2 > 0) data.charlieCooldown2--
                if (data.charlieCooldown3 > 0) data.charlieCooldown3--
                if (data.charlieCooldown4 > 0) data.charlieCooldown4--
                if (data.charlieCooldown5 > 0) data.charlieCooldown5--

                if (data.charlieNotesTicks > 0) {
                    data.charlieNotesTicks--
                    // Fire a note every 3 ticks!
                    if (data.charlieNotesTicks % 3 == 0) {
                        // A note fires every 3 remaining ticks along the look direction, up to 25
                        // blocks.
                        val range = 25.0
                        val startPos = sPlayer.m_146892_()
                        val look = sPlayer.m_20154_()
                        val endPos = startPos.m_82549_(look.m_82490_(range))

                        // Find targets along path
                        val searchBox = sPlayer.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(2.0)
                        var closestTarget: LivingEntity? = null
                        // The closest hit starts at the full range, so only intersections nearer
                        // than 25 blocks are accepted.
                        var minDistance = range

                        val targets = sLevel.m_6249_(player, searchBox) { isCharlieTarget(it) }
                        for (t in targets) {
                            // Each candidate box is widened by 0.5 before the ray test, so
                            // slightly off-aim notes still hit.
                            val intersect = t.m_20191_().m_82400_(0.5).m_82371_(startPos, endPos)
                            if (intersect.isPresent) {
                                val dist = startPos.m_82554_(intersect.get())
                                if (dist < minDistance) {
                                    minDistance = dist
                                    closestTarget = t as LivingEntity
                                }
                            }
                        }

                        // With no hit, the beam ends at full range. With a hit, it ends at half
                        // the target's eye height.
                        val impact = closestTarget?.let { it.m_20182_().m_82520_(0.0, it.m_20192_().toDouble() / 2, 0.0) } ?: endPos

                        // 1. Visual musical beam from Notes to Impact
                        NetworkHandler.sendCharlieVfx(sLevel, 0, startPos, impact, 1.0f)
                        
                        // 2. Ethereal Sparkling Sounds (using only Premium Magic to avoid screechy dings)
                        sLevel.m_6263_(null, sPlayer.m_20185_(), sPlayer.m_20186_(), sPlayer.m_20189_(), com.nexus.nexuspowers.registry.ModSounds.PREMIUM_MAGIC.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.4f + sPlayer.m_217043_().m_188501_() * 0.2f)
                        sLevel.m_6263_(null, sPlayer.m_20185_(), sPlayer.m_20186_(), sPlayer.m_20189_(), com.nexus.nexuspowers.registry.ModSounds.PREMIUM_MAGIC.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.3f + sPlayer.m_217043_().m_188501_() * 0.4f)

                        // 3. Damage target if found
                        if (closestTarget != null) {
                            // Both fields are zeroed before each 1-point note hit, so notes three
                            // ticks apart all land.
                            closestTarget.f_19802_ = 0
                            closestTarget.f_20916_ = 0
                            closestTarget.m_6469_(sPlayer.m_269291_().m_269425_(), 1.0f)
                            NetworkHandler.sendCharlieVfx(sLevel, 6, impact, impact.m_82549_(look), 0.75f)
                        }
                    }
                }

                // These only count down here. Their effects are applied elsewhere.
                if (data.charlieShieldTicks > 0) data.charlieShieldTicks--
                if (data.charlieStrengthTicks > 0) data.charlieStrengthTicks--

                if (sPlayer.f_19797_ % 20 == 0) {
                    // BIAS/FRIENDSHIP CHARGING
                    // Get players and wolves around
                    val players = sLevel.m_6443_(Player::class.java, sPlayer.m_20191_().m_82400_(16.0)) { isSongPlayer(player, it) }
                    val wolves = sLevel.m_45976_(Wolf::class.java, sPlayer.m_20191_().m_82400_(16.0))
                    
                    // Players and any wolves within 16 blocks count together, capped at 5.
                    val companionCount = (players.size + wolves.size).coerceAtMost(5) // Max 5 companions boost
                    if (companionCount > 0 && data.songBar < 100f) {
                        // Gains 2 per companion, so at most 10 per second, capped at 100.
                        val gain = companionCount * 2 // 2% per companion
                        data.songBar = (data.songBar + gain).coerceAtMost(100f)
                        sPlayer.m_5661_(Component.m_237113_("§e🎤 Song charging near friends... ${data.songBar.toInt()}%"), true)
                    }
                }

                // State is pushed every 10 ticks, like the other branches.
                if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            else -> {
                // Possession state from Chara is cleared when no handled character is active.
                if (data.possessedEntityId != -1) {
                    sPlayer.m_8127_()
                    player.m_21195_(MobEffects.f_19609_)
                    data.possessedEntityId = -1
                }

                data.spiderActive = false
                data.inCardFormTicks = 0
                // 1. CREATIVE FLIGHT FIX: Final safety check for players without a handled character
                val isCreative = sPlayer.m_150110_().f_35937_ || sPlayer.m_5833_()
                // Flight is revoked here for non-creative players, including characters that have
                // no branch above.
                if (!isCreative && (sPlayer.m_150110_().f_35936_ || sPlayer.m_150110_().f_35935_)) {
                    sPlayer.m_150110_().f_35936_ = false
                    sPlayer.m_150110_().f_35935_ = false
                    sPlayer.m_6885_()
                }
            }
        }
    }

    @SubscribeEvent
    fun onServerChat(event: ServerChatEvent) {
        val player = event.player
        
        // Trollhunter Incantations
        if (TrollhunterCharacter.recognizesEclipseIncantation(event.rawText)) {
            // The eclipse phrase is checked first, so text matching both fires only the eclipse
            // incantation.
            TrollhunterCharacter.invokeEclipseIncantation(player)
        } else if (TrollhunterCharacter.recognizesIncantation(event.rawText)) {
            TrollhunterCharacter.invokeIncantation(player)
        }
    }

    @SubscribeEvent
    fun onPlayerRespawn(event: net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent) {
        // Only server players are passed on. The event on the logical client is ignored.
        val sPlayer = event.entity as? net.minecraft.server.level.ServerPlayer ?: return
        TrollhunterCharacter.onRespawn(sPlayer)
    }

}
