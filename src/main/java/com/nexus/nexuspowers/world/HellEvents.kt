/*
 * Sends qualifying player deaths to the Hell dimension and brings them back after a second death.
 * On death, onQualifyingDeath arms a transit ticket, or an escape if the player is already in
 * Hell, in HellTransitSavedData and empties the equipped identity weapon. On respawn, onRespawn
 * reads that shared record, teleports the player, gives back a copy of the weapon and only then
 * consumes the record. onDimensionTravel admits players into Hell only while a ticket is pending,
 * and onPlayerTick keeps them within a radius of the origin. Chunk loads in Hell are queued so
 * that onServerTick populates at most one of them per tick.
 */
package com.nexus.nexuspowers.world

import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.registry.ModItems
import java.util.concurrent.ConcurrentLinkedQueue
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.Level
import net.minecraftforge.event.TickEvent
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent
import net.minecraftforge.event.entity.living.LivingDeathEvent
import net.minecraftforge.event.entity.player.PlayerEvent
import net.minecraftforge.event.level.ChunkEvent
import net.minecraftforge.eventbus.api.EventPriority
import net.minecraftforge.eventbus.api.SubscribeEvent
import net.minecraftforge.fml.common.Mod
import top.theillusivec4.curios.api.CuriosApi

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object HellEvents {

    /**
     * LOWEST priority runs this after handlers of higher priority have seen the death. The Hell
     * check comes before the Heaven and identity checks, so any player who dies inside Hell arms
     * an escape, whatever their identity.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onQualifyingDeath(event: LivingDeathEvent) {
        val player = event.entity as? ServerPlayer ?: return
        val identity = ModItems.getActiveCharacter(player)
        val weapon = identityWeapon(player, identity)
        if (player.level().dimension() == HellDimension.KEY) {
            HellTransitSavedData.get(player.server).armEscape(player.uuid, weapon)
            // Zeroing the count empties the equipped stack in place; it runs after armEscape,
            // which receives the stack while it still holds its count.
            if (!weapon.isEmpty) weapon.count = 0
            return
        }
        // Deaths in Heaven never arm a ticket, and neither do identities outside
        // ALLOWED_IDENTITIES.
        if (player.level().dimension() == HeavenDimension.KEY) return
        if (identity !in HellDimension.ALLOWED_IDENTITIES) return
        HellTransitSavedData.get(player.server).arm(player.uuid, identity, weapon)
        if (!weapon.isEmpty) weapon.count = 0
    }

    /**
     * Unknown identities map to EMPTY, so nothing is stored or zeroed for them.
     */
    private fun identityWeapon(player: ServerPlayer, identity: String): ItemStack = when (identity) {
        "alastor" -> ModItems.getEquippedRadioStaff(player)
        "vox" -> ModItems.getEquippedVoxHat(player)
        "husker" -> ModItems.getEquippedTopHat(player)
        "chara" -> ModItems.getEquippedKnife(player)
        "charlie" -> ModItems.getEquippedKeeKey(player)
        // Lucifer falls back to the golden sword when no apple staff is equipped.
        "lucifer" -> ModItems.getEquippedAppleStaff(player).takeIf { !it.isEmpty }
            ?: ModItems.getEquippedGoldenSword(player)
        else -> ItemStack.EMPTY
    }

    /**
     * Holds chunk positions packed by ChunkPos.toLong. It is shared by onChunkLoad and
     * onServerTick, and a chunk that loads several times is queued once per load.
     */
    private val pendingCityChunks = ConcurrentLinkedQueue<Long>()

    @SubscribeEvent
    fun onChunkLoad(event: ChunkEvent.Load) {
        val level = event.level as? ServerLevel ?: return
        if (level.dimension() != HellDimension.KEY) return
        // Queued here and populated at the end of a later server tick.
        pendingCityChunks += event.chunk.pos.toLong()
    }

    @SubscribeEvent
    fun onServerTick(event: TickEvent.ServerTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        val level = event.server.getLevel(HellDimension.KEY) ?: return
        // Only one entry is taken per tick, so a backlog of N loads needs N ticks to drain. While
        // the Hell level is absent, the queue is not drained at all.
        val packedPos = pendingCityChunks.poll() ?: return
        val chunkX = ChunkPos.getX(packedPos)
        val chunkZ = ChunkPos.getZ(packedPos)
        // Only chunks that are currently loaded are populated; others are skipped.
        val chunk = level.chunkSource.getChunkNow(chunkX, chunkZ) ?: return
        HellCityGeneratorV3.populate(level, chunk)
    }

    /**
     * Pulls players in Hell back inside a 9940-block radius around the origin.
     */
    @SubscribeEvent
    fun onPlayerTick(event: TickEvent.PlayerTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        val player = event.player as? ServerPlayer ?: return
        if (player.level().dimension() != HellDimension.KEY) return
        // For example, at x 12000 and z 9000 the distance is 15000 and the scale is about 0.6627.
        // The player moves to about x 7952 and z 5964, which lies on the boundary circle, with the
        // same height and direction kept.
        val distance = Math.hypot(player.x, player.z)
        val maxDistance = 9940.0
        if (distance <= maxDistance) return
        val scale = maxDistance / distance
        player.teleportTo(player.serverLevel(), player.x * scale, player.y, player.z * scale, player.yRot, player.xRot)
        player.sendSystemMessage(
            Component.literal("§4The walls of Hell permit no world beyond them."),
            true
        )
    }

    /**
     * Blocks travel into Hell unless the player holds a pending transit ticket.
     */
    @SubscribeEvent
    fun onDimensionTravel(event: EntityTravelToDimensionEvent) {
        // peek leaves the ticket in place. Entities that are not players pass, because the cast
        // returns early.
        if (event.dimension != HellDimension.KEY) return
        val player = event.entity as? ServerPlayer ?: return
        if (HellTransitSavedData.get(player.server).peek(player.uuid) == null) {
            event.isCanceled = true
        }
    }

    @SubscribeEvent
    fun onRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        val player = event.entity as? ServerPlayer ?: return
        val transitData = HellTransitSavedData.get(player.server)

        // A second death in Hell returns the player to the Overworld.
        val escapeWeapon = transitData.consumeEscape(player.uuid)
        // The escape check runs first, so an escape record wins over any ticket the same player
        // might hold.
        if (escapeWeapon != null) {
            val overworld = player.server.overworld()
            // A player who is already in the Overworld is not moved. The offsets centre the player
            // on the spawn block and put them just above it.
            if (player.level().dimension() != Level.OVERWORLD) {
                val spawn = overworld.sharedSpawnPos
                player.teleportTo(overworld, spawn.x + 0.5, spawn.y + 0.1, spawn.z + 0.5,
                    player.yRot, player.xRot)
            }
            // escapeWeapon is a saved tag that ItemStack.of rebuilds. An empty tag becomes EMPTY,
            // which restoreIdentityWeapon ignores.
            restoreIdentityWeapon(player, if (escapeWeapon.isEmpty) ItemStack.EMPTY else ItemStack.of(escapeWeapon))
            player.fallDistance = 0.0f
            // Grants at least 80 ticks of invulnerability and never shortens a longer one that is
            // already active.
            player.invulnerableTime = maxOf(player.invulnerableTime, 80)
            // Sets the title timings in ticks: 10 to fade in, 55 to stay and 20 to fade out.
            player.connection.send(ClientboundSetTitlesAnimationPacket(10, 55, 20))
            player.connection.send(ClientboundSetTitleTextPacket(Component.literal("§6§lHELL RELEASED YOU")))
            player.connection.send(ClientboundSetSubtitleTextPacket(Component.literal("§7Death cannot imprison the same soul twice")))
            player.sendSystemMessage(Component.literal("§8[§4Hell§8] §aYour second death returned you to the Overworld."))
            NetworkHandler.sync(player)
            return
        }

        // Players with neither an escape nor a ticket respawn normally.
        val ticket = transitData.peek(player.uuid) ?: return

        val hell = player.server.getLevel(HellDimension.KEY)
        // When the Hell level cannot be found, the weapon is returned and the ticket consumed, so
        // the player is not left holding a ticket that cannot be used.
        if (hell == null) {
            restoreIdentityWeapon(player, ticket.weaponStack())
            transitData.consume(player.uuid)
            player.sendSystemMessage(Component.literal("§cHell could not be opened. The dimension datapack is unavailable."))
            return
        }
        // Chunk 0,0 holds the arrival point. It is populated and cleared before the teleport so
        // the player lands on prepared ground.
        val arrivalChunk = hell.getChunk(0, 0)
        HellCityGeneratorV3.populate(hell, arrivalChunk)
        HellCityGeneratorV3.clearArrival(hell)

        // The ticket is only consumed once the player has actually arrived in Hell.
        player.teleportTo(hell, 0.5, 64.05, 0.5, 180.0f, 0.0f)
        // If the teleport did not land in Hell, the ticket stays in place and peek finds it again
        // on the next respawn.
        if (player.level().dimension() != HellDimension.KEY) {
            player.sendSystemMessage(Component.literal("§cHell rejected the crossing; your death ticket was preserved for recovery."))
            return
        }
        player.fallDistance = 0.0f
        player.invulnerableTime = maxOf(player.invulnerableTime, 80)
        // Returns the identity weapon that was taken at death.
        restoreIdentityWeapon(player, ticket.weaponStack())
        transitData.consume(player.uuid)

        player.connection.send(ClientboundSetTitlesAnimationPacket(15, 70, 25))
        player.connection.send(ClientboundSetTitleTextPacket(Component.literal("§4§lWELCOME TO HELL")))
        player.connection.send(ClientboundSetSubtitleTextPacket(Component.literal("§dPENTAGRAM CITY  §8•  §6PRIDE RING")))
        player.sendSystemMessage(Component.literal("§8[§4Hell§8] §cDeath recognized your power. There is no portal back."))
        hell.playSound(null, player.blockPosition(), SoundEvents.f_12287_, SoundSource.PLAYERS, 1.0f, 0.62f)
        NetworkHandler.sync(player)
    }

    /**
     * Empty stacks and stacks the player already carries are skipped, so repeated restores do not
     * duplicate the weapon. If the inventory is full, the copy is dropped at the player's position
     * instead.
     */
    private fun restoreIdentityWeapon(player: ServerPlayer, preserved: ItemStack) {
        if (preserved.isEmpty || alreadyCarries(player, preserved)) return
        val restored = preserved.copy()
        val weaponName = restored.hoverName.string
        if (!player.inventory.add(restored)) player.drop(restored, false)
        // Pushes the inventory change to the client right away.
        player.containerMenu.broadcastChanges()
        player.sendSystemMessage(Component.literal(
            if (player.level().dimension() == HellDimension.KEY) "§6Your $weaponName followed your soul into Hell."
            else "§6Your $weaponName returned to you."
        ))
    }

    /**
     * Searches the main inventory, armour, offhand and then the Curios slots. runCatching turns
     * any failure from the Curios lookup into false.
     */
    private fun alreadyCarries(player: ServerPlayer, stack: ItemStack): Boolean =
        player.inventory.items.any { candidate -> isExactCopy(stack, candidate) } ||
            player.inventory.armor.any { candidate -> isExactCopy(stack, candidate) } ||
            player.inventory.offhand.any { candidate -> isExactCopy(stack, candidate) } ||
            runCatching {
                CuriosApi.getCuriosHelper().findEquippedCurio(
                    { candidate -> isExactCopy(stack, candidate) }, player
                ).isPresent
            }.getOrDefault(false)

    /**
     * Matches on item and tags only, so stacks of different counts still count as a copy.
     */
    private fun isExactCopy(stack: ItemStack, candidate: ItemStack): Boolean =
        !candidate.isEmpty && ItemStack.isSameItemSameTags(candidate, stack)
}
