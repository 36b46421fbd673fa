/*
 * Captures microphone audio on a daemon thread and passes it to onFrame as 20 ms frames of 16-bit
 * little-endian mono PCM, together with their sample rate. start tries sample rates from highest
 * to lowest and keeps the first line that opens. The loop then reads whole frames, sends zeroed
 * frames below the noise gate, and sends the rest after gain with soft clipping. Both threads
 * share the active flag: stop clears it and closes the line, which ends the loop.
 */
package com.nexus.nexuspowers.voice

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

class VoiceCapture(private val onFrame: (ByteArray, Int) -> Unit) {

    @Volatile var active     = false; private set
    /**
     * Holds 96000 until start opens a line, then the rate actually in use.
     */
    @Volatile var actualSampleRate = 96000; private set

    private var line:   TargetDataLine? = null
    private var thread: Thread?         = null

    fun start(): Boolean {
        if (active) return true
        // If no rate opens, the warning is shown and start returns false with active still false.
        val (dl, rate) = tryOpenMic() ?: run { warn("No microphone found"); return false }
        actualSampleRate = rate
        line = dl; active = true
        thread = Thread({ captureLoop(dl, rate) }, "nexus-voice-capture").also {
            it.isDaemon = true; it.start()
        }
        return true
    }

    fun stop() {
        if (!active) return
        active = false; line?.stop(); line?.close(); line = null; thread = null
    }

    private fun tryOpenMic(): Pair<TargetDataLine, Int>? {
        for (rate in RATE_CANDIDATES) {
            try {
                val fmt = AudioFormat(rate.toFloat(), 16, 1, true, false)
                val info = DataLine.Info(TargetDataLine::class.java, fmt)
                if (!AudioSystem.isLineSupported(info)) continue
                val dl = AudioSystem.getLine(info) as TargetDataLine
                // The line buffer holds four frames, e.g. 4 × 1920 = 7680 bytes at 48000 Hz.
                dl.open(fmt, frameBytes(rate) * 4); dl.start()
                return dl to rate
            } catch (e: Exception) { continue }
        }
        return null
    }

    private fun captureLoop(dl: TargetDataLine, rate: Int) {
        val fb = frameBytes(rate); val fs = frameSamples(rate)
        val raw = ByteArray(fb); val pcm = ShortArray(fs)
        while (active && dl.isOpen) {
            val n = dl.read(raw, 0, fb)
            // Short reads, such as those after stop closes the line, are skipped rather than sent
            // as partial frames.
            if (n != fb) continue
            for (i in 0 until fs)
                // The low byte is masked and the high byte keeps its sign, so bytes 0x00, 0x80
                // give -32768.
                pcm[i] = ((raw[i*2].toInt() and 0xFF) or (raw[i*2+1].toInt() shl 8)).toShort()
            // Frames below the noise gate are passed on as silence
            if (rms(pcm) < NOISE_GATE_RMS) { onFrame(ByteArray(fb), rate); continue }
            onFrame(toLeBytes(processGain(pcm)), rate)
        }
    }

    // Applies gain with tanh soft clipping
    private fun processGain(pcm: ShortArray): ShortArray {
        val out = ShortArray(pcm.size)
        for (i in pcm.indices) {
            // With MIC_GAIN 2, an input of 16384 gives norm 1.0 and tanh yields about 24955, so
            // loud samples bend toward full scale instead of wrapping.
            val norm = pcm[i] * MIC_GAIN / 32768f
            out[i] = (kotlin.math.tanh(norm) * 32768f).toInt().coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    private fun toLeBytes(pcm: ShortArray): ByteArray {
        val out = ByteArray(pcm.size * 2)
        for (i in pcm.indices) { val s = pcm[i].toInt(); out[i*2] = (s and 0xFF).toByte(); out[i*2+1] = ((s ushr 8) and 0xFF).toByte() }
        return out
    }

    private fun rms(pcm: ShortArray): Float {
        var sum = 0f; for (s in pcm) sum += s * s.toFloat(); return sqrt(sum / pcm.size)
    }

    private fun warn(msg: String) =
        Minecraft.m_91087_().execute {
            Minecraft.m_91087_().f_91065_.m_93063_(Component.m_237113_("§c[Voice] $msg"), false)
        }

    companion object {
        const val MIC_GAIN       = 2.0f
        const val NOISE_GATE_RMS = 120f
        /**
         * Fifty frames per second: 48000 Hz gives 960 samples, or 1920 bytes.
         */
        fun frameSamples(rate: Int) = rate / 50
        fun frameBytes(rate: Int)   = frameSamples(rate) * 2
        private val RATE_CANDIDATES = intArrayOf(384000, 192000, 96000, 48000, 44100, 16000)
    }
}
