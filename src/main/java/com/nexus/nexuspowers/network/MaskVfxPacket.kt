/*
 * Carries one Mask visual effect from server to client as a type code, two positions, a seed and
 * an intensity, and hands them to MaskVfxManager on the client thread.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.MaskVfxManager
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

/**
 * Mask VFX broadcast, rendered client-side by MaskVfxManager.
 */
class MaskVfxPacket(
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
     * Same layout the buffer constructor reads: varint type, source then target as doubles, long
     * seed, float intensity.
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

    /**
     * enqueueWork defers the spawn to the main client thread, and DistExecutor keeps
     * MaskVfxManager from being called on a server.
     */
    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()
        c.enqueueWork {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable { MaskVfxManager.spawn(type, source, target, seed, intensity) }
            }
        }
        c.packetHandled = true
    }
}
