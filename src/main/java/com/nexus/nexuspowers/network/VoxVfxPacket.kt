/*
 * A client-bound packet carrying one Vox visual effect: a VoxVfxType id, source and target points,
 * a seed and an intensity. encode writes a varint, six doubles, a long and a float, and the
 * decoding constructor reads them in the same order. On receipt, the work is queued and run only
 * on the client dist. The same values are passed to VoxVfxManager and, with the "vox" tag, to
 * CharacterVfxPolish.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.CharacterVfxPolish
import com.nexus.nexuspowers.client.VoxVfxManager
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

class VoxVfxPacket(
    private val type: Int,
    private val source: Vec3,
    private val target: Vec3,
    private val seed: Long,
    private val intensity: Float
) {
    /**
     * The read order must match encode exactly, or every later field is misread.
     */
    constructor(buf: FriendlyByteBuf) : this(
        buf.readVarInt(),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        buf.readLong(),
        buf.readFloat()
    )

    fun encode(buf: FriendlyByteBuf) {
        // A varint stores small ids such as 0 to 7 in one byte.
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
        val context = ctx.get()
        context.enqueueWork {
            // Only runs on the client dist, so the client effect classes are reached only there.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    VoxVfxManager.spawn(type, source, target, seed, intensity)
                    CharacterVfxPolish.spawn("vox", source, target, seed, intensity)
                }
            }
        }
        context.packetHandled = true
    }
}
