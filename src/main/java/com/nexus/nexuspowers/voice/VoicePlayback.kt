/*
 * Streams mono 16-bit PCM voice chunks into one OpenAL source per speaker UUID, placed at a world
 * position, with an optional reverb shared by every source through a single EFX slot. feed
 * initializes on first use, creates a speaker the first time an ID appears, reclaims played
 * buffers, uploads the chunk into one free buffer and restarts the source if it ran dry. tick
 * destroys speakers that have not been fed recently, and shutdown frees every source, buffer and
 * effect object. updateReverb retunes the one shared effect, so all speakers hear the same room.
 */
package com.nexus.nexuspowers.voice

import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.lwjgl.openal.AL10
import org.lwjgl.openal.AL11
import org.lwjgl.openal.ALC10
import org.lwjgl.openal.EXTEfx
import org.lwjgl.system.MemoryUtil

object VoicePlayback {

    /**
     * bufs keeps every buffer name so they can all be deleted; free holds only those not queued on
     * src; lastSeen is set by feed and read by tick.
     */
    private data class Speaker(
        val src: Int,
        val bufs: IntArray,
        val free: ArrayDeque<Int>,
        var lastSeen: Long = System.currentTimeMillis(),
    )

    /**
     * A source never has more than four chunks queued; when none are free, feed drops the new
     * chunk.
     */
    private const val NUM_BUFFERS = 4
    private const val INACTIVE_MS = 3000L

    private val speakers = ConcurrentHashMap<UUID, Speaker>()

    private var efxSlot = 0
    private var efxEffect = 0
    /**
     * When false, no speaker gets an aux send and updateReverb does nothing.
     */
    var efxAvailable = false; private set

    private var ready = false

    /**
     * ready is set before the try, so a failed EFX setup is not retried; playback still works with
     * efxAvailable false.
     */
    fun initialize() {
        if (ready) return
        ready = true

        try {
            val ctx = ALC10.alcGetCurrentContext()
            val dev = ALC10.alcGetContextsDevice(ctx)
            efxAvailable = ALC10.alcIsExtensionPresent(dev, "ALC_EXT_EFX")

            if (efxAvailable) {
                efxSlot   = EXTEfx.alGenAuxiliaryEffectSlots()
                efxEffect = EXTEfx.alGenEffects()
                EXTEfx.alEffecti(efxEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB)
                EXTEfx.alEffectf(efxEffect, EXTEfx.AL_REVERB_DENSITY, 0.8f)
                EXTEfx.alEffectf(efxEffect, EXTEfx.AL_REVERB_DIFFUSION, 0.8f)
                EXTEfx.alEffectf(efxEffect, EXTEfx.AL_REVERB_GAIN, 0.15f)
                EXTEfx.alEffectf(efxEffect, EXTEfx.AL_REVERB_DECAY_TIME, 0.5f)
                EXTEfx.alAuxiliaryEffectSloti(efxSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, efxEffect)
            }
        } catch (e: Exception) {
            efxAvailable = false
        }
    }

    fun shutdown() {
        speakers.values.forEach { destroySpeaker(it) }
        speakers.clear()
        if (efxAvailable) {
            if (efxSlot != 0)   EXTEfx.alDeleteAuxiliaryEffectSlots(intArrayOf(efxSlot))
            if (efxEffect != 0) EXTEfx.alDeleteEffects(intArrayOf(efxEffect))
        }
        // Clearing ready makes the next feed run initialize again and rebuild the effect objects.
        ready = false; efxAvailable = false; efxSlot = 0; efxEffect = 0
    }

    fun tick() {
        val now  = System.currentTimeMillis()
        // Entries are copied into a list before removal. Example: lastSeen 1000 and now 4001 gives
        // 3001 > 3000, so the speaker is destroyed; at now 4000 it is kept.
        val dead = speakers.entries.filter { now - it.value.lastSeen > INACTIVE_MS }
        dead.forEach { (id, spk) -> destroySpeaker(spk); speakers.remove(id) }
    }

