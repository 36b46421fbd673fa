/*
 * Carries one Starline effect to a client: a type id, two end points, a seed and an intensity. The
 * buffer constructor and encode must keep the same field order. On the client, handle passes the
 * values to StarlineVfxManager on the main thread. Unlike the Sans and Sonic packets, there is no
 * CharacterVfxPolish call. Sent by NetworkHandler.sendStarlineVfx.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.StarlineVfxManager
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

/**
 * Starline VFX packet with a type discriminator. See [StarlineVfxType] for ids.
 */
class StarlineVfxPacket(
    private val type: Int,
    private val source: Vec3,
    private val target: Vec3,
    private val seed: Long,
    private val intensity: Float
) {
    /**
     * Reads type, then source, then target, then seed, then intensity, matching encode exactly.
     */
    constructor(buf: FriendlyByteBuf) : this(
        buf.m_130242_(),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        buf.readLong(),
        buf.readFloat()
    )

    fun encode(buf: FriendlyByteBuf) {
        // The type is written first, so a receiver reads it before the coordinates.
        buf.m_130130_(type)

        // The three components of source, in the order the buffer constructor passes them back to
        // Vec3.
        buf.writeDouble(source.f_82479_)
        buf.writeDouble(source.f_82480_)
        buf.writeDouble(source.f_82481_)
        buf.writeDouble(target.f_82479_)
        buf.writeDouble(target.f_82480_)
        buf.writeDouble(target.f_82481_)
        buf.writeLong(seed)
        buf.writeFloat(intensity)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()

        c.enqueueWork {
            // Runs only on the physical client, where the manager receives the shared seed
            // unchanged.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable { StarlineVfxManager.spawn(type, source, target, seed, intensity) }
            }
        }
        c.setPacketHandled(true)
    }
}
