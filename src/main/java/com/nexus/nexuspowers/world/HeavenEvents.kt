/*
 * Forge event handlers that carry players into and out of the heaven dimension. A player who dies
 * outside heaven and hell with an allowed active character gets a ticket in HeavenTransitSavedData
 * holding their identity weapon, and the original stack is emptied; dying inside heaven arms an
 * escape instead. On respawn an escape is handled first and returns the player to the overworld;
 * otherwise a pending ticket prepares the arrival chunks, teleports the player into heaven and
 * restores the weapon. Server ticks populate queued heaven chunks and tick the gate.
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
import net.minecraftforge.registries.ForgeRegistries
import top.theillusivec4.curios.api.CuriosApi

@Mod.EventBusSubscriber(modid = "nexuspowers", bus = Mod.EventBusSubscriber.Bus.FORGE)
object HeavenEvents {

    /**
     * Runs at lowest priority, after other handlers on the Forge bus; deaths of non-players are
     * ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onDeath(event: LivingDeathEvent) {
        val player = event.entity as? ServerPlayer ?: return
        // A death inside heaven arms an escape whatever the character is, passing the identity
        // weapon, or EMPTY when none is found.
        if (player.serverLevel().dimension() == HeavenDimension.KEY) {
            val character = ModItems.getActiveCharacter(player)
            val brandedWeapon = identityWeapon(player, character)
            val data = HeavenTransitSavedData.get(player.server)
            data.armEscape(player.uuid, brandedWeapon)
            // Setting the count to 0 empties the live stack in its slot, after armEscape has
            // received it.
            if (!brandedWeapon.isEmpty) brandedWeapon.count = 0
            return
        }

        if (player.serverLevel().dimension() == HellDimension.KEY) return

        val character = ModItems.getActiveCharacter(player)
        if (character !in HeavenDimension.ALLOWED_IDENTITIES) return

        val weapon = identityWeapon(player, character)
        val data = HeavenTransitSavedData.get(player.server)
        data.arm(player.uuid, character, weapon)
        // Empty the original stack once it has been handed to the transit data.
        if (!weapon.isEmpty) weapon.count = 0
    }

    /**
     * Three identities search by registry path, one uses the guitar lookup in ModItems, and any
     * other string gives EMPTY.
     */
    private fun identityWeapon(player: ServerPlayer, identity: String): ItemStack = when (identity) {
        "eggman" -> equippedByPath(player, "eggman_gloves")
        "adam" -> ModItems.getEquippedGuitar(player)
        "sans" -> equippedByPath(player, "blue_eye")
        "sonic" -> equippedByPath(player, "speed_shoes")
        else -> ItemStack.EMPTY
    }

    /**
     * Returns the live stack rather than a copy, so callers can empty it in place; main inventory,
     * armor and offhand are searched in that order, matching on the path alone in any namespace,
     * before the Curios slots.
     */
    private fun equippedByPath(player: ServerPlayer, path: String): ItemStack {
        fun matches(stack: ItemStack): Boolean =
            ForgeRegistries.ITEMS.getKey(stack.item)?.path == path
        player.inventory.let { inventory ->
            for (stack in inventory.items + inventory.armor + inventory.offhand) {
                if (matches(stack)) return stack
            }
        }
        // Any Throwable from the Curios call is swallowed and treated as no match.
        return try {
            val equipped = CuriosApi.getCuriosHelper().findEquippedCurio(::matches, player)
            if (equipped.isPresent) equipped.get().right else ItemStack.EMPTY
        } catch (_: Throwable) { ItemStack.EMPTY }
    }

    /**
     * Packed chunk positions from load events, drained on the server tick; a chunk that loads
     * twice is queued twice.
     */
    private val pendingChunks = ConcurrentLinkedQueue<Long>()

    @SubscribeEvent
    fun onChunkLoad(event: ChunkEvent.Load) {
        val level = event.level as? ServerLevel ?: return
        if (level.dimension() != HeavenDimension.KEY) return
        // toLong packs x and z into one long, which onServerTick splits again with getX and getZ.
        pendingChunks.add(event.chunk.pos.toLong())
    }

    @SubscribeEvent
    fun onServerTick(event: TickEvent.ServerTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        // While heaven isn't loaded the queue is not drained. At one chunk per tick, a backlog of
        // 40 takes 40 ticks, and a chunk unloaded before its turn is dropped unpopulated.
        val heaven = event.server.getLevel(HeavenDimension.KEY) ?: return
        // Populate at most one pending chunk per tick
        pendingChunks.poll()?.let { packed ->
            // Only populate the chunk if it is still loaded
            heaven.chunkSource.getChunkNow(ChunkPos.getX(packed), ChunkPos.getZ(packed))?.let { chunk ->
                HeavenCityGenerator.populate(heaven, chunk)
            }
        }
        HeavenGateController.tick(heaven)
    }

    @SubscribeEvent
    fun onDimensionTravel(event: EntityTravelToDimensionEvent) {
        // Non-player entities are never blocked; a player gets in only while peek finds a pending
        // ticket.
        if (event.dimension != HeavenDimension.KEY) return
        val player = event.entity as? ServerPlayer ?: return
        val data = HeavenTransitSavedData.get(player.server)
        if (data.peek(player.uuid) == null) event.isCanceled = true
    }

    @SubscribeEvent
    fun onRespawn(event: PlayerEvent.PlayerRespawnEvent) {
        val player = event.entity as? ServerPlayer ?: return
        val data = HeavenTransitSavedData.get(player.server)
        // An armed escape wins over a ticket; it yields the saved weapon as a CompoundTag for
        // ItemStack.of, and an empty tag means no weapon.
        data.consumeEscape(player.uuid)?.let { preservedWeapon ->
            val overworld = player.server.overworld()
            // A player already respawning in the overworld keeps that spawn point; anyone else
            // goes to the shared spawn, centred on the block.
            if (player.serverLevel().dimension() != Level.OVERWORLD) {
                val spawn = overworld.sharedSpawnPos
                player.teleportTo(overworld, spawn.x + 0.5, spawn.y + 0.15, spawn.z + 0.5, player.yRot, player.xRot)
            }
            val restored = if (preservedWeapon.isEmpty) ItemStack.EMPTY else ItemStack.of(preservedWeapon)
            restoreWeapon(player, restored)
            player.fallDistance = 0f
            // At least 80 ticks of invulnerability, never shortening a longer value already set.
            player.invulnerableTime = maxOf(player.invulnerableTime, 80)
            player.connection.send(ClientboundSetTitlesAnimationPacket(10, 55, 20))
            player.connection.send(ClientboundSetTitleTextPacket(Component.literal("§b§lHEAVEN RETURNED YOU")))
            player.connection.send(ClientboundSetSubtitleTextPacket(Component.literal("§7The living world calls your soul home")))
            NetworkHandler.sync(player)
            return
        }

        val ticket = data.peek(player.uuid) ?: return
        val heaven = player.server.getLevel(HeavenDimension.KEY)
        // If heaven can't be loaded, the weapon is returned and the ticket consumed, so it is not
        // retried on the next respawn.
        if (heaven == null) {
            restoreWeapon(player, ticket.weaponStack())
            data.consume(player.uuid)
            player.sendSystemMessage(Component.literal("§cHeaven could not be opened; your equipment was restored."))
            return
        }

        // Populate the chunks around the arrival point before teleporting.
        for (dx in -2..2) for (dz in 0..2) HeavenCityGenerator.populate(
            heaven, heaven.getChunk(dx, dz))
        HeavenCityGenerator.clearArrival(heaven)
        HeavenGateController.onArrival(heaven)

        player.teleportTo(heaven, HeavenDimension.ARRIVAL.x + 0.5,
            HeavenDimension.ARRIVAL.y + 0.10, HeavenDimension.ARRIVAL.z + 0.5, 180f, 0f)
        // If the teleport didn't move the player into heaven, the ticket stays pending and the
        // weapon isn't restored.
        if (player.serverLevel().dimension() != HeavenDimension.KEY) return

        player.fallDistance = 0f
        player.invulnerableTime = maxOf(player.invulnerableTime, 100)
        restoreWeapon(player, ticket.weaponStack())
        data.consume(player.uuid)
        player.connection.send(ClientboundSetTitlesAnimationPacket(15, 75, 25))
        player.connection.send(ClientboundSetTitleTextPacket(Component.literal("§6§lWELCOME TO HEAVEN")))
        player.connection.send(ClientboundSetSubtitleTextPacket(Component.literal("§bTHE GOLDEN THRESHOLD  §7•  §dCELESTIAL CITY")))
        heaven.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
            SoundSource.PLAYERS, 1.3f, 1.35f)
        player.sendSystemMessage(Component.literal("§7[§6Heaven§7] §bThe gate remains open for one minute. The Heaven Anchor can return you home."))

        NetworkHandler.sync(player)
    }

    /**
     * Gives a copy of preserved unless it is empty or a stack of the same item and tags is already
     * carried; with a full inventory the copy is dropped at the player instead.
     */
    private fun restoreWeapon(player: ServerPlayer, preserved: ItemStack) {
        if (preserved.isEmpty || alreadyCarries(player, preserved)) return
        val toGive = preserved.copy()
        // Read the name first; adding to the inventory empties the stack.
        val name = toGive.hoverName.string
        if (!player.inventory.add(toGive)) player.drop(toGive, false)
        player.containerMenu.broadcastChanges()
        player.sendSystemMessage(Component.literal("§6Your $name crossed the threshold with you."))
    }

    /**
     * Matches on item and tags, ignoring count, across inventory, armor and offhand, then Curios
     * slots; a Curios failure counts as not carried.
     */
    private fun alreadyCarries(player: ServerPlayer, stack: ItemStack): Boolean {
        fun same(candidate: ItemStack): Boolean = !candidate.isEmpty && ItemStack.isSameItemSameTags(candidate, stack)
        val inventory = player.inventory
        if ((inventory.items + inventory.armor + inventory.offhand).any(::same)) return true
        return try {
            CuriosApi.getCuriosHelper().findEquippedCurio(::same, player).isPresent
        } catch (_: Throwable) {
            false
        }
    }
}
