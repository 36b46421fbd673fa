/*
 * Sends a cannon visual effect to clients as a source point, a direction, a skin string and a
 * seed. Each vector travels as three doubles in x, y, z order, and the buffer constructor reads
 * them back in the order encode writes them. On the client, handle picks one of three
 * MightOfLilithCannonVfx calls by the skin's prefix.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.MightOfLilithCannonVfx
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

class CannonVfxPacket {
    val source: Vec3
    val direction: Vec3
    val skin: String
    val seed: Long

    constructor(source: Vec3, direction: Vec3, skin: String, seed: Long) {
        this.source = source
        this.direction = direction
        // The 32-character cap includes any prefix, so a prefixed name keeps 32 minus the prefix
        // length, e.g. 25 characters after "charge:".
        this.skin = skin.take(32)
        this.seed = seed
    }

    constructor(buf: FriendlyByteBuf) {
        source = Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
        direction = Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
        skin = buf.m_130136_(32)
        seed = buf.readLong()
    }

    fun encode(buf: FriendlyByteBuf) {
        buf.writeDouble(source.f_82479_)
        buf.writeDouble(source.f_82480_)
        buf.writeDouble(source.f_82481_)
        buf.writeDouble(direction.f_82479_)
        buf.writeDouble(direction.f_82480_)
        buf.writeDouble(direction.f_82481_)
        buf.m_130072_(skin, 32)
        buf.writeLong(seed)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()
        c.enqueueWork {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    // A "charge:" or "victim:" prefix on the skin selects a different effect.
                    when {
                        skin.startsWith("charge:") -> MightOfLilithCannonVfx.spawnCharge(source, direction, skin.substringAfter(':'), seed)
                        // The dissolve effect doesn't use direction; substringAfter(':') removes
                        // text only up to the first colon, so "victim:a:b" passes "a:b".
                        skin.startsWith("victim:") -> MightOfLilithCannonVfx.spawnVictimDissolve(source, skin.substringAfter(':'), seed)
                        else -> MightOfLilithCannonVfx.spawn(source, direction, skin, seed)
                    }
                }
            }
        }
        c.packetHandled = true
    }
}
