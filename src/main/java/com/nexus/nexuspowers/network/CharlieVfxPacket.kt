/*
 * Carries a Charlie visual effect to clients; it has the same fields as the Chara packet plus an
 * entity id. The buffer constructor reads the fields in the order encode writes them, with
 * entityId last. On the client, handle passes everything to CharlieVfxManager and, without the
 * entity id, to CharacterVfxPolish under the "charlie" key.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.CharacterVfxPolish
import com.nexus.nexuspowers.client.CharlieVfxManager
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

class CharlieVfxPacket {
    val type: Int
    val source: Vec3
    val target: Vec3
    val seed: Long
    val intensity: Float
    val entityId: Int

    /**
     * entityId is -1 for callers that pass none; it is written and read with the same calls as
     * type, so whatever value is given goes to CharlieVfxManager.
     */
    constructor(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float, entityId: Int = -1) {
        this.type = type
        this.source = source
        this.target = target
        this.seed = seed
        this.intensity = intensity
        this.entityId = entityId
    }

    constructor(buf: FriendlyByteBuf) {
        type = buf.m_130242_()
        source = Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
        target = Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
        seed = buf.readLong()
        intensity = buf.readFloat()
        entityId = buf.m_130242_()
    }

    fun encode(buf: FriendlyByteBuf) {
        buf.m_130130_(type)
        buf.writeDouble(source.f_82479_)
        buf.writeDouble(source.f_82480_)
        buf.writeDouble(source.f_82481_)
        buf.writeDouble(target.f_82479_)
        buf.writeDouble(target.f_82480_)
        buf.writeDouble(target.f_82481_)
        buf.writeLong(seed)
        buf.writeFloat(intensity)
        buf.m_130130_(entityId)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()
        c.enqueueWork {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    CharlieVfxManager.spawn(type, source, target, seed, intensity, entityId)
                    CharacterVfxPolish.spawn("charlie", source, target, seed, intensity)
                }
            }
        }
        c.packetHandled = true
    }
}
