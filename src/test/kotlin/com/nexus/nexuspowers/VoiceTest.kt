/*
 * Drives the mod's voice path on a fresh host for each test. The companion writes a one-second
 * tone to a WAV for the microphone. speak() holds push-to-talk while ticking until a condition
 * holds, and heardBy() picks VoiceDownPacket frames for one recipient out of the shared packet
 * log. Tests cover range-limited delivery and relaying through Vox's TVs and Alastor's note
 * blocks, also in the Nether. Others cover OpenAL gain and room reverb, read by reflection from
 * VoicePlayback's static fields, the Vosk model errors and the Trollhunter incantation packet.
 */
package com.nexus.nexuspowers

import com.nexus.nexuspowers.client.ClientForgeEvents
import com.nexus.nexuspowers.network.NetworkHandler
import com.nexus.nexuspowers.network.TrollhunterIncantationPacket
import com.nexus.nexuspowers.network.VoiceDownPacket
import com.nexus.nexuspowers.network.VoiceUpPacket
import com.nexus.nexuspowers.registry.ModBlocks
import com.nexus.nexuspowers.registry.ModItems
import com.nexus.nexuspowers.voice.VoicePlayback
import host.MicrophoneMixerProvider
import host.StandInHost
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.util.UUID
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import net.minecraft.client.sounds.SoundEngine
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import net.minecraftforge.fml.loading.FMLPaths
import net.minecraftforge.network.NetworkDirection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.openal.AL10
import org.lwjgl.openal.EXTEfx
import net.minecraft.world.level.Level

