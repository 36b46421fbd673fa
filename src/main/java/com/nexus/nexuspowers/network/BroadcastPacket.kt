package com.nexus.nexuspowers.network

import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.network.NetworkEvent

/**
 * Holds its place in the Alastor group of the channel list so the ids after it stay the same.
 * Nothing sends it and it carries no payload; its arrival does nothing.
 */
class BroadcastPacket() {
    constructor(buf: FriendlyByteBuf) : this()

    fun encode(buf: FriendlyByteBuf) {}

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        ctx.get().setPacketHandled(true)
    }
}
