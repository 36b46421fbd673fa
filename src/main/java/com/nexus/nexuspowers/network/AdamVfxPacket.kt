/*
 * Sends one of Adam's visual effects to the client as a type, a source and a target point, a seed
 * and an intensity. The buffer constructor must read the fields in the order encode writes them.
 * handle queues the spawn on the main thread, and only a physical client hands the fields to
 * AdamVfxManager and CharacterVfxPolish.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.CharacterVfxPolish
import com.nexus.nexuspowers.client.AdamVfxManager
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

class AdamVfxPacket(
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
     * Wire layout: varint type, six doubles (source x, y, z, then target x, y, z), long seed,
     * float intensity. A type below 128 gives 1 + 48 + 8 + 4 = 61 bytes.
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
        val context = ctx.get()
        context.enqueueWork {
            // DistExecutor runs the block only on a physical client, so a dedicated server neither
            // spawns anything nor loads the client classes.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable { 
                    AdamVfxManager.spawn(type, source, target, seed, intensity)
                    // Gets the same arguments as the spawner above, keyed by "adam".
                    CharacterVfxPolish.spawn("adam", source, target, seed, intensity)
                }
            }
        }
        context.setPacketHandled(true)
    }
}
