package com.nexus.nexuspowers.event

import com.mojang.authlib.GameProfile
import com.nexus.nexuspowers.ModDebugConfig
import com.nexus.nexuspowers.TestSimulation
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.network.SyncDataPacket
import com.nexus.nexuspowers.registry.CharaCharacter
import net.minecraft.sounds.SoundSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.phys.AABB
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.server.ServerStartedEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import net.minecraftforge.fml.loading.FMLEnvironment
import java.util.UUID

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object ModEvents {

    @SubscribeEvent
    fun onServerTick(event: TickEvent.ServerTickEvent) {
        // Only the END phase does the work, so each server tick runs this once and not twice.
        if (event.phase == TickEvent.Phase.END) {
            com.nexus.nexuspowers.registry.ParticleScheduler.tick()
            
            // The particle scheduler ticks even when no server is reachable. Everything after this
            // line needs a server.
            val server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer() ?: return
            com.nexus.nexuspowers.event.AlastorOozeManager.tick(server)

            server.allLevels.forEach { level ->
                for (entity in level.allEntities) {
                    // Dice bombs tick every 5 ticks and explode once they are 30 ticks old
                    if (entity is ItemEntity && entity.tags.contains("nexuspowers_dice_bomb")) {
                        // The bomb's item age is its clock. The sound plays at ages 0, 5, 10 … 30,
                        // so seven beeps before it goes off.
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

                        // This fires on the first tick the age reaches 30. The discard below stops
                        // it from firing again on later ticks.
                        if (age >= 30) {
                            // The box is 7 wide on x and z around the bomb. It reaches 1.5 below
                            // and 2.5 above it, so it leans toward targets standing over the bomb.
                            val box = AABB(
                                entity.x - 3.5, entity.y - 1.5, entity.z - 3.5,
                                entity.x + 3.5, entity.y + 2.5, entity.z + 3.5
                            )
                            // Passing the bomb as the first argument leaves it out of its own
                            // results. The predicate keeps only living entities that are still
                            // alive.
                            val targets = level.getEntities(
                                entity,
                                box,
                                { candidate: Entity ->
                                    candidate is LivingEntity && candidate.isAlive
                                })

                            for (target in targets) {
                                // The query returns Entity, so this check is what allows hurt() on
                                // a LivingEntity.
                                if (target is LivingEntity) {
                                    // The bomb is the direct cause and its owner is the credited
                                    // attacker. 5.0 damage is two and a half hearts before armor.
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

                            entity.discard()
                        }
                    }
                }
            }
        }
    }

    @SubscribeEvent
    fun onEntityLeaveLevel(event: net.minecraftforge.event.entity.EntityLeaveLevelEvent) {
        // Possession is tracked on the server, so client-side leave events are ignored.
        if (event.level.isClientSide) return
        val level = event.level
        val leavingEntity = event.entity

        for (player in level.players()) {
            val data = player.getNexusData()
            // A possession is matched by entity id, and -1 means the player possesses nothing.
            if (data.possessedEntityId == leavingEntity.id) {
                CharaCharacter.releasePossession(player)
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§ePossessed mob left the level. Possession ended."))
            }
        }
    }

    @SubscribeEvent
    fun onPlayerLoggedOut(event: net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent) {
        val player = event.entity as? net.minecraft.server.level.ServerPlayer ?: return
        val data = player.getNexusData()
        val possessedId = data.possessedEntityId
        
        // With no possession there is nothing to undo.
        if (possessedId != -1) {
            // This may be null if the mob is no longer in the level. In that case only the
            // player's own state is reset.
            val possessedEnt = player.level().getEntity(possessedId)
            
            // Restore the possessed mob's step height and original move control
            if (possessedEnt is Mob) {
                // Setting the base value to 0.0 removes the step height addition given during
                // possession.
                possessedEnt.getAttribute(net.minecraftforge.common.ForgeMod.STEP_HEIGHT_ADDITION.get())?.setBaseValue(0.0)
                
                val currentControl = possessedEnt.getMoveControl()
                if (currentControl is PossessionMoveControl) {
                    // moveControl is a private field of Mob, so the wrapped original controller is
                    // put back by reflection.
                    net.minecraftforge.fml.util.ObfuscationReflectionHelper.setPrivateValue(
                        Mob::class.java, possessedEnt, currentControl.original, "moveControl"
                    )
                }
            }
            
            player.stopRiding()
            player.removeEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY)
            // The id is cleared last, after the mob and the player have both been restored.
            data.possessedEntityId = -1
        }
    }

    @SubscribeEvent
    fun onPlayerLoggedIn(event: net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent) {
        val player = event.entity as? net.minecraft.server.level.ServerPlayer ?: return
        
        com.nexus.nexuspowers.registry.TrollhunterCharacter.onLogin(player)
        
        val serverLevel = player.serverLevel()
        val playerName = player.gameProfile.name
        val data = WorldWeaponSpawnData.get(serverLevel)
        
        // Each player name gets a gift only once per world. The record lives in saved data keyed
        // by the name.
        if (!data.spawnedPlayers.contains(playerName)) {
            val weaponToGive: net.minecraft.world.item.ItemStack? = when (playerName) {
                "SamplePlayerA" -> {
                    val saber = net.minecraft.world.item.ItemStack(com.nexus.nexuspowers.registry.ModItems.RED_KNIFE.get())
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
                // A name is recorded only when it actually received an item, so names with no
                // match are checked again at every login.
                data.spawnedPlayers.add(playerName)
                // Without setDirty the spawnedPlayers change would not be written to disk.
                data.setDirty()
            }
        }
        
        // The first sync always runs. Another sync follows only if the soul count below changes.
        NetworkHandler.sync(player)

        // Recount the souls this player owns among the online players
        val uuidStr = player.uuid.toString()
        val myData = player.getNexusData()
        val activeChar = com.nexus.nexuspowers.registry.ModItems.getActiveCharacter(player)
        when (activeChar) {
            "husker" -> {
                val allPlayers = player.server.playerList.players
                // This counts only players who are online now, and the joining player is included.
                // Owners who are offline are not counted.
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

    @SubscribeEvent
    fun onStartTracking(event: net.minecraftforge.event.entity.player.PlayerEvent.StartTracking) {
        val target = event.target
        val player = event.entity as? net.minecraft.server.level.ServerPlayer ?: return
        if (target is net.minecraft.server.level.ServerPlayer) {
            val data = target.getNexusData()
            val tag = data.saveNBT()
            // The tracked player's data goes to the tracking player alone, so that player sees the
            // target's current state.
            NetworkHandler.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with { player }, SyncDataPacket(target.id, tag))
        }
    }

    @SubscribeEvent
    fun onServerStarted(event: ServerStartedEvent) {
        val server = event.server
        // The auto simulation can only run in a non-production environment.
        val isAutoSim = if (!FMLEnvironment.production) ModDebugConfig.settings.autoRunSimulation else false
        if (isAutoSim) {
            println("[NexusPowers Test] Triggering auto simulation from ServerStartedEvent...")
            val level = server.overworld()
            val spawnPos = level.sharedSpawnPos
            // The simulation runs around a fake player placed at the world spawn
            val profile = GameProfile(UUID.randomUUID(), "SimulationHost")
            val fakeHost = FakePlayerFactory.get(level, profile)
            fakeHost.setPos(spawnPos.x.toDouble(), spawnPos.y.toDouble(), spawnPos.z.toDouble())
            // Adding the fake player puts it in the level's player list like a joined player.
            level.addNewPlayer(fakeHost)
            TestSimulation.startSimulation(level, fakeHost, 10, 300)
        }
    }

    @SubscribeEvent
    fun onEntityInteract(event: net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract) {
        val player = event.entity
        val target = event.target
        val level = event.level

        // A player who is possessing a mob cannot interact with entities.
        if (player.getNexusData().possessedEntityId != -1) {
            event.isCanceled = true
            event.cancellationResult = net.minecraft.world.InteractionResult.FAIL
            return
        }

        // No one may interact with a mob that any player in this level is possessing.
        for (p in level.players()) {
            if (p.getNexusData().possessedEntityId == target.id) {
                event.isCanceled = true
                event.cancellationResult = net.minecraft.world.InteractionResult.FAIL
                return
            }
        }
    }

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
        // Block right-clicks are blocked too while a player is possessing a mob.
        if (event.entity.getNexusData().possessedEntityId != -1) {
            event.isCanceled = true
            event.cancellationResult = net.minecraft.world.InteractionResult.FAIL
        }
    }
}
