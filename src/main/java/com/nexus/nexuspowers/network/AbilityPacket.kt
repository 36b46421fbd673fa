package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.registry.AbilityHandler
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.network.NetworkEvent

/**
 * Client to server: the player pressed an ability key. The index is zero-based (key 1 sends 0,
 * the sixth key sends 5); every gate lives in AbilityHandler.triggerAbility.
 */
class AbilityPacket(val index: Int) {

    constructor(buf: FriendlyByteBuf) : this(buf.readVarInt())

    fun encode(buf: FriendlyByteBuf) {
        buf.writeVarInt(index)
    }

    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val sender = context.sender ?: return@enqueueWork
            AbilityHandler.triggerAbility(sender, index)
        }
        context.packetHandled = true
    }
}
