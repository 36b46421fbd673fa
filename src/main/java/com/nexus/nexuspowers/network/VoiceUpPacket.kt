/*
 * Relays a client's captured voice to other players on the server thread, choosing one of three
 * routes from the sender's active character and broadcast flags. A Vox sender with broadcast on is
 * replayed from every TV position saved for the dimension. An Alastor sender with broadcast on is
 * replayed from note blocks and jukeboxes near players, with occasional particle pulses. Otherwise
 * nearby players hear it from the speaker's eyes. Both broadcast routes give each block its own
 * source id, so clients play each one as a separate stream, and the companion's scan cache and VFX
 * ticks are shared by all packets.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.block.VoxTvSavedData
import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.registry.ModItems

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.function.Supplier

import kotlin.math.cos
import kotlin.math.sin

import net.minecraft.core.BlockPos
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.resources.ResourceKey
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkEvent
import net.minecraftforge.network.PacketDistributor

/**
 * Carries raw PCM bytes and their sample rate from the speaking client; the server never alters
 * the audio, only decides where listeners hear it from.
 */
class VoiceUpPacket(
    val pcmBytes: ByteArray,
    val sampleRate: Int,
) {
    companion object {
        /**
         * These three fields hold the last block scan, which is reused until it is 200 ticks old
         * or a different dimension asks for it; a single cache serves every level, so alternating
         * dimensions forces a rescan each time.
         */
        private var broadcastCache: List<BlockPos> = emptyList()
        private var cacheTime: Long = -999L
        private var cacheDimension: ResourceKey<Level>? = null

        // Last tick on which Alastor broadcast VFX was emitted, per speaker.
        private val alastorBroadcastVfxTicks = HashMap<UUID, Long>()

        /**
         * Returns true only on the first call for a speaker in a given tick, so several voice
         * packets in one tick emit at most one pulse round; a later tick overwrites the stored
         * value.
         */
        private fun shouldEmitAlastorBroadcastVfx(speaker: UUID, tick: Long): Boolean {
            val last = alastorBroadcastVfxTicks[speaker]
            if (last == tick) return false
            alastorBroadcastVfxTicks[speaker] = tick
            return true
        }

        /**
         * Example: a scan at game time 1000 is returned unchanged for a call at 1150, while a call
         * at 1200 rescans; each player's box reaches 48 blocks horizontally and is clamped
         * vertically to the build limits.
         */
        fun findBroadcastBlocks(level: ServerLevel): List<BlockPos> {
            val gameTime = level.gameTime
            if (level.dimension() == cacheDimension && gameTime - cacheTime < 200) return broadcastCache

            val noteBlock = Blocks.NOTE_BLOCK
            val jukebox = Blocks.JUKEBOX
            val results = ArrayList<BlockPos>()
            val seen = HashSet<Long>()
            val R = 48
            // Scan a bounded box around each player, stopping at 64 blocks found.
            for (player in level.players()) {
                val cx = player.blockX
                val cy = player.blockY
                val cz = player.blockZ
                val minY = (cy - R).coerceAtLeast(level.minBuildHeight)
                val maxY = (cy + R).coerceAtMost(level.maxBuildHeight - 1)
                val min = BlockPos(cx - R, minY, cz - R)
                val max = BlockPos(cx + R, maxY, cz + R)
                for (pos in BlockPos.betweenClosed(min, max)) {
                    val block = level.getBlockState(pos).block
                    if (block === noteBlock || block === jukebox) {
                        val key = pos.asLong()
                        // The seen set drops positions found again where two players' boxes
                        // overlap.
                        if (seen.add(key)) {
                            // The copy is needed because betweenClosed hands out one mutable
                            // position that changes on every iteration.
                            results.add(pos.immutable())
                            if (results.size >= 64) break
                        }
                    }
                }
                // The inner break only leaves the current player's box; this check stops the
                // remaining players, so the list holds at most 64 positions.
                if (results.size >= 64) break
            }
            broadcastCache = results
            cacheTime = gameTime
            cacheDimension = level.dimension()
            return results
        }
    }

    /**
     * Reads the fields in the same order encode writes them, the byte array first and then the
     * int.
     */
    constructor(buf: FriendlyByteBuf) : this(
        buf.readByteArray(),
        buf.readInt(),
    )

    fun encode(buf: FriendlyByteBuf) {
        buf.writeByteArray(pcmBytes)
        buf.writeInt(sampleRate)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val sender = context.sender ?: return@enqueueWork
            val pos = sender.position()
            val uuid = sender.uuid
            // The eye height is added so the proximity packet places the voice at the speaker's
            // head rather than the feet.
            val eyeY = pos.y + sender.eyeHeight
            val level = sender.serverLevel()

            val activeChar = ModItems.getActiveCharacter(sender)
            // Vox broadcast: relay the voice as a point source from every registered TV in this dimension.
            val playerData = sender.getNexusData()
            if (activeChar == "vox" && playerData.voxBroadcastActive) {
                val tvBp = VoxTvSavedData.get(level)
                val dimId = level.dimension().location().toString()
                // A dimension with no saved entry yields an empty set, which falls through to the
                // later routes.
                val tvPositions = tvBp.tvPositions[dimId] ?: emptySet()
                if (tvPositions.isNotEmpty()) {
                    for (broadcastPos in tvPositions) {
                        val bx = broadcastPos.x + 0.5
                        val by = broadcastPos.y + 0.5
                        val bz = broadcastPos.z + 0.5
                        // Example: a block at x=1, y=2, z=3 gives (1 shl 32) xor (3 shl 16) xor 2
                        // = 4295163906.
                        val blockSeed = (broadcastPos.x.toLong() shl 32) xor (broadcastPos.z.toLong() shl 16) xor broadcastPos.y.toLong()
                        // Keeps the speaker's high bits and xors the low bits with the block seed,
                        // so each block gets a distinct stream id while speakerUUID stays the real
                        // player.
                        val blockUUID = UUID(uuid.mostSignificantBits, uuid.leastSignificantBits xor blockSeed)
                        val packet = VoiceDownPacket(uuid, bx, by, bz, pcmBytes, sampleRate, blockUUID)
                        // Every other player in the level receives the packet regardless of range;
                        // each client then applies its own distance gain from the block's
                        // position.
                        for (player in level.players()) {
                            if (player.uuid != uuid) {
                                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
                            }
                        }
                    }
                    // The proximity relay is skipped only when at least one TV exists.
                    return@enqueueWork // Skip the normal proximity relay
                }
            }

            // Alastor broadcast: relay the voice from nearby Note Blocks / Jukeboxes.
            if (activeChar == "alastor" && playerData.alastorBroadcastActive) {
                val broadcastBlocks = findBroadcastBlocks(level)
                if (broadcastBlocks.isNotEmpty()) {
                    // The decision is made once, before the loop, so every block shares it for
                    // this packet.
                    val emitBroadcastVfx = shouldEmitAlastorBroadcastVfx(uuid, level.gameTime)
                    for (broadcastPos in broadcastBlocks) {
                        val bx = broadcastPos.x + 0.5
                        val by = broadcastPos.y + 0.5
                        val bz = broadcastPos.z + 0.5
                        val blockSeed = (broadcastPos.x.toLong() shl 32) xor (broadcastPos.z.toLong() shl 16) xor broadcastPos.y.toLong()
                        // Adding the seed staggers which tick of the 40-tick cycle each block
                        // pulses on.
                        if (emitBroadcastVfx && (level.gameTime + blockSeed) % 40L == 0L) {
                            // Occasional pulse above each broadcast block, staggered by its position.
                            val source = Vec3(bx, broadcastPos.y + 1.02, bz)
                            // Example: seed 4295163906 has low 16 bits of 2, giving a theta near
                            // 0.0002 rad; bits 16 to 23 are 3, which raises the target by about
                            // 0.01.
                            val theta = ((blockSeed and 0xFFFF).toDouble() / 65535.0) * Math.PI * 2.0
                            val target = source.add(cos(theta) * 0.72, 1.45 + ((blockSeed ushr 16) and 0xFF).toDouble() / 255.0 * 0.85, sin(theta) * 0.72)
                            NetworkHandler.sendAlastorVfx(level, 2, source, source, 0.52f)
                            NetworkHandler.sendAlastorVfx(level, 0, source.add(0.0, 0.16, 0.0), target, 0.58f)
                        }

                        val blockUUID = UUID(uuid.mostSignificantBits, uuid.leastSignificantBits xor blockSeed)
                        val packet = VoiceDownPacket(uuid, bx, by, bz, pcmBytes, sampleRate, blockUUID)
                        for (player in level.players()) {
                            if (player.uuid != uuid) {
                                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
                            }
                        }
                    }
                    return@enqueueWork // Skip the normal proximity relay
                }
            }

            // Normal player voice chat range
            val packet = VoiceDownPacket(uuid, pos.x, eyeY, pos.z, pcmBytes, sampleRate)
            val range = 64.0
            // The inflated point box is a 128-block cube centred on the speaker's feet, and a
            // listener counts if any part of their bounding box touches it.
            val aabb = AABB(pos.x, pos.y, pos.z, pos.x, pos.y, pos.z).inflate(range)
            for (player in level.players()) {
                if (player.uuid != uuid && player.boundingBox.intersects(aabb)) {
                    NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with { player }, packet)
                }
            }
        }
        context.setPacketHandled(true)
    }
}
