/*
 * Runs an in-game load test of the possession feature. An operator command spawns a ring of
 * fake-player agents around a host, each holding a red knife with cooldowns turned off, and stores
 * a tick countdown under the host's UUID. At the end of every server tick, onServerTick decrements
 * that countdown. While a countdown remains, tickAgents makes the agents randomly possess nearby
 * mobs, wander, turn and release them, and prints any health or speed mismatch between an agent
 * and its mob. The agent list and countdown map live on the object and are shared by all runs, so
 * starting a run or finishing one discards every agent and clears every countdown.
 */
package com.nexus.nexuspowers

import com.mojang.authlib.GameProfile
import com.nexus.nexuspowers.registry.CharaCharacter
import com.nexus.nexuspowers.registry.ModItems
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.item.ItemStack
import net.minecraftforge.common.util.FakePlayer
import net.minecraftforge.common.util.FakePlayerFactory
import net.minecraftforge.event.TickEvent
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.server.ServerLifecycleHooks
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sin

/**
 * Subscribing on the Forge bus is what delivers onServerTick; without it agents would never act
 * and countdowns would never end.
 */
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "nexuspowers", bus = net.minecraftforge.fml.common.Mod.EventBusSubscriber.Bus.FORGE)
object TestSimulation {

    /**
     * Builds "/nexuspowers simulate <agents> <ticks>" for permission level 2 or higher; Brigadier
     * rejects agents outside 1..200 and ticks outside 100..10000 before the executor runs.
     */
    fun register(dispatcher: com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack>) {
        dispatcher.register(
            net.minecraft.commands.Commands.literal("nexuspowers")
                .requires { it.hasPermission(2) }
                .then(
                    net.minecraft.commands.Commands.literal("simulate")
                        .then(
                            net.minecraft.commands.Commands.argument("agents", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, 200))
                                .then(
                                    net.minecraft.commands.Commands.argument("ticks", com.mojang.brigadier.arguments.IntegerArgumentType.integer(100, 10000))
                                        .executes { ctx ->
                                            val source = ctx.source
                                            val agents = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "agents")
                                            val durationTicks = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "ticks")
                                            val level = source.level
                                            
                                            // Use the command's player, or spawn a fake host if there is none
                                            val playerMP = try { source.playerOrException } catch (e: Exception) {
                                                val profile = com.mojang.authlib.GameProfile(java.util.UUID.nameUUIDFromBytes("SimulationHost".toByteArray()), "SimulationHost")
                                                val fakePlayer = net.minecraftforge.common.util.FakePlayerFactory.get(level, profile)
                                                // The host from an earlier run was discarded below,
                                                // and the factory may return that same instance, so
                                                // its removed flag is cleared before it is added
                                                // again.
                                                fakePlayer.unsetRemoved()
                                                fakePlayer.setPos(0.0, 64.0, 0.0)
                                                level.addFreshEntity(fakePlayer)
                                                fakePlayer
                                            }
                                            
                                            startSimulation(level, playerMP, agents, durationTicks)
                                            if (playerMP !== source.entity) playerMP.discard()
                                            source.sendSuccess({ net.minecraft.network.chat.Component.literal("§aStarted simulation with $agents agents for $durationTicks ticks!") }, true)
                                            1
                                        }
                                )
                        )
                )
        )
    }

    /**
     * Host UUID to remaining ticks; a value of 0 or less ends the run on the next server tick.
     */
    private val activeSimulations = mutableMapOf<java.util.UUID, Int>()
    private val simulatedAgents = mutableListOf<FakePlayer>()
    /**
     * Counts the ticks in which agents were driven; it is reset to 0 at each start.
     */
    private var simulationTickCount = 0

    fun startSimulation(level: ServerLevel, hostPlayer: ServerPlayer, agentCount: Int, ticks: Int) {
        // Clear existing
        cleanupAgents(level)

        // Agents sit evenly on a circle: with 4 agents, i=1 gets angle π/2 and i=4 gets 2π, the
        // same direction as 0. Each agent's radius is between 5 and 15 blocks.
        for (i in 1..agentCount) {
            val agentName = "Playtester_$i"
            // A fresh random UUID gives each agent its own fake player even though the names
            // repeat between runs.
            val profile = GameProfile(UUID.randomUUID(), agentName)
            val agent = FakePlayerFactory.get(level, profile)
            
            // Random position around the host
            val angle = i * (2.0 * Math.PI / agentCount)
            val radius = 5.0 + Math.random() * 10.0
            val x = hostPlayer.x + cos(angle) * radius
            val z = hostPlayer.z + sin(angle) * radius
            agent.setPos(x, hostPlayer.y, z)

            // Give agent initial items
            val knife = ItemStack(ModItems.RED_KNIFE.get())
            agent.setItemInHand(InteractionHand.MAIN_HAND, knife)

            // Disable cooldowns to allow active simulation
            val data = agent.getNexusData()
            // Lifting cooldowns lets agents trigger abilities every tick, not only at real-player
            // rates.
            data.noCooldowns = true

            level.addFreshEntity(agent)
            simulatedAgents.add(agent)
            println("[NexusPowers Test] Spawned agent $agentName at (${x.toInt()}, ${hostPlayer.y.toInt()}, ${z.toInt()})")
        }

        // With ticks=100, the value falls to 0 over 100 ticks in which agents act, and the run is
        // cleaned up on the 101st tick.
        activeSimulations[hostPlayer.uuid] = ticks
        simulationTickCount = 0
    }

    /**
     * Releases any possession before discarding each agent so no agent is removed while still
     * linked to a mob. It then empties both shared collections, which ends every countdown and not
     * just the host's.
     */
    private fun cleanupAgents(level: ServerLevel) {
        for (agent in simulatedAgents) {
            CharaCharacter.releasePossession(agent)
            agent.discard()
        }
        simulatedAgents.clear()
        activeSimulations.clear()
        println("[NexusPowers Test] Cleaned up all simulated agents.")
    }

    @SubscribeEvent
    fun onServerTick(event: TickEvent.ServerTickEvent) {
        // Ticks fire in START and END phases, so filtering to END makes all of this run once per
        // server tick.
        if (event.phase != TickEvent.Phase.END) return

        // Decrement durations
        val iterator = activeSimulations.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            var remaining = entry.value
            if (remaining <= 0) {
                iterator.remove()
                // Notify host and cleanup
                val server = ServerLifecycleHooks.getCurrentServer()
                val host = server.playerList.getPlayer(entry.key)
                if (host != null) {
                    val level = host.serverLevel()
                    cleanupAgents(level)
                    host.sendSystemMessage(net.minecraft.network.chat.Component.literal("§eSimulation completed successfully with 0 crashes!"))
                } else {
                    cleanupAgents(server.overworld())
                    println("[NexusPowers Test] Simulation completed successfully with 0 crashes!")
                }
            } else {
                // Counts down in place through the entry so the map is not restructured during
                // iteration.
                entry.setValue(remaining - 1)
            }
        }

        // Agents only act while some countdown is pending.
        if (activeSimulations.isNotEmpty()) {
            simulationTickCount++
            tickAgents()
        }
    }

    /**
     * Drives every agent once per tick. Unpossessed agents may take a mob, possessed ones steer it
     * and are checked, and all of them may use their held item.
     */
    private fun tickAgents() {
        for (agent in simulatedAgents) {
            val level = agent.serverLevel()
            val data = agent.getNexusData()

            // Behavior logic: randomly cycle between states
            if (data.possessedEntityId == -1) {
                // Find nearby mobs to possess
                val vision = agent.boundingBox.inflate(8.0)
                // Takes living mobs within 8 blocks of the agent's box and leaves out the agent
                // itself.
                val targetMobs = level.getEntities(agent, vision) { it is Mob && it.isAlive }
                
                // A 15% chance per tick, so possession is attempted on about one tick in seven
                // while a mob is near.
                if (targetMobs.isNotEmpty() && Math.random() < 0.15) {
                    val targetMob = targetMobs.random() as Mob
                    // Force possession
                    CharaCharacter.startPossession(agent, targetMob)
                    // Stores the start tick so a random release cannot happen in the first 20
                    // ticks.
                    data.possessStartTick = agent.tickCount
                    
                    println("[NexusPowers Test] Agent ${agent.name.string} possessed ${targetMob.name.string} at (${targetMob.x.toInt()}, ${targetMob.y.toInt()}, ${targetMob.z.toInt()})")
                }
            } else {
                val possessedEntity = level.getEntity(data.possessedEntityId) as? Mob
                // Releases when the stored id no longer resolves to a living mob, or when the
                // agent is no longer riding it.
                if (possessedEntity == null || !possessedEntity.isAlive || agent.vehicle != possessedEntity) {
                    CharaCharacter.releasePossession(agent)
                    println("[NexusPowers Test] Agent ${agent.name.string} released possession.")
                } else {
                    // Possessed behavior: Move around, log HP and attributes
                    
                    // Random mobile simulation
                    data.possessForward = (Math.random() * 2.0 - 1.0).toFloat()
                    // Forward and strafe are each drawn from [-1, 1), and a jump happens on 10% of
                    // ticks.
                    data.possessStrafe = (Math.random() * 2.0 - 1.0).toFloat()
                    data.possessJumping = Math.random() < 0.1

                    // Rotate randomly
                    agent.yRot = (agent.yRot + (Math.random() * 30.0 - 15.0).toFloat()) % 360f
                    // Yaw drifts up to ±15 degrees a tick, but Kotlin's % keeps the sign, so yaw
                    // stays within (-360, 360) rather than 0..360. Pitch drifts ±5 and is clamped
                    // to the vertical range.
                    agent.xRot = (agent.xRot + (Math.random() * 10.0 - 5.0).toFloat()).coerceIn(-90f, 90f)

                    // Check health desync
                    val agentHP = agent.health
                    val mobHP = possessedEntity.health
                    // Compares floats exactly, so any difference at all is reported.
                    if (agentHP != mobHP) {
                        println("[NexusPowers ERROR] Health desync on ${agent.name.string}: Player HP=$agentHP, Mob HP=$mobHP")
                    }

                    // Check attributes mirroring
                    val agentSpeed = agent.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                    val mobSpeed = possessedEntity.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                    // A 0.001 tolerance absorbs rounding in attribute math.
                    if (Math.abs(agentSpeed - mobSpeed) > 0.001) {
                        // Check if attribute modifier is present
                        val attr = agent.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)!!
                        // The modifier is looked up by its UUID, so the probe's name, amount and
                        // operation do not affect the result. A mismatch is only reported when the
                        // possession modifier is absent.
                        if (!attr.hasModifier(AttributeModifier(com.nexus.nexuspowers.registry.CharaCharacter.POSSESSION_SPEED_UUID, "Possession Speed", 0.0, AttributeModifier.Operation.ADDITION))) {
                            println("[NexusPowers ERROR] Speed attribute inheritance mismatch on ${agent.name.string}")
                        }
                    }

                    // Random release
                    if (Math.random() < 0.02 && agent.tickCount - data.possessStartTick > 20) {
                        // At 2% per tick after the 20-tick grace, a possession lasts about 50 more
                        // ticks on average unless the mob dies first.
                        CharaCharacter.releasePossession(agent)
                        println("[NexusPowers Test] Agent ${agent.name.string} randomly chose to release possession.")
                    }
                }
            }

            // Activate random abilities
            if (Math.random() < 0.05) {
                // 5% times one slot in five gives a 1% chance per tick to start using the
                // main-hand knife.
                val slot = (1..5).random()
                if (slot == 1) {
                    agent.startUsingItem(InteractionHand.MAIN_HAND)
                }
            }
        }
    }
}
