/*
 * Listens for two spoken incantations with a Vosk recognizer limited to a fixed grammar, and on a
 * match sends a TrollhunterIncantationPacket to the server. acceptFrame filters incoming PCM
 * frames and queues copies of them. A single daemon worker takes each frame, resamples it to 16
 * kHz, feeds the recognizer, and scans the JSON it returns. The worker creates the recognizer
 * lazily from a model folder in the game config directory. Any failure sets unavailable until
 * start is called again.
 */
package com.nexus.nexuspowers.voice

import com.nexus.nexuspowers.getNexusData
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.network.TrollhunterIncantationPacket
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.registry.TrollhunterCharacter

import java.nio.file.Files
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import kotlin.math.max

import net.minecraft.ChatFormatting
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraftforge.fml.loading.FMLPaths

import org.vosk.Model
import org.vosk.Recognizer

object VoiceIncantationRecognizer {
    private const val TARGET_RATE = 16_000
    private const val MODEL_DIR = "vosk-model-small-en-us-0.15"
    /**
     * The grammar limits recognition to the two phrases plus the unknown-word token, so other
     * speech maps to [unk].
     */
    private const val GRAMMAR =
        "[\"for the glory of merlin daylight is mine to command\", \"for the doom of gunmar eclipse is mine to command\", \"[unk]\"]"

    private data class Frame(val pcm: ByteArray, val rate: Int)
    /**
     * Bounded at 60 frames; with 20 ms frames this is about 1.2 s of audio.
     */
    private val queue = ArrayBlockingQueue<Frame>(60)
    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "nexus-trollhunter-voice-recognition").apply { isDaemon = true } }
    @Volatile private var listening = false
    @Volatile private var workerStarted = false
    @Volatile private var unavailable = false
    @Volatile private var resetPending = false
    private var model: Model? = null
    private var recognizer: Recognizer? = null
    private var lastActivationMs = 0L

    fun start() { listening = true; unavailable = false; ensureWorker() }
    /**
     * The recognizer is not touched here; the worker resets it before handling the next frame it
     * takes.
     */
    fun stop() { listening = false; queue.clear(); resetPending = true }

    fun acceptFrame(pcm: ByteArray, sampleRate: Int) {
        if (!listening || unavailable || pcm.isEmpty() || sampleRate <= 0) return
        val player = Minecraft.m_91087_().f_91074_ ?: return
        if (!ModItems.hasTrollhunterAmulet(player) && !player.getNexusData().trollhunterDeathPending) return
        // When the queue is full, the oldest frame is dropped so the newest audio is kept.
        if (!queue.offer(Frame(pcm.copyOf(), sampleRate))) { queue.poll(); queue.offer(Frame(pcm.copyOf(), sampleRate)) }
    }

    @Synchronized
    private fun ensureWorker() {
        // workerStarted lets the loop start only once; the loop never exits, so later start calls
        // only change the flags.
        if (workerStarted) return
        workerStarted = true
        executor.execute {
            while (true) {
                val frame = queue.take()
                if (resetPending) { resetPending = false; runCatching { recognizer?.reset() } }
                if (!listening || unavailable) continue
                runCatching {
                    val r = recognizer ?: createRecognizer() ?: return@runCatching
                    val resampled = resample16BitMono(frame.pcm, frame.rate, TARGET_RATE)
                    // A completed utterance yields the final result and anything else the partial
                    // result, so a phrase can match before silence ends it.
                    val json = if (r.acceptWaveForm(resampled, resampled.size)) r.result else r.partialResult
                    val text = extractText(json)
                    when {
                        // The eclipse check runs first, so text that satisfies both checks
                        // activates eclipse.
                        TrollhunterCharacter.recognizesEclipseIncantation(text) -> activate(true)
                        TrollhunterCharacter.recognizesIncantation(text) -> activate(false)
                    }
                }.onFailure { error ->
                    unavailable = true
                    show("Voice invocation unavailable: ${error.message ?: error.javaClass.simpleName}", ChatFormatting.RED)
                }
            }
        }
    }

    private fun createRecognizer(): Recognizer? {
        val modelPath = FMLPaths.GAMEDIR.get().resolve("config").resolve("nexuspowers").resolve(MODEL_DIR)
        if (!Files.isDirectory(modelPath)) {
            unavailable = true
            show("Voice invocation model is missing from config/nexuspowers/$MODEL_DIR", ChatFormatting.RED)
            return null
        }
        val loadedModel = Model(modelPath.toString())
        val created = Recognizer(loadedModel, TARGET_RATE.toFloat(), GRAMMAR)
        model = loadedModel; recognizer = created
        show("Amulet voice invocation ready", ChatFormatting.AQUA)
        return created
    }

    private fun activate(eclipse: Boolean) {
        // lastActivationMs starts at 0, so the first match always passes; later matches within
        // 5000 ms are ignored.
        val now = System.currentTimeMillis(); if (now - lastActivationMs < 5_000) return; lastActivationMs = now
        // Resetting and clearing keep buffered audio of the phrase just matched from being
        // recognized again.
        recognizer?.reset(); queue.clear()
        NetworkHandler.CHANNEL.sendToServer(TrollhunterIncantationPacket(eclipse))
        show(if (eclipse) "Incantation recognized: Eclipse answers" else "Incantation recognized: Daylight answers", if (eclipse) ChatFormatting.DARK_RED else ChatFormatting.AQUA)
    }

    private fun extractText(json: String): String = Regex("\\\"(?:text|partial)\\\"\\s*:\\s*\\\"([^\\\"]*)\\\"")
        .find(json)?.groupValues?.getOrNull(1) ?: ""

    // Linear-interpolation resampling of 16-bit little-endian mono PCM
    private fun resample16BitMono(input: ByteArray, sourceRate: Int, targetRate: Int): ByteArray {
        if (sourceRate == targetRate) return input
        val sourceSamples = input.size / 2; if (sourceSamples == 0) return ByteArray(0)
        // Example: 960 samples at 48000 Hz give 960 × 16000 / 48000 = 320 output samples; the Long
        // product avoids overflow, and max keeps at least one sample.
        val targetSamples = max(1, ((sourceSamples.toLong() * targetRate) / sourceRate).toInt())
        val output = ByteArray(targetSamples * 2)
        for (i in 0 until targetSamples) {
            val source = i.toDouble() * sourceRate / targetRate
            val lower = source.toInt().coerceIn(0, sourceSamples - 1)
            val upper = (lower + 1).coerceAtMost(sourceSamples - 1)
            // At 44100 Hz, output index 1 maps to source 2.756, blending samples 2 and 3 with
            // weight 0.756 on 3; upper is clamped at the last sample.
            val t = source - lower
            val a = sample(input, lower); val b = sample(input, upper)
            val value = (a + ((b - a) * t)).toInt().coerceIn(-32768, 32767)
            output[i * 2] = (value and 0xFF).toByte(); output[i * 2 + 1] = ((value ushr 8) and 0xFF).toByte()
        }
        return output
    }

    private fun sample(bytes: ByteArray, index: Int): Int = ((bytes[index * 2].toInt() and 0xFF) or (bytes[index * 2 + 1].toInt() shl 8)).toShort().toInt()
    private fun show(message: String, color: ChatFormatting) {
        Minecraft.m_91087_().execute { Minecraft.m_91087_().f_91065_.m_93063_(Component.m_237113_(message).m_130940_(color), false) }
    }
}
