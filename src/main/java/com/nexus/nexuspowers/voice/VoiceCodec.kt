/*
 * Converts 16-bit PCM to one-byte µ-law codes and back, one sample per byte in each direction.
 */
package com.nexus.nexuspowers.voice

object VoiceCodec {
    fun encode(pcm: ShortArray): ByteArray = ByteArray(pcm.size) { encodeOne(pcm[it]) }
    fun decode(mu:  ByteArray): ShortArray  = ShortArray(mu.size) { decodeOne(mu[it]) }

    fun encodeOne(sample: Short): Byte {
        var s = sample.toInt(); var sign = 0
        if (s < 0) { sign = 0x80; s = -s }
        if (s > CLIP) s = CLIP; s += BIAS
        val exp = when {
            s < 0x00100 -> 0; s < 0x00200 -> 1; s < 0x00400 -> 2; s < 0x00800 -> 3
            s < 0x01000 -> 4; s < 0x02000 -> 5; s < 0x04000 -> 6; else -> 7
        }
        val m = (s shr (exp + 3)) and 0xF
        // Example: sample 0 becomes 0 + 0x84, exponent 0, mantissa 0, so the stored byte is 0xFF
        // after inversion.
        return (sign or (exp shl 4) or m).inv().toByte()
    }

    fun decodeOne(mu: Byte): Short {
        val m = mu.toInt().inv() and 0xFF
        val sign = m and 0x80; val exp = (m shr 4) and 0x7; val man = m and 0xF
        // Adding and then removing BIAS undoes the encoder's offset, so 0xFF decodes back to 0.
        val s = ((man shl (exp + 3)) + (BIAS shl exp)) - BIAS
        return if (sign != 0) (-s).toShort() else s.toShort()
    }

    private const val BIAS = 0x84; private const val CLIP = 32635
}
