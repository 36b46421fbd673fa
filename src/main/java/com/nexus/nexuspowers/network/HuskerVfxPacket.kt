/*
 * Carries one Husker visual effect from server to client: an effect code, start and end positions,
 * a random seed and an intensity. On arrival the client thread hands the same values to
 * HuskerVfxManager and to CharacterVfxPolish under the "husker" key.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.CharacterVfxPolish
import com.nexus.nexuspowers.client.HuskerVfxManager
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

/**
 * Husker VFX broadcast, rendered client-side by HuskerVfxManager.
 */
class HuskerVfxPacket(
    private val type: Int,
    private val source: Vec3,
    private val target: Vec3,
    private val seed: Long,
    private val intensity: Float
) {

    constructor(buf: FriendlyByteBuf) : this(
        buf.readVarInt(),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        buf.readLong(),
        buf.readFloat()
    )

    /**
     * Field order must match the buffer constructor's reads exactly: varint type, six doubles,
     * long seed, float intensity.
     */
    fun encode(buf: FriendlyByteBuf) {
        buf.writeVarInt(type)
        buf.writeDouble(source.x)
        buf.writeDouble(source.y)
        buf.writeDouble(source.z)
        buf.writeDouble(target.x)
        buf.writeDouble(target.y)
        buf.writeDouble(target.z)
        buf.writeLong(seed)
        buf.writeFloat(intensity)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()
        c.enqueueWork {
            // DistExecutor runs this block only on the client distribution, so the client
            // rendering classes are not invoked on a dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    HuskerVfxManager.spawn(type, source, target, seed, intensity)
                    CharacterVfxPolish.spawn("husker", source, target, seed, intensity)
                }
            }
        }
        c.packetHandled = true
    }
}
