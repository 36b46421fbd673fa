/*
 * Holds the Forge event handlers for the character power system. Each handler keys on the string
 * from ModItems.getActiveCharacter and reads or writes the per-player NexusData from getNexusData.
 * onPlayerTick runs for each player on every tick: first shared work on both sides, then, on the
 * server only, character max health, passive effects, timers and one branch per character.
 * onLivingHurt reshapes or cancels damage through a chain of character rules in a fixed order, and
 * onLivingDeath fills kill bars and lets soul contracts cancel a player's death. The other
 * handlers cover possession, commands, projectile impacts, login, cloning, target rules and
 * teleport blocks. State changes are usually followed by NetworkHandler.sync so the client copy of
 * NexusData catches up.
 */
package com.nexus.nexuspowers.event

import com.mojang.authlib.GameProfile
import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.nexus.nexuspowers.ModDebugConfig
import com.nexus.nexuspowers.TestSimulation
import com.nexus.nexuspowers.accessor.ILivingEntityAccessor
import com.nexus.nexuspowers.capability.NexusData
import com.nexus.nexuspowers.command.MightOfLilithCommands
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.network.ReloadResourcesPacket
import com.nexus.nexuspowers.network.SyncDataPacket
import com.nexus.nexuspowers.nexusData
import com.nexus.nexuspowers.registry.AbilityHandler
import com.nexus.nexuspowers.registry.CharaCharacter
import com.nexus.nexuspowers.registry.DrStarlineCharacter
import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.ModSounds
import com.nexus.nexuspowers.registry.TheMaskCharacter
import com.nexus.nexuspowers.registry.TrollhunterCharacter
import java.util.Locale
import java.util.UUID
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.commands.Commands
import net.minecraft.core.BlockPos
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.DamageTypeTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.damagesource.DamageTypes
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.AreaEffectCloud
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.HumanoidArm
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.animal.Wolf
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.monster.Skeleton
import net.minecraft.world.entity.monster.Spider
import net.minecraft.world.entity.monster.Witch
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.AbstractArrow
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.common.ForgeHooks
import net.minecraftforge.common.ForgeMod
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.event.RegisterCommandsEvent
import net.minecraftforge.event.ServerChatEvent
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.item.ItemTossEvent
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent
import net.minecraftforge.event.entity.living.LivingDeathEvent
import net.minecraftforge.event.entity.living.LivingEvent
import net.minecraftforge.event.entity.living.LivingHurtEvent
import net.minecraftforge.event.entity.player.AttackEntityEvent
import net.minecraftforge.event.entity.player.PlayerEvent
import net.minecraftforge.event.entity.player.PlayerInteractEvent
import net.minecraftforge.event.server.ServerStartedEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.loading.FMLEnvironment
import net.minecraftforge.network.PacketDistributor
import net.minecraftforge.registries.ForgeRegistries
import org.joml.Vector3f

/**
 * Reads the private jumping flag of a LivingEntity by reflection. It tries the field name
 * "jumping" first and "f_20899_" second, and returns false if both lookups or reads throw.
 */
fun isJumpingReflection(entity: LivingEntity): Boolean {
    return try {
        val f = LivingEntity::class.java.getDeclaredField("jumping")
        f.isAccessible = true
        f.getBoolean(entity)
    } catch (e: Exception) {
        try {
            val f = LivingEntity::class.java.getDeclaredField("f_20899_")
            f.isAccessible = true
            f.getBoolean(entity)
        } catch (e2: Exception) {
            false
        }
    }
}

/**
 * Lowers each cooldown of one character by 1, floored at 0, and does nothing for a character
 * string not listed. onPlayerTick calls it on the server every 5 ticks, on top of the per-tick
 * decrements in the character branches. Example: an alastor cooldown of 60 then falls by 6 per 5
 * ticks and is gone after 50 ticks instead of 60.
 */