class VoiceTest {
    companion object {
        const val PTT = "key.nexuspowers.push_to_talk"
        const val BROADCAST = "key.nexuspowers.broadcast"
        /** One second of a 440 Hz tone at 48 kHz, above the noise gate: what the stand-in microphone records. */
        val tone = ByteArray(96000).also { b ->
            for (i in 0 until 48000) { val s = (8000 * sin(2 * PI * 440 * i / 48000)).toInt(); b[2 * i] = s.toByte(); b[2 * i + 1] = (s shr 8).toByte() }
            // The loop above writes 48000 signed 16-bit samples low byte first, so the WAV is
            // declared as 48 kHz mono, signed and little-endian with 48000 frames; the file is
            // deleted when the JVM exits.
            val wav = File.createTempFile("microphone", ".wav").apply { deleteOnExit() }
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(b), AudioFormat(48000f, 16, 1, true, false), 48000), AudioFileFormat.Type.WAVE, wav)
            // Companion properties initialize with the class, so the property is set before any
            // test instance boots its host.
            System.setProperty(MicrophoneMixerProvider.PROPERTY, wav.path)
        }
    }

    /**
     * JUnit makes a new instance per test method, so each test boots its own host and starts with
     * an empty packet log.
     */
    private val host = TestHost.boot().also { StandInHost.packets().clear() }
    private val me get() = host.player()
    /**
     * Overlay messages are copied as plain strings in the order they were shown.
     */
    private val overlays get() = host.client.f_91065_.overlayMessages.toList().map { it.string }

    /** Presses V, ticks while the microphone records until [done] (at most 10 s), then presses V again. */
    private fun speak(done: () -> Boolean) {
        host.press(PTT)
        // The 10-second wall-clock limit ends a wait whose condition never holds; each 20 ms sleep
        // lets the microphone record real time between ticks.
        try {
            val end = System.currentTimeMillis() + 10_000
            // The finally presses the key again only while capture is still active, so a timeout
            // or a throwing condition still stops recording, and a capture that already stopped is
            // not restarted.
            while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); host.tick(1) }
        } finally { if (ClientForgeEvents.voiceCapture.active) host.press(PTT) }
    }

    private fun heardBy(p: ServerPlayer) = StandInHost.packets().filter { it.recipient === p }.mapNotNull { it.message as? VoiceDownPacket }

    /**
     * The offset is taken from the host's player, not from this player's own position.
     */
    private fun ServerPlayer.moveBy(dx: Double) = apply { teleportTo(me.x + dx, me.y, me.z) }

    @Test
    fun `push-to-talk sends the microphone's frames to players in range and not beyond`() {
        val near = host.login("Near").moveBy(10.0)
        val far = host.login("Far").moveBy(100.0)
        speak { heardBy(near).isNotEmpty() }
        val frame = heardBy(near).first()
        assertEquals(host.playerId, frame.speakerUUID)
        assertEquals(48000, frame.sampleRate)
        // 1920 bytes are 960 16-bit samples, which is 20 ms at 48000 Hz.
        assertEquals(1920, frame.pcmBytes.size)
        assertTrue(frame.pcmBytes.any { it != 0.toByte() })
        assertTrue(heardBy(far).isEmpty())
        // The exact list means push-to-talk showed just these two voice overlays: LIVE on press,
        // then OFF on release.
        assertEquals(listOf("§a🎤 Voice: LIVE", "§7🎤 Voice: OFF"), overlays.filter { "Voice:" in it })
        assertFalse(ClientForgeEvents.voiceCapture.active)
    }

    @Test
    fun `Vox speaks from every Vox Tek TV and Alastor from note blocks, to listeners out of range`() {
        val far = host.login("Far").moveBy(200.0)
        val level = me.serverLevel()
        // The far listener stands 200 blocks from the speaker and 100 from the TV placed 300
        // blocks away.
        val tv = me.blockPosition().offset(300, 0, 0)
        level.setBlockAndUpdate(tv, ModBlocks.VOX_TEK_TV.get().defaultBlockState())
        host.hold(ModItems.VOX_HAT.get(), EquipmentSlot.HEAD)
        host.press(BROADCAST)
        assertTrue(me.getNexusData().voxBroadcastActive)
        speak { heardBy(far).isNotEmpty() }
        val fromTv = heardBy(far).first()
        assertEquals(Vec3.atCenterOf(tv), Vec3(fromTv.x, fromTv.y, fromTv.z))
        assertEquals(host.playerId, fromTv.speakerUUID)
        // The frame names the player as speaker but has its own source id, so the client treats
        // the TV as a separate sound source.
        assertNotEquals(host.playerId, fromTv.sourceId)

        host.hold(Items.AIR, EquipmentSlot.HEAD)
        host.hold(ModItems.RADIO_STAFF.get())
        val note = far.blockPosition().offset(0, -1, 5)
        level.setBlockAndUpdate(note, Blocks.NOTE_BLOCK.defaultBlockState())
        host.press(BROADCAST)
        assertTrue(me.getNexusData().alastorBroadcastActive)
        // Dropping the frames already logged means the next check sees only frames sent after the
        // staff's broadcast began.
        StandInHost.packets().clear()
        speak { heardBy(far).isNotEmpty() }
        // The TV is still placed, yet every frame comes from the note block's centre, so the TV
        // stops relaying once the hat is off.
        assertEquals(listOf(Vec3.atCenterOf(note)), heardBy(far).map { Vec3(it.x, it.y, it.z) }.distinct())
    }

    /** The OpenAL source VoicePlayback keeps for this stream. */
    private fun sourceOf(id: UUID): Int {
        // VoicePlayback keeps a map keyed by speaker UUID; each value holds its OpenAL source id
        // in an int field named src.
        val speaker = (playback("speakers") as Map<*, *>)[id] ?: error("no OpenAL source for $id")
        return speaker.javaClass.getDeclaredField("src").apply { isAccessible = true }.getInt(speaker)
    }

    /**
     * get(null) reads a static field; on an instance field it would throw.
     */
    private fun playback(field: String): Any? = VoicePlayback::class.java.getDeclaredField(field).apply { isAccessible = true }.get(null)

    @Test
    fun `a second player's voice plays through OpenAL with its distance gain, muffled and reverberant in a closed room`() {
        assertTrue(SoundEngine.isLoaded(), "OpenAL did not open (ALSOFT_DRIVERS=null selects OpenAL Soft's null output)")
        val speaker = host.login("Speaker").moveBy(10.0)
        fun hear(): Int {
            // The first 1920 bytes of the tone make one 20 ms frame, encoded and received as if
            // the speaker had sent it to the server; two ticks let it reach the client's playback.
            NetworkHandler.CHANNEL.receive<Any>(NetworkHandler.CHANNEL.encode(VoiceUpPacket(tone.copyOf(1920), 48000)), NetworkDirection.PLAY_TO_SERVER, speaker)
            host.tick(2)
            return sourceOf(speaker.uuid)
        }
        val reverbGain = { EXTEfx.alGetEffectf(playback("efxEffect") as Int, EXTEfx.AL_REVERB_GAIN) }
        // For a speaker 10 blocks away: 3/10 × (32 − 10)/29 = 0.3 × 22/29 ≈ 0.2276.
        val distanceGain = 3f / 10f * (32f - 10f) / 29f
        val src = hear()
        assertEquals(distanceGain, AL10.alGetSourcef(src, AL10.AL_GAIN), 1e-4f)
        assertTrue(AL10.alGetSourcei(src, AL10.AL_BUFFERS_QUEUED) > 0)
        // In the open, no reverb is applied.
        assertEquals(0f, reverbGain())

        // A stone room around the listener (walls 3 blocks away, the speaker outside it), on the client's level.
        val c = host.localPlayer().blockPosition()
        for (x in -3..3) for (y in -1..3) for (z in -3..3)
            // This places walls where x or z is ±3, a floor at y −1 and a ceiling at y 3, leaving
            // a 5×3×5 hollow around the listener.
            if (x * x == 9 || z * z == 9 || y == -1 || y == 3) host.client.f_91073_.setBlockAndUpdate(c.offset(x, y, z), Blocks.STONE.defaultBlockState())
        // The same source must be reused for this speaker's later frames.
        assertEquals(src, hear())
        // Inside the room, the gain becomes 0.2276 × 0.78 ≈ 0.1775 and the reverb gain becomes
        // 0.4.
        assertEquals(distanceGain * 0.78f, AL10.alGetSourcef(src, AL10.AL_GAIN), 1e-4f)
        assertEquals(0.4f, reverbGain(), 1e-4f)
    }

    @Test
    fun `with the amulet, push-to-talk frames reach the Vosk recognizer, which loads its model from the config folder`() {
        host.hold(ModItems.AMULET_OF_DAYLIGHT.get())
        // The game directory is TestHost's temporary one, so deleting the folder guarantees that
        // the model is missing.
        val model = FMLPaths.GAMEDIR.get().resolve("config/nexuspowers/vosk-model-small-en-us-0.15")
        model.toFile().deleteRecursively()
        val missing = "Voice invocation model is missing from config/nexuspowers/vosk-model-small-en-us-0.15"
        speak { missing in overlays }
        assertTrue(missing in overlays)
        // A folder without a model: the real Vosk library loads and refuses it.
        Files.createDirectories(model)
        // Waiting on the prefix alone lets the next assertion report the exact overlay text.
        speak { overlays.any { it.startsWith("Voice invocation unavailable") } }
        assertTrue("Voice invocation unavailable: Failed to create a model" in overlays, overlays.toString())
    }

    @Test
    fun `the incantation packet awakens a Trollhunter who holds the amulet, and no one without it`() {
        // The packet is sent first without the amulet, which must be refused with a chat message
        // and no awakening.
        NetworkHandler.CHANNEL.sendToServer(TrollhunterIncantationPacket())
        host.tick(1)
        assertEquals("The Amulet of Daylight does not answer an unbound bearer.", host.messages(me).last().string)
        assertFalse(me.getNexusData().trollhunterAwakened)
        host.hold(ModItems.AMULET_OF_DAYLIGHT.get())
        NetworkHandler.CHANNEL.sendToServer(TrollhunterIncantationPacket())
        host.tick(1)
        assertTrue(me.getNexusData().trollhunterAwakened)
        // An awakened bearer starts at 65 on the amulet bar, within 0.1.
        assertEquals(65f, me.getNexusData().amuletBar, 0.1f)
        assertEquals("trollhunter", ModItems.getActiveCharacter(me))
        // Eclipse is then asked for at 65, below a full bar, and is refused on the action bar.
        NetworkHandler.CHANNEL.sendToServer(TrollhunterIncantationPacket(eclipse = true))
        host.tick(1)
        assertEquals("Eclipse requires a full Amulet Bar.", me.receivedActionBar.last().string)
    }

    @Test
    fun `Alastor's broadcast in another dimension plays from that dimension's note blocks`() {
        host.hold(ModItems.RADIO_STAFF.get())
        // The broadcast flag is set directly instead of through the key.
        me.getNexusData().alastorBroadcastActive = true
        val listener = host.login("Listener").moveBy(100.0)
        fun say() { NetworkHandler.CHANNEL.receive<Any>(NetworkHandler.CHANNEL.encode(VoiceUpPacket(tone.copyOf(1920), 48000)), NetworkDirection.PLAY_TO_SERVER, me); host.tick(1) }
        me.serverLevel().setBlockAndUpdate(me.blockPosition().offset(0, -1, 5), Blocks.NOTE_BLOCK.defaultBlockState())
        say()
        val nether = host.server.getLevel(Level.NETHER)!!
        // Both players keep their coordinates but move to the Nether.
        for (p in listOf(me, listener)) p.teleportTo(nether, p.x, p.y, p.z, 0f, 0f)
        val note = me.blockPosition().offset(3, -1, 0)
        nether.setBlockAndUpdate(note, Blocks.NOTE_BLOCK.defaultBlockState())
        // Clearing the log drops the frames relayed from the overworld note block, so only frames
        // sent in the Nether are checked.
        StandInHost.packets().clear()
        say()
        // Only the Nether block's centre may appear; the overworld block lies at another offset,
        // so any frame from it would add a second position.
        assertEquals(listOf(Vec3.atCenterOf(note)), heardBy(listener).map { Vec3(it.x, it.y, it.z) }.distinct())
    }
}
