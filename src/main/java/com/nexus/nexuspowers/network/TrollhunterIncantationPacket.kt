/*
 * Carries one boolean from client to server. On the main thread it runs TrollhunterCharacter's
 * eclipse incantation for the sender when the boolean is true and the regular incantation when it
 * is false.
 */
package com.nexus.nexuspowers.network

import com.nexus.nexuspowers.registry.TrollhunterCharacter
import io.netty.buffer.ByteBuf
import java.util.function.Supplier
import net.minecraft.network.FriendlyByteBuf
import net.minecraftforge.network.NetworkEvent

class TrollhunterIncantationPacket(val eclipse: Boolean = false) {
    constructor(buf: FriendlyByteBuf) : this(buf.readBoolean())
    /**
     * Returns the buffer it wrote to. Because the default is false, a packet built with no
     * argument asks for the regular incantation.
     */
    fun encode(buf: FriendlyByteBuf): ByteBuf = buf.writeBoolean(eclipse)
    fun handle(ctx: Supplier<NetworkEvent.Context>) {
        val context = ctx.get()
        context.enqueueWork {
            val sender = context.sender ?: return@enqueueWork
            if (eclipse) TrollhunterCharacter.invokeEclipseIncantation(sender)
            else TrollhunterCharacter.invokeIncantation(sender)
        }
        context.setPacketHandled(true)
    }
}
