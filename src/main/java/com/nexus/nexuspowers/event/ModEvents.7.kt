package com.nexus.nexuspowers.event

import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.nexus.nexuspowers.ModDebugConfig
import com.nexus.nexuspowers.TestSimulation
import com.nexus.nexuspowers.command.MightOfLilithCommands
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.network.ReloadResourcesPacket
import com.nexus.nexuspowers.registry.ModItems
import java.util.UUID
import net.minecraft.commands.Commands
import net.minecraft.core.particles.DustParticleOptions
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.network.chat.Component
import net.minecraftforge.event.RegisterCommandsEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.network.PacketDistributor
import org.joml.Vector3f

/**
 * Registered on the FORGE bus because RegisterCommandsEvent is posted there, not on the mod bus; a
 * MOD subscriber would never see it.
 */
@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object ModEvents {

    @SubscribeEvent
    fun onRegisterCommands(event: RegisterCommandsEvent) {
        val dispatcher = event.dispatcher

        // The other command sets register on the same dispatcher before the roots below.
        MightOfLilithCommands.register(dispatcher)
        TestSimulation.register(dispatcher)

        // The three summon roots carry no permission requirement; the owner check inside each is
        // the only thing limiting who can move whom.
        dispatcher.register(
            Commands.m_82127_("summon_soul")
                .then(
                    Commands.m_82129_("uuid", StringArgumentType.string())
                        .executes { context ->
                            val player = context.source.m_230896_() ?: return@executes 0
                            val uuidStr = StringArgumentType.getString(context, "uuid")
                            val server = player.f_8924_
                            // A string that is not a valid UUID throws here, so the command errors
                            // instead of reaching the return value below.
                            val targetUUID = UUID.fromString(uuidStr)
                            val targetPlayer = server.m_6846_().m_11259_(targetUUID)

                            // The stored owner is compared as text against the caller's UUID
                            // string, so soulOwner must hold the UUID in UUID.toString form or the
                            // check never matches.
                            if (targetPlayer != null && getNexusData(targetPlayer).soulOwner == player.m_20148_().toString()) {
                                // The caller's position is the arrival point; the target is moved
                                // onto it exactly, with no offset.
                                val pos = player.m_20182_()
                                val level = targetPlayer.m_284548_()
                                // Ground effects sit 0.03 above the feet so they are not buried in
                                // the block surface.
                                val departureGround = targetPlayer.m_20182_().m_82520_(0.0, 0.03, 0.0)
                                // Body-level effects use 0.58 of the target's height, e.g. a
                                // height of 1.8 gives 1.044 above the feet.
                                val departure = targetPlayer.m_20182_().m_82520_(0.0, targetPlayer.m_20206_() * 0.58, 0.0)
                                val arrivalGround = pos.m_82520_(0.0, 0.03, 0.0)
                                val arrival = pos.m_82520_(0.0, targetPlayer.m_20206_() * 0.58, 0.0)

                                // Departure effects are emitted before the move, while the target
                                // still stands at the old spot.
                                level.m_8767_(ParticleTypes.f_123746_, targetPlayer.m_20185_(), targetPlayer.m_20186_() + 1.0, targetPlayer.m_20189_(), 20, 0.5, 0.5, 0.5, 0.05)
                                NetworkHandler.sendAlastorVfx(level, 2, departureGround, departureGround, 0.82f)
                                NetworkHandler.sendAlastorVfx(level, 0, departure, arrival, 1.28f)

                                // Departure and arrival points were computed before this call
                                // because moving the target changes its position.
                                targetPlayer.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_)

                                NetworkHandler.sendAlastorVfx(level, 2, arrivalGround, arrivalGround, 1.08f)
                                NetworkHandler.sendAlastorVfx(level, 3, arrival, arrival, 1.18f)
                                level.m_8767_(ParticleTypes.f_123746_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 20, 0.6, 0.8, 0.6, 0.05)

                                player.m_213846_(Component.m_237113_("§aSummoned the soul of ${targetPlayer.m_36316_().name}!"))
                                targetPlayer.m_213846_(Component.m_237113_("§cYou were summoned by Alastor!"))
                            }
                            // Returns 1 whether or not a target was found and owned; only a source
                            // without a player yields 0.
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

                            // Same flow as the Alastor summon, but checked against voxOwner.
                            if (targetPlayer != null && getNexusData(targetPlayer).voxOwner == player.m_20148_().toString()) {
                                val pos = player.m_20182_()
                                // Both levels are read before the move so a change of dimension
                                // can be detected.
                                val departureLevel = targetPlayer.m_284548_()
                                val ownerLevel = player.m_284548_()
                                val crossesDimensions = departureLevel.m_46472_() != ownerLevel.m_46472_()
                                // Body-level point at 0.55 of the target's height, read before the
                                // move.
                                val departure = targetPlayer.m_20182_().m_82520_(0.0, targetPlayer.m_20206_() * 0.55, 0.0)

                                targetPlayer.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_)
                                // Read again after the move, since the target may now be in the
                                // owner's level.
                                val arrivalLevel = targetPlayer.m_284548_()
                                val arrival = targetPlayer.m_20182_().m_82520_(0.0, targetPlayer.m_20206_() * 0.55, 0.0)

                                // A two-point effect can only be sent to one level, so across
                                // dimensions each side gets its own single-point burst instead of
                                // one connecting effect.
                                if (crossesDimensions) {
                                    NetworkHandler.sendVoxVfx(departureLevel, 6, departure, departure, 0.90f)
                                    NetworkHandler.sendVoxVfx(arrivalLevel, 6, arrival, arrival, 0.92f)
                                    // The owner's marker uses 0.60 of the owner's own height, not
                                    // the target's.
                                    val ownerCore = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.60, 0.0)
                                    NetworkHandler.sendVoxVfx(ownerLevel, 6, ownerCore, ownerCore, 0.96f)
                                } else {
                                    // Same dimension: one effect from departure to arrival, then a
                                    // burst at the arrival point.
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

                            if (targetPlayer != null && getNexusData(targetPlayer).huskerOwner == player.m_20148_().toString()) {
                                val pos = player.m_20182_()
                                val level = targetPlayer.m_284548_()
                                // This level is read before the move, and all particles in this
                                // command go to it.
                                level.m_8767_(ParticleTypes.f_123760_, targetPlayer.m_20185_(), targetPlayer.m_20186_() + 1.0, targetPlayer.m_20189_(), 20, 0.5, 0.5, 0.5, 0.05)

                                targetPlayer.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_)

                                // Two dust colours, red at 0.8 and dark red at 0.3, both at scale
                                // 1.3, layered over the same spot.
                                val redDust = DustParticleOptions(Vector3f(0.8f, 0.0f, 0.0f), 1.3f)
                                val darkRedDust = DustParticleOptions(Vector3f(0.3f, 0.0f, 0.0f), 1.3f)
                                level.m_8767_(redDust, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 30, 0.6, 0.8, 0.6, 0.02)

                                level.m_8767_(darkRedDust, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 30, 0.6, 0.8, 0.6, 0.02)

                                level.m_8767_(ParticleTypes.f_123760_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 20, 0.6, 0.8, 0.6, 0.05)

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
                                    // The argument type already limits the value to 0 through 100,
                                    // so no clamp is applied here.
                                    val amount = FloatArgumentType.getFloat(context, "amount")
                                    // The bar that gets set depends on the caller's active
                                    // character at the moment the command runs.
                                    val activeChar = ModItems.getActiveCharacter(player)

                                    when (activeChar) {
                                        "eggman" -> {
                                            getNexusData(player).eggmanChaosBar = amount
                                            // Each branch syncs right after writing so the client
                                            // bar shows the new value.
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
                                            // Any character not listed above, including none,
                                            // writes the hate bar.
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
                                    // Clears the cooldowns, timers and toggles of every character,
                                    // not only the active one.
                                    val data = getNexusData(player)
                                    // Reset all cooldowns
                                    for (i in 0..4) {
                                        // Indices 0 through 4, five slots each, are cleared for
                                        // the indexed cooldown sets.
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
                                    // This field is set to -1 rather than 0, unlike the other Sans
                                    // fields.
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

                                    // Charges are restored to 5, not cleared to 0.
                                    data.slashCharges = 5
                                    data.shadowMobilityTicks = 0
                                    data.shadowMobilityActive = false

                                    // One sync after all writes, so the client receives the whole
                                    // reset at once.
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
                                    // Disabling only clears the flag; existing cooldowns are left
                                    // as they are.
                                    getNexusData(player).noCooldowns = enabled

                                    // If enabling, also reset them immediately
                                    if (enabled) {
                                        // Enabling clears only the fields listed here; Charlie,
                                        // Vox, Eggman and Sans cooldowns keep running until they
                                        // expire.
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

                                    // Synced in both the enable and disable cases.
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
                                    // Sets the stored flag directly, whatever the active
                                    // character.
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
                            // The mod's debug config is loaded first, so the server reload that
                            // follows runs with the new settings.
                            ModDebugConfig.load()
                            // Runs the server's own reload command through its command handler, as
                            // if it had been typed.
                            player.f_8924_.m_129892_().m_230957_(player.f_8924_.m_129893_(), "reload")
                            if (player != null) {
                                // The resource reload packet goes only to the calling player;
                                // other connected clients are not told to reload.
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

}
