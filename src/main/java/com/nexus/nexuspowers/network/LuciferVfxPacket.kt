/*
 * Carries one Lucifer visual effect from server to client, optionally tied to an entity by its
 * network id. The client thread passes every field to LuciferVfxManager, and the positions, seed
 * and intensity to CharacterVfxPolish under "lucifer".
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.CharacterVfxPolish
import com.nexus.nexuspowers.client.LuciferVfxManager
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

/**
 * Lucifer VFX broadcast, rendered client-side by LuciferVfxManager.
 *
 * Param [type] is one of the LuciferVfxType codes.
 * Param [source] / [target] are the positions the effect spans.
 * Param [entityId] defaults to -1 when no entity is attached.
 */
class LuciferVfxPacket @JvmOverloads constructor(
    private val type: Int,
    private val source: Vec3,
    private val target: Vec3,
    private val seed: Long,
    private val intensity: Float,
    private val entityId: Int = -1
) {

    /**
     * The entity id is always the last varint on the wire. Packets built with the default still
     * send -1, and the reader always takes six fields.
     */
    constructor(buf: FriendlyByteBuf) : this(
        buf.readVarInt(),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        buf.readLong(),
        buf.readFloat(),
        buf.readVarInt()
    )

    /**
     * Must mirror the read order above. Adding a field means changing both sides, or later fields
     * decode from the wrong bytes.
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
        buf.writeVarInt(entityId)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()
        c.enqueueWork {
            // Rendering runs only on the client distribution, through DistExecutor.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    LuciferVfxManager.spawn(type, source, target, seed, intensity, entityId)
                    CharacterVfxPolish.spawn("lucifer", source, target, seed, intensity)
                }
            }
        }
        c.packetHandled = true
    }
}
