/*
 * Tells the receiving side to reload resources. The packet carries no data, and only a physical
 * client acts on it by calling ClientPacketHandler.handleReload on the main thread.
 */
package com.nexus.nexuspowers.network

import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.api.distmarker.Dist
import net.minecraftforge.fml.DistExecutor
import net.minecraftforge.network.NetworkEvent

class ReloadResourcesPacket() {
    /**
     * Nothing to read, to match encode, which writes nothing.
     */
    constructor(buf: FriendlyByteBuf) : this()

    fun encode(buf: FriendlyByteBuf) {}

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            // The lambda runs only on the physical client, so a dedicated server that receives
            // this packet does nothing.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT) {
                Runnable {
                    ClientPacketHandler.handleReload()
                }
            }
        }
        context.setPacketHandled(true)
    }
}