private fun acceleratePowerCooldowns(data: NexusData, character: String) {
    // The character string is matched exactly. "none" or an unknown value falls through every
    // branch and leaves data unchanged.
    when (character) {
        "mask" -> for (i in 0..5) data.setMaskCooldown(i, (data.getMaskCooldown(i) - 1).coerceAtLeast(0))
        "sonic" -> {
            data.sonicCooldown1 = (data.sonicCooldown1 - 1).coerceAtLeast(0)
            data.sonicCooldown2 = (data.sonicCooldown2 - 1).coerceAtLeast(0)
            data.sonicCooldown3 = (data.sonicCooldown3 - 1).coerceAtLeast(0)
            data.sonicCooldown4 = (data.sonicCooldown4 - 1).coerceAtLeast(0)
            data.sonicCooldown5 = (data.sonicCooldown5 - 1).coerceAtLeast(0)
        }
        "charlie" -> {
            data.charlieCooldown1 = (data.charlieCooldown1 - 1).coerceAtLeast(0)
            data.charlieCooldown2 = (data.charlieCooldown2 - 1).coerceAtLeast(0)
            data.charlieCooldown3 = (data.charlieCooldown3 - 1).coerceAtLeast(0)
            data.charlieCooldown4 = (data.charlieCooldown4 - 1).coerceAtLeast(0)
            data.charlieCooldown5 = (data.charlieCooldown5 - 1).coerceAtLeast(0)
        }
        "eggman" -> {
            data.eggmanCooldown1 = (data.eggmanCooldown1 - 1).coerceAtLeast(0)
            data.eggmanCooldown2 = (data.eggmanCooldown2 - 1).coerceAtLeast(0)
            data.eggmanCooldown3 = (data.eggmanCooldown3 - 1).coerceAtLeast(0)
            data.eggmanCooldown4 = (data.eggmanCooldown4 - 1).coerceAtLeast(0)
            data.eggmanCooldown5 = (data.eggmanCooldown5 - 1).coerceAtLeast(0)
        }
        "adam" -> {
            data.adamCooldown1 = (data.adamCooldown1 - 1).coerceAtLeast(0)
            data.adamCooldown2 = (data.adamCooldown2 - 1).coerceAtLeast(0)
            data.adamCooldown3 = (data.adamCooldown3 - 1).coerceAtLeast(0)
            data.adamCooldown4 = (data.adamCooldown4 - 1).coerceAtLeast(0)
        }
        "starline" -> {
            // Starline and trollhunter cooldowns, like mask's, sit behind indexed getters and
            // setters, with indices 0 to 5 giving six slots each.
            for (i in 0..5) data.setStarlineCooldown(i, (data.getStarlineCooldown(i) - 1).coerceAtLeast(0))
        }
        "trollhunter" -> {
            for (i in 0..5) data.setTrollhunterCooldown(i, (data.getTrollhunterCooldown(i) - 1).coerceAtLeast(0))
        }
        "husker" -> {
            data.huskerCooldown1 = (data.huskerCooldown1 - 1).coerceAtLeast(0)
            data.huskerCooldown2 = (data.huskerCooldown2 - 1).coerceAtLeast(0)
            data.huskerCooldown3 = (data.huskerCooldown3 - 1).coerceAtLeast(0)
            data.huskerCooldown4 = (data.huskerCooldown4 - 1).coerceAtLeast(0)
        }
        "alastor" -> {
            data.alastorCooldown1 = (data.alastorCooldown1 - 1).coerceAtLeast(0)
            data.alastorCooldown2 = (data.alastorCooldown2 - 1).coerceAtLeast(0)
            data.alastorCooldown3 = (data.alastorCooldown3 - 1).coerceAtLeast(0)
            data.alastorCooldown4 = (data.alastorCooldown4 - 1).coerceAtLeast(0)
            data.alastorCooldown5 = (data.alastorCooldown5 - 1).coerceAtLeast(0)
        }
        "vox" -> {
            data.voxCooldown1 = (data.voxCooldown1 - 1).coerceAtLeast(0)
            data.voxCooldown2 = (data.voxCooldown2 - 1).coerceAtLeast(0)
            data.voxCooldown3 = (data.voxCooldown3 - 1).coerceAtLeast(0)
            data.voxCooldown4 = (data.voxCooldown4 - 1).coerceAtLeast(0)
        }
        "sans" -> {
            // sansCooldown4 is not in this list. It is also absent from the sans branch and from
            // the no-cooldown reset in onPlayerTick.
            data.sansCooldown1 = (data.sansCooldown1 - 1).coerceAtLeast(0)
            data.sansCooldown2 = (data.sansCooldown2 - 1).coerceAtLeast(0)
            data.sansCooldown3 = (data.sansCooldown3 - 1).coerceAtLeast(0)
            data.sansCooldown5 = (data.sansCooldown5 - 1).coerceAtLeast(0)
        }
        "lucifer" -> {
            // lucifer has only cooldowns 2 and 4 in this file. The lucifer branch and the admin
            // reset use the same two.
            data.luciferCooldown2 = (data.luciferCooldown2 - 1).coerceAtLeast(0)
            data.luciferCooldown4 = (data.luciferCooldown4 - 1).coerceAtLeast(0)
        }
        "chara" -> {
            // Chara cooldowns are named fields rather than numbered ones. slashCooldown also runs
            // in the chara branch, where reaching zero adds a slash charge, so this extra step
            // also speeds up charge regeneration.
            data.slashCooldown = (data.slashCooldown - 1).coerceAtLeast(0)
            data.slowCooldown = (data.slowCooldown - 1).coerceAtLeast(0)
            data.possessCooldown = (data.possessCooldown - 1).coerceAtLeast(0)
            data.hateMarkCooldown = (data.hateMarkCooldown - 1).coerceAtLeast(0)
            data.auraCooldown = (data.auraCooldown - 1).coerceAtLeast(0)
            data.secondChanceCooldown = (data.secondChanceCooldown - 1).coerceAtLeast(0)
        }
    }
}

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object ModEvents {

    /**
     * Runs on both logical sides. Sonic sinking, the staff swap, the shadow-mobility checks, the
     * blackout and redirect timers and the lucifer cleanup run on both sides. Everything after the
     * f_46443_ return runs on the server only.
     */
    @SubscribeEvent
    fun onPlayerTick(event: TickEvent.PlayerTickEvent) {
        // Only the END phase is handled, so each player is processed once per tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return
        val player = event.player
        val level = player.m_9236_()
        val data = player.getNexusData()

        // Computed once and reused by every check below, including the final when. A character
        // change made during this tick is seen on the next one.
        val activeChar = ModItems.getActiveCharacter(player)
        // Written only on the server and only for a real character. lastActiveCharacter therefore
        // keeps the last value other than "none", and onPlayerClone carries it to the new player.
        if (!level.f_46443_ && activeChar != "none") {
            data.lastActiveCharacter = activeChar
        }

        if (!level.f_46443_) {
            val sPlayer = player as? ServerPlayer
            val sLevel = level as? ServerLevel
            // On a normal server player both casts succeed together. If either is null, the
            // server-only block is skipped and the shared code below still runs.
            if (sPlayer != null && sLevel != null) {
                // Every half-second, push the deal chain state to an owner standing nearby
                if (player.f_19797_ % 10 == 0) {
                    // Takes the first non-empty owner in the order soul, vox, husker. A player
                    // with several owners reports only to the first of them.
                    val (ownerText, theme) = when {
                        data.soulOwner.isNotEmpty() -> data.soulOwner to "alastor"
                        data.voxOwner.isNotEmpty() -> data.voxOwner to "vox"
                        data.huskerOwner.isNotEmpty() -> data.huskerOwner to "husker"
                        else -> "" to ""
                    }
                    // UUID.fromString throws on malformed text. runCatching turns that, and the
                    // empty string from the else case, into null.
                    val ownerId = runCatching { UUID.fromString(ownerText) }.getOrNull()
                    val owner = ownerId?.let { sPlayer.f_8924_.m_6846_().m_11259_(it) }
                    // The owner must be in the very same level object and have an m_20280_ value
                    // to this player of at most 25.0.
                    if (owner != null && owner.m_284548_() === sLevel && owner.m_20280_(player) <= 25.0) {
                        // Sent while the conditions hold, when f_19797_ is a multiple of 10. The
                        // owner, this player and the theme string are passed.
                        NetworkHandler.sendDealChainState(owner, sPlayer, theme)
                    }
                }
                // Lilith's Capture Logic: Handle this first to ensure total nullification
                if (data.isCaptured || player.m_19880_().contains("nexuspowers_lilith_captured")) {
                    // Force-disable all special abilities
                    data.shadowMobilityActive = false
                    // The capture reset runs before the rest of the server logic on every tick of
                    // the capture. Any ability flag switched on elsewhere is switched off again on
                    // the next tick.
                    data.inShadowForm = false
                    data.rocketActive = false
                    data.sonicSuperSpeedActive = false
                    data.adamFlightActive = false
                    data.huskerFlightActive = false
                    data.luciferFlightActive = false
                    data.alastorBroadcastActive = false
                    data.voxBroadcastActive = false
                    // Possession ends through CharaCharacter.releasePossession, the path the chara
                    // branch uses, rather than the shorter reset in the else branch.
                    if (data.possessedEntityId != -1) {
                        CharaCharacter.releasePossession(player)
                    }
                    // Only f_19596_ is removed here. Other effects the player had before the
                    // capture stay.
                    player.m_21195_(MobEffects.f_19596_) // Ensure Speed is stripped
                    
                    // Sync runs only every 10 ticks. The flags are reset on every tick regardless,
                    // so the client copy lags by at most 10 ticks.
                    if (player.f_19797_ % 10 == 0) {
                        NetworkHandler.sync(sPlayer)
                    }
                    // For a captured player, this return skips the rest of the tick. Cooldowns,
                    // timers such as abilitiesDisabledTicks, character max health, passive effects
                    // and the character branch are frozen until the capture ends.
                    return // Skip all further logic
                }

                // Action Cooldown Acceleration (Server) - Ensure cooldowns cycle fast
                if (player.f_19797_ % 5 == 0) {
                    // activeChar may be "none" or a character without an entry in
                    // acceleratePowerCooldowns. In that case the call changes nothing.
                    acceleratePowerCooldowns(data, activeChar)
                }
                
                // THE MASK TICK
                if (activeChar == "mask" || data.maskDanceTicks > 0) {
                    // Keeps ticking while maskDanceTicks is above zero, even after the player
                    // switches away from mask.
                    TheMaskCharacter.tick(sPlayer)
                }

                // Dr. Starline tick
                if (activeChar == "starline") DrStarlineCharacter.tick(sPlayer)

                // Trollhunter tick, also while awakened or with a death pending
                if (activeChar == "trollhunter" || data.trollhunterAwakened || data.trollhunterDeathPending
                ) TrollhunterCharacter.tick(sPlayer)

                // THE NEXUS PATCH: Neutralize vanilla fall damage logic if custom flying is active
                if (data.rocketActive || data.adamFlightActive || data.huskerFlightActive || data.luciferFlightActive) {
                    // Cleared on every tick while any of the four flight flags is set, so the
                    // value cannot build up over a flight.
                    player.f_19789_ = 0.0f
                }

                // ANTI-POWER TANK CHECK
                val pPos = player.m_20183_()
                // Scans an 11×11×11 cube (1331 block reads) around the player on every tick and
                // stops at the first POWER_NULLIFIER block.
                var nearNullifier = false
                outer@ for (dx in -5..5) for (dy in -5..5) for (dz in -5..5) {
                    val checkPos = pPos.m_7918_(dx, dy, dz)
                    if (sLevel.m_8055_(checkPos).m_60734_() == ModBlocks.POWER_NULLIFIER.get()) {
                        nearNullifier = true; break@outer
                    }
                }
                
                if (nearNullifier) {
                    // Math.max keeps a longer disable set by something else. The counter also
                    // drops by one per tick further down, so leaving the area leaves roughly 10
                    // ticks of disable.
                    data.abilitiesDisabledTicks = Math.max(data.abilitiesDisabledTicks, 10)
                    // While the player stays near, the warning and smoke repeat when f_19797_ is a
                    // multiple of 20.
                    if (player.f_19797_ % 20 == 0) {
                        player.m_5661_(Component.m_237113_("§c⚠️ Powers Nullified by Nearby Nullifier Block! ⚠️"), true)
                        sLevel.m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 5, 0.3, 0.5, 0.3, 0.01)
                    }
                }

                if (data.isDemonForm) {
                    val pTicks = player.f_19797_
                    // Demon-form effects run for alastor only while neither shadow mobility nor
                    // shadow form is active.
                    if (activeChar == "alastor" && !data.shadowMobilityActive && !data.inShadowForm) {
                        if (pTicks % 4 == 0) {
                            // phase cycles 0, 1, 2 over successive 4-tick steps. Example: pTicks 8
                            // gives phase 2, an angle of 8×17 + 240 = 376 degrees and a source
                            // radius of 0.34 + 0.16 = 0.50.
                            val phase = (pTicks / 4) % 3
                            val rad = Math.toRadians(((pTicks * 17) + phase * 120).toDouble())
                            val source = player.m_20182_().m_82520_(cos(rad) * (0.34 + phase * 0.08), 0.06, sin(rad) * (0.34 + phase * 0.08))
                            val spine = player.m_20182_().m_82520_(cos(rad + 1.35) * 0.22, 0.5 + phase * 0.52, sin(rad + 1.35) * 0.22)
                            // The crown sits at the player's m_20206_ minus 0.08, but never below
                            // 1.0.
                            val crown = player.m_20182_().m_82520_(cos(rad - 0.72) * 0.48, (player.m_20206_() - 0.08).coerceAtLeast(1.0), sin(rad - 0.72) * 0.48)
                            // Two linked effects per step, source to spine at 0.62 and spine to
                            // crown at 0.48, so the pair forms one chain from the feet upward.
                            NetworkHandler.sendAlastorVfx(sLevel, 4, source, spine, 0.62f)
                            NetworkHandler.sendAlastorVfx(sLevel, 4, spine, crown, 0.48f)
                        }
                        // A ground effect when pTicks is a multiple of 40, in addition to the pair
                        // every 4 ticks.
                        if (pTicks % 40 == 0) {
                            val ground = player.m_20182_().m_82520_(0.0, 0.035, 0.0)
                            NetworkHandler.sendAlastorVfx(sLevel, 2, ground, ground, 0.36f)
                        }
                    }
                }
            }
        }

        // Sonic sinks in water, except in creative or spectator mode
        if (activeChar == "sonic") {
            // Runs on both sides. A player with f_35937_ set, or for whom m_5833_ is true, is
            // exempt.
            if (player.m_20069_() && !player.m_150110_().f_35937_ && !player.m_5833_()) {
                // Only the vertical speed changes. min keeps a descent faster than -0.2, and
                // anything above it, whether rising or sinking slowly, becomes -0.2.
                player.m_20256_(Vec3(player.m_20184_().f_82479_, min(player.m_20184_().f_82480_, -0.2), player.m_20184_().f_82481_))
                player.f_19864_ = true 
            }
        }

        // RADIO STAFF SWAP (Offhand -> Mainhand)
        val leftHandItem = if (player.m_5737_() == HumanoidArm.RIGHT) player.m_21206_() else player.m_21205_()
        if (!leftHandItem.m_41619_()) {
            val leftKey = ForgeRegistries.ITEMS.getKey(leftHandItem.m_41720_())
            // When the left-side item is the radio staff, the two hands swap, which moves the
            // staff to the right side. For a left-handed player that is the off hand, and it stays
            // there because the next tick sees a different item on the left.
            if (leftKey?.m_135815_() == "radio_staff") {
                val temp = player.m_21205_().m_41777_()
                // The main-hand copy goes into temp before the main hand is overwritten, and the
                // off hand then receives it.
                player.m_21008_(InteractionHand.MAIN_HAND, player.m_21206_().m_41777_())
                player.m_21008_(InteractionHand.OFF_HAND, temp)
            }
        }

        // Alastor Active Passive Management & Shadow Lock
        val checkChar = activeChar
        // Switching away from alastor turns shadow mobility off and strips its two effects, on
        // both sides.
        if (checkChar != "alastor" && data.shadowMobilityActive) {
            data.shadowMobilityActive = false
            player.m_21195_(MobEffects.f_19596_)
            player.m_21195_(MobEffects.f_19609_)
        }

        // Also requires demon form. The alastor branch further down handles shadow mobility on its
        // own and drains soulBar.
        if (checkChar == "alastor" && data.isDemonForm && data.shadowMobilityActive) {
            // Apply Speed & Invisibility
            player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 10, 4, false, false, false))
            // These 10-tick durations are refreshed on every tick, so the effects run out soon
            // after a condition fails.
            player.m_7292_(MobEffectInstance(MobEffects.f_19609_, 10, 1, false, false, false))
            
            // Leave ooze blocks behind in empty air
            val level = player.m_9236_()
            val serverLevel = level as? ServerLevel
            // On the server, when f_19797_ is even, an ooze block is placed only if the player's
            // block passes m_60795_. AlastorOozeManager then removes it after 100 ticks.
            if (serverLevel != null && player.f_19797_ % 2 == 0) {
                val pos = player.m_20183_()
                if (serverLevel.m_8055_(pos).m_60795_()) {
                    serverLevel.m_7731_(pos, Blocks.f_220856_.m_49966_(), 3)
                    AlastorOozeManager.addOoze(serverLevel, pos, player.m_20148_())
                }
            }
        }
        // The counter drops on both sides. The retargeting pass runs when f_19797_ is a multiple
        // of 20.
        if (data.broadcastBlackoutTicks > 0) {
            data.broadcastBlackoutTicks--
            if (player.f_19797_ % 20 == 0) {
                // Blackout: turn nearby mobs against random targets
                val range = 100.0
                // Inflating by 100 gives a box over 200 blocks across, queried once per 20 ticks
                // for each player with an active blackout.
                val box = player.m_20191_().m_82400_(range)
                // The cast to a Mob list relies on isMobAlive letting only Mob entities through.
                val mobs = player.m_9236_().m_6249_(player, box) { isMobAlive(it) } as List<net.minecraft.world.entity.Mob>
                for (m in mobs) {
                    val targetBox = m.m_20191_().m_82400_(20.0)
                    // Each mob picks at random from living entities within 20 of itself, excluding
                    // itself and any player whose active character is alastor. Mobs may therefore
                    // end up attacking each other or this player.
                    val potentialTargets = player.m_9236_().m_6249_(m, targetBox) { target -> isOtherLivingEntity(m, target) }
                    if (potentialTargets.isNotEmpty()) m.m_6710_(potentialTargets.random() as? LivingEntity)
                }
            }
        }
        // onLivingHurt reads voxRedirectTicks to decide whether vox's damage is split with the
        // partner.
        if (data.voxRedirectTicks > 0) {
            data.voxRedirectTicks--
        }
        if (checkChar != "lucifer") {
            // Outside lucifer, the golden sword flag is cleared and every inventory stack whose
            // registry path is "golden_sword" is removed through m_36022_.
            if (data.luciferGoldenSwordActive) {
                 data.luciferGoldenSwordActive = false
                 player.m_150109_().m_36022_({ pStack ->
                     val key = ForgeRegistries.ITEMS.getKey(pStack.m_41720_())
                     key?.m_135815_() == "golden_sword"
                 }, -1, player.f_36095_.m_39730_())
            }
            // Demon strength time is zeroed here without removing its effects. The lucifer branch
            // removes those effects only when its own countdown reaches exactly zero.
            if (data.luciferDemonStrengthTicks > 0) {
                data.luciferDemonStrengthTicks = 0
            }
        }

        // Everything below runs on the server only. The unchecked ServerPlayer cast further down
        // depends on this return.
        if (level.f_46443_) return

        // Target max health per character. Characters missing from this table, such as "none" and
        // "trollhunter", get null, which removes the modifier.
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
            // A fixed UUID identifies this modifier, so later ticks can find, compare and remove
            // it without stacking copies.
            val charHealthUUID = UUID.fromString("9f3a8b41-2c1a-4d3b-8f5c-7e6d5c4b3a2f")
            // Null until the first character with an entry here has been applied.
            val currentMod = maxHealthAttr.m_22111_(charHealthUUID)
            
            // The base is read from the attribute itself, so a different base still produces the
            // character's total.
            val baseValue = maxHealthAttr.m_22115_() // This is usually 20.0 for players
            
            if (expectedMaxHealth != null) {
                // Calculate what the modifier amount should be to reach expectedMaxHealth
                val targetModifierValue = expectedMaxHealth - baseValue
                
                // The modifier is rebuilt only when it is missing or its amount differs, so for an
                // unchanged character this block does nothing.
                if (currentMod == null || currentMod.m_22218_() != targetModifierValue) {
                    // Update modifier and adjust current health proportionally to avoid instant death
                    val oldMax = player.m_21233_()
                    if (currentMod != null) maxHealthAttr.m_22120_(charHealthUUID)
                    // ADDITION with the computed amount, so the total becomes base plus amount.
                    maxHealthAttr.m_22118_(AttributeModifier(charHealthUUID, "Character Max Health", targetModifierValue, AttributeModifier.Operation.ADDITION))
                    
                    // newMax is read after the new modifier is in place.
                    val newMax = player.m_21233_()
                    if (oldMax > 0 && newMax > 0) {
                        // Example: 15 of 20 health, switching to a 40 max, gives 0.75 × 40 = 30.
                        // Switching to sans's 2 max gives 1.5.
                        val healthRatio = player.m_21223_() / oldMax
                        player.m_21153_((healthRatio * newMax).coerceAtMost(newMax))
                    }
                }
            } else if (currentMod != null) {
                // Revert if character is "none" or unknown
                val oldMax = player.m_21233_()
                maxHealthAttr.m_22120_(charHealthUUID)
                val newMax = player.m_21233_()
                if (oldMax > 0 && newMax > 0) {
                    val healthRatio = player.m_21223_() / oldMax
                    player.m_21153_((healthRatio * newMax).coerceAtMost(newMax))
                }
            }
        }

        // Passive effects per character. The map is rebuilt on every call, and a character missing
        // from it gets no passives.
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

        // A character not in the map gets an empty list, and the loop below then strips every
        // amplifier-0 passive.
        val activeEffects = characterEffects[activeChar] ?: emptyList()
        for (effect in activeEffects) {
            // Reapplied on every tick with a 299-tick duration, amplifier 0 and the ambient flag
            // set, so it does not lapse while the character stays active.
            player.m_7292_(MobEffectInstance(effect, 299, 0, true, false, true))
        }

        // The four effects a passive can grant. Only these are cleaned up below.
        val allPossibleEffects = listOf(
            MobEffects.f_19611_, MobEffects.f_19600_, MobEffects.f_19608_, MobEffects.f_19607_
        )

        for (effect in allPossibleEffects) {
            // Higher-amplifier instances, such as those from potions or abilities, are kept even
            // when the current character does not grant the effect.
            if (!activeEffects.contains(effect)) {
                val inst = player.m_21124_(effect)
                // Only remove amplifier-0 instances, the level granted by character passives
                if (inst != null && inst.m_19564_() == 0) {
                    player.m_21195_(effect)
                }
            }
        }

        // Called once per server player per tick.
        ModDebugConfig.tickReload()
        // Unchecked cast, reached only on the server after the return above.
        val sPlayer = player as ServerPlayer

        // Each of these three timers syncs when it reaches zero, so the client drops the matching
        // state at once.
        if (data.voxHypnoTicks > 0) {
            data.voxHypnoTicks--
            if (data.voxHypnoTicks == 0) NetworkHandler.sync(sPlayer)
        }
        if (data.screenGlitchTicks > 0) {
            data.screenGlitchTicks--
            if (data.screenGlitchTicks == 0) NetworkHandler.sync(sPlayer)
        }
        // abilitiesDisabledTicks is also raised by the nullifier scan, the wolf and witch checks
        // and electric hits in onLivingHurt. It falls by one per tick here.
        if (data.abilitiesDisabledTicks > 0) {
            data.abilitiesDisabledTicks--
            if (data.abilitiesDisabledTicks == 0) NetworkHandler.sync(sPlayer)
        }
        // Shadow form lasts shadowFormTicks, which the alastor branch sets to 100. It syncs on
        // every tick while active, and onLivingHurt cancels damage during it.
        if (data.inShadowForm) {
            // Counted down before the end check below, so a form set to 100 ends on its 100th
            // tick.
            data.shadowFormTicks--
            sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19609_, 10, 0, false, false, false))
            sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19596_, 10, 3, false, false, false))
            val level = sPlayer.m_284548_()
            if (sPlayer.f_19797_ % 8 == 0) {
                // The angle is f_19797_ × 29 degrees modulo 360. Example: 16 gives 464 mod 360 =
                // 104 degrees and a height step of (16/8) % 3 = 2, so 0.28 + 0.92 above the feet.
                val angle = Math.toRadians(((sPlayer.f_19797_ * 29L) % 360L).toDouble())
                val source = Vec3(sPlayer.m_20185_() + cos(angle) * 0.52, sPlayer.m_20186_() + 0.28 + ((sPlayer.f_19797_ / 8) % 3) * 0.46, sPlayer.m_20189_() + sin(angle) * 0.52)
                // The target is capped at the top of the hitbox minus 0.08.
                val target = Vec3(sPlayer.m_20185_() - sin(angle) * 0.34, (source.f_82480_ + 0.54).coerceAtMost(sPlayer.m_20186_() + sPlayer.m_20206_() - 0.08), sPlayer.m_20189_() + cos(angle) * 0.34)
                NetworkHandler.sendAlastorVfx(level, 0, source, target, 0.41f)
            }
            if (sPlayer.f_19797_ % 20 == 0) {
                val ground = sPlayer.m_20182_().m_82520_(0.0, 0.03, 0.0)
                NetworkHandler.sendAlastorVfx(level, 2, ground, ground, 0.32f)
            }
            // When the count runs out the form ends and a collapse effect plays at 0.48 of the
            // player's height.
            if (data.shadowFormTicks <= 0) {
                data.inShadowForm = false
                val collapse = sPlayer.m_20182_().m_82520_(0.0, sPlayer.m_20206_() * 0.48, 0.0)
                NetworkHandler.sendAlastorVfx(level, 3, collapse, collapse, 0.56f)
            }
            // Synced on every tick of shadow form, including the tick it ends.
            NetworkHandler.sync(sPlayer)
        }
        // Reset cooldowns if unlimited mode is on
        val isNoCd = if (!FMLEnvironment.production) ModDebugConfig.settings.noCooldowns else false
        if (data.noCooldowns || isNoCd) {
            // Resets only the listed cooldowns, on every tick. Eggman, adam, husker, lucifer,
            // mask, starline and trollhunter cooldowns keep ticking down normally.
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

        // Per-character server logic. mask, starline, trollhunter and "none" have no branch and
        // fall into else, which ends possession and strips flight.
        when (activeChar) {
            "eggman" -> {
                // Unchecked cast; this code is reached only on the server.
                val sLevel = level as ServerLevel
                // 1. CREATIVE FLIGHT FIX: Prevent auto-disabling in creative
                if (!sPlayer.m_150110_().f_35937_ && !sPlayer.m_5833_()) {
                    // Acts only when one of the two flags is set, so m_6885_ is not called on
                    // every tick.
                    if (sPlayer.m_150110_().f_35936_ || sPlayer.m_150110_().f_35935_) {
                        sPlayer.m_150110_().f_35936_ = false
                        sPlayer.m_150110_().f_35935_ = false
                        sPlayer.m_6885_()
                    }
                }
                // eggmanCooldown5 is not decremented here. It falls only through
                // acceleratePowerCooldowns, one step every 5 ticks.
                if (data.eggmanCooldown1 > 0) data.eggmanCooldown1--
                if (data.eggmanCooldown2 > 0) data.eggmanCooldown2--
                if (data.eggmanCooldown3 > 0) data.eggmanCooldown3--
                if (data.eggmanCooldown4 > 0) data.eggmanCooldown4--
                if (data.powerNullifyTicks > 0) data.powerNullifyTicks--
                if (data.eggmanBoostTicks > 0) data.eggmanBoostTicks--

                // ROCKET PASSIVE CALCULATION
                // Checks inventory for fuel every second while the fuel bar is not full
                if (sPlayer.f_19797_ % 20 == 0 && data.rocketFuel <= 18.0f) {
                    // Slots are scanned in order, and at most one item is consumed per check:
                    // break leaves the loop after the first burnable stack.
                    for (i in 0 until sPlayer.m_150109_().m_6643_()) {
                        val stack = sPlayer.m_150109_().m_8020_(i)
                        if (!stack.m_41619_()) {
                            val burn = ForgeHooks.getBurnTime(stack, net.minecraft.world.item.crafting.RecipeType.f_44108_)
                            if (burn > 0) {
                                stack.m_41774_(1)
                                // Charge based on burn-time (1 coal = 10 fuel)
                                val addedFuel = (burn / 160.0f).coerceAtLeast(1.0f)
                                // The total is capped at 20.0f, so fuel beyond that is lost.
                                data.rocketFuel = (data.rocketFuel + addedFuel).coerceAtMost(20.0f)
                                // One sound, one particle puff and one sync per consumed item.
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
                    // Minions carry a tag with the owner's UUID, so wolves belonging to other
                    // eggman players are not matched.
                    val ownerTag = "eggman_owner_" + sPlayer.m_20148_()
                    // Minions are searched within 48 of the owner.
                    val box = sPlayer.m_20191_().m_82400_(48.0)
                    val wolves = sLevel.m_6249_(player, box) { isOwnedEggmanMinion(ownerTag, it) }
                    for (wolf in wolves) {
                        if (wolf !is Wolf) continue
                        // A wolf with a living target keeps it. Otherwise it takes the nearest
                        // living non-minion within 16, which can be another player; with nothing
                        // in range it gets null and loses its target.
                        if (wolf.m_5448_() != null && wolf.m_5448_()!!.m_6084_()) continue
                        
                        val combatBox = wolf.m_20191_().m_82400_(16.0)
                        val hostiles = sLevel.m_6249_(wolf, combatBox) { target ->
                            isNonMinionLiving(player, target)
                        }
                        // Nearest is measured by m_20270_ to the wolf, not to the owner.
                        val nearest = hostiles.minByOrNull { it.m_20270_(wolf) }
                        wolf.m_6710_(nearest as? LivingEntity)
                    }
                }

                // CHAOS ENERGY: emergency extraction to the surface at low health
                if (data.eggmanChaosBar >= 100f && sPlayer.m_21223_() <= 6f) {
                    val highestY = sLevel.m_6924_(Heightmap.Types.WORLD_SURFACE, sPlayer.m_20183_().m_123341_(), sPlayer.m_20183_().m_123343_())
                    sPlayer.m_6021_(sPlayer.m_20185_(), highestY + 1.0, sPlayer.m_20189_())
                    // Health becomes 40% of max, which is 8 of eggman's 20.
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
                    // Scans 17×7×17 = 2023 positions every 20 ticks and stops at the first active
                    // block.
                    val scanR = 8
                    val pPos = sPlayer.m_20183_()
                    var foundActivity = false
                    outer@ for (dx in -scanR..scanR) {
                        for (dy in -3..3) {
                            for (dz in -scanR..scanR) {
                                val bp = pPos.m_7918_(dx, dy, dz)
                                val bs = level.m_8055_(bp)
                                val blk = bs.m_60734_()
                                // A block counts as active if it is redstone wire with a power
                                // value above 0, a repeater or comparator whose f_52496_ is true,
                                // or one of two specific blocks. A leading || still continues the
                                // expression in Kotlin.
                                val isRedstone = (blk is net.minecraft.world.level.block.RedStoneWireBlock &&
                                    (bs.m_61143_(net.minecraft.world.level.block.RedStoneWireBlock.f_55500_) as Int) > 0)
                                || (blk is net.minecraft.world.level.block.RepeaterBlock && bs.m_61143_(net.minecraft.world.level.block.RepeaterBlock.f_52496_) as Boolean)
                                || (blk is net.minecraft.world.level.block.ComparatorBlock && bs.m_61143_(net.minecraft.world.level.block.ComparatorBlock.f_52496_) as Boolean)
                                || blk == net.minecraft.world.level.block.Blocks.f_50174_
                                || blk == net.minecraft.world.level.block.Blocks.f_50123_
                                // A furnace-type block counts when its f_48684_ property is true.
                                val isLitFurnace = blk is net.minecraft.world.level.block.AbstractFurnaceBlock &&
                                    (bs.m_61143_(net.minecraft.world.level.block.AbstractFurnaceBlock.f_48684_) as Boolean)
                                // One active block is enough; break@outer leaves all three loops.
                                if (isRedstone || isLitFurnace) { foundActivity = true; break@outer }
                            }
                        }
                    }
                    if (foundActivity) {
                        // Adds 3 per check, capped at 100. From empty, 34 checks (680 ticks) fill
                        // the bar.
                        data.eggmanChaosBar = (data.eggmanChaosBar + 3.0f).coerceAtMost(100f)
                        // Progress is shown on the action bar as a whole percent.
                        sPlayer.m_5661_(Component.m_237113_("§6☢ Chaos charging from redstone/furnace... ${data.eggmanChaosBar.toInt()}%"), true)
                    }
                }
                // Syncs every 10 ticks, so bar changes made on other ticks reach the client within
                // 10 ticks.
                if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            "husker" -> {
                // The ?: return ends the whole tick handler, not just this branch, if the level is
                // not a ServerLevel.
                val sLevel = level as? ServerLevel ?: return
                
                // OWNERSHIP CHECK FOR HAT
                val hat = ModItems.getEquippedTopHat(player)
                // The first wearer stamps OwnerName and OwnerUUID. An existing OwnerName is not
                // overwritten here, so the hat keeps its first owner.
                if (!hat.m_41619_()) {
                    val tag = hat.m_41784_()
                    if (!tag.m_128441_("OwnerName")) {
                        tag.m_128359_("OwnerName", sPlayer.m_36316_().name)
                        tag.m_128359_("OwnerUUID", sPlayer.m_20148_().toString())
                    }
                }

                // Decremented on every tick, plus the extra step in acceleratePowerCooldowns.
                if (data.huskerCooldown1 > 0) data.huskerCooldown1--
                if (data.huskerCooldown2 > 0) data.huskerCooldown2--
                if (data.huskerCooldown3 > 0) data.huskerCooldown3--
                if (data.huskerCooldown4 > 0) data.huskerCooldown4--
                if (data.inCardFormTicks > 0) data.inCardFormTicks--

                val wolfBox = sPlayer.m_20191_().m_82400_(10.0)
                // Any Wolf within 10 blocks counts, tamed or not, including eggman minion wolves.
                // The disable is reset to 20 on every tick while one is near.
                val wolves = sLevel.m_45976_(Wolf::class.java, wolfBox)
                if (wolves.isNotEmpty()) {
                    data.abilitiesDisabledTicks = 20
                    // Card form is cut off at once.
                    data.inCardFormTicks = 0
                    // Drop flight only for players outside creative and spectator
                    if (sPlayer.m_150110_().f_35936_ || sPlayer.m_150110_().f_35935_) {
                        // Flight is stripped only when the player is neither f_35937_ nor m_5833_.
                        val isCreative = sPlayer.m_150110_().f_35937_ || sPlayer.m_5833_()
                        if (!isCreative) {
                            sPlayer.m_150110_().f_35936_ = false
                            sPlayer.m_150110_().f_35935_ = false
                            sPlayer.m_6885_()
                        }
                    }
                    // The warning is sent at most once every 40 ticks.
                    if (sPlayer.f_19797_ % 40 == 0) sPlayer.m_213846_(Component.m_237113_("§cWolves nullify your card magic!"))
                }

                // Low-health burst. The bar is emptied first, so it fires once per fill.
                // onLivingHurt has the same burst triggered by the hit itself; whichever sees a
                // full bar first spends it.
                if (sPlayer.m_21223_() <= 6f && data.huskerMagicBar >= 100f) {
                    data.huskerMagicBar = 0f
                    sPlayer.m_213846_(Component.m_237113_("§d§lCARD MAGIC BURST ACTIVATED!"))
                    AbilityHandler.playSound(player, "husker_explosion")
                    NetworkHandler.sendHuskerVfx(sLevel, 3, sPlayer.m_20182_().m_82520_(0.0, 0.5, 0.0), sPlayer.m_20182_(), 1.8f)

                    val damaged = mutableSetOf<UUID>()
                    // Four axis directions and four diagonals. The diagonals use 0.7 per axis,
                    // about 0.99 long, so their end points fall slightly short of 8 blocks.
                    val directions = listOf(
                        Vec3(1.0, 0.0, 0.0), Vec3(-1.0, 0.0, 0.0), Vec3(0.0, 0.0, 1.0), Vec3(0.0, 0.0, -1.0),
                        Vec3(0.7, 0.0, 0.7), Vec3(-0.7, 0.0, 0.7), Vec3(0.7, 0.0, -0.7), Vec3(-0.7, 0.0, -0.7)
                    )
                    for (dir in directions) {
                        // Only step 8 acts, placing each burst 8 blocks out along its direction
                        // and 0.5 up.
                        for (step in 1..8) {
                            val p = sPlayer.m_20182_().m_82549_(dir.m_82490_(step.toDouble())).m_82520_(0.0, 0.5, 0.0)
                            
                            // VISUAL: burst at the end of each card trail
                            if (step == 8) {
                                NetworkHandler.sendHuskerVfx(sLevel, 3, p, p, 1.05f)
                                AbilityHandler.playSound(player, "husker_explosion")
                                
                                // DAMAGE: At the card terminus (step 8)
                                val box = AABB(p.f_82479_ - 2.5, p.f_82480_ - 1.5, p.f_82481_ - 2.5, p.f_82479_ + 2.5, p.f_82480_ + 2.5, p.f_82481_ + 2.5)
                                // damaged holds the UUIDs already hit, so an entity in two
                                // overlapping boxes takes the 20 damage once. The player is
                                // excluded as the query's own entity.
                                val targets = sLevel.m_6249_(player, box) { target -> isUndamagedLiving(damaged, target) }
                                for (t in targets) {
                                    if (t is LivingEntity) {
                                        // 20 damage from a source built with the player in both
                                        // slots.
                                        t.m_6469_(sLevel.m_269111_().m_269036_(player, player), 20f)
                                        damaged.add(t.m_20148_())
                                        // Knockback along the normalized direction at 1.2, with
                                        // 0.45 added upward.
                                        t.m_20256_(dir.m_82541_().m_82490_(1.2).m_82520_(0.0, 0.45, 0.0))
                                        t.f_19864_ = true
                                    }
                                }
                            }
                        }
                    }
                    // One sync after the whole burst.
                    NetworkHandler.sync(sPlayer)
                }
                if (player.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            "alastor" -> {
                // Shadow mobility applies f_19596_ at amplifier 3 and f_19609_ for 30 ticks, and
                // drains soulBar by 0.1 per tick, so a full 100 lasts 1000 ticks. In demon form
                // the shared block above also applies its own effects.
                if (data.shadowMobilityActive) {
                    player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 30, 3, false, false, true))
                    player.m_7292_(MobEffectInstance(MobEffects.f_19609_, 30, 0, false, false, true))
                    data.soulBar = (data.soulBar - 0.1f).coerceAtLeast(0f)
                    // At zero the mode switches off with a message, and both effects are removed
                    // at once instead of running out.
                    if (data.soulBar <= 0f) {
                        data.shadowMobilityActive = false
                        player.m_21195_(MobEffects.f_19596_)
                        player.m_21195_(MobEffects.f_19609_)
                        sPlayer.m_213846_(Component.m_237113_("§cShadow Mobility deactivated (Out of Soul charge!)"))
                    }
                }
                
                // OWNERSHIP CHECK FOR RADIO STAFF
                val staff = ModItems.getEquippedRadioStaff(player)
                // The first holder stamps ownership. When the stamped name matches this player,
                // the staff tag mirrors souls, soulBar and the five cooldowns on every tick, with
                // keys AlastorCooldown_0 to _4 holding cooldowns 1 to 5.
                if (!staff.m_41619_()) {
                    val tag = staff.m_41784_()
                    if (!tag.m_128441_("OwnerName")) {
                        tag.m_128359_("OwnerName", sPlayer.m_36316_().name)
                        tag.m_128359_("OwnerUUID", sPlayer.m_20148_().toString())
                    }

                    // Mirroring is keyed on OwnerName, not on OwnerUUID.
                    if (tag.m_128461_("OwnerName") == sPlayer.m_36316_().name) {
                        tag.m_128405_("Souls", data.soulsOwned)
                        tag.m_128350_("SoulBar", data.soulBar)
                        tag.m_128405_("AlastorCooldown_0", data.alastorCooldown1)
                        tag.m_128405_("AlastorCooldown_1", data.alastorCooldown2)
                        tag.m_128405_("AlastorCooldown_2", data.alastorCooldown3)
                        tag.m_128405_("AlastorCooldown_3", data.alastorCooldown4)
                        tag.m_128405_("AlastorCooldown_4", data.alastorCooldown5)
                    }
                }

                // Decremented on every tick, plus one more step every 5 ticks through
                // acceleratePowerCooldowns.
                if (data.alastorCooldown1 > 0) data.alastorCooldown1--
                if (data.alastorCooldown2 > 0) data.alastorCooldown2--
                if (data.alastorCooldown3 > 0) data.alastorCooldown3--
                if (data.alastorCooldown4 > 0) data.alastorCooldown4--
                if (data.alastorCooldown5 > 0) data.alastorCooldown5--

                if (sPlayer.m_21223_() <= 6f && data.soulBar >= 100f && !data.inShadowForm) {
                    // Shadow-form escape at health 6 or below with a full soul bar. inShadowForm
                    // in the condition stops it firing again while the form lasts; it runs for 100
                    // ticks and empties the bar.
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
                    // The surface height is read before the move. Departure effects use the old
                    // position and arrival effects the new one.
                    val highestY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, sPlayer.m_20183_().m_123341_(), sPlayer.m_20183_().m_123343_())
                    val arrivalGround = Vec3(sPlayer.m_20185_(), highestY + 0.035, sPlayer.m_20189_())
                    val arrivalBody = Vec3(sPlayer.m_20185_(), highestY + sPlayer.m_20206_() * 0.52, sPlayer.m_20189_())
                    // A linked effect from the departure body to the arrival body, sent before the
                    // move.
                    NetworkHandler.sendAlastorVfx(level, 0, departureBody, arrivalBody, 0.88f)
                    // The player is placed at the WORLD_SURFACE value itself, without the +1.0 the
                    // eggman escape adds.
                    sPlayer.m_6021_(sPlayer.m_20185_(), highestY.toDouble(), sPlayer.m_20189_())
                    NetworkHandler.sendAlastorVfx(level, 2, arrivalGround, arrivalGround, 1.08f)
                    NetworkHandler.sendAlastorVfx(level, 3, arrivalBody, arrivalBody, 1.42f)
                    AbilityHandler.playSound(player, "alastor_mobility")
                    NetworkHandler.sync(sPlayer)
                }
                if (sPlayer.f_19797_ % 20 == 0) {
                    // m_46803_ is read at the block above the player's position, and a value of 7
                    // or less counts as dark.
                    val brightness = level.m_46803_(sPlayer.m_20183_().m_7494_())
                    // Demon form raises the soul cap from 100 to 200.
                    val maxLimit = if (data.isDemonForm) 200f else 100f
                    if (brightness <= 7 && data.soulBar < maxLimit) {
                        // Adds 3 per 20-tick check. From 0 to 100 takes 34 checks, about 680
                        // ticks.
                        data.soulBar = (data.soulBar + 3.0f).coerceAtMost(maxLimit)
                        sPlayer.m_5661_(Component.m_237113_("§8🌑 Soul charging in darkness... ${data.soulBar.toInt()}%"), true)
                        // Inside a charging check, the ground effect also needs f_19797_ to be a
                        // multiple of 40.
                        if (sPlayer.f_19797_ % 40 == 0) {
                            val chargeGround = sPlayer.m_20182_().m_82520_(0.0, 0.03, 0.0)
                            NetworkHandler.sendAlastorVfx(sPlayer.m_284548_(), 2, chargeGround, chargeGround, 0.27f)
                        }
                    }
                    // Synced every 20 ticks, whether or not the bar changed.
                    NetworkHandler.sync(sPlayer)
                }
                // Hate-mark timer, counted in this branch. onLivingDeath ends it early when the
                // marked entity dies.
                if (data.hateMarkTicks > 0) {
                    data.hateMarkTicks--
                    // Burn animation on marked target every second
                    if (data.hateMarkTicks % 20 == 0) {
                        // Checked when hateMarkTicks is a multiple of 20. A target that is
                        // missing, not a LivingEntity or not m_6084_ ends the mark at once.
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
                    // A mark that runs out normally also forgets its target id.
                    if (data.hateMarkTicks <= 0) data.hateMarkTargetId = -1
                }
                if (data.hateMarkCooldown > 0) data.hateMarkCooldown--
            }
            "vox" -> {
                // Unchecked cast; reached only on the server.
                val sLevel = level as ServerLevel
                if (data.voxCooldown1 > 0) data.voxCooldown1--
                if (data.voxCooldown2 > 0) data.voxCooldown2--
                if (data.voxCooldown3 > 0) data.voxCooldown3--
                if (data.voxCooldown4 > 0) data.voxCooldown4--

                if (data.screenGlitchTicks > 0) {
                    // STUN: Freeze player movement
                    sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19597_, 10, 10, false, false, false))
                    // The stun reapplies a strong slow and zeroes motion on every tick while
                    // screenGlitchTicks, counted down above, is still positive.
                    sPlayer.m_20256_(Vec3.f_82478_) 
                    sPlayer.f_19864_ = true
                }
                // SHOCKWAVE FOLLOWER LOGIC
                val ownerTag = "vox_owner_" + sPlayer.m_20148_()
                // Shockwaves within 128 blocks that carry both the shared tag and this player's
                // owner tag. The same list feeds the escape and the follow loop.
                val box = sPlayer.m_20191_().m_82400_(128.0)
                val dolphins = level.m_6249_(player, box) { isShockwaveTagged(ownerTag, it) }
                
                // EMERGENCY ESCAPE (SHOK.WAV)
                if (sPlayer.m_21223_() <= 6f && data.voxElectricBar >= 100f) {
                    // Escape at health 6 or below with a full electric bar: teleport to the
                    // WORLD_SURFACE height, m_183634_, bar reset, and this player's shockwaves
                    // discarded.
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
                    NetworkHandler.sync(sPlayer)
                }

                for (dolphin in dolphins) {
                    // The character is looked up again here. On m_21224_, or if it is no longer
                    // vox, the dolphin is discarded and skipped.
                    if (sPlayer.m_21224_() || ModItems.getActiveCharacter(player) != "vox") {
                        dolphin.m_146870_()
                        continue
                    }
                    // Follow logic: Stay close to player
                    val dDist = dolphin.m_20182_().m_82554_(sPlayer.m_20182_())
                    if (dDist > 16.0) {
                        // Warp follow if away too far
                        val followPos = sPlayer.m_20182_().m_82549_(sPlayer.m_20154_().m_82490_(-1.5)).m_82520_(0.0, 1.5, 0.0)
                        val departure = dolphin.m_20182_().m_82520_(0.0, 0.5, 0.0)
                        dolphin.m_6021_(followPos.f_82479_, followPos.f_82480_, followPos.f_82481_)
                        val arrival = dolphin.m_20182_().m_82520_(0.0, 0.5, 0.0)
                        NetworkHandler.sendVoxVfx(sLevel, 3, departure, arrival, 0.76f)
                        NetworkHandler.sendVoxVfx(sLevel, 6, arrival, arrival, 0.48f)
                    } else if (dDist > 3.0) {
                        // Smooth movement
                        val followPos = sPlayer.m_20182_().m_82520_(0.0, 1.2, 0.0)
                        val moveVec = followPos.m_82546_(dolphin.m_20182_()).m_82541_().m_82490_(0.25)
                        dolphin.m_20256_(Vec3(moveVec.f_82479_, moveVec.f_82480_ * 0.5, moveVec.f_82481_))
                        dolphin.f_19864_ = true
                    }
                    
                    // Sync rotation with player to face target
                    dolphin.m_146922_(sPlayer.m_146908_())
                    dolphin.m_146926_(sPlayer.m_146909_())
                    // Air supply is set to its maximum on every tick.
                    dolphin.m_20301_(dolphin.m_6062_()) // Keep air supply full
                    
                    // AUTO-ATTACK LOGIC: Shoot the player's target!
                    // Every 1 second (20 ticks), check for nearby hostiles to zap.
                    if (dolphin.f_19797_ % 20 == 0) {
                        val combatBox = dolphin.m_20191_().m_82400_(10.0)
                        val hostiles = level.m_6249_(dolphin, combatBox) { target ->
                            isHostileOrTargeting(player, target)
                        }
                        if (hostiles.isNotEmpty()) {
                            // The filter only passes Mob entities, so the cast to LivingEntity
                            // holds.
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
                        sPlayer.m_7292_(MobEffectInstance(chosenEffect, 160, 0, false, true, true))
                        sPlayer.m_213846_(Component.m_237113_("§b⚡ Shockwave granted you ${Component.m_237115_(chosenEffect.m_19481_()).string} I! ⚡"))
                        AbilityHandler.playSound(player, "vox_wire")
                        val source = dolphin.m_20182_().m_82520_(0.0, 0.5, 0.0)
                        val target = sPlayer.m_20182_().m_82520_(0.0, sPlayer.m_20206_() * 0.56, 0.0)
                        NetworkHandler.sendVoxVfx(sLevel, 2, source, target, 0.52f)
                    }
                }

                // Charges every 20 ticks: 2 per other player within 16, capped at 6 (three
                // players), plus 3 while in water. Both can add in the same check, up to 9, within
                // a cap of 100, or 200 in demon form.
                if (sPlayer.f_19797_ % 20 == 0) {
                    // Charge in near players or water
                    val players = level.m_6443_(Player::class.java, sPlayer.m_20191_().m_82400_(16.0)) { isNotPlayer(player, it) }
                    val maxLimit = if (data.isDemonForm) 200f else 100f
                    
                    if (players.isNotEmpty()) {
                        // Example: two nearby players give 4; five give 10, capped to 6.
                        val gain = (2f * players.size).coerceAtMost(6f)
                        data.voxElectricBar = (data.voxElectricBar + gain).coerceAtMost(maxLimit)
                        sPlayer.m_5661_(Component.m_237113_("§b⚡ Signal charging near players... ${data.voxElectricBar.toInt()}%"), true)
                    }
                    
                    if (sPlayer.m_20069_()) {
                        data.voxElectricBar = (data.voxElectricBar + 3.0f).coerceAtMost(maxLimit)
                        sPlayer.m_5661_(Component.m_237113_("§b⚡ Signal charging in water... ${data.voxElectricBar.toInt()}%"), true)
                    }
                }
                if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
        "adam" -> {
            // The ?: return ends the whole handler if the level is not a ServerLevel.
            val sLevel = level as? ServerLevel ?: return
            
            // AUTO-OWNERSHIP CHECK (Guitar)
            val guitarInHand = ModItems.getEquippedGuitar(player)
            // Guitar ownership is stamped once by the first holder, as with the hat and the staff.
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
            // Any Witch within 16 blocks sets abilitiesDisabledTicks to 20, refreshed on every
            // tick while one is near.
            if (witches.isNotEmpty()) {
                data.abilitiesDisabledTicks = 20
                // The warning is sent at most once every 40 ticks.
                if (sPlayer.f_19797_ % 40 == 0) sPlayer.m_213846_(Component.m_237113_("§cWitches nullify your angelic powers!"))
            }

            // Standing within 1.5 of this player's own portal cloud, matched by its portal_owner_
            // tag, raises adamPortalTime by one per tick. Stepping out resets it to 0.
            val portals = sLevel.m_6443_(AreaEffectCloud::class.java, sPlayer.m_20191_().m_82400_(1.5)) { isAdamPortalOf(player, it) }
            if (portals.isNotEmpty()) {
                data.adamPortalTime++
                // Feedback every 20 ticks (1 second)
                if (data.adamPortalTime % 20 == 1) {
                    // Messages appear at counts 1, 21 and 41, giving 3 - 0 = 3, 3 - 1 = 2 and 3 -
                    // 2 = 1 seconds.
                    val remaining = 3 - data.adamPortalTime / 20
                    if (remaining > 0) sPlayer.m_213846_(Component.m_237113_("§eTeleporting in ${remaining}s..."))
                }
                // At 60 the counter resets and the player is sent to the respawn point.
                if (data.adamPortalTime >= 60) { // 3.0 seconds
                    data.adamPortalTime = 0
                    val respawnPos = sPlayer.m_8961_()
                    val respawnDim = sPlayer.m_8963_()
                    val sServer = sPlayer.f_8924_
                    // The respawn dimension falls back to the current level when that dimension's
                    // level is null.
                    val targetLevel = sServer.m_129880_(respawnDim) ?: sLevel
                    
                    var destX = 0.0
                    var destY = 0.0
                    var destZ = 0.0
                    // With a respawn position, the destination is that block's centre. Without
                    // one, it is the target level's shared spawn centre.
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
                    // Departure particles go to the first portal in the list.
                    sLevel.m_8767_(ParticleTypes.f_123760_, portal.m_20185_(), portal.m_20186_() + 0.5, portal.m_20189_(), 40, 0.5, 0.5, 0.5, 0.2)
                    AbilityHandler.playSound(player, "adam_portal")
                    
                    // Teleport player
                    sPlayer.m_8999_(targetLevel, destX, destY, destZ, sPlayer.m_146908_(), sPlayer.m_146909_())
                    
                    // Effects at arrival
                    targetLevel.m_8767_(ParticleTypes.f_123760_, destX, destY + 0.5, destZ, 40, 0.5, 0.5, 0.5, 0.2)
                    AbilityHandler.playSound(player, "adam_portal")
                    
                    // The portal cloud is discarded after one use.
                    portal.m_146870_()
                    sPlayer.m_213846_(Component.m_237113_("§eTeleported back to spawn point!"))
                }
            } else {
                data.adamPortalTime = 0
            }

            // HOLY RETRIBUTION (Near Death)
            if (sPlayer.m_21223_() <= 6f && data.adamAngelBar >= 100f) {
                // The bar is emptied first, so this fires once per fill. Every LivingEntity within
                // 5 that lacks the nexuspowers_exorcist tag takes 1000 damage, players included.
                // isNotExorcist does not check m_6084_.
                data.adamAngelBar = 0f
                sPlayer.m_213846_(Component.m_237113_("§e§lHOLY RETRIBUTION ACTIVATED!"))
                val radius = 5.0
                val box = sPlayer.m_20191_().m_82400_(radius)
                val targets = sLevel.m_6249_(player, box) { isNotExorcist(it) }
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
            // The ?: return ends the whole handler if the level is not a ServerLevel.
            val sLevel = level as? ServerLevel ?: return
            // Only cooldowns 1, 2, 3 and 5 are decremented; sansCooldown4 is not.
            if (data.sansCooldown1 > 0) data.sansCooldown1--
            if (data.sansCooldown2 > 0) data.sansCooldown2--
            if (data.sansCooldown3 > 0) data.sansCooldown3--
            if (data.sansCooldown5 > 0) data.sansCooldown5--
            if (data.sansPowersDisabledTicks > 0) {
                // The message is sent on the tick the disable reaches exactly zero.
                data.sansPowersDisabledTicks--
                if (data.sansPowersDisabledTicks == 0) sPlayer.m_213846_(Component.m_237113_("§a⚠ Powers restored!"))
            }
            if (data.sansRechargeDelayTicks > 0) data.sansRechargeDelayTicks--
            val standingStill = sPlayer.m_20096_() && sPlayer.m_20184_().m_165925_() < 0.0004 && !sPlayer.m_20142_()
            // Standing still means m_20096_ is true, m_165925_ of the motion is below 0.0004 and
            // m_20142_ is false. The count rises to at most 60 and drops to 0 on any movement;
            // onLivingHurt also resets it and sets an 80-tick recharge delay.
            data.sansStillTicks = if (standingStill) (data.sansStillTicks + 1).coerceAtMost(60) else 0
            // Recharge needs no disable, no delay and 50 still ticks. Example: standing still from
            // rest, the first gain comes on the 50th tick, and a full 100 takes a further 2500
            // ticks at 0.04 each.
            if (data.sansPowersDisabledTicks <= 0 && data.sansRechargeDelayTicks <= 0 && data.sansStillTicks >= 50)
                data.sansBar = (data.sansBar + 0.04f).coerceAtMost(100f)
            if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
        }
            "chara" -> {
                // 1. SPIDER DETECTION (Range 7.0 blocks)
                val box = sPlayer.m_20191_().m_82400_(7.0)
                // Spiders within 7 blocks of the player count, unless the dev-only bypass is set.
                val spiders = level.m_6249_(player, box) { isSpiderType(it) }
                val isBypassed = if (!FMLEnvironment.production) ModDebugConfig.settings.bypassSpiderRestriction else false
                val currentSpiderToggle = spiders.isNotEmpty() && !isBypassed
                // The message, possession release and aura shut-off happen only on the rising
                // edge, when the flag turns on this tick.
                if (currentSpiderToggle && !data.spiderActive) {
                    sPlayer.m_213846_(Component.m_237113_("§c⚠️ Spider nearby! Powers disabled. ⚠️"))
                    // Release goes through CharaCharacter.releasePossession.
                    if (data.possessedEntityId != -1) CharaCharacter.releasePossession(player)
                    data.auraTicks = 0 // Turn off aura
                }
                // Stored on every tick, so the admin spider override is replaced on the next chara
                // tick.
                data.spiderActive = currentSpiderToggle

                // Index 0 is the slash charge system. Indices 1 to 4 go through data.getCooldown
                // and data.setCooldown.
                for (i in 0..4) {
                    if (i == 0) {
                        // STAB Cooldown Logic
                        if (data.slashCharges < 5) {
                            // Below 5 charges the cooldown counts down. At 0 one charge is added
                            // and, if still below 5, a new 2400-tick wait starts. Example: 3
                            // charges with cooldown 0 become 4 charges with 2400 to go, and at 5
                            // charges the cooldown is held at 0.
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
                    // The aura lasts auraTicks ticks. The sound plays when the remaining count is
                    // a multiple of 25, and the vfx when it is a multiple of 7.
                    data.auraTicks--
                    // SOUND OPTIMIZATION (Looping sound every 25 ticks instead of every tick)
                    if (data.auraTicks % 25 == 0) AbilityHandler.playSound(player, "aura", 0.6f, 1.0f)
                    
                    val sLevel = sPlayer.m_284548_()
                    if (data.auraTicks % 7 == 0) NetworkHandler.sendCharaVfx(sLevel, 3, sPlayer.m_20182_(), sPlayer.m_20182_().m_82520_(0.0, 3.4, 0.0), 1.16f)
                    val radius = 6.0
                    val auraBox = sPlayer.m_20191_().m_82400_(radius)
                    // Living entities within 6 blocks, excluding the player but including other
                    // players.
                    val victims = level.m_6249_(player, auraBox) { isAliveLivingEntity(it) }
                    
                    for (victim in victims) {
                        if (victim is LivingEntity) {
                            victim.m_7292_(MobEffectInstance(MobEffects.f_19613_, 100, 0, false, true, true)) // Weakness
                            victim.m_7292_(MobEffectInstance(MobEffects.f_19597_, 100, 1, false, true, true)) // Slowness
                            // Darkness goes only to victims whose m_21233_ is 50 or less.
                            if (victim.m_21233_() <= 50f) victim.m_7292_(MobEffectInstance(MobEffects.f_216964_, 100, 0, false, true, true)) // Darkness
                            // 1 damage whenever the remaining count is a multiple of 10, so twice
                            // per 20 ticks.
                            if (data.auraTicks % 10 == 0) victim.m_6469_(sPlayer.m_269291_().m_269104_(player, player), 1f)
                        }
                    }
                }

                if (data.possessedEntityId != -1) {
                    // The possessed entity is found by id. A missing or non-living entity gives
                    // null.
                    val target = level.m_6815_(data.possessedEntityId) as? LivingEntity
                    val isMobTarget = target is Mob
                    val isPlayerTarget = target is Player
                    // A mob target counts as vanished when the player is not riding it, that is,
                    // when m_20202_ differs. A player target has no riding requirement.
                    val isVanished = isMobTarget && sPlayer.m_20202_() != target
                    
                    // When the target is lost, dead or not ridden, possession is released only
                    // after more than 10 ticks have passed since possessStartTick. That leaves a
                    // short window right after possession starts.
                    if (target != null && target.m_6084_() && (!isVanished)) {
                        // f_19609_ for 40 ticks, refreshed on every tick the possession holds.
                        sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19609_, 40, 0, false, false, false))
                        
                        // Chara's health is set to the target's on every tick, so damage to the
                        // host shows on Chara.
                        if (sPlayer.m_21223_() != target.m_21223_()) sPlayer.m_21153_(target.m_21223_())
                        
                        if (isPlayerTarget) {
                            // TARGET IS A PLAYER: Directly control their movement
                            val tPlayer = target as Player
                            // Inputs come from possessYaw, possessForward and possessStrafe.
                            // Example: yaw 90, forward 1, strafe 0 gives dx = -1 and dz ≈ 0, so
                            // the target moves along -x at 0.2, or at 0.3 when Chara's m_20142_ is
                            // true.
                            val rad = Math.toRadians(data.possessYaw.toDouble())
                            val f = data.possessForward
                            val s = data.possessStrafe
                            val speed = if (sPlayer.m_20142_()) 0.3 else 0.2 // Reasonable player speed
                            
                            val dx = (-sin(rad) * f) + (cos(rad) * s)
                            val dz = (cos(rad) * f) + (sin(rad) * s)
                            
                            // Sets 0.42 upward only when jumping and the target is m_20096_.
                            // Otherwise its vertical speed is kept.
                            val yVel = if (data.possessJumping && tPlayer.m_20096_()) 0.42 else tPlayer.m_20184_().f_82480_
                            tPlayer.m_20334_(dx * speed, yVel, dz * speed)
                            tPlayer.f_19864_ = true // Ensure they aren't stuck on ground
                            // The target's m_6858_ follows Chara's m_20142_.
                            tPlayer.m_6858_(sPlayer.m_20142_())
                            
                            // Sync player's view with Chara's camera
                            tPlayer.m_146922_(data.possessYaw)
                            tPlayer.m_146926_(data.possessPitch)
                            tPlayer.f_20885_ = data.possessYaw
                        }

                        // Sync hand items and armor
                        target.m_21008_(InteractionHand.MAIN_HAND, sPlayer.m_21205_())
                        // The hands and the four armor slots are overwritten with Chara's stacks
                        // on every tick.
                        target.m_21008_(InteractionHand.OFF_HAND, sPlayer.m_21206_())
                        target.m_8061_(EquipmentSlot.HEAD, sPlayer.m_6844_(EquipmentSlot.HEAD))
                        target.m_8061_(EquipmentSlot.CHEST, sPlayer.m_6844_(EquipmentSlot.CHEST))
                        target.m_8061_(EquipmentSlot.LEGS, sPlayer.m_6844_(EquipmentSlot.LEGS))
                        target.m_8061_(EquipmentSlot.FEET, sPlayer.m_6844_(EquipmentSlot.FEET))
                        
                        // Sync usage state (Bow pull / Eating)
                        if (sPlayer.m_6117_()) {
                            // Use state follows Chara's. The target starts using Chara's current
                            // hand if it is not already using an item, and its remaining use ticks
                            // are copied through ILivingEntityAccessor when it implements that
                            // interface. When Chara stops, m_5810_ stops the target's use.
                            if (!target.m_6117_()) target.m_6672_(sPlayer.m_7655_())
                            (target as? ILivingEntityAccessor)?.setUseItemRemainingTicks(sPlayer.m_21212_())
                        } else if (target.m_6117_()) {
                            target.m_5810_()
                        }
                    } else if (sPlayer.f_19797_ - data.possessStartTick > 10) CharaCharacter.releasePossession(player)
                }
                
                // POSSESSION ABILITY TICKS
                if (data.possessedEntityId != -1) {
                    // Mob ability cooldowns only count down while something is possessed.
                    if (data.mobAbility1Cooldown > 0) data.mobAbility1Cooldown--
                    if (data.mobAbility2Cooldown > 0) data.mobAbility2Cooldown--
                    
                    // Passive HATE drain while possessing mobs (1 per second)
                    if (sPlayer.f_19797_ % 20 == 0) {
                        // Hate drains 1 every 20 ticks while possessing, and possession ends at 0.
                        // For example, 30 hate lasts 600 ticks.
                        data.hate = (data.hate - 1f).coerceAtLeast(0f)
                        if (data.hate <= 0f) CharaCharacter.releasePossession(player)
                    }
                } else if (sPlayer.f_19797_ % 200 == 0 && data.hate > 0) {
                    // Passive HATE natural decay (1 per 10 seconds)
                    data.hate = (data.hate - 1f).coerceAtLeast(0f)
                }

                if (!data.spiderActive && sPlayer.f_19797_ % 20 == 0) {
                    // Buff tiers are checked every 20 ticks with 30-tick durations, so they
                    // overlap. 25 hate grants f_19600_, at amplifier 1 from 75. 50 adds f_19596_
                    // and f_19606_, the latter at amplifier 1 from 90. No buffs apply while
                    // spiderActive.
                    if (data.hate >= 25f) sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19600_, 30, if (data.hate >= 75f) 1 else 0, true, false, false))
                    if (data.hate >= 50f) {
                        sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19596_, 30, 0, true, false, false))
                        sPlayer.m_7292_(MobEffectInstance(MobEffects.f_19606_, 30, if (data.hate >= 90f) 1 else 0, true, false, false))
                    }
                }
                if (player.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            "sonic" -> {
                // The ?: return ends the whole handler if the level is not a ServerLevel.
                val sLevel = level as? ServerLevel ?: return

                if (data.sonicCooldown1 > 0) data.sonicCooldown1--
                if (data.sonicCooldown2 > 0) data.sonicCooldown2--
                if (data.sonicCooldown3 > 0) data.sonicCooldown3--
                if (data.sonicCooldown4 > 0) data.sonicCooldown4--
                if (data.sonicCooldown5 > 0) data.sonicCooldown5--

                if (data.sonicSuperSpeedActive) {
                    // Water turns super speed off at once and sets a 1200-tick sonicCooldown1, the
                    // same as running the bar empty.
                    if (player.m_20069_()) {
                        // TOGGLE OFF if in water
                        data.sonicSuperSpeedActive = false
                        data.sonicCooldown1 = 1200
                        sPlayer.m_213846_(Component.m_237113_("§cSuper Speed deactivated in water!"))
                    } else {
                        // CONTINUOUS DRAIN (5 per sec = 0.25 per tick)
                        data.sonicBar = (data.sonicBar - 0.25f).coerceAtLeast(0f)
                        // Drains 0.25 per tick, so a full 100 lasts 400 ticks. The 15-tick speed
                        // effect is refreshed on every tick.
                        player.m_7292_(MobEffectInstance(MobEffects.f_19596_, 15, 14, false, false, false))

                        if (data.sonicBar <= 0f) {
                            // TOGGLE OFF: Bar is empty
                            data.sonicSuperSpeedActive = false
                            data.sonicCooldown1 = 1200
                            sPlayer.m_213846_(Component.m_237113_("§eSpeed Energy depleted! Super Speed deactivated."))
                        }
                    }
                }
                if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            "lucifer" -> {
                // The ?: return ends the whole handler if the level is not a ServerLevel.
                val sLevel = level as? ServerLevel ?: return

                // OWNERSHIP UPDATE FOR APPLE STAFF
                val appleStaffInHand = ModItems.getEquippedAppleStaff(player)
                // Apple staff ownership is stamped once by the first holder.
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
                    // When the timer reaches exactly zero, all three effects are removed whatever
                    // their source.
                    data.luciferDemonStrengthTicks--
                    if (data.luciferDemonStrengthTicks == 0) {
                        sPlayer.m_21195_(MobEffects.f_19600_)
                        sPlayer.m_21195_(MobEffects.f_19606_)
                        sPlayer.m_21195_(MobEffects.f_19596_)
                        sPlayer.m_213846_(Component.m_237113_("§cDemon Strength expired!"))
                    }
                }

                // LUCIFER DEMON INDICATOR: tracked effect every 30 ticks while Demon Strength lasts
                if (data.luciferDemonStrengthTicks > 0 && player.f_19797_ % 30 == 0) {
                    // A tracked effect when f_19797_ is a multiple of 30, for as long as demon
                    // strength lasts.
                    NetworkHandler.sendLuciferVfxTracked(sLevel, 3, player, 1.16f)
                }

                // KING BAR EMERGENCY TELEPORT
                if (sPlayer.m_21223_() <= 6f && data.luciferKingBar >= 100f) {
                    // King bar escape at health 6 or below. The bar is reset first, then the
                    // player is teleported to the respawn position or the shared spawn, with the
                    // same fallbacks as the adam portal.
                    data.luciferKingBar = 0f
                    sPlayer.m_213846_(Component.m_237113_("§6§lKING BAR ACTIVATED! Emergency teleport to spawn!"))
                    val respawnPos = sPlayer.m_8961_()
                    val respawnDim = sPlayer.m_8963_()
                    val sServer = sPlayer.f_8924_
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
                    // Arrival effects go to targetLevel, which differs from sLevel after a
                    // cross-dimension move.
                    NetworkHandler.sendLuciferVfx(targetLevel, 2, royalArrival, royalArrival, 1.45f)
                    AbilityHandler.playSound(player, "lucifer_teleport")
                    NetworkHandler.sync(sPlayer)
                }
                if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            "charlie" -> {
                // The ?: return ends the whole handler if the level is not a ServerLevel.
                val sLevel = level as? ServerLevel ?: return

                // SONG BAR EMERGENCY TELEPORT
                if (data.songBar >= 100f && sPlayer.m_21223_() < 6f) {
                    // Search for highest safe solid block at player's XZ coordinates
                    var targetY = sPlayer.m_20186_()
                    // Needs a full song bar and health strictly below 6. Scans from 320 down to
                    // -64 at the player's x and z and stops at the first block whose m_280296_ is
                    // true with a block above whose m_280296_ is false. The player lands one above
                    // it, or keeps the current y if nothing matches.
                    for (y in 320 downTo -64) {
                        val pos = net.minecraft.core.BlockPos(sPlayer.m_20183_().m_123341_(), y, sPlayer.m_20183_().m_123343_())
                        val state = sLevel.m_8055_(pos)
                        if (state.m_280296_() && !sLevel.m_8055_(pos.m_7494_()).m_280296_()) {
                            targetY = y + 1.0
                            break
                        }
                    }
                    
                    val departure = sPlayer.m_20182_()
                    sPlayer.m_6021_(sPlayer.m_20185_(), targetY, sPlayer.m_20189_())
                    sPlayer.m_183634_()
                    data.songBar = 0f
                    sPlayer.m_213846_(Component.m_237113_("§e🎤 Song Bar full! Saved and teleported to the surface!"))
                    AbilityHandler.playSound(player, "lucifer_teleport")
                    NetworkHandler.sendCharlieVfx(sLevel, 5, departure, sPlayer.m_20182_(), 1.0f)
                    NetworkHandler.sync(sPlayer)
                }

                // Decremented on every tick, plus the step in acceleratePowerCooldowns.
                if (data.charlieCooldown1 > 0) data.charlieCooldown1--
                if (data.charlieCooldown2 > 0) data.charlieCooldown2--
                if (data.charlieCooldown3 > 0) data.charlieCooldown3--
                if (data.charlieCooldown4 > 0) data.charlieCooldown4--
                if (data.charlieCooldown5 > 0) data.charlieCooldown5--

                if (data.charlieNotesTicks > 0) {
                    // Notes fire while charlieNotesTicks counts down, whenever the remaining count
                    // is a multiple of 3.
                    data.charlieNotesTicks--
                    // Fire a note every 3 ticks!
                    if (data.charlieNotesTicks % 3 == 0) {
                        val range = 25.0
                        // The beam starts at m_146892_ and runs 25 blocks along the look vector.
                        val startPos = sPlayer.m_146892_()
                        val look = sPlayer.m_20154_()
                        val endPos = startPos.m_82549_(look.m_82490_(range))

                        // Find targets along path
                        val searchBox = sPlayer.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(2.0)
                        // The search box is the player's box stretched 25 blocks along the look
                        // and grown by 2. minDistance starts at the full range.
                        var closestTarget: LivingEntity? = null
                        var minDistance = range

                        val targets = sLevel.m_6249_(player, searchBox) { isAliveLivingEntity(it) }
                        for (t in targets) {
                            // Each candidate's box, grown by 0.5, is clipped against the 25-block
                            // line. The closest intersection wins, and ties keep the earlier
                            // candidate.
                            val intersect = t.m_20191_().m_82400_(0.5).m_82371_(startPos, endPos)
                            if (intersect.isPresent) {
                                val dist = startPos.m_82554_(intersect.get())
                                if (dist < minDistance) {
                                    minDistance = dist
                                    closestTarget = t as LivingEntity
                                }
                            }
                        }

                        // The impact point is the target's position raised by half of m_20192_, or
                        // the line end when nothing is hit.
                        val impact = closestTarget?.let { it.m_20182_().m_82520_(0.0, it.m_20192_().toDouble() / 2, 0.0) } ?: endPos

                        // 1. Visual musical beam from Notes to Impact
                        NetworkHandler.sendCharlieVfx(sLevel, 0, startPos, impact, 1.0f)
                        
                        // 2. Ethereal Sparkling Sounds (using only Premium Magic to avoid screechy dings)
                        sLevel.m_6263_(null, sPlayer.m_20185_(), sPlayer.m_20186_(), sPlayer.m_20189_(), com.nexus.nexuspowers.registry.ModSounds.PREMIUM_MAGIC.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.4f + sPlayer.m_217043_().m_188501_() * 0.2f)
                        sLevel.m_6263_(null, sPlayer.m_20185_(), sPlayer.m_20186_(), sPlayer.m_20189_(), com.nexus.nexuspowers.registry.ModSounds.PREMIUM_MAGIC.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.3f + sPlayer.m_217043_().m_188501_() * 0.4f)

                        // 3. Damage target if found
                        if (closestTarget != null) {
                            closestTarget.f_19802_ = 0
                            closestTarget.f_20916_ = 0
                            closestTarget.m_6469_(sPlayer.m_269291_().m_269425_(), 1.0f)
                            NetworkHandler.sendCharlieVfx(sLevel, 6, impact, impact.m_82549_(look), 0.75f)
                        }
                    }
                }

                // onLivingHurt reads charlieShieldTicks and cancels damage to charlie while it is
                // positive.
                if (data.charlieShieldTicks > 0) data.charlieShieldTicks--
                if (data.charlieStrengthTicks > 0) data.charlieStrengthTicks--

                if (sPlayer.f_19797_ % 20 == 0) {
                    // BIAS/FRIENDSHIP CHARGING
                    // Get players and wolves around
                    val players = sLevel.m_6443_(Player::class.java, sPlayer.m_20191_().m_82400_(16.0)) { isNotPlayer(player, it) }
                    // Any Wolf within 16 counts as a companion, tamed or not.
                    val wolves = sLevel.m_45976_(Wolf::class.java, sPlayer.m_20191_().m_82400_(16.0))
                    
                    // Example: 2 other players and 4 wolves give 6, capped to 5, so +10 per
                    // 20-tick check while the bar is below 100.
                    val companionCount = (players.size + wolves.size).coerceAtMost(5) // Max 5 companions boost
                    if (companionCount > 0 && data.songBar < 100f) {
                        val gain = companionCount * 2 // 2% per companion
                        data.songBar = (data.songBar + gain).coerceAtMost(100f)
                        sPlayer.m_5661_(Component.m_237113_("§e🎤 Song charging near friends... ${data.songBar.toInt()}%"), true)
                    }
                }

                if (sPlayer.f_19797_ % 10 == 0) NetworkHandler.sync(sPlayer)
            }
            else -> {
                // Possession ends here by m_8127_, removing f_19609_ and resetting the id, without
                // CharaCharacter.releasePossession.
                if (data.possessedEntityId != -1) {
                    sPlayer.m_8127_()
                    player.m_21195_(MobEffects.f_19609_)
                    data.possessedEntityId = -1
                }

                // spiderActive and card-form time are cleared so they do not persist after
                // switching characters.
                data.spiderActive = false
                data.inCardFormTicks = 0
                // 1. CREATIVE FLIGHT FIX: Final safety check for players without a handled character
                val isCreative = sPlayer.m_150110_().f_35937_ || sPlayer.m_5833_()
                // mask, starline and trollhunter also land in this branch, so they lose
                // non-creative flight as well.
                if (!isCreative && (sPlayer.m_150110_().f_35936_ || sPlayer.m_150110_().f_35935_)) {
                    sPlayer.m_150110_().f_35936_ = false
                    sPlayer.m_150110_().f_35935_ = false
                    sPlayer.m_6885_()
                }
            }
        }
    }

    /**
     * The eclipse incantation is checked first, so text that both recognizers accept invokes only
     * the eclipse one. The raw chat text is passed unchanged.
     */
    @SubscribeEvent
    fun onServerChat(event: ServerChatEvent) {
        val player = event.player
        
        // Trollhunter Incantations
        if (TrollhunterCharacter.recognizesEclipseIncantation(event.rawText)) {
            TrollhunterCharacter.invokeEclipseIncantation(player)
        } else if (TrollhunterCharacter.recognizesIncantation(event.rawText)) {
            TrollhunterCharacter.invokeIncantation(player)
        }
    }

    /**
     * Non-server players are ignored. Only TrollhunterCharacter is told about the respawn.
     */
    @SubscribeEvent
    fun onPlayerRespawn(event: net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent) {
        val sPlayer = event.entity as? net.minecraft.server.level.ServerPlayer ?: return
        TrollhunterCharacter.onRespawn(sPlayer)
    }

    /**
     * Three stages: bars for the killing player, contract rescues for a ServerPlayer victim (which
     * cancel the death and return), and character death effects for a Player victim. The last
     * stage is reached only when no rescue happened.
     */
    @SubscribeEvent
    @Suppress("DEPRECATION")
    fun onLivingDeath(event: LivingDeathEvent) {
        val victim = event.entity
        // The source's m_7639_. A kill without a Player there skips the first stage.
        val killer = event.source.m_7639_()

        if (killer is Player) {
            val activeChar = ModItems.getActiveCharacter(killer)
            if (activeChar == "mask" && killer is ServerPlayer) {
                TheMaskCharacter.onKill(killer)
            }
            // The starline kill hook also runs when the gauntlet is held under another character.
            if ((activeChar == "starline" || ModItems.hasStarlineGauntlet(killer)) && killer is ServerPlayer) {
                DrStarlineCharacter.onKill(killer)
            }
            if (activeChar == "trollhunter" && killer is ServerPlayer) {
                TrollhunterCharacter.onKill(killer)
            }

            // Bars gain 25 for a player kill and 5 otherwise, clamped to 0..100. For alastor and
            // vox in demon form the cap is 200.
            when (activeChar) {
                "eggman" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.eggmanChaosBar = (data.eggmanChaosBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
                "husker" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.huskerMagicBar = (data.huskerMagicBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
                "alastor" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    val maxLimit = if (data.isDemonForm) 200f else 100f
                    data.soulBar = (data.soulBar + amount).coerceIn(0f, maxLimit)
                    if (killer is ServerPlayer) {
                        // The soul effect runs from 0.56 of the victim's height to 0.58 of the
                        // killer's, stronger for player victims (1.18 against 0.72).
                        val soulSource = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.56, 0.0)
                        val soulTarget = killer.m_20182_().m_82520_(0.0, killer.m_20206_() * 0.58, 0.0)
                        val captureIntensity = if (victim is Player) 1.18f else 0.72f
                        NetworkHandler.sendAlastorVfx(killer.m_284548_(), 3, soulSource, soulSource, captureIntensity * 0.58f)
                        NetworkHandler.sendAlastorVfx(killer.m_284548_(), 0, soulSource, soulTarget, captureIntensity)
                        NetworkHandler.sync(killer)
                    }
                }
                "vox" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    val maxLimit = if (data.isDemonForm) 200f else 100f
                    data.voxElectricBar = (data.voxElectricBar + amount).coerceIn(0f, maxLimit)
                    if (killer is ServerPlayer) {
                        val energySource = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.55, 0.0)
                        val energyTarget = killer.m_20182_().m_82520_(0.0, killer.m_20206_() * 0.58, 0.0)
                        val captureIntensity = if (victim is Player) 0.94f else 0.56f
                        (victim.m_9236_() as? ServerLevel)?.let {
                            // Source and target levels are passed separately: the victim's level
                            // for the source and the killer's for the target.
                            NetworkHandler.sendVoxVfxLink(it, energySource, killer.m_284548_(), energyTarget, 2, captureIntensity)
                        }
                        NetworkHandler.sync(killer)
                    }
                }
                "adam" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.adamAngelBar = (data.adamAngelBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
                "chara" -> {
                    val data = killer.getNexusData()
                    // Hate from kills is skipped while spiderActive. A non-player victim for which
                    // m_6072_ is true gives 5, and anything else gives 20.
                    if (!data.spiderActive) {
                        val amount = if (victim !is Player && victim.m_6072_()) 5f else 20f
                        data.hate = (data.hate + amount).coerceIn(0f, 100f)
                        if (killer is ServerPlayer) NetworkHandler.sync(killer)
                    }
                    // Killing the marked entity ends the mark and takes 200 off five cooldowns,
                    // floored at 0. This part runs even while spiderActive.
                    if (data.hateMarkTargetId == victim.m_19879_() && data.hateMarkTicks > 0) {
                        data.hateMarkTicks = 0
                        data.hateMarkTargetId = -1
                        data.hateMarkCooldown = (data.hateMarkCooldown - 200).coerceAtLeast(0)
                        data.possessCooldown = (data.possessCooldown - 200).coerceAtLeast(0)
                        data.slowCooldown = (data.slowCooldown - 200).coerceAtLeast(0)
                        data.auraCooldown = (data.auraCooldown - 200).coerceAtLeast(0)
                        data.secondChanceCooldown = (data.secondChanceCooldown - 200).coerceAtLeast(0)
                        killer.m_213846_(Component.m_237113_("§c☠ Marked target eliminated — cooldowns reduced!"))
                        if (killer is ServerPlayer) NetworkHandler.sync(killer)
                    }
                }
                "lucifer" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.luciferKingBar = (data.luciferKingBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
                "charlie" -> {
                    val data = killer.getNexusData()
                    val amount = if (victim is Player) 25f else 5f
                    data.songBar = (data.songBar + amount).coerceIn(0f, 100f)
                    if (killer is ServerPlayer) NetworkHandler.sync(killer)
                }
            }
        }

        // Contracts are tried in the order soul, vox, husker. The first owner who is online with
        // m_6084_ true rescues the victim, and the method returns.
        if (victim is ServerPlayer) {
            val victimData = victim.getNexusData()
            if (ModItems.hasTheMask(victim)) {
                TheMaskCharacter.onDeath(victim)
            }
            if (ModItems.hasStarlineGauntlet(victim)) {
                DrStarlineCharacter.onDeath(victim)
            }
            if (ModItems.hasActiveTrollhunter(victim)) {
                TrollhunterCharacter.onDeath(victim)
            }
            val alastorOwnerUUID = victimData.soulOwner
            if (alastorOwnerUUID.isNotEmpty()) {
                // The owner string is parsed with UUID.fromString. An empty string skips this
                // block.
                val owner = victim.f_8924_?.m_6846_()?.m_11259_(UUID.fromString(alastorOwnerUUID))
                if (owner != null && owner.m_6084_()) {
                    val departureLevel = victim.m_284548_()
                    val departureGround = victim.m_20182_().m_82520_(0.0, 0.035, 0.0)
                    val departureBody = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.56, 0.0)
                    val arrivalGround = owner.m_20182_().m_82520_(0.0, 0.035, 0.0)
                    val arrivalBody = owner.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.56, 0.0)

                    NetworkHandler.sendAlastorVfx(departureLevel, 2, departureGround, departureGround, 0.76f)
                    NetworkHandler.sendAlastorVfx(departureLevel, 3, departureBody, departureBody, 0.92f)
                    NetworkHandler.sendAlastorVfx(departureLevel, 0, departureBody, arrivalBody, 1.08f)

                    // Cancelling the death, setting 8 health and moving the victim to the owner's
                    // level and position are what keep the player alive.
                    event.isCanceled = true
                    victim.m_21153_(8.0f)
                    victim.m_8999_(owner.m_284548_(), owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), victim.m_146908_(), victim.m_146909_())

                    val ownerLevel = owner.m_9236_() as? ServerLevel
                    if (ownerLevel != null) {
                        // The owner's look flattened to horizontal. If it is almost vertical, with
                        // a squared length of 1e-5 or less, +z is used instead.
                        val ownerForward = Vec3(owner.m_20154_().f_82479_, 0.0, owner.m_20154_().f_82481_)
                            .let { vector -> if (vector.m_82556_() > 1.0E-5) vector.m_82541_() else Vec3(0.0, 0.0, 1.0) }
                        // The tether runs from 0.72 behind the owner at 1.18 height to 1.12 ahead
                        // of the arrived victim at 0.86 height.
                        val tetherSource = owner.m_20182_().m_82546_(ownerForward.m_82490_(0.72)).m_82520_(0.0, 1.18, 0.0)
                        val tetherTarget = victim.m_20182_().m_82549_(ownerForward.m_82490_(1.12)).m_82520_(0.0, 0.86, 0.0)

                        NetworkHandler.sendAlastorVfx(ownerLevel, 2, arrivalGround, arrivalGround, 0.96f)
                        NetworkHandler.sendAlastorVfx(ownerLevel, 3, arrivalBody, arrivalBody, 1.02f)
                        NetworkHandler.sendAlastorVfx(ownerLevel, 1, tetherSource, tetherTarget, 0.82f)
                    }
                    AbilityHandler.playSound(owner, "alastor_deal")
                    victim.m_213846_(Component.m_237113_("§5Your soul belongs to Alastor — you cannot escape death that easily. You have been pulled back to §2${owner.m_36316_().name}§5."))
                    owner.m_213846_(Component.m_237113_("§2Your soul-bond with §5${victim.m_36316_().name}§2 saved them from death."))
                    // Synced and returned, so no later contract or death effect runs.
                    NetworkHandler.sync(victim)
                    return
                }
            }
            val voxOwnerUUID = victimData.voxOwner
            if (voxOwnerUUID.isNotEmpty()) {
                val owner = victim.f_8924_?.m_6846_()?.m_11259_(UUID.fromString(voxOwnerUUID))
                if (owner != null && owner.m_6084_()) {
                    event.isCanceled = true
                    victim.m_21153_(8.0f)
                    val departureLevel = victim.m_284548_()
                    val ownerLevel = owner.m_284548_()
                    // This is compared and the departure point is taken before the move, because
                    // the victim's level and position change with m_8999_.
                    val crossesDimensions = departureLevel.m_46472_() != ownerLevel.m_46472_()
                    val departure = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.55, 0.0)
                    victim.m_8999_(owner.m_284548_(), owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), victim.m_146908_(), victim.m_146909_())
                    // This is read again after m_8999_ so that the arrival effect goes to the
                    // level the victim ended up in.
                    val arrivalLevel = victim.m_284548_()
                    val arrival = victim.m_20182_().m_82520_(0.0, victim.m_20206_() * 0.55, 0.0)
                    if (crossesDimensions) {
                        // Different dimensions: mark departure, arrival and the owner separately
                        NetworkHandler.sendVoxVfx(departureLevel, 6, departure, departure, 0.88f)
                        NetworkHandler.sendVoxVfx(arrivalLevel, 6, arrival, arrival, 0.86f)
                        val ownerCore = owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.60, 0.0)
                        NetworkHandler.sendVoxVfx(ownerLevel, 6, ownerCore, ownerCore, 0.92f)
                    } else {
                        // Same dimension: link departure to arrival in the owner's level
                        NetworkHandler.sendVoxVfx(ownerLevel, 3, departure, arrival, 1.08f)
                        NetworkHandler.sendVoxVfx(ownerLevel, 6, arrival, arrival, 0.86f)
                    }
                    AbilityHandler.playSound(owner, "vox_deal")
                    victim.m_213846_(Component.m_237113_("§bYou are property of Vox — your contract prevents your death. Teleported to §3${owner.m_36316_().name}§b."))
                    owner.m_213846_(Component.m_237113_("§3Your contract with §b${victim.m_36316_().name}§3 saved them from death."))
                    NetworkHandler.sync(victim)
                    return
                }
            }
            val huskerOwnerUUID = victimData.huskerOwner
            if (huskerOwnerUUID.isNotEmpty()) {
                // The husker rescue has no dimension-aware effects: particles appear at the
                // victim's new position in the owner's level.
                val owner = victim.f_8924_?.m_6846_()?.m_11259_(UUID.fromString(huskerOwnerUUID))
                if (owner != null && owner.m_6084_()) {
                    event.isCanceled = true
                    victim.m_21153_(8.0f)
                    victim.m_8999_(owner.m_284548_(), owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), victim.m_146908_(), victim.m_146909_())
                    (owner.m_9236_() as? ServerLevel)?.m_8767_(ParticleTypes.f_123760_, victim.m_20185_(), victim.m_20186_() + 1.0, victim.m_20189_(), 20, 0.5, 0.5, 0.5, 0.05)
                    AbilityHandler.playSound(owner, "husker_deal")
                    victim.m_213846_(Component.m_237113_("§dYou are property of Husker — your contract prevents your death. Teleported to §5${owner.m_36316_().name}§d."))
                    owner.m_213846_(Component.m_237113_("§5Your contract with §d${victim.m_36316_().name}§5 saved them from death."))
                    NetworkHandler.sync(victim)
                    return
                }
            }
        }

        // Reached only when no contract rescued the player.
        if (victim is Player) {
            val activeChar = ModItems.getActiveCharacter(victim)
            if (activeChar == "alastor") {
                val data = victim.getNexusData()
                val level = victim.m_9236_() as ServerLevel
                val range = 10.0
                // Every living entity within 10 of the dead alastor is hit. The cast to a
                // LivingEntity list relies on the filter.
                val targets = level.m_6249_(victim, victim.m_20191_().m_82400_(range)) { it is LivingEntity && it.m_6084_() } as List<LivingEntity>
                AbilityHandler.playSound(victim, "alastor_death")
                val deathOrigin = victim.m_20182_().m_82520_(0.0, 0.08, 0.0)
                NetworkHandler.sendAlastorVfx(level, 3, deathOrigin, deathOrigin, 2.35f)
                NetworkHandler.sendAlastorVfx(level, 2, deathOrigin, deathOrigin, 2.15f)
                for (target in targets) {
                    target.m_6469_(victim.m_269291_().m_269425_(), 10.0f)
                    // Knockback points from the dead player toward the target, normalized and
                    // scaled to 0.8, with the vertical speed set to 0.35.
                    val toTarget = target.m_20182_().m_82546_(victim.m_20182_()).m_82541_().m_82490_(0.8)
                    target.m_20256_(Vec3(toTarget.f_82479_, 0.35, toTarget.f_82481_))
                    target.f_19864_ = true
                }
                // Every online player whose soulOwner equals this player's UUID is freed and
                // synced.
                victim.m_20194_()?.let { server ->
                    for (p in server.m_6846_().m_11314_()) {
                        val pData = p.getNexusData()
                        if (pData.soulOwner == victim.m_20148_().toString()) {
                            pData.soulOwner = ""
                            p.m_213846_(Component.m_237113_("§aYour soul has been freed because Alastor died!"))
                            NetworkHandler.sync(p)
                        }
                    }
                }
                // soulsOwned and dealPartners are cleared on the victim. onPlayerLoggedIn recounts
                // soulsOwned from online players at login.
                data.soulsOwned = 0
                data.dealPartners = ""
                NetworkHandler.sync(victim as ServerPlayer)
            }

            if (activeChar == "vox") {
                val data = victim.getNexusData()
                (victim.m_9236_() as? ServerLevel)?.let {
                    // Removes every entity within 128.0 tagged "nexuspowers_shockwave" and
                    // "vox_owner_" with this victim's id, so shockwaves left by other players stay.
                    val activeShockwaves = it.m_6249_(victim, victim.m_20191_().m_82400_(128.0)) { d ->
                        isVoxShockwaveOf(victim, d)
                    }
                    for (d in activeShockwaves) d.m_146870_()

                    val vec = victim.m_20182_()
                    // The blackout is centred on the death position, as in onItemToss.
                    triggerBlackout(it, vec)
                }

                victim.m_20194_()?.let { server ->
                    for (p in server.m_6846_().m_11314_()) {
                        val pData = p.getNexusData()
                        if (pData.voxOwner == victim.m_20148_().toString()) {
                            pData.voxOwner = ""
                            p.m_213846_(Component.m_237113_("§aYour soul has been freed because Vox died!"))
                            NetworkHandler.sync(p)
                        }
                    }
                }
                data.voxDealPartners = ""
                NetworkHandler.sync(victim as ServerPlayer)
            }

            if (activeChar == "husker") {
                val data = victim.getNexusData()
                victim.m_20194_()?.let { server ->
                    for (p in server.m_6846_().m_11314_()) {
                        val pData = p.getNexusData()
                        if (pData.huskerOwner == victim.m_20148_().toString()) {
                            pData.huskerOwner = ""
                            p.m_213846_(Component.m_237113_("§aYour soul has been freed because Husker died!"))
                            NetworkHandler.sync(p)
                        }
                    }
                }
                // husker's death also clears soulsOwned, the same counter alastor and vox use in
                // this file.
                data.huskerDealPartners = ""
                data.soulsOwned = 0
                NetworkHandler.sync(victim as ServerPlayer)
            }
        }
    }

    /**
     * Runs on both sides. A player being possessed by someone else cannot attack. A possessor's
     * own attack is cancelled and, on the server, redirected through the possessed mob.
     */
    @SubscribeEvent
    fun onAttackEntity(event: AttackEntityEvent) {
        val player = event.entity
        val data = player.getNexusData()

        // A player currently possessed by another player cannot attack
        val existingPossessions = player.level().players().find {
            // Searches players in the same level for one whose possessedEntityId equals this
            // player's id.
            it.getNexusData().possessedEntityId == player.id
        }
        if (existingPossessions != null) {
            event.isCanceled = true
            return
        }

        if (data.possessedEntityId != -1) {
            // Hitting one's own possessed mob is cancelled outright.
            if (event.target.id == data.possessedEntityId) {
                event.isCanceled = true
                return
            }
            if (!player.level().isClientSide) {
                event.isCanceled = true

                // These returns leave the event cancelled, so a non-living target or a missing mob
                // means no hit at all.
                val target = event.target as? LivingEntity ?: return
                val possessedMob = player.level().getEntity(data.possessedEntityId) as? Mob ?: return

                // The possessed mob strikes the target in the player's place
                possessedMob.doHurtTarget(target)
                possessedMob.swing(InteractionHand.MAIN_HAND)

                AbilityHandler.playSound(player, "slash", 0.8f, 0.9f)
            } else {
                // The client side cancels too, so the attack is not processed there either.
                event.isCanceled = true
            }
        }
    }

    /**
     * Copies NexusData from the old player to the new one. Fields not assigned here keep the new
     * instance's values, for example isDemonForm, noCooldowns, hateMarkTicks and
     * charlieShieldTicks.
     */
    @SubscribeEvent
    fun onPlayerClone(event: PlayerEvent.Clone) {
        val original = event.original
        // The original's capabilities were invalidated when it was removed; they are revived to
        // read them and invalidated again after.
        original.reviveCaps()
        // Read after reviveCaps; both data objects must be reachable for the copy.
        val old = original.getNexusData()
        val newData = event.entity.getNexusData()

        newData.hate = old.hate
        newData.lastActiveCharacter = old.lastActiveCharacter
        newData.slashCharges = old.slashCharges
        newData.slashCooldown = old.slashCooldown
        newData.slowCooldown = old.slowCooldown
        newData.possessCooldown = old.possessCooldown
        // The possessed id is carried over. On the next chara tick the possession branch releases
        // it if the entity is gone.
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
        // shockwaveEntityId is copied as a plain id.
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
        // Rocket flight is not carried over and starts off.
        newData.rocketActive = false

        // The possessed and mob-original stacks each pass through copy() rather than being
        // assigned directly.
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
        // sansStillTicks restarts from 0, so the 50 still ticks are needed again before recharge.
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
        // Trollhunter's active states start over, while its cooldowns, bar and death-return data
        // carry on.
        newData.trollhunterAwakened = false
        newData.trollhunterMightTicks = 0
        newData.trollhunterAegisTicks = 0
        newData.trollhunterShieldTicks = 0
        newData.trollhunterHelmetTicks = 0
        newData.trollhunterEclipseTicks = 0
        newData.trollhunterDeathPending = old.trollhunterDeathPending
        newData.trollhunterDeathReturnCooldown = old.trollhunterDeathReturnCooldown
        newData.trollhunterDeathX = old.trollhunterDeathX
        newData.trollhunterDeathY = old.trollhunterDeathY
        newData.trollhunterDeathZ = old.trollhunterDeathZ
        newData.trollhunterDeathDimension = old.trollhunterDeathDimension

        newData.songBar = old.songBar
        newData.charlieCooldown1 = old.charlieCooldown1
        newData.charlieCooldown2 = old.charlieCooldown2
        newData.charlieCooldown3 = old.charlieCooldown3
        newData.charlieCooldown4 = old.charlieCooldown4
        newData.charlieCooldown5 = old.charlieCooldown5
        // lastDroppedWeapon also passes through copy().
        newData.lastDroppedWeapon = old.lastDroppedWeapon.copy()

        newData.maskToonBar = old.maskToonBar
        newData.maskCooldown1 = old.maskCooldown1
        newData.maskCooldown2 = old.maskCooldown2
        newData.maskCooldown3 = old.maskCooldown3
        newData.maskCooldown4 = old.maskCooldown4
        newData.maskCooldown5 = old.maskCooldown5
        newData.maskUltimateCooldown = old.maskUltimateCooldown

        newData.starlineTechBar = old.starlineTechBar
        newData.starlineCooldown1 = old.starlineCooldown1
        newData.starlineCooldown2 = old.starlineCooldown2
        newData.starlineCooldown3 = old.starlineCooldown3
        newData.starlineCooldown4 = old.starlineCooldown4
        newData.starlineCooldown5 = old.starlineCooldown5
        newData.starlineUltimateCooldown = old.starlineUltimateCooldown
        original.invalidateCaps()

        if (event.entity is ServerPlayer) NetworkHandler.sync(event.entity as ServerPlayer)
    }

    /**
     * Server only. The rules run in a fixed order and their amount changes compound: additions
     * come first, then multipliers, and several rules cancel and return, skipping everything after
     * them. Example: a bare-handed lucifer hit becomes 4.0 and doubles to 8.0 under demon strength
     * before the siphon or sharing rules see it.
     */
    @SubscribeEvent
    fun onLivingHurt(event: LivingHurtEvent) {
        val entity = event.entity
        val level = entity.m_9236_()
        if (level.f_46443_) return

        // Trollhunter: bonus damage dealt, reduced damage taken while shielded
        val daylightAttacker = event.source.m_7639_() as? ServerPlayer
        if (daylightAttacker != null && ModItems.hasActiveTrollhunter(daylightAttacker)) {
            // A flat +4.0 during eclipse or +1.5 otherwise, added before any multiplier below.
            event.amount += if (daylightAttacker.getNexusData().trollhunterEclipseTicks > 0) 4.0f else 1.5f
        }
        if (entity is ServerPlayer && ModItems.hasActiveTrollhunter(entity)
            && entity.getNexusData().trollhunterShieldTicks > 0
        ) {
            // Damage while shielded drops to 12% for projectiles and 32% for anything else; 10
            // becomes 1.2 or 3.2.
            event.amount *= if (event.source.m_7640_() is Projectile) 0.12f else 0.32f
            entity.m_284548_().m_6263_(
                null, entity.m_20185_(), entity.m_20186_() + 1.0, entity.m_20189_(),
                ModSounds.TROLLHUNTER_SHIELD_HIT.get(), SoundSource.PLAYERS, 0.88f,
                0.96f + entity.m_217043_().m_188501_() * 0.08f
            )
            // The hit effect plays only on victim ticks that are multiples of 4.
            if (entity.f_19797_ % 4 == 0) {
                NetworkHandler.sendTrollhunterVfx(
                    entity.m_284548_(), 4,
                    entity.m_20182_().m_82520_(0.0, 1.0, 0.0),
                    entity.m_20182_().m_82520_(0.0, 1.0, 0.0),
                    0.28f
                )
            }
        }

        // Vox demon form: half of the damage is redirected to the linked partner
        if (entity is Player && ModItems.getActiveCharacter(entity) == "vox") {
            val data = entity.getNexusData()
            // Needs demon form, an active redirect timer and a partner UUID, and the partner must
            // be online and alive.
            if (data.isDemonForm && data.voxRedirectTicks > 0 && data.voxRedirectTargetUuid.isNotEmpty()) {
                val partner = entity.m_20194_()?.m_6846_()?.m_11259_(UUID.fromString(data.voxRedirectTargetUuid))
                if (partner != null && partner.m_6084_()) {
                    // Example: 10 incoming damage leaves 5 on vox and deals 5 to the partner as a
                    // separate hit.
                    val half = event.amount * 0.5f
                    event.amount = half
                    partner.m_6469_(entity.m_269291_().m_269425_(), half)
                    (level as? ServerLevel)?.let { serverLevel ->
                        val source = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.58, 0.0)
                        val target = partner.m_20182_().m_82520_(0.0, partner.m_20206_() * 0.58, 0.0)
                        NetworkHandler.sendVoxVfxLink(serverLevel, source, partner.m_284548_(), target, 1, 0.58f)
                    }
                    partner.m_213846_(Component.m_237113_("\u00a7c\u26a0\ufe0f SYSTEM OVERLOAD: Redirection active! \u26a0\ufe0f"))
                }
            }
        }

        // Trapped grid: damage to one trapped entity spreads to the others
        if (entity.m_19880_().contains("nexuspowers_trapped_grid")
            && !event.source.m_276093_(DamageTypes.f_268515_)
        ) {
            // Every other entity within 20 carrying the trapped-grid tag takes 1.0. Sources of
            // type f_268515_ do not spread, and the spread's own hits use m_269425_.
            val gridTargets = level.m_6249_(null, entity.m_20191_().m_82400_(20.0)) {
                it != entity && it.m_19880_().contains("nexuspowers_trapped_grid")
            }
            for (t in gridTargets) {
                if (t is LivingEntity) {
                    t.m_6469_(entity.m_269291_().m_269425_(), 1.0f)
                }
            }
        }

        val sourceAttackerChara = event.source.m_7639_()
        if (sourceAttackerChara is Player && ModItems.getActiveCharacter(sourceAttackerChara) == "chara"
            && !sourceAttackerChara.getNexusData().spiderActive
        ) {
            val data = sourceAttackerChara.getNexusData()
            // A chara player gains 3 hate per hit dealt and 5 per hit taken, capped at 100.
            // Neither applies while spiderActive.
            data.hate = (data.hate + 3.0f).coerceAtMost(100.0f)
            sourceAttackerChara.m_5661_(
                Component.m_237113_("\u00a7c\u2694 Hate charging on hit! ${data.hate.toInt()}%"), true
            )
            (sourceAttackerChara as? ServerPlayer)?.let { NetworkHandler.sync(it) }
        }

        if (entity is Player && ModItems.getActiveCharacter(entity) == "chara" && !entity.getNexusData().spiderActive) {
            val data = entity.getNexusData()
            data.hate = (data.hate + 5.0f).coerceAtMost(100.0f)
            entity.m_5661_(
                Component.m_237113_("\u00a7c\ud83e\ude78 Hate charging from pain! ${data.hate.toInt()}%"), true
            )
            (entity as? ServerPlayer)?.let { NetworkHandler.sync(it) }
        }

        if (entity is Player && ModItems.getActiveCharacter(entity) == "charlie") {
            val data = entity.getNexusData()
            // Charlie's shield cancels the hit before the later rules run.
            if (data.charlieShieldTicks > 0) {
                event.isCanceled = true
                return
            }
            // Two damage types deal double to charlie, and later multipliers scale the doubled
            // value.
            if (event.source.m_276093_(DamageTypes.f_268493_) || event.source.m_276093_(DamageTypes.f_268641_)) {
                event.amount *= 2.0f
            }
        }

        val indirectAttacker = event.source.m_7640_()
        if (indirectAttacker is AbstractArrow && indirectAttacker.m_19880_().contains("nexuspowers_sans_bone")) {
            // Sans bone arrows are set to exactly 10 at this point, replacing earlier changes.
            // Later multipliers can still alter it.
            event.amount = 10.0f
        }

        // Sonic: spend bar to sidestep the hit
        if (entity is Player && ModItems.getActiveCharacter(entity) == "sonic" && !entity.m_20069_()) {
            val data = entity.getNexusData()
            // A dodge costs 10 bar and cancels the hit even if no free spot is found. There is no
            // dodge in water.
            if (data.sonicBar > 0.0f) {
                data.sonicBar = (data.sonicBar - 10.0f).coerceAtLeast(0.0f)
                event.isCanceled = true
                val look = entity.m_20154_()
                // The dodge direction is perpendicular to the look on the horizontal plane.
                // Example: looking along +z (0,0,1) gives (-1,0,0), so the two sides are 2 blocks
                // toward -x and +x, tried in random order.
                val perp = Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82541_()
                // A non-server player returns here with the hit already cancelled and the bar
                // spent.
                val serverPlayer = entity as? ServerPlayer ?: return
                val serverLevel = serverPlayer.m_284548_()
                val random = entity.m_217043_()
                var success = false
                val sides = if (random.m_188499_()) listOf(1.0, -1.0) else listOf(-1.0, 1.0)
                for (s in sides) {
                    val dodgeOffset = perp.m_82490_(s * 2.0)
                    val targetPos = entity.m_20182_().m_82549_(dodgeOffset)
                    val bp = BlockPos(Math.floor(targetPos.f_82479_).toInt(), Math.floor(targetPos.f_82480_).toInt(), Math.floor(targetPos.f_82481_).toInt())
                    // A side is skipped when its block or the block above has m_280296_ true.
                    if (serverLevel.m_8055_(bp).m_280296_() || serverLevel.m_8055_(bp.m_7494_()).m_280296_()) {
                        continue
                    }
                    val poof = ParticleTypes.f_123759_
                    serverLevel.m_8767_(
                        poof, entity.m_20185_(), entity.m_20186_() + 0.5, entity.m_20189_(),
                        10, 0.2, 0.2, 0.2, 0.1
                    )
                    entity.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_)
                    entity.m_183634_()
                    serverLevel.m_8767_(
                        poof, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_,
                        10, 0.2, 0.2, 0.2, 0.1
                    )
                    level.m_6263_(
                        null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                        ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 1.0f, 1.5f
                    )
                    success = true
                    break
                }
                // With both sides blocked only the sound plays; the hit stays cancelled.
                if (!success) {
                    level.m_6263_(
                        null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        ModSounds.PREMIUM_WEAPON.get(), SoundSource.PLAYERS, 1.0f, 1.5f
                    )
                }
                NetworkHandler.sync(serverPlayer)
                return
            }
        }

        // Sans: spend bar to teleport away from the hit
        if (entity is Player && ModItems.getActiveCharacter(entity) == "sans") {
            val data = entity.getNexusData()
            // Every hit on sans, with or without bar, resets stillness and sets an 80-tick
            // recharge delay.
            data.sansRechargeDelayTicks = 80
            data.sansStillTicks = 0
            if (data.sansBar > 0.0f) {
                data.sansBar = (data.sansBar - 10.0f).coerceAtLeast(0.0f)
                event.isCanceled = true
                val random = entity.m_217043_()
                var success = false
                val serverPlayer = entity as? ServerPlayer
                if (serverPlayer != null) {
                    val serverLevel = serverPlayer.m_284548_()
                    // Up to 16 random tries within ±5 horizontally and -2 to +2 vertically
                    // (m_188503_(5) - 2). Spots are rejected the same way as sonic's.
                    for (attempt in 0 until 16) {
                        val dx = (random.m_188500_() - 0.5) * 10.0
                        val dy = (random.m_188503_(5) - 2).toDouble()
                        val dz = (random.m_188500_() - 0.5) * 10.0
                        val targetPos = entity.m_20182_().m_82520_(dx, dy, dz)
                        val bp = BlockPos(Math.floor(targetPos.f_82479_).toInt(), Math.floor(targetPos.f_82480_).toInt(), Math.floor(targetPos.f_82481_).toInt())
                        if (serverLevel.m_8055_(bp).m_280296_() || serverLevel.m_8055_(bp.m_7494_()).m_280296_()) {
                            continue
                        }
                        val departure = entity.m_20182_()
                        entity.m_6021_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_)
                        entity.m_183634_()
                        NetworkHandler.sendSansVfx(serverLevel, 1, departure, targetPos, 0.8f)
                        level.m_6263_(
                            null, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_,
                            ModSounds.PREMIUM_TELEPORT.get(), SoundSource.PLAYERS, 0.8f, 1.3f
                        )
                        success = true
                        break
                    }
                    NetworkHandler.sync(serverPlayer)
                }
                // Only a successful teleport returns. If all 16 tries fail, the hit stays
                // cancelled and the rules below still run.
                if (success) return
            }
        }

        if (entity is Player && ModItems.getActiveCharacter(entity) == "lucifer"
            && event.source.m_269533_(DamageTypeTags.f_268415_)
        ) {
            // lucifer ignores damage whose source carries the f_268415_ tag.
            event.isCanceled = true
            return
        }

        val sourceAttacker = event.source.m_7639_()
        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "lucifer") {
            val data = sourceAttacker.getNexusData()
            if (entity is Player) {
                // lucifer cannot hurt players whose active character is husker, alastor or vox.
                // The attacker is told and the method returns.
                when (ModItems.getActiveCharacter(entity)) {
                    "husker", "alastor", "vox" -> {
                        event.isCanceled = true
                        sourceAttacker.m_213846_(Component.m_237113_("\u00a7c\u26a0\ufe0f Lucifer cannot harm Alastor, Vox, or Husker! \u26a0\ufe0f"))
                        return
                    }
                }
            }
            if (sourceAttacker.m_21205_().m_41619_()) {
                // An empty main hand sets the damage to 4.0, replacing whatever the earlier rules
                // produced.
                event.amount = 4.0f
            }
            if (data.luciferDemonStrengthTicks > 0) {
                event.amount *= 2.0f
            }
        }

        // Alastor: damage doubles per owned soul
        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "alastor") {
            val souls = sourceAttacker.getNexusData().soulsOwned
            var multiplier = 1.5f
            if (souls > 0) {
                // Example: 0 souls gives 1.5, 1 gives 3.0 and 3 gives 12.0.
                multiplier *= 2.0.pow(souls).toFloat()
            }
            event.amount *= multiplier
        }

        if (sourceAttacker is Player) {
            val sOwner = sourceAttacker.getNexusData().soulOwner
            if (sOwner.isNotEmpty()) {
                // Soul-bound attackers hit 2% harder while their owner is online, alive and
                // playing alastor.
                val ownerPlayer = (sourceAttacker as? ServerPlayer)?.f_8924_?.m_6846_()?.m_11259_(UUID.fromString(sOwner))
                if (ownerPlayer != null && ModItems.getActiveCharacter(ownerPlayer) == "alastor" && ownerPlayer.m_6084_()) {
                    event.amount *= 1.02f
                }
            }
        }

        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "chara") {
            val charaData = sourceAttacker.getNexusData()
            if (charaData.hateMarkTicks > 0 && charaData.hateMarkTargetId == entity.m_19879_()) {
                // Against the marked target the multiplier is random between 1.15 and 1.25.
                val bonus = 1.15f + Random.nextFloat() * 0.1f
                event.amount *= bonus
            }
        }

        // Eggman and his minions siphon dealt damage into chaos bar and rocket fuel
        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "eggman") {
            // Half of the damage as it stands here, after the multipliers above, goes to both
            // chaos (capped at 100) and rocket fuel (capped at 20). Example: 8 damage adds 4 to
            // each.
            val siphoned = event.amount * 0.5f
            val data = sourceAttacker.getNexusData()
            data.eggmanChaosBar = (data.eggmanChaosBar + siphoned).coerceAtMost(100.0f)
            data.rocketFuel = (data.rocketFuel + siphoned).coerceAtMost(20.0f)
            NetworkHandler.sync(sourceAttacker as ServerPlayer)
        } else if (sourceAttacker is Wolf && sourceAttacker.m_19880_().contains("nexuspowers_eggman_minion")) {
            // The owner comes from the minion's eggman_owner_ tag. A malformed UUID is caught and
            // ignored, and the owner must be in this level and playing eggman.
            val ownerTag = sourceAttacker.m_19880_().firstOrNull { it.startsWith("eggman_owner_") }
            if (ownerTag != null) {
                val ownerUuidStr = ownerTag.removePrefix("eggman_owner_")
                try {
                    val ownerUuid = UUID.fromString(ownerUuidStr)
                    val ownerPlayer = level.m_46003_(ownerUuid) as? ServerPlayer
                    if (ownerPlayer != null && ModItems.getActiveCharacter(ownerPlayer) == "eggman") {
                        val siphoned = event.amount * 0.5f
                        val data = ownerPlayer.getNexusData()
                        data.eggmanChaosBar = (data.eggmanChaosBar + siphoned).coerceAtMost(100.0f)
                        data.rocketFuel = (data.rocketFuel + siphoned).coerceAtMost(20.0f)
                        NetworkHandler.sync(ownerPlayer)
                    }
                } catch (e: Exception) {
                    // Malformed owner tag; ignore
                }
            }
        }

        // Adam: nearby exorcists turn on whoever hurts him or whoever he hurts
        if (entity is Player && ModItems.getActiveCharacter(entity) == "adam" && sourceAttacker is LivingEntity) {
            val serverLevel = level as? ServerLevel
            if (serverLevel != null) {
                val box = entity.m_20191_().m_82400_(32.0)
                // When adam is hurt by a living attacker, his exorcists within 32 target that
                // attacker.
                val exorcists = serverLevel.m_6443_(Skeleton::class.java, box) {
                    // Exorcists are skeletons within 32 blocks tagged "exorcist_owner_<uuid>" of
                    // this adam.
                    it.m_6084_() && isExorcistOwnedBy(entity, it)
                }
                for (exorcist in exorcists) {
                    exorcist.m_6710_(sourceAttacker)
                }
            }
        }

        if (sourceAttacker is Player && ModItems.getActiveCharacter(sourceAttacker) == "adam" && entity != null) {
            val serverLevel = level as? ServerLevel
            if (serverLevel != null) {
                val box = sourceAttacker.m_20191_().m_82400_(32.0)
                // When adam hurts something, his exorcists within 32 target the victim.
                val exorcists = serverLevel.m_6443_(Skeleton::class.java, box) {
                    it.m_6084_() && isExorcistOwnedBy(sourceAttacker, it)
                }
                for (exorcist in exorcists) {
                    exorcist.m_6710_(entity)
                }
            }
        }

        // Shadow form cancels here, after the siphon and exorcist rules, so those still fire on a
        // hit that does not land.
        if (entity is Player && entity.getNexusData().inShadowForm) {
            event.isCanceled = true
            return
        }

        // Alastor with a full soul bar strikes back at the attacker
        if (entity is Player && ModItems.getActiveCharacter(entity) == "alastor") {
            val data = entity.getNexusData()
            // With a full soul bar the attacker is hit back, 10 for players and 9999 for other
            // living entities. The incoming hit is not cancelled.
            if (data.soulBar >= 100.0f) {
                val attacker = event.source.m_7639_()
                if (attacker is LivingEntity && attacker != entity && attacker.m_6084_()) {
                    if (attacker is Player) {
                        attacker.m_6469_(entity.m_269291_().m_269104_(entity, entity), 10.0f)
                    } else {
                        attacker.m_6469_(entity.m_269291_().m_269104_(entity, entity), 9999.0f)
                    }
                    val serverLevel = entity.m_9236_() as? ServerLevel
                    if (serverLevel != null) {
                        // The effect starts 0.8 from the player at 1.0 height, along f_20883_
                        // turned by 180 degrees.
                        val angle = entity.f_20883_ * Math.PI / 180.0 + Math.PI
                        val sx = entity.m_20185_() + Math.sin(angle) * 0.8
                        val sz = entity.m_20189_() - Math.cos(angle) * 0.8
                        val sy = entity.m_20186_() + 1.0
                        val start = Vec3(sx, sy, sz)
                        val end = attacker.m_20182_().m_82520_(0.0, attacker.m_20192_() / 2.0, 0.0)
                        NetworkHandler.sendAlastorVfx(serverLevel, 3, start, start, 0.52f)
                        NetworkHandler.sendAlastorVfx(serverLevel, 1, start, end, 1.06f)
                        entity.m_9236_().m_6263_(
                            null, sx, sy, sz, ModSounds.PREMIUM_WEAPON.get(),
                            SoundSource.PLAYERS, 0.8f, 0.8f
                        )
                    }
                }
            }
        }

        // Vox with a full electric bar zaps the attacker through an active shockwave
        if (entity is Player && ModItems.getActiveCharacter(entity) == "vox") {
            val data = entity.getNexusData()
            val voxLevel = entity.m_9236_()
            // Needs a full electric bar and at least one of this player's shockwaves within 128.
            // The first one found zaps the attacker for 4.0.
            if (data.voxElectricBar >= 100.0f && voxLevel is ServerLevel) {
                val attacker = event.source.m_7639_()
                if (attacker is LivingEntity && attacker != entity && attacker.m_6084_()) {
                    val shockwaveTag = "vox_owner_" + entity.m_20148_()
                    val searchBox = entity.m_20191_().m_82400_(128.0)
                    val activeShockwaves = voxLevel.m_6249_(entity, searchBox) { it.m_19880_().contains(shockwaveTag) }
                    if (activeShockwaves.isNotEmpty()) {
                        val dolphin = activeShockwaves.first() as LivingEntity
                        attacker.m_6469_(entity.m_269291_().m_269104_(dolphin, entity), 4.0f)
                        val start = dolphin.m_20182_().m_82520_(0.0, 0.5, 0.0)
                        val end = attacker.m_20182_().m_82520_(0.0, attacker.m_20192_() / 2.0, 0.0)
                        val attackerLevel = attacker.m_9236_() as? ServerLevel
                        if (attackerLevel != null) {
                            NetworkHandler.sendVoxVfxLink(voxLevel, start, attackerLevel, end, 0, 0.94f)
                            NetworkHandler.sendVoxVfx(attackerLevel, 6, end, end, 0.68f)
                        }
                        voxLevel.m_6263_(
                            null, dolphin.m_20185_(), dolphin.m_20186_(), dolphin.m_20189_(),
                            ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 0.5f, 1.2f
                        )
                    }
                }
            }
        }

        // Husker: full magic bar bursts in 8 directions when the hit would leave him low
        if (entity is Player && ModItems.getActiveCharacter(entity) == "husker") {
            val data = entity.getNexusData()
            // Fires when this hit would leave 6 health or less, and the incoming damage is not
            // reduced. It mirrors the burst in onPlayerTick's husker branch.
            if (data.huskerMagicBar >= 100.0f && entity.m_21223_() - event.amount <= 6.0f) {
                data.huskerMagicBar = 0.0f
                entity.m_213846_(Component.m_237113_("\u00a7d\u00a7lCARD MAGIC BURST ACTIVATED!"))
                val serverLevel = level as? ServerLevel
                if (serverLevel != null) {
                    serverLevel.m_6263_(
                        null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 2.0f, 0.8f
                    )
                    NetworkHandler.sendHuskerVfx(
                        serverLevel, 3, entity.m_20182_().m_82520_(0.0, 0.5, 0.0), entity.m_20182_(), 1.8f
                    )
                    val damaged = mutableSetOf<UUID>()
                    val directions = listOf(
                        Vec3(1.0, 0.0, 0.0),
                        Vec3(-1.0, 0.0, 0.0),
                        Vec3(0.0, 0.0, 1.0),
                        Vec3(0.0, 0.0, -1.0),
                        Vec3(0.7, 0.0, 0.7),
                        Vec3(-0.7, 0.0, 0.7),
                        Vec3(0.7, 0.0, -0.7),
                        Vec3(-0.7, 0.0, -0.7)
                    )
                    for (dir in directions) {
                        for (step in 1..8) {
                            val p = entity.m_20182_().m_82549_(dir.m_82490_(step.toDouble())).m_82520_(0.0, 0.5, 0.0)
                            if (step == 8) {
                                NetworkHandler.sendHuskerVfx(serverLevel, 3, p, p, 1.05f)
                                serverLevel.m_6263_(
                                    null, p.f_82479_, p.f_82480_, p.f_82481_,
                                    ModSounds.PREMIUM_IMPACT.get(), SoundSource.PLAYERS, 1.0f, 1.0f
                                )
                                val box = AABB(
                                    p.f_82479_ - 2.5, p.f_82480_ - 1.5, p.f_82481_ - 2.5,
                                    p.f_82479_ + 2.5, p.f_82480_ + 2.5, p.f_82481_ + 2.5
                                )
                                // This filter only skips UUIDs already damaged. Non-living
                                // entities pass it and are dropped by the type check below.
                                val entities = serverLevel.m_6249_(entity, box) { !damaged.contains(it.m_20148_()) }
                                for (target in entities) {
                                    if (target is LivingEntity) {
                                        target.m_6469_(serverLevel.m_269111_().m_269036_(entity, entity), 20.0f)
                                        damaged.add(target.m_20148_())
                                        target.m_20256_(dir.m_82541_().m_82490_(1.2).m_82520_(0.0, 0.45, 0.0))
                                        target.f_19864_ = true
                                    }
                                }
                            }
                        }
                    }
                    NetworkHandler.sync(entity as ServerPlayer)
                }
            }
        }

        // Owned souls cannot harm their owner
        val attacker = event.source.m_7639_()
        if (attacker is Player && entity is Player) {
            // Attacking one's own soul or vox owner brings weakness and f_19610_ for 200 ticks and
            // cancels the hit. It does not return, so the later rules still run.
            if (attacker.getNexusData().soulOwner == entity.m_20148_().toString()) {
                attacker.m_7292_(MobEffectInstance(MobEffects.f_19613_, 200, 1, false, true, true))
                attacker.m_7292_(MobEffectInstance(MobEffects.f_19610_, 200, 0, false, true, true))
                attacker.m_213846_(Component.m_237113_("\u00a7c\u26a0\ufe0f You cannot harm your Soul Owner Alastor! You feel a curse of weakness and blindness. \u26a0\ufe0f"))
                event.isCanceled = true
            }
            if (attacker.getNexusData().voxOwner == entity.m_20148_().toString()) {
                attacker.m_7292_(MobEffectInstance(MobEffects.f_19613_, 200, 1, false, true, true))
                attacker.m_7292_(MobEffectInstance(MobEffects.f_19610_, 200, 0, false, true, true))
                attacker.m_213846_(Component.m_237113_("\u00a7c\u26a0\ufe0f You cannot harm your Soul Owner Vox! You feel a curse of weakness and blindness. \u26a0\ufe0f"))
                event.isCanceled = true
            }
        }

        // Shockwave entities ignore environmental damage
        if (entity.m_19880_().contains("nexuspowers_shockwave")) {
            val src: DamageSource = event.source
            // Shockwaves ignore hits with no entity behind them and hits whose m_19385_ is drown,
            // dryOut, inWall or fall.
            if (src.m_7639_() == null || src.m_19385_() == "drown"
                || src.m_19385_() == "dryOut" || src.m_19385_() == "inWall"
                || src.m_19385_() == "fall"
            ) {
                event.isCanceled = true
                return
            }
        }

        // Alastor: electric damage disables his powers
        if (entity is Player && ModItems.getActiveCharacter(entity) == "alastor") {
            // Electric hits are detected loosely. Any of these counts: the source type text
            // contains lightning or electricity, the attacker's name contains vox, the held item
            // path contains electric, lightning or vox, or the attacker has the vox_electric_blast
            // tag.
            val srcName = event.source.m_269415_().toString().lowercase(Locale.ROOT)
            val electricAttacker = event.source.m_7639_()
            val attackerName = (electricAttacker as? Player)?.m_36316_()?.name?.lowercase(Locale.ROOT) ?: ""
            val holdsElectricItem = (electricAttacker as? Player)?.let {
                val itemPath = ForgeRegistries.ITEMS.getKey(it.m_21205_().m_41720_())?.m_135815_() ?: ""
                itemPath.contains("electric") || itemPath.contains("lightning") || itemPath.contains("vox")
            } ?: false
            val isElectricBlast = electricAttacker != null && electricAttacker.m_19880_().contains("vox_electric_blast")
            if (srcName.contains("lightning") || srcName.contains("electricity")
                || attackerName.contains("vox") || holdsElectricItem || isElectricBlast
            ) {
                // Powers go off for 1200 ticks, and the damage is set to 4.0, replacing the amount
                // so far.
                entity.getNexusData().abilitiesDisabledTicks = 1200
                entity.m_213846_(Component.m_237113_("\u00a7c\u26a1 Electricity hit you! Your powers are disabled for 1 minute. \u26a1"))
                NetworkHandler.sync(entity as ServerPlayer)
                event.amount = 4.0f
            }
        }

        // Knife holders: Second Chance prevents a lethal hit at the cost of 50 hate
        if (entity is Player && ModItems.hasKnife(entity)) {
            val data = entity.getNexusData()
            // Second Chance needs cooldown 0, no spider, and a hit that would bring health to 0 or
            // less. With 50 hate or more the hit is cancelled, health is set to 2, effects are
            // granted, 50 hate is spent and a 6000-tick cooldown is set.
            if (data.secondChanceCooldown == 0 && !data.spiderActive && entity.m_21223_() - event.amount <= 0.0f) {
                if (data.hate >= 50.0f) {
                    event.isCanceled = true
                    entity.m_21153_(2.0f)
                    entity.m_21219_()
                    entity.m_7292_(MobEffectInstance(MobEffects.f_19605_, 900, 1, false, true, true))
                    entity.m_7292_(MobEffectInstance(MobEffects.f_19617_, 600, 2, false, true, true))
                    entity.m_7292_(MobEffectInstance(MobEffects.f_19607_, 800, 0, false, true, true))
                    AbilityHandler.playSound(entity, "second_chance")
                    (entity.m_9236_() as? ServerLevel)?.let { serverLevel ->
                        NetworkHandler.sendCharaVfx(
                            serverLevel, 4, entity.m_20182_(), entity.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.42f
                        )
                    }
                    data.hate = data.hate - 50.0f
                    data.secondChanceCooldown = 6000
                    entity.m_213846_(Component.m_237113_("\u00a7d\u2728 Determination saved you! Second Chance triggered! \u2728"))
                    if (entity is ServerPlayer) {
                        NetworkHandler.sync(entity)
                    }
                    return
                }
                // With less than 50 hate only this message is sent, and the lethal hit goes on to
                // the rules below.
                entity.m_213846_(Component.m_237113_("\u00a7cSecond Chance failed! Not enough Hate (needs 50%)."))
            }
        }

        // Possession: possessor and possessed mob cannot hurt each other
        if (entity is Player) {
            val data = entity.getNexusData()
            if (data.possessedEntityId != -1) {
                val possessedAttacker = event.source.m_7639_()
                // A possessor cannot be hurt by the entity it possesses.
                if (possessedAttacker != null && possessedAttacker.m_19879_() == data.possessedEntityId) {
                    event.isCanceled = true
                    return
                }
            }
        }
        if (attacker is Player) {
            val data = attacker.getNexusData()
            // A possessor cannot hurt the entity it possesses.
            if (data.possessedEntityId == entity.m_19879_()) {
                event.isCanceled = true
                return
            }
        }
        // Possessors share a quarter of the damage their mob takes
        for (player in level.m_6907_()) {
            val data = player.getNexusData()
            if (data.possessedEntityId == entity.m_19879_()) {
                val dmg = event.amount * 0.25f
                player.m_6469_(player.m_269291_().m_269425_(), dmg)
                player.m_213846_(Component.m_237113_("\u00a7cReceived \u00a7e${String.format("%.1f", dmg)} \u00a7cdamage from possessed mob!"))
            }
        }
    }

    // --- ÚNICO TICK DE MOBS: Bruja + Vox + Posesión ---
    @SubscribeEvent
    fun onMobTick(event: LivingEvent.LivingTickEvent) {
        // Server only, for every living entity on every tick. The trapped-grid and vox sections
        // run for any entity; the possession lookup then returns early for entities nobody is
        // driving.
        val entity = event.entity
        val level = entity.level()
        if (level.isClientSide) return

        // 1. Lógica de Bruja: Rejilla Congelante
        if (entity.tags.contains("nexuspowers_trapped_grid")) {
            // The trap ends when the slow effect wears off: the tag is removed and no more damage
            // follows.
            if (!entity.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) {
                entity.removeTag("nexuspowers_trapped_grid")
            } else if (entity.tickCount % 20 == 0) { // Cada 1 segundo
                // 3 magic damage every 20 of the entity's ticks while trapped, which onLivingHurt
                // may spread to other trapped entities.
                entity.hurt(entity.damageSources().magic(), 3.0f)
                if (level is ServerLevel) {
                    val center = entity.position().add(0.0, 0.04, 0.0)
                    val coreCenter = entity.position().add(0.0, entity.bbHeight * 0.62, 0.0)
                    NetworkHandler.sendVoxVfx(level, 4, center, coreCenter, 0.52f)
                }
            }
        }

        // 2. Lógica de Vox: Meat shield
        if (entity is Mob && entity.tags.contains("vox_meat_shield")) {
            // Follows the first vox player found in the level, not a particular owner. Beyond 50
            // blocks, or with no vox player, the tag is removed.
            val vox = level.players().firstOrNull { ModItems.getActiveCharacter(it) == "vox" }
            if (vox != null && vox.position().distanceTo(entity.position()) <= 50.0) {
                // Navigates to a point 1.5 blocks ahead of where the vox player looks, at speed
                // 1.25.
                entity.navigation.moveTo(
                    vox.x + vox.lookAngle.x * 1.5,
                    vox.y,
                    vox.z + vox.lookAngle.z * 1.5,
                    1.25
                )
            } else {
                entity.removeTag("vox_meat_shield")
            }
        }

        // 2. Lógica de Vox: Patrulla Táctica
        if (entity is Mob && entity.tags.contains("vox_ally")) {
            val vox = level.players().firstOrNull { ModItems.getActiveCharacter(it) == "vox" }
            if (vox != null && vox.position().distanceTo(entity.position()) <= 50.0) {
                val currentTarget = entity.target
                // A new target is chosen only when the current one is missing, dead, the vox
                // player or another ally.
                if (currentTarget == null || !currentTarget.isAlive || currentTarget == vox || currentTarget.tags.contains("vox_ally")) {
                    // Candidates are living mobs or players within 15 that are neither vox nor
                    // allies. The first in the list is taken; with none, the ally walks back to
                    // vox.
                    val enemies = level.getEntities(entity,
                        entity.boundingBox.inflate(15.0)) {
                        it.isAlive && it != vox && !it.tags.contains("vox_ally") && (it is Mob || it is Player)
                    }
                    if (enemies.isNotEmpty()) {
                        entity.target = enemies.first() as? LivingEntity
                    } else {
                        entity.navigation.moveTo(vox.x, vox.y, vox.z, 1.25)
                    }
                }
            } else {
                entity.removeTag("vox_ally")
            }
        }

        // 3. Lógica: Cuerpo Poseído
        val driver = entity.passengers.firstOrNull() as? Player ?: return
        val data = driver.nexusData
        if (data.possessedEntityId != entity.id) return

        // 1. Matar su IA temporalmente
        if (entity is net.minecraft.world.entity.Mob) {
            // The AI target and the path are cleared on every tick, so the mob's own goals cannot
            // steer it.
            entity.setTarget(null)
            entity.navigation.stop()
        }

        // 2. Copiar la mirada del jugador
        entity.yRot = driver.yRot
        entity.xRot = driver.xRot
        entity.yRotO = driver.yRotO
        entity.xRotO = driver.xRotO
        entity.yHeadRot = driver.yHeadRot
        entity.yHeadRotO = driver.yHeadRot
        entity.yBodyRot = driver.yRot
        entity.yBodyRotO = driver.yRot

        // 3. Sincronizar el estado de SPRINTING del jugador hacia el mob
        if (entity is net.minecraft.world.entity.Mob) {
            // Step height addition is 0.4 while driven. onPlayerLoggedOut sets it back to 0.0.
            entity.getAttribute(ForgeMod.STEP_HEIGHT_ADDITION.get())?.baseValue = 0.4
            entity.isSprinting = driver.isSprinting
            // Sincronizar la Fuerza y dirección de los 4 teclados instantáneamente
            entity.xxa = data.possessStrafe
            // xxa and zza take the driver's strafe and forward input, so the mob moves as the
            // driver steers.
            entity.zza = data.possessForward

            // 4. Inyectar el salto WASD del jugador
            if (data.possessJumping) {
                // Jumping is set on or off on every tick from possessJumping. Cloud particles show
                // only when jumping from the ground.
                entity.setJumping(true)
                // Partículas de pisada al saltar
                if (entity.onGround()) {
                    if (level is ServerLevel) {
                        level.sendParticles(
                            ParticleTypes.CLOUD,
                            entity.x, entity.y, entity.z,
                            4, 0.15, 0.0, 0.15, 0.05
                        )
                    }
                }
            } else {
                entity.setJumping(false)
            }
        }

        // 5. Partículas de posesión cada 4 ticks
        if (entity.tickCount % 4 == 0 && level is ServerLevel) {
            // Particles every 4 of the mob's ticks, 0.2 above its eye height.
            val mx = entity.x
            val my = entity.eyeY + 0.2
            val mz = entity.z
            level.sendParticles(
                ParticleTypes.PORTAL,
                mx, my, mz,
                2, 0.25, 0.25, 0.25, 0.0
            )
            level.sendParticles(
                ParticleTypes.WITCH,
                mx, my, mz,
                1, 0.15, 0.15, 0.15, 0.0
            )
        }
    }
    // --- (FIN DE LÓGICA DE TICKS DE MOBS) ---

    // --- REGLAS DE TARGETING ---
    @SubscribeEvent
    fun onLivingChangeTarget(event: LivingChangeTargetEvent) {
        // The rules run in order, and each stops at its first match by clearing newTarget.
        // Possessors cannot be targeted, possessed entities cannot target, mobs of the same kind
        // ignore a possessed one, and exorcists ignore their owner.
        val newTarget = event.newTarget ?: return
        val entity = event.entity

        // 1. INMUNIDAD DEL CAZADOR POSEÍDO
        if (newTarget is Player && newTarget.nexusData.possessedEntityId != -1) {
            // A player who possesses anything cannot become a target.
            event.newTarget = null
            return
        }

        // 2. MIND CONTROL (Que los enemigos ignoren al esclavo)
        var isEntitySlave = false
        // An entity possessed by any player in the level drops whatever target it was about to
        // take.
        for (p in entity.level().players()) {
            if (p.nexusData.possessedEntityId != -1 && p.nexusData.possessedEntityId == entity.id) {
                isEntitySlave = true
                break
            }
        }
        if (isEntitySlave) {
            event.newTarget = null
            return
        }

        // 3. DOMINIO REAL (Voluntad) - Mobs de su raza pierden memoria
        var isTargetSlave = false
        for (p in entity.level().players()) {
            if (p.nexusData.possessedEntityId != -1 && p.nexusData.possessedEntityId == newTarget.id) {
                isTargetSlave = true
                break
            }
        }
        // Cleared when the types are the same, or when the attacker's class is the target's class
        // or a superclass of it. Mobs of other kinds still attack a possessed mob.
        if (isTargetSlave && (entity.type == newTarget.type || (entity is Mob && newTarget is Mob && entity::class.java.isAssignableFrom(newTarget::class.java)))) {
            event.newTarget = null
            return
        }

        // 4. EXORCISTA (no ataca a su invocador)
        if (entity.tags.contains("nexuspowers_exorcist")) {
            if (newTarget is Player) {
                val ownerTag = entity.tags.find { it.startsWith("exorcist_owner_") }
                // The owner is matched by comparing the exorcist_owner_ tag with the target's
                // string UUID.
                if (ownerTag != null && ownerTag.removePrefix("exorcist_owner_") == newTarget.stringUUID) {
                    event.newTarget = null
                    return
                }
            }

        }
    }

    /**
     * Registers the MightOfLilithCommands and TestSimulation commands, then three soul-summon
     * commands and the op-only nexuspowers tree.
     */
    @SubscribeEvent
    fun onRegisterCommands(event: RegisterCommandsEvent) {
        val dispatcher = event.dispatcher

        MightOfLilithCommands.register(dispatcher)
        TestSimulation.register(dispatcher)

        dispatcher.register(
            Commands.m_82127_("summon_soul")
                .then(
                    Commands.m_82129_("uuid", StringArgumentType.string())
                        .executes { context ->
                            val player = context.source.m_230896_() ?: return@executes 0
                            val uuidStr = StringArgumentType.getString(context, "uuid")
                            val server = player.f_8924_
                            // The argument is parsed with UUID.fromString. The command returns 1
                            // even when the target is offline or not bound to the caller; in that
                            // case nothing happens.
                            val targetUUID = UUID.fromString(uuidStr)
                            val targetPlayer = server.m_6846_().m_11259_(targetUUID)

                            // Only a soul bound to the caller, with soulOwner equal to its UUID,
                            // can be summoned.
                            if (targetPlayer != null && getNexusData(targetPlayer).soulOwner == player.m_20148_().toString()) {
                                val pos = player.m_20182_()
                                val level = targetPlayer.m_284548_()
                                val ownerLevel = player.m_284548_()
                                val departureGround = targetPlayer.m_20182_().m_82520_(0.0, 0.03, 0.0)
                                val departure = targetPlayer.m_20182_().m_82520_(0.0, targetPlayer.m_20206_() * 0.58, 0.0)
                                val arrivalGround = pos.m_82520_(0.0, 0.03, 0.0)
                                val arrival = pos.m_82520_(0.0, targetPlayer.m_20206_() * 0.58, 0.0)

                                level.m_8767_(ParticleTypes.f_123746_, targetPlayer.m_20185_(), targetPlayer.m_20186_() + 1.0, targetPlayer.m_20189_(), 20, 0.5, 0.5, 0.5, 0.05)
                                NetworkHandler.sendAlastorVfx(level, 2, departureGround, departureGround, 0.82f)
                                NetworkHandler.sendAlastorVfx(level, 0, departure, arrival, 1.28f)

                                // Departure effects use the level read before the move, and
                                // arrival effects use the caller's level.
                                targetPlayer.m_8999_(ownerLevel, pos.f_82479_, pos.f_82480_, pos.f_82481_, targetPlayer.m_146908_(), targetPlayer.m_146909_())

                                NetworkHandler.sendAlastorVfx(ownerLevel, 2, arrivalGround, arrivalGround, 1.08f)
                                NetworkHandler.sendAlastorVfx(ownerLevel, 3, arrival, arrival, 1.18f)
                                ownerLevel.m_8767_(ParticleTypes.f_123746_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 20, 0.6, 0.8, 0.6, 0.05)

                                player.m_213846_(Component.m_237113_("§aSummoned the soul of ${targetPlayer.m_36316_().name}!"))
                                targetPlayer.m_213846_(Component.m_237113_("§cYou were summoned by Alastor!"))
                            }
                            1
                        }
                )
        )

        dispatcher.register(
            Commands.m_82127_("summon_vox_soul")
                .then(
                    Commands.m_82129_("uuid", StringArgumentType.string())
                        .executes { context ->
                            val player = context.source.m_230896_() ?: return@executes 0
                            val uuidStr = StringArgumentType.getString(context, "uuid")
                            val server = player.f_8924_
                            val targetUUID = UUID.fromString(uuidStr)
                            val targetPlayer = server.m_6846_().m_11259_(targetUUID)

                            if (targetPlayer != null && getNexusData(targetPlayer).voxOwner == player.m_20148_().toString()) {
                                val pos = player.m_20182_()
                                val departureLevel = targetPlayer.m_284548_()
                                val ownerLevel = player.m_284548_()
                                // The dimension comparison and the departure point are taken
                                // before the move, and arrivalLevel is read after it, as in the
                                // vox rescue in onLivingDeath.
                                val crossesDimensions = departureLevel.m_46472_() != ownerLevel.m_46472_()
                                val departure = targetPlayer.m_20182_().m_82520_(0.0, targetPlayer.m_20206_() * 0.55, 0.0)

                                targetPlayer.m_8999_(ownerLevel, pos.f_82479_, pos.f_82480_, pos.f_82481_, targetPlayer.m_146908_(), targetPlayer.m_146909_())
                                val arrivalLevel = targetPlayer.m_284548_()
                                val arrival = targetPlayer.m_20182_().m_82520_(0.0, targetPlayer.m_20206_() * 0.55, 0.0)

                                if (crossesDimensions) {
                                    NetworkHandler.sendVoxVfx(departureLevel, 6, departure, departure, 0.90f)
                                    NetworkHandler.sendVoxVfx(arrivalLevel, 6, arrival, arrival, 0.92f)
                                    val ownerCore = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.60, 0.0)
                                    NetworkHandler.sendVoxVfx(ownerLevel, 6, ownerCore, ownerCore, 0.96f)
                                } else {
                                    NetworkHandler.sendVoxVfx(arrivalLevel, 3, departure, arrival, 1.08f)
                                    NetworkHandler.sendVoxVfx(arrivalLevel, 6, arrival, arrival, 0.92f)
                                }

                                player.m_213846_(Component.m_237113_("§aSummoned the soul of ${targetPlayer.m_36316_().name}!"))
                                targetPlayer.m_213846_(Component.m_237113_("§bYou were summoned by Vox!"))
                            }
                            1
                        }
                )
        )

        dispatcher.register(
            Commands.m_82127_("summon_husker_soul")
                .then(
                    Commands.m_82129_("uuid", StringArgumentType.string())
                        .executes { context ->
                            val player = context.source.m_230896_() ?: return@executes 0
                            val uuidStr = StringArgumentType.getString(context, "uuid")
                            val server = player.f_8924_
                            val targetUUID = UUID.fromString(uuidStr)
                            val targetPlayer = server.m_6846_().m_11259_(targetUUID)

                            // Husker souls are checked against huskerOwner, and red dust in two
                            // shades marks the arrival.
                            if (targetPlayer != null && getNexusData(targetPlayer).huskerOwner == player.m_20148_().toString()) {
                                val pos = player.m_20182_()
                                val level = targetPlayer.m_284548_()
                                val ownerLevel = player.m_284548_()
                                // This level is read before the move, for the departure burst.
                                level.m_8767_(ParticleTypes.f_123760_, targetPlayer.m_20185_(), targetPlayer.m_20186_() + 1.0, targetPlayer.m_20189_(), 20, 0.5, 0.5, 0.5, 0.05)

                                targetPlayer.m_8999_(ownerLevel, pos.f_82479_, pos.f_82480_, pos.f_82481_, targetPlayer.m_146908_(), targetPlayer.m_146909_())

                                val redDust = DustParticleOptions(Vector3f(0.8f, 0.0f, 0.0f), 1.3f)
                                val darkRedDust = DustParticleOptions(Vector3f(0.3f, 0.0f, 0.0f), 1.3f)
                                ownerLevel.m_8767_(redDust, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 30, 0.6, 0.8, 0.6, 0.02)

                                ownerLevel.m_8767_(darkRedDust, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 30, 0.6, 0.8, 0.6, 0.02)

                                ownerLevel.m_8767_(ParticleTypes.f_123760_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 20, 0.6, 0.8, 0.6, 0.05)

                                player.m_213846_(Component.m_237113_("§aSummoned the soul of ${targetPlayer.m_36316_().name}!"))
                                targetPlayer.m_213846_(Component.m_237113_("§dYou were summoned by Husker!"))
                            }
                            1
                        }
                )
        )

        // Admin commands for bars, cooldowns, and other settings
        dispatcher.register(
            Commands.m_82127_("nexuspowers")
                .requires { it.m_6761_(2) } // Requires OP level 2
                .then(
                    Commands.m_82127_("rage")
                        .then(
                            Commands.m_82129_("amount", FloatArgumentType.floatArg(0f, 100f))
                                .executes { context ->
                                    val player = context.source.m_81375_()
                                    // The argument limits the amount to 0..100, so the 200 demon
                                    // cap of alastor and vox cannot be set this way.
                                    val amount = FloatArgumentType.getFloat(context, "amount")
                                    val activeChar = ModItems.getActiveCharacter(player)

                                    when (activeChar) {
                                        "eggman" -> {
                                            getNexusData(player).eggmanChaosBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Eggman Chaos Bar to $amount%") }, true)
                                        }
                                        "husker" -> {
                                            getNexusData(player).huskerMagicBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Husker Magic Bar to $amount%") }, true)
                                        }
                                        "alastor" -> {
                                            getNexusData(player).soulBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Alastor Soul Bar to $amount%") }, true)
                                        }
                                        "vox" -> {
                                            getNexusData(player).voxElectricBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Vox Electric Bar to $amount%") }, true)
                                        }
                                        "adam" -> {
                                            getNexusData(player).adamAngelBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Adam Angel Bar to $amount%") }, true)
                                        }
                                        "mask" -> {
                                            getNexusData(player).maskToonBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet The Mask Toon Bar to $amount%") }, true)
                                        }
                                        "sans" -> {
                                            getNexusData(player).sansBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Sans Soul Bar to $amount%") }, true)
                                        }
                                        "sonic" -> {
                                            getNexusData(player).sonicBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Sonic Speed Bar to $amount%") }, true)
                                        }
                                        "lucifer" -> {
                                            getNexusData(player).luciferKingBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Lucifer King Bar to $amount%") }, true)
                                        }
                                        "charlie" -> {
                                            getNexusData(player).songBar = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Charlie Song Bar to $amount%") }, true)
                                        }
                                        else -> { // Chara fallback
                                            // Any other character, including "none", "chara",
                                            // "starline" and "trollhunter", sets hate.
                                            getNexusData(player).hate = amount
                                            NetworkHandler.sync(player)
                                            context.source.m_288197_({ Component.m_237113_("§aSet Chara Hate Bar to $amount%") }, true)
                                        }
                                    }
                                    1
                                }
                        )
                )
                .then(
                    Commands.m_82127_("cooldowns")
                        .then(
                            Commands.m_82127_("reset")
                                .executes { context ->
                                    val player = context.source.m_81375_()
                                    val data = getNexusData(player)
                                    // Reset all cooldowns
                                    for (i in 0..4) {
                                        // Indices 0 to 4 go through three indexed setters. This
                                        // reset does not touch mask, starline or trollhunter
                                        // cooldowns.
                                        data.setCooldown(i, 0)
                                        data.setAlastorCooldown(i, 0) // Alastor
                                        data.setCharlieCooldown(i, 0) // Charlie
                                    }
                                    data.charlieNotesTicks = 0
                                    data.charlieShieldTicks = 0
                                    data.charlieStrengthTicks = 0
                                    data.voxCooldown1 = 0
                                    data.voxCooldown2 = 0
                                    data.voxCooldown3 = 0
                                    data.voxCooldown4 = 0
                                    data.eggmanCooldown1 = 0
                                    data.eggmanCooldown2 = 0
                                    data.eggmanCooldown3 = 0
                                    data.eggmanCooldown4 = 0
                                    data.eggmanCooldown5 = 0
                                    data.adamCooldown1 = 0
                                    data.adamCooldown2 = 0
                                    data.adamCooldown3 = 0
                                    data.adamCooldown4 = 0
                                    data.huskerCooldown1 = 0
                                    data.huskerCooldown2 = 0
                                    data.huskerCooldown3 = 0
                                    data.huskerCooldown4 = 0
                                    data.inCardFormTicks = 0
                                    data.luciferCooldown2 = 0
                                    data.luciferCooldown4 = 0
                                    data.luciferGoldenSwordActive = false
                                    data.luciferDemonStrengthTicks = 0

                                    data.sansCooldown1 = 0
                                    data.sansCooldown2 = 0
                                    data.sansCooldown3 = 0
                                    data.sansCooldown5 = 0
                                    data.sansPowersDisabledTicks = 0
                                    data.sansLastAbilityUsed = -1
                                    data.sansLastAbilitySpamCount = 0
                                    data.sansLastAbilityUseTick = 0
                                    data.sansStillTicks = 0
                                    data.sansRechargeDelayTicks = 0

                                    data.sonicCooldown1 = 0
                                    data.sonicCooldown2 = 0
                                    data.sonicCooldown3 = 0
                                    data.sonicCooldown4 = 0
                                    data.sonicCooldown5 = 0
                                    data.sonicSuperSpeedActive = false

                                    // Chara's slash charges refill to 5.
                                    data.slashCharges = 5
                                    data.shadowMobilityTicks = 0
                                    data.shadowMobilityActive = false

                                    NetworkHandler.sync(player)
                                    context.source.m_288197_({ Component.m_237113_("§aReset all ability cooldowns and charges!") }, true)
                                    1
                                }
                        )
                )
                .then(
                    Commands.m_82127_("nocooldowns")
                        .then(
                            Commands.m_82129_("enabled", BoolArgumentType.bool())
                                .executes { context ->
                                    val player = context.source.m_81375_()
                                    val enabled = BoolArgumentType.getBool(context, "enabled")
                                    // The flag lives in NexusData, and onPlayerTick zeroes the
                                    // listed cooldowns on every tick while it is set.
                                    // onPlayerClone does not carry it over.
                                    getNexusData(player).noCooldowns = enabled

                                    // If enabling, also reset them immediately
                                    if (enabled) {
                                        getNexusData(player).slashCharges = 5
                                        for (i in 0..4) {
                                            getNexusData(player).setCooldown(i, 0)
                                            getNexusData(player).setAlastorCooldown(i, 0)
                                        }
                                        getNexusData(player).adamCooldown1 = 0
                                        getNexusData(player).adamCooldown2 = 0
                                        getNexusData(player).adamCooldown3 = 0
                                        getNexusData(player).adamCooldown4 = 0
                                        getNexusData(player).huskerCooldown1 = 0
                                        getNexusData(player).huskerCooldown2 = 0
                                        getNexusData(player).huskerCooldown3 = 0
                                        getNexusData(player).huskerCooldown4 = 0
                                        getNexusData(player).inCardFormTicks = 0
                                        getNexusData(player).luciferCooldown2 = 0
                                        getNexusData(player).luciferCooldown4 = 0
                                        getNexusData(player).luciferGoldenSwordActive = false
                                        getNexusData(player).luciferDemonStrengthTicks = 0

                                        getNexusData(player).sonicCooldown1 = 0
                                        getNexusData(player).sonicCooldown2 = 0
                                        getNexusData(player).sonicCooldown3 = 0
                                        getNexusData(player).sonicCooldown4 = 0
                                        getNexusData(player).sonicCooldown5 = 0
                                        getNexusData(player).sonicSuperSpeedActive = false
                                    }

                                    NetworkHandler.sync(player)
                                    context.source.m_288197_({ Component.m_237113_("§aNo Cooldowns mode set to: $enabled") }, true)
                                    1
                                }
                        )
                )
                .then(
                    Commands.m_82127_("spider")
                        .then(
                            Commands.m_82129_("active", BoolArgumentType.bool())
                                .executes { context ->
                                    val player = context.source.m_81375_()
                                    val active = BoolArgumentType.getBool(context, "active")
                                    // The override lasts until the chara branch recomputes
                                    // spiderActive on the next tick or the else branch clears it.
                                    getNexusData(player).spiderActive = active
                                    NetworkHandler.sync(player)
                                    context.source.m_288197_({ Component.m_237113_("§aSpider active override set to: $active") }, true)
                                    1
                                }
                        )
                )
                .then(
                    Commands.m_82127_("reload")
                        .executes { context ->
                            val player = context.source.m_81375_()
                            ModDebugConfig.load()
                            // Runs the reload command with the server's own command source, then
                            // sends ReloadResourcesPacket to the caller.
                            player.f_8924_.m_129892_().m_230957_(player.f_8924_.m_129893_(), "reload")
                            if (player != null) {
                                NetworkHandler.CHANNEL.send(
                                    PacketDistributor.PLAYER.with { player },
                                    ReloadResourcesPacket()
                                )
                            }
                            context.source.m_288197_({ Component.m_237113_("§aMod configuration, debug settings, and client resources reloaded!") }, true)
                            1
                        }
                )
        )
    }

    @SubscribeEvent
    fun onServerTick(event: TickEvent.ServerTickEvent) {
        // At the END of each server tick: ParticleScheduler, then the ooze list, then dice bombs
        // in every level.
        if (event.phase == TickEvent.Phase.END) {
            com.nexus.nexuspowers.registry.ParticleScheduler.tick()
            
            val server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer() ?: return
            com.nexus.nexuspowers.event.AlastorOozeManager.tick(server)

            server.allLevels.forEach { level ->
                for (entity in level.allEntities) {
                    // Dice bombs tick every 5 ticks and explode once they are 30 ticks old
                    if (entity is ItemEntity && entity.tags.contains("nexuspowers_dice_bomb")) {
                        // A sound whenever the age is divisible by 5. At 30 or more the bomb
                        // explodes once and is discarded.
                        val age = entity.getAge()
                        if (age % 5 == 0) {
                            level.playSound(
                                null, 
                                entity.x, entity.y, entity.z, 
                                com.nexus.nexuspowers.registry.ModSounds.PREMIUM_DARK.get(), 
                                SoundSource.PLAYERS, 
                                0.6f, 
                                1.5f
                            )
                        }

                        if (age >= 30) {
                            // The box is 7 wide and 4 tall, from 1.5 below the item to 2.5 above.
                            // Each living entity in it takes 5.0 explosion damage with the item's
                            // owner as attacker.
                            val box = AABB(
                                entity.x - 3.5, entity.y - 1.5, entity.z - 3.5,
                                entity.x + 3.5, entity.y + 2.5, entity.z + 3.5
                            )
                            val targets = level.getEntities(
                                entity,
                                box,
                                { candidate: Entity ->
                                    candidate is LivingEntity && candidate.isAlive
                                })

                            for (target in targets) {
                                if (target is LivingEntity) {
                                    target.hurt(level.damageSources().explosion(entity, entity.getOwner()), 5.0f)
                                }
                            }

                            com.nexus.nexuspowers.network.NetworkHandler.sendHuskerVfx(
                                level, 3, 
                                entity.position().add(0.0, 0.25, 0.0), entity.position(), 1.3f
                            )
                            level.playSound(
                                null, 
                                entity.x, entity.y, entity.z, 
                                com.nexus.nexuspowers.registry.ModSounds.PREMIUM_IMPACT.get(), 
                                SoundSource.PLAYERS, 
                                1.0f, 
                                1.0f
                            )

                            // Discarded after exploding, so later ticks no longer see this item.
                            entity.discard()
                        }
                    }
                }
            }
        }
    }

    /**
     * Server only. Any player in that level possessing the leaving entity has the possession
     * released and is told.
     */
    @SubscribeEvent
    fun onEntityLeaveLevel(event: net.minecraftforge.event.entity.EntityLeaveLevelEvent) {
        if (event.level.isClientSide) return
        val level = event.level
        val leavingEntity = event.entity

        for (player in level.players()) {
            val data = player.getNexusData()
            if (data.possessedEntityId == leavingEntity.id) {
                CharaCharacter.releasePossession(player)
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§ePossessed mob left the level. Possession ended."))
            }
        }
    }

    /**
     * Undoes a possession at logout: step height back to 0.0, the original move control restored,
     * riding stopped, invisibility removed and the id reset.
     */
    @SubscribeEvent
    fun onPlayerLoggedOut(event: net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent) {
        val player = event.entity as? net.minecraft.server.level.ServerPlayer ?: return
        val data = player.getNexusData()
        val possessedId = data.possessedEntityId
        
        if (possessedId != -1) {
            val possessedEnt = player.level().getEntity(possessedId)
            
            // Restore the possessed mob's step height and original move control
            if (possessedEnt is Mob) {
                possessedEnt.getAttribute(net.minecraftforge.common.ForgeMod.STEP_HEIGHT_ADDITION.get())?.setBaseValue(0.0)
                
                val currentControl = possessedEnt.getMoveControl()
                // The wrapper's original move control is written back into Mob's private
                // moveControl field by reflection.
                if (currentControl is PossessionMoveControl) {
                    net.minecraftforge.fml.util.ObfuscationReflectionHelper.setPrivateValue(
                        Mob::class.java, possessedEnt, currentControl.original, "moveControl"
                    )
                }
            }
            
            player.stopRiding()
            player.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY)
            data.possessedEntityId = -1
        }
    }

    /**
     * At login: the trollhunter hook, a one-time item gift per listed player name, a sync, and a
     * recount of owned souls for husker, alastor and vox.
     */
    @SubscribeEvent
    fun onPlayerLoggedIn(event: net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent) {
        val player = event.entity as? net.minecraft.server.level.ServerPlayer ?: return
        
        com.nexus.nexuspowers.registry.TrollhunterCharacter.onLogin(player)
        
        val serverLevel = player.serverLevel()
        val playerName = player.gameProfile.name
        // The gift record is world data, so each listed name gets its item once per world.
        val data = WorldWeaponSpawnData.get(serverLevel)
        
        // Names outside the list get no item and are not recorded, so they are checked again at
        // every login.
        if (!data.spawnedPlayers.contains(playerName)) {
            val weaponToGive: net.minecraft.world.item.ItemStack? = when (playerName) {
                "SamplePlayerA" -> {
                    val saber = net.minecraft.world.item.ItemStack(com.nexus.nexuspowers.registry.ModItems.RED_KNIFE.get())
                    // This entry's item gets MENDING at level 1 before it is given.
                    saber.enchant(net.minecraft.world.item.enchantment.Enchantments.MENDING, 1)
                    saber
                }
                "SamplePlayerB" -> net.minecraft.world.item.ItemStack(com.nexus.nexuspowers.registry.ModItems.EGGMAN_GLOVES.get())
                "SamplePlayerC" -> net.minecraft.world.item.ItemStack(com.nexus.nexuspowers.registry.ModItems.VOX_HAT.get())
                "SamplePlayerD" -> net.minecraft.world.item.ItemStack(com.nexus.nexuspowers.registry.ModItems.KEE_KEY.get())
                "SamplePlayerE" -> net.minecraft.world.item.ItemStack(com.nexus.nexuspowers.registry.ModItems.RADIO_STAFF.get())
                else -> null
            }
            
            if (weaponToGive != null) {
                player.addItem(weaponToGive)
                // The name is recorded and setDirty is called so the set gets saved.
                data.spawnedPlayers.add(playerName)
                data.setDirty()
            }
        }
        
        // Syncs before the recount; the recount syncs again only if soulsOwned changes.
        NetworkHandler.sync(player)

        // Recount the souls this player owns among the online players
        val uuidStr = player.uuid.toString()
        val myData = player.getNexusData()
        val activeChar = com.nexus.nexuspowers.registry.ModItems.getActiveCharacter(player)
        when (activeChar) {
            "husker" -> {
                // Counts online players bound to this one, so souls of offline players are not
                // counted.
                val allPlayers = player.server.playerList.players
                val ownedCount = allPlayers.count { it.getNexusData().huskerOwner == uuidStr }
                if (ownedCount != myData.soulsOwned) {
                    myData.soulsOwned = ownedCount
                    NetworkHandler.sync(player)
                }
            }
            "alastor" -> {
                val allPlayers = player.server.playerList.players
                val ownedCount = allPlayers.count { it.getNexusData().soulOwner == uuidStr }
                if (ownedCount != myData.soulsOwned) {
                    myData.soulsOwned = ownedCount
                    NetworkHandler.sync(player)
                }
            }
            "vox" -> {
                val allPlayers = player.server.playerList.players
                val ownedCount = allPlayers.count { it.getNexusData().voxOwner == uuidStr }
                if (ownedCount != myData.soulsOwned) {
                    myData.soulsOwned = ownedCount
                    NetworkHandler.sync(player)
                }
            }
        }

    }

    /**
     * When a player starts tracking another ServerPlayer, only the tracker receives that player's
     * full saveNBT in a SyncDataPacket.
     */
    @SubscribeEvent
    fun onStartTracking(event: net.minecraftforge.event.entity.player.PlayerEvent.StartTracking) {
        val target = event.target
        val player = event.entity as? net.minecraft.server.level.ServerPlayer ?: return
        if (target is net.minecraft.server.level.ServerPlayer) {
            val data = target.getNexusData()
            val tag = data.saveNBT()
            NetworkHandler.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with { player }, SyncDataPacket(target.id, tag))
        }
    }

    /**
     * Runs only outside production and only when autoRunSimulation is set.
     */
    @SubscribeEvent
    fun onServerStarted(event: ServerStartedEvent) {
        val server = event.server
        val isAutoSim = if (!FMLEnvironment.production) ModDebugConfig.settings.autoRunSimulation else false
        if (isAutoSim) {
            println("[NexusPowers Test] Triggering auto simulation from ServerStartedEvent...")
            val level = server.overworld()
            val spawnPos = level.sharedSpawnPos
            // The simulation runs around a fake player placed at the world spawn
            val profile = GameProfile(UUID.randomUUID(), "SimulationHost")
            // A fake player with a random UUID is placed at the overworld shared spawn, added to
            // the level, passed to startSimulation with 10 and 300, and discarded after that call
            // returns.
            val fakeHost = FakePlayerFactory.get(level, profile)
            fakeHost.setPos(spawnPos.x.toDouble(), spawnPos.y.toDouble(), spawnPos.z.toDouble())
            level.addNewPlayer(fakeHost)
            TestSimulation.startSimulation(level, fakeHost, 10, 300)
            fakeHost.discard()
        }
    }

    /**
     * A possessor cannot interact with entities, and no one can interact with an entity that
     * someone possesses. Both cases cancel with FAIL.
     */
    @SubscribeEvent
    fun onEntityInteract(event: net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract) {
        val player = event.entity
        val target = event.target
        val level = event.level

        if (player.getNexusData().possessedEntityId != -1) {
            event.isCanceled = true
            event.cancellationResult = net.minecraft.world.InteractionResult.FAIL
            return
        }

        for (p in level.players()) {
            if (p.getNexusData().possessedEntityId == target.id) {
                event.isCanceled = true
                event.cancellationResult = net.minecraft.world.InteractionResult.FAIL
                return
            }
        }
    }

    /**
     * The same two rules as onEntityInteract, for the position-specific interaction.
     */
    @SubscribeEvent
    fun onEntityInteractSpecific(event: net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific) {
        val player = event.entity
        val target = event.target
        val level = event.level

        if (player.getNexusData().possessedEntityId != -1) {
            event.isCanceled = true
            event.cancellationResult = net.minecraft.world.InteractionResult.FAIL
            return
        }

        for (p in level.players()) {
            if (p.getNexusData().possessedEntityId == target.id) {
                event.isCanceled = true
                event.cancellationResult = net.minecraft.world.InteractionResult.FAIL
                return
            }
        }
    }

    @SubscribeEvent
    fun onRightClickBlock(event: net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock) {
        // Possessors cannot right-click blocks.
        if (event.entity.getNexusData().possessedEntityId != -1) {
            event.isCanceled = true
            event.cancellationResult = net.minecraft.world.InteractionResult.FAIL
        } else if (!event.level.f_46443_ && event.hand == InteractionHand.MAIN_HAND && event.level.m_8055_(event.pos).m_60734_() is com.nexus.nexuspowers.block.MightOfLilithBlock) {
            // The client sends a main-hand click on the cannon as MightOfLilithInteractPacket and
            // still sends the use, so the use stops here and the cannon is used once.
            event.isCanceled = true
            event.cancellationResult = net.minecraft.world.InteractionResult.SUCCESS
        }
    }

    @SubscribeEvent
    fun onRightClickItem(event: PlayerInteractEvent.RightClickItem) {
        val player = event.entity
        val level = event.level
        
        // 1. Eggman Gloves Fuel Logic
        val offhandItem = player.m_21120_(InteractionHand.OFF_HAND)
        // With eggman gloves in the off hand, using coal or charcoal adds 20 chaos, capped at 100.
        // One item is consumed unless m_7500_ is true.
        if (ForgeRegistries.ITEMS.getKey(offhandItem.m_41720_())?.m_135815_() == "eggman_gloves") {
            val heldItem = event.itemStack
            val itemId = ForgeRegistries.ITEMS.getKey(heldItem.m_41720_())?.m_135815_()
            if (itemId == "coal" || itemId == "charcoal") {
                val data = player.getNexusData()
                if (data.eggmanChaosBar < 100f) {
                    if (!level.f_46443_) {
                        data.eggmanChaosBar = (data.eggmanChaosBar + 20f).coerceAtMost(100f)
                        if (!player.m_7500_()) heldItem.m_41774_(1)
                        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), ModSounds.PREMIUM_MAGIC.get(), SoundSource.PLAYERS, 1.0f, 1.0f)
                        if (player is ServerPlayer) NetworkHandler.sync(player)
                    }
                    // Cancelled with SUCCESS on both sides, so the item's own use does not run.
                    // With a full bar nothing here matches, and the code goes on to the possession
                    // check.
                    event.isCanceled = true
                    event.cancellationResult = InteractionResult.SUCCESS
                    return
                }
            }
        }

        // 2. Block most item use while possessing an entity
        val data = player.getNexusData()
        // -1 means nothing is possessed. Only the listed items get through; every other item
        // is cancelled with FAIL, and so is one with no registry key.
        if (data.possessedEntityId != -1) {
            val item = event.itemStack.m_41720_()
            when (ForgeRegistries.ITEMS.getKey(item)?.m_135815_()) {
                "enderman_teleport", "blood_pearl_of_teleportation", "creeper_fuse", "red_knife" -> return
            }
            event.isCanceled = true
            event.cancellationResult = InteractionResult.FAIL
        }
    }

    @SubscribeEvent
    fun onItemToss(event: ItemTossEvent) {
        val player = event.player
        val entityItem = event.entity
        val stack = entityItem.m_32055_()
        
        // Dropping the TV hat triggers a blackout whoever drops it, removes that player's
        // shockwaves within 128 and empties their electric bar.
        if (ForgeRegistries.ITEMS.getKey(stack.m_41720_())?.m_135815_() == "vox_hat") {
            val level = player.m_9236_()
            if (!level.f_46443_ && level is ServerLevel) {
                val playerPos = player.m_20182_()
                
                // Trigger Blackout
                triggerBlackout(level, playerPos)
                
                // Notify the player
                player.m_213846_(Component.m_237113_("§c⚠️ You dropped your TV Hat! All lights went out! ⚠️"))
                
                // Remove this player's active shockwaves
                val area = player.m_20191_().m_82400_(128.0)
                val shockwaves = level.m_6249_(player, area) { e -> 
                    e.m_19880_().contains("nexuspowers_shockwave") && e.m_19880_().contains("vox_owner_${player.m_20148_()}")
                }
                for (s in shockwaves) s.m_146870_()

                player.getNexusData().voxElectricBar = 0f
                NetworkHandler.sync(player as ServerPlayer)
            }
        }
    }
    
    /**
     * Blackout at a point: darkness and f_19610_ for 600 ticks for players in a 128×64×128 box,
     * then, within a sphere of radius 20, lit blocks are switched off and listed light blocks are
     * broken.
     */
    fun triggerBlackout(level: ServerLevel, center: Vec3) {
        // Select players for debuff
        val radius = 64.0
        val box = AABB(center.f_82479_ - radius, center.f_82480_ - 32.0, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + 32.0, center.f_82481_ + radius)
        // Players only, including the one at the centre.
        val entities = level.m_6249_(null, box) { it is Player }

        // Surge VFX rising above the blackout center
        val eyeCenter = center.m_82520_(0.0, 0.75, 0.0)
        NetworkHandler.sendVoxVfx(level, 2, eyeCenter, eyeCenter.m_82520_(0.0, 6.0, 0.0), 1.58f)
        NetworkHandler.sendVoxVfx(level, 6, eyeCenter, eyeCenter, 1.72f)

        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.PREMIUM_DARK.get(), SoundSource.AMBIENT, 1.5f, 0.5f)
        // The same sound is played twice at the same spot.
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, ModSounds.PREMIUM_DARK.get(), SoundSource.AMBIENT, 1.5f, 0.5f)

        for (entity in entities) {
            if (entity is Player) {
                entity.m_7292_(MobEffectInstance(MobEffects.f_216964_, 600, 0, false, false, true))
                entity.m_7292_(MobEffectInstance(MobEffects.f_19610_, 600, 0, false, false, true))
                entity.m_213846_(Component.m_237113_("§c⚡ BLACKOUT! All light sources went out for 30 seconds! ⚡"))
            }
        }

        // Search blocks for light sources and put them out
        val range = 20
        // Flooring keeps negative coordinates in their own block, so -0.5 becomes -1.
        val centerPos = BlockPos(Math.floor(center.f_82479_).toInt(), Math.floor(center.f_82480_).toInt(), Math.floor(center.f_82481_).toInt())
        
        // Loops over a 41³ cube (68921 positions) and keeps those with x²+y²+z² ≤ 400, about
        // 33500. For example, (12, 16, 0) gives exactly 400 and is included.
        for (x in -range..range) {
            for (y in -range..range) {
                for (z in -range..range) {
                    if (x*x + y*y + z*z <= range*range) {
                        val pos = centerPos.m_7918_(x, y, z)
                        val state = level.m_8055_(pos)
                        val block = state.m_60734_()

                        // Switch off anything with a lit state
                        if (state.m_61138_(BlockStateProperties.f_61443_)) {
                            // A block with the f_61443_ property is set to false if it is true.
                            // Blocks without that property are checked against the fixed list
                            // below.
                            if (state.m_61143_(BlockStateProperties.f_61443_)) {
                                level.m_7731_(pos, state.m_61124_(BlockStateProperties.f_61443_, false), 3)
                                level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 3, 0.1, 0.1, 0.1, 0.01)
                                level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, ModSounds.PREMIUM_MOTION.get(), SoundSource.BLOCKS, 0.3f, 1.5f)
                            }
                        } 
                        // Handle Torches and others
                        else if (block == Blocks.f_50681_ || block == Blocks.f_50682_ || block == Blocks.f_50081_ || 
                                 block == Blocks.f_50082_ || block == Blocks.f_50139_ || block == Blocks.f_50140_ || 
                                 block == Blocks.f_50141_ || block == Blocks.f_50386_ || block == Blocks.f_220859_ || 
                                 block == Blocks.f_220860_ || block == Blocks.f_220861_ || block == Blocks.f_50701_ || 
                                 block == Blocks.f_50144_ || block == Blocks.f_50489_ || block == Blocks.f_152475_) {
                            
                            // Listed blocks are destroyed with drops, unlike the spear impact
                            // below.
                            level.m_46961_(pos, true)
                            level.m_8767_(ParticleTypes.f_123762_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 5, 0.1, 0.1, 0.1, 0.02)
                            level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, ModSounds.PREMIUM_DARK.get(), SoundSource.BLOCKS, 0.5f, 1.2f)
                        }
                    }
                }
            }
        }
    }

    // --- Named entity-filter helpers for inline world queries -----------------

    private fun isMobAlive(e: Entity): Boolean = e is Mob && e.m_6084_()

    /**
     * Living, not the mob itself, and not a player whose active character is alastor.
     */
    private fun isOtherLivingEntity(self: Mob, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && e != self &&
        !(e is Player && ModItems.getActiveCharacter(e) == "alastor")

    /**
     * Matches the Spider class or any entity type whose registry key text contains "spider",
     * ignoring case.
     */
    private fun isSpiderType(e: Entity): Boolean =
        e is Spider ||
        ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).toString().contains("spider", ignoreCase = true)

    private fun isAliveLivingEntity(e: Entity): Boolean = e is LivingEntity && e.m_6084_()

    private fun isShockwaveTagged(shockwaveTag: String, e: Entity): Boolean =
        e.m_19880_().contains("nexuspowers_shockwave") && e.m_19880_().contains(shockwaveTag)

    /**
     * A mob counts when it is an Enemy or is already targeting this player, and m_6084_ is true.
     */
    private fun isHostileOrTargeting(player: Player, e: Entity): Boolean =
        e is Mob && (e is Enemy || e.m_5448_() == player) && e.m_6084_()

    /**
     * Excludes the player itself from nearby-player counts.
     */
    private fun isNotPlayer(player: Player, p: Player): Boolean = p != player

    private fun isOwnedEggmanMinion(ownerTag: String, e: Entity): Boolean =
        e.m_19880_().contains("nexuspowers_eggman_minion") && e.m_19880_().contains(ownerTag)

    private fun isNonMinionLiving(player: Player, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && e != player && !e.m_19880_().contains("nexuspowers_eggman_minion")

    /**
     * Casts the player to ServerPlayer to build the portal_owner_ tag.
     */
    private fun isAdamPortalOf(player: Player, e: AreaEffectCloud): Boolean =
        e.m_19880_().contains("nexuspowers_adam_portal") &&
        e.m_19880_().contains("portal_owner_${(player as ServerPlayer).m_20148_()}")

    private fun isNotExorcist(e: Entity): Boolean =
        e is LivingEntity && !e.m_19880_().contains("nexuspowers_exorcist")

    /**
     * damaged is the set of UUIDs already hit by the current burst.
     */
    private fun isUndamagedLiving(damaged: Set<*>, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && !damaged.contains(e.m_20148_())

    /**
     * Shockwaves belonging to the given victim, matched by the two tags.
     */
    private fun isVoxShockwaveOf(victim: LivingEntity, e: Entity): Boolean =
        e.m_19880_().contains("nexuspowers_shockwave") && e.m_19880_().contains("vox_owner_${(victim as Player).m_20148_()}")

    /**
     * Other living trapped-grid entities, excluding the given target.
     */
    private fun isTrappedGridOther(target: LivingEntity, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && e != target && e.m_19880_().contains("nexuspowers_trapped_grid")

    /**
     * A skeleton tagged as an exorcist and owned by the given player's UUID.
     */
    private fun isExorcistOwnedBy(owner: Entity, e: Skeleton): Boolean =
        e.m_19880_().contains("nexuspowers_exorcist") && e.m_19880_().contains("exorcist_owner_${(owner as Player).m_20148_()}")

    /**
     * Living monsters or players that are neither the vox player, the current target nor a vox
     * ally.
     */
    private fun isMobTargetCandidate(voxPlayer: Player, targetEntity: LivingEntity, e: Entity): Boolean =
        e is LivingEntity && e.m_6084_() && e != voxPlayer && e != targetEntity &&
        !e.m_19880_().contains("vox_ally") && (e is Monster || e is Player)

    /**
     * Three projectile kinds are identified by tag. For each, the impact event is cancelled and,
     * on the server, the effect is applied and the projectile discarded.
     */
    @SubscribeEvent
    fun onProjectileImpact(event: net.minecraftforge.event.entity.ProjectileImpactEvent) {
        val projectile = event.projectile

        // Handle Charlie Fireball impact
        if (projectile.m_19880_().contains("nexuspowers_charlie_fireball")) {
            // Cancelled on both sides; the area effect runs on the server only.
            event.isCanceled = true
            val level = projectile.m_9236_()
            if (!level.f_46443_) {
                val pos = projectile.m_20182_()
                val owner = projectile.m_19749_() as? Player
                (level as? net.minecraft.server.level.ServerLevel)?.let {
                    // The effect points along the projectile's motion, or straight up when the
                    // squared length of that motion is 1e-8 or less.
                    NetworkHandler.sendCharlieVfx(
                        it,
                        6,
                        pos,
                        pos.m_82549_(if (projectile.m_20184_().m_82556_() > 1e-8) projectile.m_20184_().m_82541_() else net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0)),
                        1.1f
                    )
                }
                level.m_6263_(
                    null,
                    pos.f_82479_,
                    pos.f_82480_,
                    pos.f_82481_,
                    com.nexus.nexuspowers.registry.ModSounds.PREMIUM_IMPACT.get() as net.minecraft.sounds.SoundEvent,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    1.0f,
                    1.2f
                )
                val aabb = net.minecraft.world.phys.AABB(
                    pos.f_82479_ - 3.0, pos.f_82480_ - 3.0, pos.f_82481_ - 3.0,
                    pos.f_82479_ + 3.0, pos.f_82480_ + 3.0, pos.f_82481_ + 3.0
                )
                // Living entities within a 6×6×6 box, except the owner, take 4.0 and m_7311_(100).
                // With no owner, the projectile itself stands in as attacker.
                val targets = level.m_6249_(projectile, aabb) { it is net.minecraft.world.entity.LivingEntity && it.m_6084_() && it != owner }
                targets.forEach {
                    it.m_6469_(level.m_269111_().m_269104_(projectile, owner ?: projectile), 4.0f)
                    it.m_7311_(100)
                }
                projectile.m_146870_()
            }
            return
        }

        // Handle Gaster Blaster impact
        if (projectile.m_19880_().contains("nexuspowers_gaster_blaster")) {
            event.isCanceled = true
            val level = projectile.m_9236_()
            if (!level.f_46443_ && level is net.minecraft.server.level.ServerLevel) {
                val pos = projectile.m_20182_()
                
                // Fetch owner if possible
                val ownerUuidStr = projectile.m_19880_().find { it.startsWith("nexuspowers_owner_") }?.removePrefix("nexuspowers_owner_")
                // The owner comes from a nexuspowers_owner_ tag. A missing tag or a bad UUID
                // leaves owner null, and the damage then uses m_269425_.
                val owner = ownerUuidStr?.let {
                    try {
                        level.m_46003_(java.util.UUID.fromString(it))
                    } catch (e: Exception) {
                        null
                    }
                }

                // Damage surrounding entities only
                val aabb = net.minecraft.world.phys.AABB(
                    pos.f_82479_ - 3.0, pos.f_82480_ - 3.0, pos.f_82481_ - 3.0,
                    pos.f_82479_ + 3.0, pos.f_82480_ + 3.0, pos.f_82481_ + 3.0
                )
                val targets = level.m_6249_(projectile, aabb) { it is net.minecraft.world.entity.LivingEntity && it.m_6084_() && it != owner }
                targets.forEach {
                    if (it is net.minecraft.world.entity.LivingEntity) {
                        if (owner != null) {
                            it.m_6469_(level.m_269111_().m_269075_(owner), 3.0f)
                        } else {
                            it.m_6469_(level.m_269111_().m_269425_(), 3.0f)
                        }
                    }
                }
                
                // Gaster Blaster impact visuals (Sans VFX)
                val impactAxis = if (projectile.m_20184_().m_82556_() > 1e-8) projectile.m_20184_().m_82541_() else net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0)
                NetworkHandler.sendSansVfx(level, 6, pos, pos.m_82549_(impactAxis), 1.15f)

                level.m_6263_(
                    null, 
                    pos.f_82479_, 
                    pos.f_82480_, 
                    pos.f_82481_, 
                    com.nexus.nexuspowers.registry.ModSounds.PREMIUM_MAGIC.get() as net.minecraft.sounds.SoundEvent, 
                    net.minecraft.sounds.SoundSource.PLAYERS, 
                    1.5f, 
                    0.6f
                )
                projectile.m_146870_()
            }
            return
        }

        // Handle Lucifer Angelic Spear impact
        if (projectile.m_19880_().contains("nexuspowers_angelic_spear")) {
            event.isCanceled = true
            val level = projectile.m_9236_()
            if (!level.f_46443_ && level is net.minecraft.server.level.ServerLevel) {
                val owner = projectile.m_19749_() as? Player
                val pos = projectile.m_20182_()

                // Destroy the blocks surrounding the hit block position
                val breakRadius = 2
                val blockPos = projectile.m_20183_()
                // Blocks in the 5×5×5 cube around the projectile are destroyed, skipping air and
                // blocks whose m_60800_ is negative.
                for (x in -breakRadius..breakRadius) {
                    for (y in -breakRadius..breakRadius) {
                        for (z in -breakRadius..breakRadius) {
                            val targetPos = blockPos.m_7918_(x, y, z)
                            val state = level.m_8055_(targetPos)
                            if (!state.m_60795_() && state.m_60800_(level, targetPos) >= 0.0f) {
                                level.m_46961_(targetPos, false) // Destroy without dropping items
                            }
                        }
                    }
                }

                // Erase all item entities in an area around the impact
                val eraseBox = net.minecraft.world.phys.AABB(
                    pos.f_82479_ - 3.0, pos.f_82480_ - 3.0, pos.f_82481_ - 3.0,
                    pos.f_82479_ + 3.0, pos.f_82480_ + 3.0, pos.f_82481_ + 3.0
                )
                // Item entities within 3 of the impact are discarded.
                val items = level.m_45976_(net.minecraft.world.entity.item.ItemEntity::class.java, eraseBox)
                items.forEach { it.m_146870_() }

                // AOE hit damage for entities within a 2.5 block radius
                val baseDamage = 24.0f
                // 24 damage, doubled to 48 when the owner still has demon strength time.
                val damageMultiplier = if (owner != null && owner.getNexusData().luciferDemonStrengthTicks > 0) 2.0f else 1.0f
                val finalDamage = baseDamage * damageMultiplier

                val aabb = net.minecraft.world.phys.AABB(
                    pos.f_82479_ - 2.5, pos.f_82480_ - 2.5, pos.f_82481_ - 2.5,
                    pos.f_82479_ + 2.5, pos.f_82480_ + 2.5, pos.f_82481_ + 2.5
                )
                val targets = level.m_6249_(projectile, aabb) { it is net.minecraft.world.entity.LivingEntity && it.m_6084_() && it != owner }
                targets.forEach {
                    if (it is net.minecraft.world.entity.LivingEntity) {
                        if (owner != null) {
                            // With an owner, players playing husker, alastor or vox are skipped.
                            // Without an owner, everyone in range is hit.
                            val targetChar = if (it is Player) ModItems.getActiveCharacter(it) else "none"
                            val isTargetChristian = targetChar == "husker"
                            val isTargetAlastor = targetChar == "alastor"
                            val isTargetSinful = targetChar == "vox"

                            if (isTargetChristian || isTargetAlastor || isTargetSinful) {
                                // Faction immunity - Vox, Husker, and Alastor are immune to Lucifer damage
                                return@forEach
                            }

                            it.m_6469_(level.m_269111_().m_269075_(owner), finalDamage)
                        } else {
                            it.m_6469_(level.m_269111_().m_269425_(), finalDamage)
                        }
                    }
                }
                
                // Explosive Impact
                level.m_254849_(
                    projectile, 
                    pos.f_82479_, 
                    pos.f_82480_, 
                    pos.f_82481_, 
                    3.0f,
                    net.minecraft.world.level.Level.ExplosionInteraction.NONE // Does NOT destroy world blocks
                )

                // Angelic VFX
                NetworkHandler.sendLuciferVfx(
                    level,
                    5,
                    pos,
                    pos,
                    1.5f
                )

                level.m_6263_(
                    null,
                    pos.f_82479_,
                    pos.f_82480_,
                    pos.f_82481_,
                    com.nexus.nexuspowers.registry.ModSounds.PREMIUM_IMPACT.get() as net.minecraft.sounds.SoundEvent,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    1.2f,
                    1.2f
                )
                projectile.m_146870_()
            }
        }
    }

    @SubscribeEvent
    fun onEntityJoinLevel(event: net.minecraftforge.event.entity.EntityJoinLevelEvent) {
        val entity = event.entity
        if (entity is net.minecraft.world.entity.item.ItemEntity) {
            val item = entity.m_32055_()
            val key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item.m_41720_())
            // A golden_sword item entity is refused entry to the level, so the sword cannot lie in
            // the world. The lucifer cleanup in onPlayerTick removes it from inventories.
            if (key?.m_135815_() == "golden_sword") {
                event.isCanceled = true
            }
        }
    }

    @SubscribeEvent
    fun onEntityTeleport(event: net.minecraftforge.event.entity.EntityTeleportEvent) {
        val entity = event.entity
        // Captured players cannot teleport.
        if (entity is Player && entity.m_19880_().contains("nexuspowers_lilith_captured")) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onEnderPearlTeleport(event: net.minecraftforge.event.entity.EntityTeleportEvent.EnderPearl) {
        val entity = event.entity
        // The same capture rule for ender pearl teleports.
        if (entity is Player && entity.m_19880_().contains("nexuspowers_lilith_captured")) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onChorusFruitTeleport(event: net.minecraftforge.event.entity.EntityTeleportEvent.ChorusFruit) {
        val entity = event.entity
        // The same capture rule for chorus fruit teleports.
        if (entity is Player && entity.m_19880_().contains("nexuspowers_lilith_captured")) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onDimensionTravel(event: net.minecraftforge.event.entity.EntityTravelToDimensionEvent) {
        val entity = event.entity
        // The same capture rule for travel to another dimension.
        if (entity is Player && entity.m_19880_().contains("nexuspowers_lilith_captured")) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onEntityStruckByLightning(event: net.minecraftforge.event.entity.EntityStruckByLightningEvent) {
        val entity = event.entity
        if (entity is Player) {
            // A lightning strike adds 25 to vox's electric bar, capped at 100 even in demon form.
            if (ModItems.getActiveCharacter(entity) == "vox") {
                val data = entity.getNexusData()
                data.voxElectricBar = (data.voxElectricBar + 25f).coerceAtMost(100f)
                entity.m_213846_(net.minecraft.network.chat.Component.m_237113_("§b⚡ Lightning strike charged your Electric Bar! ⚡"))
                if (entity is net.minecraft.server.level.ServerPlayer) {
                    val core = entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.58, 0.0)
                    NetworkHandler.sendVoxVfx(entity.m_284548_(), 6, core, core, 1.0f)
                    NetworkHandler.sync(entity)
                }
            }
        }
    }

    @SubscribeEvent
    fun onPlayerDrops(event: net.minecraftforge.event.entity.living.LivingDropsEvent) {
        // Only player drops are handled.
        val entity = event.entity as? Player ?: return
        val playerName = entity.m_36316_().name
        // Only two fixed player names are handled here.
        if (playerName == "VelvetHarbor" || playerName == "QuietLantern") {
            val data = entity.getNexusData()
            for (itemEntity in event.drops) {
                val stack = itemEntity.m_32055_()
                val key = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_())
                val itemPath = key?.m_135815_()
                val tag = stack.m_41783_()
                val owner = tag?.m_128461_("OwnerName") ?: ""
                
                // A drop is theirs if its OwnerName matches the player, or if it has no owner and
                // its item path is the one paired with that name.
                val isTarget = if (owner == playerName) {
                    true
                } else if (owner.isEmpty()) {
                    if (playerName == "VelvetHarbor" && itemPath == "radio_staff") true
                    else playerName == "QuietLantern" && itemPath == "red_knife"
                } else {
                    false
                }
                
                if (isTarget) {
                    // The drop gets a summonable-owner tag, and its full NBT goes to
                    // lastDroppedWeapon. With several matches the last one wins.
                    itemEntity.m_20049_("nexuspowers_summonable_owner_$playerName")
                    val tag = net.minecraft.nbt.CompoundTag()
                    stack.m_41739_(tag)
                    data.lastDroppedWeapon = tag
                    if (entity is net.minecraft.server.level.ServerPlayer) {
                        NetworkHandler.sync(entity)
                    }
                }
            }
        }
    }
}
