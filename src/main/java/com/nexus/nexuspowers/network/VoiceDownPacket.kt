package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.voice.VoiceAcoustics
import com.nexus.nexuspowers.voice.VoicePlayback

import java.util.UUID
import java.util.function.Supplier

import net.minecraft.client.Minecraft
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.network.NetworkEvent

/**
 * Sent from the server to listening clients. Carries PCM audio plus the speaker's world position.
 * Each client computes its own distance gain and environment acoustics from the listener's eyes,
 * which is why the speaker's position is sent instead of pre-processed audio.
 */
class VoiceDownPacket(
    id: UUID,
    val x: Double,
    val y: Double,
    val z: Double,
    val pcmBytes: ByteArray,
    val sampleRate: Int,
    /** Identity of the playback stream. Differs from speakerUUID for derived sources (e.g. broadcast blocks). */
    val sourceId: UUID = id,
) {
    /** The speaking player's UUID. */
    val speakerUUID: UUID = id

    constructor(buf: FriendlyByteBuf) : this(
        buf.readUUID(),
        buf.readDouble(), buf.readDouble(), buf.readDouble(),
        buf.readByteArray(),
        buf.readInt(),
        buf.readUUID(),
    )

    fun encode(buf: FriendlyByteBuf) {
        buf.writeUUID(speakerUUID)
        buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z)
        buf.writeByteArray(pcmBytes)
        buf.writeInt(sampleRate)
        buf.writeUUID(sourceId)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork { handleClient() }
        context.setPacketHandled(true)
    }

    private fun handleClient() {
        val mc = Minecraft.getInstance()
        val listener = mc.player ?: return
        val level = mc.level ?: return

        // Distance attenuation: 3/dist falloff, faded linearly to silence between 3 and 32 blocks
        val listenerPos = listener.position().add(0.0, listener.eyeHeight.toDouble(), 0.0)
        val speakerPos = Vec3(x, y, z)
        val dist = listenerPos.distanceTo(speakerPos).toFloat()

        val distGain = when {
            dist <= 3.0f -> 1.0f
            dist >= 32.0f -> 0.0f
            else -> {
                // Linear falloff from 3.0 to 32.0
                val relativeFalloff = 3.0f / dist
                val linearMultiplier = (32.0f - dist) / (32.0f - 3.0f)
                (relativeFalloff * linearMultiplier).coerceIn(0.0f, 1.0f)
            }
        }

        // Environment acoustics between listener and speaker.
        val voxel = VoiceAcoustics.compute(level, listenerPos, speakerPos)
        val gain = (distGain * voxel.voxelGain).coerceIn(0f, 1f)

        VoicePlayback.feed(
            sourceId, x.toFloat(), y.toFloat(), z.toFloat(),
            pcmBytes, gain,
            sampleRate,
        )
        VoicePlayback.updateReverb(voxel)
    }
}
