/*
 * Carries one visual effect request (a type code, source and target points, a random seed and an
 * intensity) and hands it unchanged to TrollhunterVfxManager.spawn on the client's main thread.
 * The decoding constructor reads the fields in exactly the order encode writes them, so the two
 * must change together.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.TrollhunterVfxManager
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

class TrollhunterVfxPacket(
    private val type: Int,
    private val source: Vec3,
    private val target: Vec3,
    private val seed: Long,
    private val intensity: Float
) {
    /**
     * The type goes through the m_130130_ and m_130242_ pair, which must stay matched, and each
     * Vec3 takes three doubles in x, y, z order.
     */
    constructor(buf: FriendlyByteBuf) : this(
        buf.m_130242_(),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        buf.readLong(),
        buf.readFloat()
    )
    fun encode(buf: FriendlyByteBuf) {
        buf.m_130130_(type)
        buf.writeDouble(source.f_82479_); buf.writeDouble(source.f_82480_); buf.writeDouble(source.f_82481_)
        buf.writeDouble(target.f_82479_); buf.writeDouble(target.f_82480_); buf.writeDouble(target.f_82481_)
        buf.writeLong(seed)
        buf.writeFloat(intensity)
    }
    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()
        c.enqueueWork { DistExecutor.unsafeRunWhenOn(Dist.CLIENT) { Runnable { TrollhunterVfxManager.spawn(type, source, target, seed, intensity) } } }
        c.setPacketHandled(true)
    }
}
