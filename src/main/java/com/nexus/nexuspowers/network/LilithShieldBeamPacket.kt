/*
 * Sends the Lilith shield beam from server to client as two positions, a skin name, a seed and an
 * intensity, which the client passes unchanged to LilithShieldBeamVfx.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.client.LilithShieldBeamVfx
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.world.phys.Vec3
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

/** Server -> client VFX packet: draws the Lilith shield beam from [source] to [target]. */
class LilithShieldBeamPacket(
    private val source: Vec3,
    private val target: Vec3,
    skin: String,
    private val seed: Long,
    private val intensity: Float
) {
    /**
     * The skin is cut to 24 characters so that writeUtf(skin, 24) in encode never gets a string
     * over its limit; readUtf(24) uses the same cap.
     */
    private val skin: String = skin.take(24)

    constructor(buf: FriendlyByteBuf) : this(
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
        buf.readUtf(24),
        buf.readLong(),
        buf.readFloat()
    )

    /**
     * Written in the order the buffer constructor reads: source xyz, target xyz, skin, seed,
     * intensity.
     */
    fun encode(buf: FriendlyByteBuf) {
        buf.writeDouble(source.x)
        buf.writeDouble(source.y)
        buf.writeDouble(source.z)
        buf.writeDouble(target.x)
        buf.writeDouble(target.y)
        buf.writeDouble(target.z)
        buf.writeUtf(skin, 24)
        buf.writeLong(seed)
        buf.writeFloat(intensity)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val c = ctx.get()
        c.enqueueWork {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    LilithShieldBeamVfx.spawn(source, target, skin, seed, intensity)
                }
            }
        }
        c.packetHandled = true
    }
}