    fun feed(id: UUID, x: Float, y: Float, z: Float, pcmBytes: ByteArray, finalGain: Float, sampleRate: Int) {
        if (!ready) initialize()

        // The return inside the lambda leaves feed, so a failed creation stores nothing, drops
        // this chunk and is retried on the next call.
        val spk = speakers.getOrPut(id) { createSpeaker(x, y, z) ?: return }
        spk.lastSeen = System.currentTimeMillis()

        AL10.alSource3f(spk.src, AL10.AL_POSITION, x, y, z)
        AL10.alSourcef(spk.src, AL10.AL_GAIN, finalGain.coerceIn(0f, 1f))

        val processed = AL10.alGetSourcei(spk.src, AL10.AL_BUFFERS_PROCESSED)
        if (processed > 0) {
            val tmp = IntArray(processed)
            AL10.alSourceUnqueueBuffers(spk.src, tmp)
            tmp.forEach { spk.free.addLast(it) }
        }

        // A source that is not playing has run dry; reclaim everything it still holds
        val stalled = AL10.alGetSourcei(spk.src, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING
        if (stalled) {
            AL10.alSourceStop(spk.src)
            val queued = AL10.alGetSourcei(spk.src, AL10.AL_BUFFERS_QUEUED)
            if (queued > 0) {
                val tmp = IntArray(queued)
                AL10.alSourceUnqueueBuffers(spk.src, tmp)
                tmp.forEach { spk.free.addLast(it) }
            }
        }

        // No free buffer means the chunk is dropped.
        val bufId = spk.free.removeFirstOrNull() ?: return

        // The native buffer is freed in finally even if the upload throws.
        val bb: ByteBuffer = MemoryUtil.memAlloc(pcmBytes.size)
        try {
            bb.put(pcmBytes).flip()
            // Bytes are read as 16-bit mono samples, so 960 bytes at 48000 Hz is 480 samples, or
            // 10 ms.
            AL10.alBufferData(bufId, AL10.AL_FORMAT_MONO16, bb, sampleRate)
        } finally {
            MemoryUtil.memFree(bb)
        }

        val src = spk.src
        AL10.alSourceQueueBuffers(src, intArrayOf(bufId))

        // Also covers a source that has just been created, whose initial state is not playing.
        if (stalled || AL10.alGetSourcei(spk.src, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            AL10.alSourcePlay(spk.src)
        }
    }

    /**
     * Outdoors only the gain is zeroed; decay, diffusion and density keep their last indoor
     * values.
     */
    fun updateReverb(ac: AcousticResult) {
        if (!efxAvailable || efxEffect == 0) return
        if (ac.isOutdoor) {
            EXTEfx.alEffectf(efxEffect, EXTEfx.AL_REVERB_GAIN, 0f)
        } else {
            EXTEfx.alEffectf(efxEffect, EXTEfx.AL_REVERB_DECAY_TIME, ac.reverbDecayTime.coerceIn(0.1f, 20f))
            EXTEfx.alEffectf(efxEffect, EXTEfx.AL_REVERB_DIFFUSION, ac.reverbDiffusion.coerceIn(0f, 1f))
            EXTEfx.alEffectf(efxEffect, EXTEfx.AL_REVERB_GAIN, ac.reverbGain.coerceIn(0f, 1f))
            EXTEfx.alEffectf(efxEffect, EXTEfx.AL_REVERB_DENSITY, ac.reverbDensity.coerceIn(0f, 1f))
        }
        // Under EFX, changed effect parameters reach the slot only when the effect is attached
        // again.
        EXTEfx.alAuxiliaryEffectSloti(efxSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, efxEffect)
    }

    private fun createSpeaker(x: Float, y: Float, z: Float): Speaker? {
        return try {
            val src  = AL10.alGenSources()
            val bufs = IntArray(NUM_BUFFERS).also { AL10.alGenBuffers(it) }
            val free = ArrayDeque<Int>(NUM_BUFFERS).also { bufs.forEach(it::addLast) }

            AL10.alSource3f(src, AL10.AL_POSITION, x, y, z)
            // With rolloff 0, distance does not attenuate, so loudness comes only from finalGain
            // in feed, while position still sets direction.
            AL10.alSourcef(src, AL10.AL_ROLLOFF_FACTOR,          0f)
            AL10.alSourcef(src, AL10.AL_REFERENCE_DISTANCE,      4f)
            AL10.alSourcef(src, AL10.AL_MAX_DISTANCE,            64f)
            AL10.alSourcei(src, AL10.AL_SOURCE_RELATIVE,         AL10.AL_FALSE)
            AL10.alSourcei(src, AL10.AL_LOOPING,                 AL10.AL_FALSE)

            if (efxAvailable && efxSlot != 0)
                // Sends the source on aux send 0 into the reverb slot with no filter.
                AL11.alSource3i(src, EXTEfx.AL_AUXILIARY_SEND_FILTER, efxSlot, 0, 0)

            Speaker(src, bufs, free)
        } catch (e: Exception) { null }
    }

    /**
     * The source is stopped and deleted first, because buffers still queued on a source cannot be
     * deleted.
     */
    private fun destroySpeaker(spk: Speaker) {
        AL10.alSourceStop(spk.src)
        AL10.alDeleteSources(intArrayOf(spk.src))
        AL10.alDeleteBuffers(spk.bufs)
    }
}
