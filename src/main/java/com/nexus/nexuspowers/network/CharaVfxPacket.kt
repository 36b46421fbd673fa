/*
 * Carries a Chara visual effect, chosen by an integer type, from the server to clients. The buffer
 * constructor reads type, source, target, seed and intensity in the same order encode writes them.
 * On the client, handle passes the same values first to CharaVfxManager and then to
 * CharacterVfxPolish under the "chara" key, so each packet triggers both calls.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.CharaVfxManager
import com.nexus.nexuspowers.client.CharacterVfxPolish
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

class CharaVfxPacket {
    val type: Int
    val source: Vec3
    val target: Vec3
    val seed: Long
    val intensity: Float

    /**
     * type and intensity are not range-checked here; whatever is given is sent and handed to the
     * client managers unchanged.
     */
    constructor(type: Int, source: Vec3, target: Vec3, seed: Long, intensity: Float) {
        this.type = type
        this.source = source
        this.target = target
        this.seed = seed
        this.intensity = intensity
    }

    constructor(buf: FriendlyByteBuf) {
        type = buf.m_130242_()
        source = Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
        target = Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble())
        seed = buf.readLong()
        intensity = buf.readFloat()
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
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    CharaVfxManager.spawn(type, source, target, seed, intensity)
                    CharacterVfxPolish.spawn("chara", source, target, seed, intensity)
                }
            }
        }
        context.packetHandled = true
    }
}
